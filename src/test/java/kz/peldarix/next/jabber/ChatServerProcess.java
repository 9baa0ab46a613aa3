/*
 * Launches a chat server as a separate Maven-run JVM and blocks until both its XMPP and HTTP ports
 * accept connections, reusing a server that already answers on both. start first raises Smack's
 * reply timeout, then either returns early or launches mvn with its output sent to a log file in
 * the temp directory and polls the two ports. stop ends only a process that start launched; both
 * methods are synchronized on the class because they share the static process field and stop also
 * runs from a shutdown hook.
 */
package kz.peldarix.next.jabber;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the chat server stand-in (stubs/chat, its own Maven project and JVM) for a test, unless
 * one already listens on the XMPP port, and stops what it started.
 */
public class ChatServerProcess {

    public static final String HOST = "localhost";
    public static final int XMPP_PORT = 5222;
    public static final int HTTP_PORT = 9090;
    public static final String SECRET = "SECRET_PLACEHOLDER";

    /**
     * Holds the process start launched, or null when none was launched or after stop; a server
     * found already listening is never stored, so stop leaves such a server running.
     */
    private static Process process;

    public static synchronized void start() throws Exception {
        // a loaded machine answers the resource binding after Smack's default 5 s
        org.jivesoftware.smack.SmackConfiguration.setPacketReplyTimeout(20000);
        // Both ports must answer; if only one does, a second server is launched anyway.
        if (isListening(XMPP_PORT) && isListening(HTTP_PORT)) {
            return;
        }
        // The pom is resolved against the basedir system property; when that property is unset,
        // the File constructor resolves the path against the working directory instead.
        File pom = new File(System.getProperty("basedir"), "stubs/chat/pom.xml").getCanonicalFile();
        // On Windows the Maven launcher is the script mvn.cmd, so that name is used there.
        String mvn = System.getProperty("os.name").startsWith("Windows") ? "mvn.cmd" : "mvn";
        process = new ProcessBuilder(mvn, "-q", "-B", "-f", pom.getPath(), "compile", "org.codehaus.mojo:exec-maven-plugin:3.2.0:java")
                .redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "chat-server-test.log"))
                .start();
        // The hook stops the server when the JVM exits even if no test calls stop; each start that
        // launches adds one more hook.
        Runtime.getRuntime().addShutdownHook(new Thread(ChatServerProcess::stop));
        long end = System.currentTimeMillis() + 120_000;
        // Polls every 300 ms and fails early if the Maven process has already exited, otherwise
        // after 120 s; the cause is then in the log file.
        while (!(isListening(XMPP_PORT) && isListening(HTTP_PORT))) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("chat server stand-in did not start, see chat-server-test.log");
            }
            Thread.sleep(300);
        }
    }

    public static synchronized void stop() {
        if (process != null) {
            // Descendants are destroyed before the launcher itself so any child process it started
            // also ends and frees the ports.
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
            process = null;
        }
    }

    /**
     * Any IOException, whether a refused connection or the 500 ms connect timeout, counts as not
     * listening; the check always targets 127.0.0.1.
     */
    private static boolean isListening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
