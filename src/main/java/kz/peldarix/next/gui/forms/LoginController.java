/*
 * Runs the JavaFX login window: it signs a user in through a TradeClient and then opens the main
 * application. initialize wires the window's log area, pre-fills the last user and gateway
 * choices, and re-checks both text fields on every edit so that submitting is enabled only while
 * both are non-blank. doLogin starts the client and registers this controller on its event bus;
 * onEvent then handles either a Logout, by showing a localized reason, or LOGGED_IN, by opening
 * the main stage and sending the initial requests. build stores the owner stage in a static field,
 * which onEvent later uses, and its title lookup needs RES_BUNDLE, which only initialize assigns.
 */
package kz.peldarix.next.gui.forms;

import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import kz.peldarix.fix.messages.Logout;
import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.styles.Style;
import kz.peldarix.next.gui.styles.icons.Icons;
import kz.peldarix.next.gui.xml.XmlSerializer;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.utils.appender.FxAppender;
import kz.peldarix.next.utils.appender.SoutLogger;
import kz.peldarix.next.utils.config.GwSettings;
import kz.peldarix.next.utils.config.ServerSelector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

@SuppressWarnings({"unused", "WeakerAccess"})
public class LoginController implements EventBus.Listener, Initializable {

    private static final Logger log = Logger.getLogger(LoginController.class);
    // Becomes true only once LOGGED_IN has been handled; after that, a Logout updates the status
    // text but no longer stops the client or re-enables the controls.
    private boolean authorizationAccepted;

    @FXML private GridPane mainPane;
    @FXML private TextField loginField;
    @FXML private PasswordField passField;
    @FXML private Button submitButton;
    @FXML private Label statusLabel;
    @FXML private TextArea logArea;
    @FXML private Button toggleButton;
    @FXML private HBox togglePane;
    @FXML private ComboBox<GwSettings> cbGateways;
    @FXML private ComboBox<String> cbGatewayType;

    private FxAppender writerAppender;
    private List<GwSettings> gwsSettings;
    private TradeClient tradeClient;
    // Static, so the bundle that initialize receives is also visible to build and doLogin, and to
    // any other instance.
    private static ResourceBundle RES_BUNDLE;
    private static Stage mainStage;

    public static final int GIF_WIDTH = 20;
    public static final int GIF_HEIGHT = 20;
    public static final Image LOADING_IMG = Icons.getImg("loading-bold.gif");

    @SuppressWarnings("ConstantConditions")
    public void initialize(URL url, ResourceBundle bundle) {

        // The appender mirrors root-logger output with pattern %m%n into logArea; the INFO
        // threshold keeps debug lines out, and onEvent detaches it after a successful login.
        SoutLogger.tieSystemOutAndErrToLog();
        writerAppender = new FxAppender(new PatternLayout("%m%n"), logArea);
        writerAppender.setThreshold(Level.INFO);
        Logger.getRootLogger().addAppender(writerAppender);

        RES_BUNDLE = bundle;
        String lastUser = TerminalConfig.getInstance().get("user");
        gwsSettings = TerminalConfig.getInstance().getGwSettings();

        if(lastUser != null) loginField.setText(lastUser);

        // Starts disabled even with a remembered user, because the password field is still empty;
        // the listeners below re-evaluate this on each keystroke.
        setFxControlesDisabled(true);
        loginField.textProperty().addListener((observable, oldValue, newValue) -> checkSubmitStatus());
        loginField.addEventHandler(KeyEvent.KEY_PRESSED, new LoginByKeyEvent());
        passField.addEventHandler(KeyEvent.KEY_PRESSED, new LoginByKeyEvent());
        passField.textProperty().addListener((observable, oldValue, newValue) -> checkSubmitStatus());
        toggleButton.setCursor(Cursor.HAND);
        toggleButton.setTooltip(new Tooltip(bundle.getString("login.log.tooltip")));

        ServerSelector selector = new ServerSelector(RES_BUNDLE, cbGateways, cbGatewayType);
        selector.configureGatewaysComboBox(gwsSettings);
        selector.configureGatewaysTypeComboBox(gwsSettings);

        // Deferred with runLater so the focus request runs after the current setup has finished.
        if (!loginField.getText().isEmpty()) {
            Platform.runLater(passField::requestFocus);
        }
    }

    @FXML @SuppressWarnings("unused")
    private void doLogin() throws IOException {

        // Both values are trimmed, so input made only of spaces counts as empty, matching
        // checkSubmitStatus.
        String login = loginField.getText().trim(), pass = passField.getText().trim();

        ImageView imgView = new ImageView(LOADING_IMG);
        imgView.setFitWidth(GIF_WIDTH);
        imgView.setFitHeight(GIF_HEIGHT);

        statusLabel.setGraphic(imgView);
        statusLabel.setText(RES_BUNDLE.getString("label.authorizing"));
        statusLabel.setStyle("-fx-text-fill: #000000");

        // A client is created and started only when both values are non-empty; each call makes a
        // fresh client and registers this listener on it.
        if (!"".equals(login) && !"".equals(pass)) {
            tradeClient = TradeClient.make();
            tradeClient.getEventBus().addListener(this);
            TerminalConfig.getInstance().addMeAsListener();

            tradeClient.start(login, pass);
        }
        // Controls stay disabled while login is in progress; onEvent re-enables them on failure or
        // after success.
        setFxControlesDisabled(true);
    }

    @FXML @SuppressWarnings("unused")
    private void toggleLogArea() {

        if(logArea.isManaged()) {
            logArea.setVisible(false);
            logArea.setManaged(false);
            toggleButton.setText("+");
        } else {
            logArea.setVisible(true);
            logArea.setManaged(true);
            toggleButton.setText("-");
        }
        // sizeToScene is deferred so the stage resizes after the log area's managed flag has
        // changed the layout.
        Platform.runLater(() -> getThisStage().sizeToScene());
    }

    private Stage getThisStage() {
        return (Stage) mainPane.getScene().getWindow();
    }

    private void showApplication(Stage stage) {
        XmlSerializer.getInstance().deserializeAll(stage);
    }

    public void onEvent(String eventName, Object data) {

        if("FIX_SESSION_EVENT".equals(eventName)) {
            if(data instanceof Logout) {

                Logout logout = (Logout) data;
                //noinspection StringBufferReplaceableByString
                final StringBuilder stringBuilder = new StringBuilder();
                // Turns the logout text into a bundle key: for example, "Invalid password:" is
                // lowercased and its spaces become dots, and then the colon is dropped, giving
                // "label.invalid.password"; spaces are replaced before colons are removed, so
                // "Error: x" yields "label.error.x".
                stringBuilder.append("label.").append(logout.getText().toLowerCase().replaceAll(" ", ".").replaceAll(":", ""));
                final String messBundle = stringBuilder.toString();

                Platform.runLater(() -> {
                    String statusLabelText;
                    // getString throws when no key matches the logout text; any such failure falls
                    // back to the generic unknown-error message.
                    try {
                        statusLabelText = TerminalConfig.getInstance().getBundle().getString(messBundle);
                    } catch (Exception e) {
                        statusLabelText = TerminalConfig.getInstance().getBundle().getString("label.unknownError");
                    }

                    statusLabel.setGraphic(null);
                    statusLabel.setText(statusLabelText);
                    statusLabel.setStyle("-fx-text-fill: #ff6e68");

                    // Before login has been accepted, a Logout means authentication failed, so the
                    // client is stopped and the user can retry.
                    if (!authorizationAccepted) {
                        tradeClient.stopClient();
                        setFxControlesDisabled(false);
                    }
                });

            } else if ("LOGGED_IN".equals(data)) {

                Logger.getRootLogger().removeAppender(writerAppender);
                // The lock delay comes from the config property, with the SceneHelper constant as
                // the default; a non-numeric value makes parseLong throw here, before anything is
                // scheduled.
                final Long delay = Long.parseLong(TerminalConfig.getInstance().getProperty("block.delay.granularity.min", String.valueOf(SceneHelper.BLOCKING_DELAY_GRANULARITY_MIN_VALUE)));

                Platform.runLater(() -> {
                    SceneHelper.startScheduledTerminalBlocker(delay);
                    showApplication(mainStage);

                    tradeClient.sendSecurityRequest();
                    tradeClient.sendCalendarRequest();
                    // Market-data servers get only a full snapshot request; other servers get
                    // positions, order status and a market-data re-request.
                    if (tradeClient.getServerType() == TradeClient.FixServerType.MarketData) {
                        tradeClient.sendFullSnapReq(true);
                    } else {
                        tradeClient.sendPositionRequest();
                        tradeClient.sendOrderStatusRequest();
                        tradeClient.sendAfterReconnectMarDataReq();
                    }
                    // The login window is hidden before the user is saved; the main stage was
                    // already populated by showApplication above.
                    closeMe();

                    String login = loginField.getText();
                    TerminalConfig.getInstance().set("user", login);
                    TerminalConfig.getInstance().store();
                    authorizationAccepted = true;
                    setFxControlesDisabled(false);
                });
                // Runs immediately, not inside runLater, so this controller stops receiving bus
                // events possibly before the block above has executed.
                tradeClient.getEventBus().removeListener(this);
            }
        }
    }

    @FXML public void closeApp() {
        Platform.exit();
    }

    private void closeMe() {
        Stage thisStage = getThisStage();
        thisStage.hide();
    }

    // The null checks turn a missing text into an empty string, so the length test below needs no
    // special case.
    private void checkSubmitStatus() {
        String login = loginField.getText();
        if (login != null) login = login.trim();
        else login = "";

        String pass = passField.getText();
        if (pass != null) pass = pass.trim();
        else pass = "";

        if (login.length() > 0 && pass.length() > 0) setFxControlesDisabled(false);
        else setFxControlesDisabled(true);
    }

    // Builds a separate owned stage for the login form on top of mainStage, which is kept
    // statically for use after a successful login.
    public void build(Stage mainStage) {
        Stage stage = new Stage();
        Parent parent;

        try{
            parent = FXMLLoader.load(
                    LoginController.class.getResource("login.fxml"),
                    TerminalConfig.getInstance().getBundle()
            );
        } catch (IOException e) {
            // A missing or broken login.fxml aborts build with an unchecked exception instead of
            // showing an empty window.
            throw new IllegalStateException(e);
        }

        // Reads fix-client-config.cfg from the working directory; the returned properties are not
        // kept here, and a read failure is only logged.
        getFixCfgProperties();
        String txt = "label.terminal";
        // The window title uses label.terminal when the bundle has it and label.nextLogin
        // otherwise.
        String title = RES_BUNDLE.containsKey(txt)?RES_BUNDLE.getString(txt):RES_BUNDLE.getString("label.nextLogin");
        Scene scene = new Scene(parent);
        scene.getStylesheets().add(Style.getInstance().getStyleSheetsPath());
        stage.setTitle(title);
        stage.setScene(scene);
        stage.setResizable(false);
        stage.getIcons().add(Icons.getImg("logo.png"));
        stage.initOwner(mainStage);
        LoginController.mainStage = mainStage;

        // Closing the login window ends the whole process, not just this stage.
        stage.setOnCloseRequest(windowEvent -> {
            System.out.println("Client is closing, bye bye.");
            Platform.exit();
            System.exit(0);
        });

        stage.show();
    }

    private Properties getFixCfgProperties() {

        Properties p = new Properties();
        // Resolved against user.dir, the working directory the JVM was started in.
        Path conf = Paths.get(System.getProperty("user.dir"), "/fix-client-config.cfg");

        // try-with-resources closes the reader; any IOException leaves p empty, so callers get an
        // empty Properties rather than an error.
        try (FileReader reader = new FileReader(conf.toFile())) {
            p.load(reader);
        } catch (IOException e) {
            log.error(e.toString());
        }
        return p;
    }

    // Toggles only the submit button and both gateway combo boxes; the text fields always stay
    // editable so the user can keep typing.
    private void setFxControlesDisabled(boolean isDisabled) {
        submitButton.setDisable(isDisabled);
        cbGatewayType.setDisable(isDisabled);
        cbGateways.setDisable(isDisabled);
    }

    private class LoginByKeyEvent implements EventHandler<KeyEvent> {
        public void handle(KeyEvent keyEvent) {
            // Enter in either field logs in as the submit button does, so not while it is
            // disabled, as during a login in progress.
            if (keyEvent.getCode() == KeyCode.ENTER && !submitButton.isDisabled()) {
                try {
                    doLogin();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
