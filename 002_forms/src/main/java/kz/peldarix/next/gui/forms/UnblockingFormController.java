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
import kz.peldarix.next.utils.security.BCrypt;

/**
 * Unlock form. The logged-in user re-enters the password, and on success the hidden windows
 * reappear and this form closes.
 */
public class UnblockingFormController implements Initializable {

    @FXML
    private GridPane unblockPane;
    @FXML
    private TextField blockLoginField;
    @FXML
    private PasswordField blockPassField;
    @FXML
    private Label blockStatus;
    
    /**
     * Static, so every instance shares the bundle of the most recently initialized form.
     */
    private static ResourceBundle RES_BUNDLE;
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        
        RES_BUNDLE = resources;
        
        blockLoginField.setText(TradeClient.getInstance().getLogin());
        
        // Enter in either field submits the form.
        blockLoginField.addEventHandler(KeyEvent.KEY_PRESSED, new LoginByKeyEvent());
        blockPassField.addEventHandler(KeyEvent.KEY_PRESSED, new LoginByKeyEvent());
        
        // Any typed key clears the last error message.
        blockLoginField.setOnKeyTyped(key -> swipeStatus());
        blockPassField.setOnKeyTyped(key -> swipeStatus());
    }

    @FXML
    private void doLogin() {

        // The login must equal the stored one exactly. The password is checked against the stored
        // BCrypt hash. Other windows are restored before this stage closes.
        if (TradeClient.getInstance().getLogin().equals(blockLoginField.getText()) && BCrypt.checkpw(blockPassField.getText(), TradeClient.getInstance().getPass())) {
            SceneHelper.showOpenedStages();
            getMyStage().close();
        } else {
            Platform.runLater(() -> blockStatus.setText(RES_BUNDLE.getString("message.wrongPass")));
        }
    }

    /*
     * hide the status (error) message
     */
    private void swipeStatus() {
        Platform.runLater(() -> blockStatus.setText(""));
    }

    /**
     * Valid only while the pane is attached to a scene in a window.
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
