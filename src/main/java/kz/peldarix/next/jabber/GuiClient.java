/*
 * Desktop JavaFX entry point that reads connection settings from a properties file, connects one
 * XMPP client and, on success, opens the main chat window and announces the user as online. The
 * path runs main, then start, then startMessenger on a fresh instance, and then createMainFrame.
 * The window, its controller and the close handler all share the instance's single JabberClient,
 * so that client must be connected before the frame is built.
 */
package kz.peldarix.next.jabber;

import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import kz.peldarix.next.jabber.gui.MainFrameController;
import kz.peldarix.next.jabber.gui.styles.Style;
import kz.peldarix.next.jabber.utils.JabberUtils;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.jivesoftware.smack.XMPPException;

public class GuiClient extends Application {

    public static final String JABBER_PROPERTIES = "jabber.properties";
    public static final String JABBER_CLIENT_TITLE = "main.frame.title";

    private JabberClient client;

    private static final Logger log = Logger.getLogger(GuiClient.class);

    @Override
    public void start(Stage stage) throws Exception {

        Properties props = new Properties();
        JabberClient.loadProps(props, JABBER_PROPERTIES);

        String username = props.getProperty("user");
        String password = props.getProperty("pass");
        String host = props.getProperty("host");
        final String portStr = props.getProperty("port");

        // 5222 is kept when the port is missing or not a number, because Integer.parseInt throws
        // NumberFormatException for both a null and a non-numeric string; for example, "abc" logs
        // an error and the default port stays.
        int port = 5222;
        try {
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException ne) {
            log.error("Port not a number!");
        }
        Locale locale = new Locale("RU");

        // The messenger runs on a new GuiClient instance, so its client field is the one the
        // window and close handler later use; the stage passed in here is not used.
        new GuiClient().startMessenger(host, port, username, password, locale);
    }

    /**
     * Builds and shows a new Stage from the main-frame FXML, using the shared resource bundle, and
     * hands the connected client to the FXML controller.
     */
    private MainFrameController createMainFrame() {
        Stage stage = new Stage();
        final FXMLLoader fxmlLoader = new FXMLLoader(GuiClient.class.getResource("/kz/peldarix/next/jabber/gui/main-frame.fxml"),
                JabberUtils.bundle);
        SplitPane pane = null;
        try {
            // If loading fails, the stack trace is printed and pane stays null, so the scene's
            // centre is left empty.
            pane = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final MainFrameController mainFrame = fxmlLoader.getController();
        Scene scene = new Scene(new BorderPane());
        ((BorderPane) scene.getRoot()).setCenter(pane);
        mainFrame.setClient(client);
        // Closing the window disconnects the XMPP session of the client that this frame was built
        // for.
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent windowEvent) {
                Platform.isImplicitExit();
                log.info("disconnecting user: " + client.getUsername());
                client.disconnect();
            }
        });
        stage.setTitle(JabberUtils.bundle.getString(JABBER_CLIENT_TITLE) + " " + client.getUsername());
        scene.getStylesheets().add(Style.getInstance().getStyleSheetsPath());
        stage.setScene(scene);
        stage.sizeToScene();
        stage.show();
        // The minimum size is taken only after show, when the stage's width and height have been
        // computed from the scene, so the window cannot shrink below its initial layout.
        stage.setMinWidth(stage.getWidth());
        stage.setMinHeight(stage.getHeight());
        return mainFrame;
    }

    /**
     * The order matters: set the locale, connect and log in, and only then build the window and
     * send presence, which both need a live connection.
     */
    public void startMessenger(String host, final int port, String username, String password, Locale locale) {
        // The default locale is set before any window is created.
        Locale.setDefault(locale);
        client = new JabberClient();
        try {
            client.connect(host, port, username, password);
        } catch (XMPPException e) {
            log.error(e.getMessage());
            // A failed connect or login leaves no roster or chats: the user is told why, and no
            // window is built on the broken connection.
            Alert alert = new Alert(Alert.AlertType.ERROR, e.getMessage());
            alert.setTitle(JabberUtils.bundle.getString(JABBER_CLIENT_TITLE) + " " + username);
            alert.setHeaderText(JabberUtils.bundle.getString("label.connectError"));
            alert.show();
            return;
        }
        createMainFrame();
        String status = "I'm online!";
        client.sendPresence(status);
    }

    public static void main(String[] args) {
        // log4j is configured from a file in the working directory before launch, which hands
        // control to the JavaFX runtime and then to start.
        DOMConfigurator.configure("log4j.xml");
        launch();
    }
}
