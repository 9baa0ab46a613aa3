package kz.peldarix.next;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import quickfix.SocketAcceptor;

/**
 * The console terminal, run as its users run it: its main with user, password and stop flag, in a
 * JVM of its own in the tests' copy of run/, against the exchange stand-in.
 */
class ConsoleTerminalTest {

    private static SocketAcceptor exchange;

    @BeforeAll
    static void startExchange() throws Exception {
        exchange = LocalExchange.start();
    }

    @AfterAll
    static void stopExchange() {
        exchange.stop();
    }

    /**
     * Runs the console terminal with the stop flag set and returns what it printed, once it has ended by
     * itself before its 15 s timer could end it.
     */
    private static String run(String user, String pass) throws Exception {
        File out = File.createTempFile("console-terminal", ".log");
        long start = System.currentTimeMillis();
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ConsoleTerminal.class.getName(), user, pass, "true")
                .redirectErrorStream(true).redirectOutput(out).start();
        try {
            assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the console terminal did not end");
        } finally {
            p.destroyForcibly();
        }
        String printed = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(System.currentTimeMillis() - start < 15_000, printed);
        return printed;
    }

    @Test
    void endsOnTheFirstUpdateAfterLoginAndTheSecurityList() throws Exception {
        String out = run("trader1", "Trader1pass!");
        assertTrue(out.contains("Logged in") && out.contains("Security list: 5 instruments"), out);
    }

    @Test
    void endsOnARefusedLogin() throws Exception {
        String out = run("trader1", "not-the-password");
        assertTrue(out.contains("WRONG_PASSWORD") && !out.contains("Logged in"), out);
    }
}
