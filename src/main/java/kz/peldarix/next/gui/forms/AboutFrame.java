/*
 * Builds a fixed-size About window showing the terminal title, the running version and whether a
 * newer build exists. The constructor asks getLastVerFromServer for the newest build number before
 * creating any control. It compares that number with the local build and picks one of two layouts.
 * The serialization and event-listener methods carry no behaviour.
 */
package kz.peldarix.next.gui.forms;

import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.styles.Style;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.utils.updater.Updater;
import kz.peldarix.next.utils.updater.Version;

import org.jdom2.Element;

/**
 * Форма "О программе-терминале" главного меню
 *
 */
public class AboutFrame extends Stage implements XmlSerializable, EventBus.Listener {

    public static final Insets INSETS_MAIN_PANEL = new Insets(20, 20, 20, 20);
    public static final String LOGO_ICON = "/kz/peldarix/next/gui/styles/icons/logo.png";
    public static final Image LOGO = new Image(SceneHelper.class.getResourceAsStream(LOGO_ICON));

    public AboutFrame(ResourceBundle bundle) {
        this.setResizable(false);
        getIcons().add(LOGO);

        Label nextTerminal = new Label(bundle.getString("label.terminal"));
        nextTerminal.setId("about-title");
        Label lastOrNotVerLbl;
        // The constructor blocks here until the update check in getLastVerFromServer returns, so
        // the window is not built before then.
        int lastVer = getLastVerFromServer();
        Label lastBuildOnServer = null;
        Version vrs = Version.getVersion();
        // The major label carries the trailing dot, so major 2 and minor 5 render as "2." next to
        // "5", reading 2.5.
        Label majVer = new Label(String.valueOf(vrs.getMajorVersion() + "."));
        Label minVer = new Label(String.valueOf(vrs.getMinorVersion()));
        Label build = new Label(String.format(
            bundle.getString("label.build"), vrs.getBuildNumber()));
        // A local build equal to or newer than the remote one counts as current. Build 120 against
        // 118 takes this branch. Build 115 against 118 takes the else branch, which also adds an
        // "available version 118" label.
        if (vrs.getBuildNumber() >= lastVer) {
            String versionIsLast = bundle.getString("label.ver.is.last");
            lastOrNotVerLbl = new Label(versionIsLast);

        } else {
            String buildVersion = bundle.getString("label.app.ver");
            lastOrNotVerLbl = new Label(buildVersion);

            String hasOnSite = bundle.getString("label.avail.version");
            lastBuildOnServer = new Label(String.format(hasOnSite, lastVer));
        }
        lastOrNotVerLbl.setId("build-lab");

        Label kaseLab = new Label(bundle.getString("label.kase"));
        kaseLab.setId("label-kase");

        final VBox mainPanel = new VBox();
        mainPanel.setPadding(INSETS_MAIN_PANEL);
        mainPanel.setAlignment(Pos.CENTER);

        HBox versionPanel = new HBox();
        versionPanel.setAlignment(Pos.CENTER);

        mainPanel.getChildren().add(nextTerminal);

        // A non-null lastBuildOnServer marks the outdated case: the prefix label then sits inside
        // the version row, followed by a spacer and the available-build line. Otherwise the prefix
        // stands on its own line above a spacer and the version row.
        if (lastBuildOnServer != null) {
            versionPanel.getChildren().addAll(lastOrNotVerLbl, new Label(" "), majVer, minVer, new Label(" "), build);

            mainPanel.getChildren().add(versionPanel);
            mainPanel.getChildren().add(new Label(" "));
            mainPanel.getChildren().add(lastBuildOnServer);
        } else {
            mainPanel.getChildren().add(lastOrNotVerLbl);

            versionPanel.getChildren().addAll(majVer, minVer, new Label(" "), build);

            mainPanel.getChildren().addAll(new Label(" "));
            mainPanel.getChildren().add(versionPanel);
        }

        mainPanel.getChildren().add(kaseLab);

        final Scene scene = new Scene(mainPanel);
        scene.getStylesheets().add(Style.class.getResource("next.css").toExternalForm());

        setScene(scene);
        sizeToScene();
    }

    /**
     * Creates a fresh Updater on each call, runs its version check, then returns whatever
     * getLastVersion reports.
     */
    private static int getLastVerFromServer() {
        Updater updater = new Updater();
        updater.checkNewVersions();
        return updater.getLastVersion();
    }

    /**
     * Nothing is persisted or reacted to: serialize returns null, and deserialize and onEvent do
     * nothing.
     */
    @Override
    public Element serialize() {
        return null;
    }

    @Override
    public void deserialize(Element el) {

    }

    @Override
    public void onEvent(String eventName, Object data) {

    }
}
