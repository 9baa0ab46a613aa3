/*
 * Serves as the JavaFX entry point of the desktop terminal. main configures log4j and launches the
 * application only if the Java version is acceptable. start sets the default locale to Russian,
 * loads the icon font and routes standard output and error into the log. It then builds the login
 * form on the primary stage and starts a background thread for the update check. If the check
 * finds a newer version, the update prompt is handed back to the FX thread. loadCalendar downloads
 * the calendar and then loads it into the NextCalendarXml singleton.
 */
package kz.peldarix.next;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.Locale;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import kz.peldarix.next.gui.forms.LoginController;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.swing.JavaWarningFrame;
import kz.peldarix.next.model.domain.NextCalendarXml;
import kz.peldarix.next.utils.JavaChecker;
import kz.peldarix.next.utils.StdOutLog;
import kz.peldarix.next.utils.updater.Updater;

import org.apache.log4j.xml.DOMConfigurator;
import org.jdom2.JDOMException;

public class NextTerminal extends Application {
    public static final String ICON_FONT = "/kz/peldarix/next/gui/styles/icons/fontawesome-webfont.ttf";

    public void start(Stage stage) throws Exception {
        Toolkit.getDefaultToolkit().sync();
        Locale rusLocale = new Locale("RU");
        Locale.setDefault(rusLocale);

        // The font is read from the classpath at size 14 so that styles can use its icon glyphs.
        Font.loadFont(NextTerminal.class.getResourceAsStream(ICON_FONT), 14.0d);

        StdOutLog.tieSystemOutAndErrToLog();

        final LoginController lc = new LoginController();
        lc.build(stage);

        // The update check runs off the FX thread so that slow version lookups do not block the
        // login form.
        Thread t = new Thread(() -> checkNewVersion(stage));

        t.start();
    }

    public void checkNewVersion(Stage stage) {
        Updater updater = new Updater();
        // Because of the short-circuit, checkNewVersions runs only when isNeedToUpdate is true.
        if (updater.isNeedToUpdate() && updater.checkNewVersions()){
            // The dialog touches the stage, so it must be created on the FX application thread.
            Platform.runLater(() -> {
                SceneHelper.showAskForUpdateDialog(updater.getLastVersion(), updater.getCurrentVersion(), stage, updater);
            });
        }
    }

    private void loadCalendar(Updater updater) {
        updater.downloadCalendar();
        try {
            NextCalendarXml.getInstance().loadCalendar();
        } catch (JDOMException | IOException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        DOMConfigurator.configure("log4j.xml"); //NON-NLS
        // On an unacceptable Java version only the warning frame is shown, and JavaFX is never
        // started.
        if (JavaChecker.isJavaVersionAcceptable()) {
            launch(args);
            Platform.setImplicitExit(false);
        } else
            JavaWarningFrame.showJavaVersionWarning();
    }
}
