/*
 * Decides whether the running Java is new enough by reading a short numeric prefix of the
 * java.version property and comparing it with 1.7.
 */
package kz.peldarix.next.utils;

import org.apache.log4j.Logger;

public class JavaChecker {
    public static final String NEED_VERSION_STR = "1.7.0_21";
    public static final double OLD_VERSION = 1.6;
    public static final double NEED_VERSION = 1.7;
    public static final int NEED_SUB_VERSION = 21;

    private static final Logger log = Logger.getLogger(JavaChecker.class);
    public static final int BEGIN_VER_INDEX = 0;
    public static final int END_VER_INDEX = 3;

    public static boolean isJavaVersionAcceptable() {
        log.info("Checking java version");
        String mainVersion = getJavaVersion();

        log.info("Current java version: " + mainVersion);
        // An empty prefix counts as 0 and fails, while a prefix that does not parse counts as
        // acceptable.
        if("".equals(mainVersion)) {
            mainVersion = "0";
        }
        double currentVer = 0;
        try {
            currentVer = Double.parseDouble(mainVersion);
        } catch (NumberFormatException ne) {
            log.info("Could not parse java version");
            //Suppose that current version == expected version
            return true;
        }
        if (currentVer >= NEED_VERSION) {
            log.info("Java version is " + currentVer);
            return true;
        } else {
            log.info("Version too old");
            return false;
        }
    }

    public static String getJavaVersion() {
        String version = System.getProperty("java.version");
        // Removes underscores and keeps at most three characters. "1.7.0_21" gives "1.7";
        // "1.6.0_45" gives "1.6", which fails; "17.0.2" gives "17.", which parses as 17.0 and
        // passes.
        String onlyVersion = version.replaceAll("_+", "");
        return onlyVersion.substring(BEGIN_VER_INDEX, Math.min(END_VER_INDEX, onlyVersion.length()));
    }
}
