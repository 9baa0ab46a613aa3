package kz.peldarix.next.utils.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Asks the update server for the latest build, downloads a new version and the calendar.
 * The server's address and the version the user chose to ignore are kept in update.properties in
 * the working folder: update.url (the server's folder: it serves "version", "next.jar" and
 * "calendar.xml") and ignore.version.
 */
public class Updater {
    private static final Logger log = Logger.getLogger(Updater.class);

    public static final String PROPS_FILE = "update.properties";
    public static final String URL_KEY = "update.url";
    public static final String IGNORE_KEY = "ignore.version";
    public static final String VERSION_FILE = "version";
    public static final String PROGRAM_FILE = "next.jar";
    public static final String CALENDAR_FILE = "calendar.xml";

    private final Properties props = new Properties();
    private final File dir = new File(System.getProperty("user.dir"));
    private int lastVersion;

    public Updater() {
        try (InputStream in = new FileInputStream(new File(dir, PROPS_FILE))) {
            props.load(in);
        } catch (IOException e) {
            log.warn("No " + PROPS_FILE + ": updates are off");
        }
    }

    /** Updates are asked for only when an update server is set. */
    public boolean isNeedToUpdate() {
        return !props.getProperty(URL_KEY, "").trim().isEmpty();
    }

    /**
     * Reads the latest build number from the server. True when it is newer than this build and
     * not the version the user chose to ignore.
     */
    public boolean checkNewVersions() {
        try (InputStream in = open(VERSION_FILE)) {
            lastVersion = Integer.parseInt(new String(in.readAllBytes(), "UTF-8").trim());
        } catch (IOException | RuntimeException e) {
            log.error("Can't read the last version", e);
            lastVersion = getCurrentVersion();
            return false;
        }
        return lastVersion > getCurrentVersion()
                && !String.valueOf(lastVersion).equals(props.getProperty(IGNORE_KEY));
    }

    public int getLastVersion() {
        return lastVersion;
    }

    public int getCurrentVersion() {
        return Version.getVersion().getBuildNumber();
    }

    /**
     * Downloads the new version beside the old one and puts it in its place, keeping the old one
     * as next.jar.old. 0: updated, 1: the old version can't be kept, 2: can't download,
     * 3: can't replace.
     */
    public int update() {
        File program = new File(dir, PROGRAM_FILE);
        File downloaded = new File(dir, PROGRAM_FILE + ".new");
        if (!download(PROGRAM_FILE, downloaded)) return 2;
        try {
            if (program.exists())
                Files.move(program.toPath(), new File(dir, PROGRAM_FILE + ".old").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Can't keep the old version", e);
            return 1;
        }
        try {
            Files.move(downloaded.toPath(), program.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Can't replace the program", e);
            return 3;
        }
        return 0;
    }

    /** Replaces calendar.xml in the working folder with the server's. */
    public boolean downloadCalendar() {
        return download(CALENDAR_FILE, new File(dir, CALENDAR_FILE));
    }

    public void setProperty(String key, String value) {
        props.setProperty(key, value);
    }

    public void saveProps() {
        try (OutputStream out = new FileOutputStream(new File(dir, PROPS_FILE))) {
            props.store(out, null);
        } catch (IOException e) {
            log.error("Can't save " + PROPS_FILE, e);
        }
    }

    private InputStream open(String name) throws IOException {
        String url = props.getProperty(URL_KEY, "").trim();
        return new URL(url.endsWith("/") ? url + name : url + "/" + name).openStream();
    }

    private boolean download(String name, File to) {
        if (!isNeedToUpdate()) return false;
        File tmp = new File(to.getPath() + ".part");
        try (InputStream in = open(name)) {
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            log.error("Can't download " + name, e);
            tmp.delete();
            return false;
        }
    }
}
