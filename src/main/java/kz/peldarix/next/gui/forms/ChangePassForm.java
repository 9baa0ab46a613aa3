/*
 * Controller for a password-change dialog that validates the new password live and sends the
 * change request over FIX. Every text or focus change in the new, generated or confirmation field
 * reruns checkDifficulty. That method runs checkPass, which stores its result in formStatus, and
 * submit is enabled only on OK. sendUserRequest stores a fresh reference in currentRef. onEvent,
 * registered with the event bus in initialize, accepts only a UserResponse carrying that reference
 * and switches the buttons to a single OK button once the password is reported changed.
 */
package kz.peldarix.next.gui.forms;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import kz.peldarix.fix.UserRequestType;
import kz.peldarix.fix.UserStatus;
import kz.peldarix.fix.messages.UserRequest;
import kz.peldarix.fix.messages.UserResponse;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.styles.icons.Icons;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.FixUpdate;
import kz.peldarix.next.utils.PassGenerator;

import org.apache.log4j.Logger;
import org.jdom2.Element;

public class ChangePassForm implements EventBus.Listener, Initializable, XmlSerializable {
    private static final Logger log = Logger.getLogger(ChangePassForm.class);

    public static final int GIF_WIDTH = 20;
    public static final int GIF_HEIGHT = 20;
    public static final Image LOADING_IMG = Icons.getImg("loading-bold.gif");

    @FXML
    private Label loadingLabel;
    @FXML
    private HBox buttonPanel;
    @FXML
    private Button okButton;
    @FXML
    private GridPane mainPane;
    @FXML
    private PasswordField passField;
    @FXML
    private PasswordField newPassField;
    @FXML
    private PasswordField newPassConfField;
    @FXML
    private Button submitButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Text statusText;
    @FXML
    private Button generatePass;
    @FXML
    private TextField newPassFieldGen;

    /**
     * Any hyphen, any space or any of the listed non-Latin characters fails the NON_LATIN rule.
     * This rule runs before the special-character check, so "-" can never serve as the required
     * special character.
     */
    private static final Pattern hasNonLatin = Pattern.compile("[\\- \u04e8\u04e9\u04d8\u04d9\u0492\u0493\u049a\u049b\u04a2\u04a3\u04b0\u04b1\u04ae\u04af\u04ba\u04bb\u0406\u0456\u0430-\u044f\u0410-\u042f\u0401\u0451]");
    /**
     * A lookahead used with find, so it succeeds only when the password contains at least two
     * uppercase letters anywhere; hasLowercase does the same for lowercase.
     */
    private static final Pattern hasUppercase = Pattern.compile("(?=(.*[A-Z]){2})");
    private static final Pattern hasLowercase = Pattern.compile("(?=(.*[a-z]){2})");
    private static final Pattern hasNumber = Pattern.compile("\\d");
    /**
     * Anything besides ASCII letters, digits and space counts as special, for example "!" or "#".
     */
    private static final Pattern hasSpecialChar = Pattern.compile("[^a-zA-Z0-9 ]");
    private ResourceBundle bundle;

    /**
     * Reference of the last request sent; a response with any other reference gets the generic
     * message.
     */
    private long currentRef;

    /**
     * Result of the latest checkPass; updateSubmit enables submit only when it is OK.
     */
    public Status formStatus;

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        TradeClient.getInstance().getEventBus().addListener(this);
        this.bundle = bundle;
        generatePass.setText("\uf084");
        submitButton.setDisable(true);
        // The OK button stays out of the panel until a PASS_CHANGED response puts it back.
        buttonPanel.getChildren().remove(okButton);

        newPassField.focusedProperty().addListener((observable, oldValue, newValue) -> checkDifficulty());

        newPassField.textProperty().addListener((observable, oldValue, newValue) -> checkDifficulty());

        newPassFieldGen.focusedProperty().addListener((observable, oldValue, newValue) -> checkDifficulty());

        newPassFieldGen.textProperty().addListener((observable, oldValue, newValue) -> checkDifficulty());


        newPassConfField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                checkDifficulty();
            }
        });


        newPassConfField.focusedProperty().addListener((observable, oldValue, newValue) -> checkDifficulty());
    }

    /**
     * The typed field wins, and the generated field is used only when the typed one is empty.
     * generatePass arranges this by clearing the typed field.
     */
    private String getPass() {
        return !newPassField.getText().equals("")
                ? newPassField.getText() : newPassFieldGen.getText();
    }

    private boolean checkDifficulty() {
        String pass = getPass();


        // An empty password returns before checkPass, so formStatus and the submit button keep
        // their previous state.
        if (pass == null || "".equals(pass)) {
            return true;
        }

        Status status = checkPass(pass);

        updateSubmit();

        if (Status.OK != status) {
            Platform.runLater(() -> {
                // The message key is built from the status name, so NOT_CONFIRMED reads
                // "password.status.not_confirmed"; the message is shown in red.
                String text = bundle.getString("password.status." + status.name().toLowerCase());
                loadingLabel.setGraphic(null);
                statusText.setText(text);
                statusText.setStyle("-fx-fill: #ff6e68");
            });
            return false;
        } else {
            Platform.runLater(() -> statusText.setText(""));
            return true;
        }
    }

    private void updateSubmit() {
        submitButton.setDisable(this.formStatus != Status.OK);
    }

    private boolean checkConfField(String newValue) {
        // Only the confirmation text is trimmed, so a trailing space typed there still matches; an
        // empty confirmation never matches.
        return newValue != null && !"".equals(newPassConfField.getText())
                && newPassConfField.getText().trim().equals(newValue);
    }

    @FXML
    private void generatePass() {
        String newPass = PassGenerator.generatePass(8);
        // Swaps the visible fields and clears the typed one so that getPass returns the generated
        // value. Each setText also triggers a revalidation through the text listeners.
        newPassField.setVisible(false);

        newPassFieldGen.setVisible(true);
        newPassFieldGen.setText(newPass);
        newPassField.setText("");

        if (newPassConfField.getText() != null && !newPassConfField.getText().isEmpty()) {
            checkConfField(getPass());
        }
    }

    @FXML
    private void sendUserRequest() {
        String login = TradeClient.getInstance().getLogin();
        String pass = passField.getText(); // old pass

        // Stored before sending, so that onEvent can compare a later response against it.
        this.currentRef = QuickFixClient.nextRef();

        UserRequest userRequest = new UserRequest()
                .setRef(this.currentRef)
                .setReqType(UserRequestType.CHANGE_PASS)
                .setUsername(login)
                .setPassword(pass)
                .setNewPass(getPass());

        log.info("Sending user password change request...");
        TradeClient.getInstance().sendMessage(userRequest);


        // Shows a 20×20 loading image and black status text, and keeps submit disabled until
        // onEvent reports a result.
        ImageView imgView = new ImageView(LOADING_IMG);
        imgView.setFitWidth(GIF_WIDTH);
        imgView.setFitHeight(GIF_HEIGHT);
        loadingLabel.setGraphic(imgView);
        statusText.setText(bundle.getString("label.changingPass"));
        statusText.setStyle("-fx-fill: #000000");
        submitButton.setDisable(true);
    }

    /**
     * Rules are checked in a fixed order, and the first failure is both stored in formStatus and
     * returned. A missing old password is reported before anything about the new one. For
     * "Abcdefg1!" (nine characters, one uppercase) the result is UPPER. "ABcdefg1!" with a
     * matching confirmation passes every rule and gives OK.
     */
    public Status checkPass(String newPass) {
        if (passField.getText() == null || passField.getText().equals("")) {
            return this.formStatus = Status.NO_OLD_PASS;
        }

        if (newPass == null) {
            return this.formStatus = Status.LEAST8;
        }
        // Length is accepted from 8 to 20 characters inclusive.
        if (newPass.length() < 8) { // 8

            return this.formStatus = Status.LEAST8;
        } else if (newPass.length() > 20) {

            return this.formStatus = Status.LESS20;
        } else if (hasNonLatin.matcher(newPass).find()) {
            return this.formStatus = Status.NON_LATIN;
        } else if (!hasUppercase.matcher(newPass).find()) { // 2 CAP
            return this.formStatus = Status.UPPER;
        } else if (!hasLowercase.matcher(newPass).find()) { // 2 low
            return this.formStatus = Status.LOWER;
        } else if (!hasNumber.matcher(newPass).find()) { // 1 number

            return this.formStatus = Status.NUMBER;
        } else if (!hasSpecialChar.matcher(newPass).find()) { // spec character
            return this.formStatus = Status.SPECIAL;
        } else if (!checkConfField(newPass)) { //not confirmed
            return this.formStatus = Status.NOT_CONFIRMED;
        } else {
            this.formStatus = Status.OK;
            return Status.OK;
        }
    }

    @FXML
    private void cancel() {
        Stage stage = ((Stage) mainPane.getScene().getWindow());
        stage.close();
    }

    /**
     * Closes the dialog, stops the JavaFX runtime, then terminates the JVM with status 0.
     */
    @FXML
    private void closeApp() {
        log.info("After password changed, application will exit, buy-buy! ");
        Stage stage = ((Stage) mainPane.getScene().getWindow());
        stage.close();
        Platform.exit();
        System.exit(0);
    }

    @Override
    public void onEvent(String eventName, Object data) {
        switch (eventName) {
            case "FIX_EVENT":
                if (data instanceof FixUpdate) {
                    FixUpdate fu = (FixUpdate) data;
                    if (fu.getMessage() instanceof UserResponse) {
                        UserResponse response = (UserResponse) fu.getMessage();
                        // UI changes run on the FX thread, and currentRef is read when this lambda
                        // runs, not when the event arrived.
                        Platform.runLater(() -> {
                            loadingLabel.setGraphic(null);
                            statusText.setStyle("-fx-fill: #ff6e68");
                            String text;
                            if (response.hasUserStatus() && currentRef == response.getRef()) {
                                UserStatus status = UserStatus.valueOf(response.getUserStatus());
                                text = bundle.getString("message.passChange-status." + status.name().toLowerCase());

                                // PASS_CHANGED replaces submit and cancel with the OK button at
                                // the front. PASS_INCORRECT keeps every field. Any other status
                                // clears the three new-password fields and leaves the old one.
                                if (status == UserStatus.PASS_CHANGED) {
                                    statusText.setStyle("-fx-fill: #000000");
                                    buttonPanel.getChildren().remove(submitButton);
                                    buttonPanel.getChildren().remove(cancelButton);
                                    buttonPanel.getChildren().add(0, okButton); //добавить
                                } else if (status == UserStatus.PASS_INCORRECT) {
                                } else { //если прислали что-то другое, чистим все, пусть сам смотрит что в полях
                                    newPassConfField.setText("");
                                    newPassField.setText("");
                                    newPassFieldGen.setText("");
                                }
                                log.info("Got UserResponse " + status.toString());
                            } else {
                                text = bundle.getString("message.passChange-status.other");
                                log.info("Got UserResponse - unknown status");
                            }
                            statusText.setText(text);
                            // Submit is disabled after every response, whatever the outcome, until
                            // the next field change revalidates.
                            submitButton.setDisable(true);
                        });
                    }
                }
                break;
        }
    }

    /**
     * Each name except OK also forms a message key suffix in checkDifficulty.
     */
    public enum Status {
        OK, NOT_CONFIRMED, LEAST8, LESS20, NON_LATIN, UPPER, LOWER, NUMBER, SPECIAL, NO_OLD_PASS
    }

    @Override
    public Element serialize() {
        return null;
    }

    @Override
    public void deserialize(Element el) {

    }
}
