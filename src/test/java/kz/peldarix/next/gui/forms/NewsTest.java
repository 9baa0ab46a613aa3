/*
 * Checks the news window against a feed served locally. The JVM-wide http proxy properties are
 * pointed at a local HTTP file server, or at a socket that never answers, so the feed request goes
 * there; finally clears them again. The first test opens the window twice. Each time it checks
 * that the window starts exactly one new non-daemon updater thread, lists the two feed items as
 * date then title, and that the thread ends when the window closes. The second test checks that a
 * feed that never answers leaves the JavaFX thread responsive.
 */
package kz.peldarix.next.gui.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.xml.XmlSerializer;
import kz.peldarix.next.utils.FormatUtil;
import kz.peldarix.stubs.http.FileServer;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The news window lists the items of the exchange's feed, once per window. The feed's
 * fixed host is reached through a proxy setting pointing at a file server of this test.
 */
class NewsTest extends FxRobot {

    @Test
    void newsWindowListsTheFeedsItems() throws Exception {
        // This class has no ApplicationExtension, so the toolkit is brought up here before any
        // window is shown.
        FxToolkit.registerPrimaryStage();
        // Port 0 lets the system choose a free port; the chosen port is read back from the
        // server's address for the proxy setting.
        HttpServer server = FileServer.start(0,
                new File(System.getProperty("basedir"), "src/test/resources/kz/peldarix/next/gui/forms/news"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            for (int window = 0; window < 2; window++) {
                NewsPanel news = WaitForAsyncUtils.asyncFx(() -> (NewsPanel) SceneHelper.showNews(null)).get(15, TimeUnit.SECONDS);
                // The set of threads is taken before startNewsUpdater so the updater can be picked
                // out as the only new non-daemon thread. On the second pass this shows that a new
                // window starts its own single thread.
                Set<Thread> before = Thread.getAllStackTraces().keySet();
                news.startNewsUpdater();
                List<Thread> updater = Thread.getAllStackTraces().keySet().stream()
                        .filter(t -> !before.contains(t) && !t.isDaemon()).collect(Collectors.toList());
                assertEquals(1, updater.size());
                VBox list = (VBox) ((ScrollPane) news.getScene().getRoot()).getContent();
                // Each item is a VBox with a date label and a title label. After at least two
                // items arrive, the sleep and the event flush give any further items time to land,
                // so the exact comparison would catch duplicates.
                TradingSession.waitFor(() -> list.getChildren().size() >= 2);
                WaitForAsyncUtils.sleep(300, TimeUnit.MILLISECONDS);
                WaitForAsyncUtils.waitForFxEvents();
                List<String> texts = list.getChildren().stream()
                        .flatMap(item -> ((VBox) item).getChildren().stream())
                        .map(n -> ((Label) n).getText()).collect(Collectors.toList());
                // The expected dates are formatted with FormatUtil at run time rather than written
                // out, so they follow the JVM's time zone and locale. The newer item is expected
                // first.
                assertEquals(List.of(FormatUtil.format(new java.util.Date(1797395400000L)), "Second item",
                        FormatUtil.format(new java.util.Date(1797303600000L)), "First item"), texts);
                interact(news::close);
                // the window's reloads end with it
                TradingSession.waitFor(() -> !updater.get(0).isAlive());
            }
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
            interact(() -> {
                // the closed windows of this test leave the saved layout
                XmlSerializer.getInstance().getElementsToSerialize().removeIf(x -> {
                    Stage s = XmlSerializer.getInstance().getSerializableStage(x);
                    return s != null && !s.isShowing();
                });
            });
        }
    }

    @Test
    void slowFeedLeavesTheScreensLive() throws Exception {
        FxToolkit.registerPrimaryStage();
        // a feed that takes the connection and never answers
        ServerSocket silent = new ServerSocket(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        // news stays null if the window did not open within 15 seconds, which is why the close in
        // finally is guarded.
        NewsPanel news = null;
        try {
            news = WaitForAsyncUtils.asyncFx(() -> (NewsPanel) SceneHelper.showNews(null)).get(15, TimeUnit.SECONDS);
            // The pause gives the feed request time to start and hang on the silent socket before
            // the FX thread is probed.
            WaitForAsyncUtils.sleep(500, TimeUnit.MILLISECONDS);
            // the JavaFX thread still answers while the feed is read
            WaitForAsyncUtils.asyncFx(() -> null).get(5, TimeUnit.SECONDS);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            silent.close();
            if (news != null) {
                interact(news::close);
            }
            interact(() -> {
                XmlSerializer.getInstance().getElementsToSerialize().removeIf(x -> {
                    Stage s = XmlSerializer.getInstance().getSerializableStage(x);
                    return s != null && !s.isShowing();
                });
            });
        }
    }
}
