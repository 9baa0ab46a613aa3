/*
 * Checks the update path against a local HTTP file server. A temp folder holds a site with a
 * version file and a copy of the calendar, plus an update.properties that points at that server,
 * and user.dir is switched to the folder so the updater's files resolve there. The test runs the
 * terminal's start-up check, waits for the ask dialog and clicks ignore. It then reads the stored
 * properties, checks that a second check offers nothing, and checks that the calendar download
 * copies the server's file byte for byte. In finally, user.dir is restored and the server stopped.
 */
package kz.peldarix.next.gui.forms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import kz.peldarix.next.NextTerminal;
import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.utils.updater.Updater;
import kz.peldarix.stubs.http.FileServer;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;

/**
 * A newer build on the update server brings the ask dialog; "ignore" stores that version
 * so it is asked no more; the calendar comes from the same server.
 */
class UpdateTest extends FxRobot {

    @Test
    void newerBuildIsAskedForIgnoreStoresItAndCalendarIsFetched() throws Exception {
        FxToolkit.registerPrimaryStage();
        // the terminal's own settings are read from the working folder before it is switched
        TerminalConfig.getInstance();
        Path dir = Files.createTempDirectory("next-update");
        Path site = Files.createDirectories(dir.resolve("site"));
        // The version the server offers; the test expects it to count as newer, and the same
        // string is asserted later as the ignored one.
        Files.write(site.resolve("version"), "999\n".getBytes(StandardCharsets.UTF_8));
        Files.copy(Paths.get("calendar.xml"), site.resolve("calendar.xml"));
        // Port 0 leaves the choice of port to the server, and the port read back from its address
        // goes into update.url, so the URL always matches the bound port.
        HttpServer server = FileServer.start(0, site.toFile());
        Files.write(dir.resolve("update.properties"), ("update.url=http://127.0.0.1:"
                + server.getAddress().getPort() + "/\n").getBytes(StandardCharsets.UTF_8));
        String oldDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        try {
            // as the terminal checks at its start
            new NextTerminal().checkNewVersion(null);
            // Waits for the dialog and for non-empty question text, so the click below lands on a
            // dialog that is already filled in.
            TradingSession.waitFor(() -> dialog() != null && !((Label) dialog().getScene().getRoot().lookup("#questionLab")).getText().isEmpty());
            Stage dialog = dialog();
            clickOn((Button) dialog.getScene().getRoot().lookup("#ignoreBut"));
            TradingSession.waitFor(() -> !dialog.isShowing());

            Properties saved = new Properties();
            try (InputStream in = new FileInputStream(dir.resolve("update.properties").toFile())) {
                saved.load(in);
            }
            assertEquals("999", saved.getProperty("ignore.version"));
            // A new Updater, with the server still offering 999, now reports nothing to ask about.
            assertFalse(new Updater().checkNewVersions());

            assertTrue(new Updater().downloadCalendar());
            assertArrayEquals(Files.readAllBytes(site.resolve("calendar.xml")), Files.readAllBytes(dir.resolve("calendar.xml")));
        } finally {
            // Restored before the server stops, so code that runs later in this JVM resolves
            // relative paths against the old folder again.
            System.setProperty("user.dir", oldDir);
            server.stop(0);
        }
    }

    /**
     * Returns the first showing Stage whose scene contains #ignoreBut, or null while none is open;
     * the waitFor condition above relies on that null.
     */
    private static Stage dialog() {
        return Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()).map(w -> (Stage) w)
                .filter(s -> s.getScene() != null && s.getScene().getRoot().lookup("#ignoreBut") != null)
                .findFirst().orElse(null);
    }
}
