package kz.peldarix.next.utils.appender;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Sends System.out and System.err to log4j: every printed line becomes an INFO (out) or ERROR
 * (err) event, so it reaches the log file and the login form's log area. Calling it again does
 * nothing.
 */
public class SoutLogger {

    private static final Logger outLog = Logger.getLogger("stdout");
    private static final Logger errLog = Logger.getLogger("stderr");
    private static boolean tied;

    public static synchronized void tieSystemOutAndErrToLog() {
        if (tied) {
            return;
        }
        tied = true;
        PrintStream out = System.out;
        PrintStream err = System.err;
        System.setOut(new PrintStream(new LogStream(outLog, Level.INFO, out), true));
        System.setErr(new PrintStream(new LogStream(errLog, Level.ERROR, err), true));
    }

    /**
     * Collects bytes up to a line end and logs the line. A line printed while log4j itself is
     * writing (e.g. a console appender that follows System.out) goes to the old stream instead.
     */
    private static class LogStream extends OutputStream {
        private static final ThreadLocal<Boolean> LOGGING = ThreadLocal.withInitial(() -> false);

        private final Logger logger;
        private final Level level;
        private final PrintStream old;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LogStream(Logger logger, Level level, PrintStream old) {
            this.logger = logger;
            this.level = level;
            this.old = old;
        }

        @Override
        public synchronized void write(int b) {
            if (LOGGING.get()) {
                old.write(b);
                return;
            }
            if (b == '\n') {
                flushLine();
            } else if (b != '\r') {
                line.write(b);
            }
        }

        private void flushLine() {
            String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
            line.reset();
            LOGGING.set(true);
            try {
                logger.log(level, text);
            } finally {
                LOGGING.set(false);
            }
        }
    }
}
