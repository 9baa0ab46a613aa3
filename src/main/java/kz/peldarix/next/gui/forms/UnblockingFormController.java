/*
 * Unlock form for the locked client. It pre-fills the client's login and accepts it again together
 * with a password checked against the stored BCrypt hash. On success it shows the application's
 * other stages again and closes its own window; otherwise it shows a wrong-password message.
 * Pressing Enter in either field submits, and typing in either field clears the message.
 */
package kz.peldarix.next.gui.forms;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import kz.peldarix.next.TradeClient;
import kz.peldarix.next.gui.helpers.SceneHelper;

import org.mindrot.jbcrypt.BCrypt;

public class UnblockingFormController implements Initializable {
    @FXML private GridPane unblockPane;
    @FXML private TextField blockLoginField;
    @FXML private PasswordField blockPassField;
    @FXML private Label blockStatus;

    /**
     * Static, so every instance shares the bundle of the most recently initialized form; doLogin
     * reads it for the wrong-password text.
     */
    private static ResourceBundle RES_BUNDLE;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        RES_BUNDLE = resources;
        blockLoginField.setText(TradeClient.getInstance().getLogin());
        // Enter in either field submits through LoginByKeyEvent on KEY_PRESSED, while any typed
        // character clears the status through KEY_TYPED.
        blockLoginField.addEventHandler(KeyEvent.KEY_PRESSED, new LoginByKeyEvent());
        blockPassField.addEventHandler(KeyEvent.KEY_PRESSED, new LoginByKeyEvent());
        blockLoginField.setOnKeyTyped(event -> clearStatus());
        blockPassField.setOnKeyTyped(event -> clearStatus());
    }

    @FXML
    private void doLogin() {
        // The login must match exactly; BCrypt.checkpw hashes the typed password with the salt
        // held in the stored hash and compares the results.
        if (TradeClient.getInstance().getLogin().equals(blockLoginField.getText())
                && BCrypt.checkpw(blockPassField.getText(), TradeClient.getInstance().getPass())) {
            SceneHelper.showOpenedStages();
            getMyStage().close();
        } else {
            Platform.runLater(() -> blockStatus.setText(RES_BUNDLE.getString("message.wrongPass")));
        }
    }

    private void clearStatus() {
        // Directly, not later: the KEY_TYPED of the Enter that submits comes after doLogin and
        // must not wipe the refusal it queued.
        blockStatus.setText("");
    }

    /**
     * Reads the scene and window on each call, so it works only while the pane is shown in a
     * Stage.
     */
    public Stage getMyStage() {
        return (Stage) unblockPane.getScene().getWindow();
    }

    private class LoginByKeyEvent implements EventHandler<KeyEvent> {
        @Override
        public void handle(KeyEvent keyEvent) {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                doLogin();
            }
        }
    }

}
