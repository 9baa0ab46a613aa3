package kz.peldarix.next.utils;

import kz.peldarix.next.utils.appender.SoutLogger;

/**
 * System.out and System.err into the log; the same job as SoutLogger, which does the work.
 */
public class StdOutLog {

    public static void tieSystemOutAndErrToLog() {
        SoutLogger.tieSystemOutAndErrToLog();
    }
}
