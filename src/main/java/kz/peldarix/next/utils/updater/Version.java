/*
 * Holds this build's major, minor and build numbers, loaded once when the class is initialized;
 * getVersion always hands out that single instance.
 */
package kz.peldarix.next.utils.updater;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This build's own version, read from version.properties beside this class (major, minor, build).
 * The build number is what the update server's last version is compared with.
 */
public class Version {

    public static final String VERSION_FILE = "version.properties";
    /**
     * Built during class initialization, so every getVersion call returns the same object; a value
     * that is not an integer makes parseInt throw there and the class fails to initialize.
     */
    private static final Version version = load();

    private final int majorVersion;
    private final int minorVersion;
    private final int buildNumber;

    private Version(int majorVersion, int minorVersion, int buildNumber) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.buildNumber = buildNumber;
    }

    public static Version getVersion() {
        return version;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    private static Version load() {
        Properties p = new Properties();
        // The name is relative, so the file is looked up in this class's package folder; when it
        // is missing the stream is null and every number stays 0.
        try (InputStream in = Version.class.getResourceAsStream(VERSION_FILE)) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new Version(Integer.parseInt(p.getProperty("major", "0").trim()),
                Integer.parseInt(p.getProperty("minor", "0").trim()),
                Integer.parseInt(p.getProperty("build", "0").trim()));
    }
}
