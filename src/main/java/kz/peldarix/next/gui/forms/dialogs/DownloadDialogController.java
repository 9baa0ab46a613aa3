/*
 * An FXML-bound controller for a Yes/No/Ignore question passes each button press to a
 * DialogListener and does not close itself. The caller hides the window through close(). init
 * binds Enter on Yes and queues the title, question and listener onto the FX thread. setType
 * removes the buttons that a dialog variant does not need.
 */
package kz.peldarix.next.gui.forms.dialogs;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class DownloadDialogController {

    @FXML
    private Button yesBut;

    @FXML
    private HBox buttonPanel;

    @FXML
    private Button noBut;

    @FXML
    private Button ignoreBut;

    @FXML
    private VBox mainPanel;

    @FXML
    private Label questionLab;


    private DialogListener listener;


    public void init(final String title, final String question, final DialogListener listener) {

        // Enter on a focused Yes button goes through the same onYes path as a click, including the
        // disable step.
        yesBut.setOnKeyPressed((keyEvent) -> {
                if (keyEvent.getCode() == KeyCode.ENTER) {
                    onYes();
                }
        });

        Platform.runLater(() -> {
            getMyStage().setTitle(title);
            questionLab.setText(question);
            // The listener is set only when this queued task runs. A press handled before then
            // finds a null listener and does nothing.
            setModalListener(listener);
        });
    }


    /** Поставить вариант диалога */
    public void setType(Type type) {

        Platform.runLater(() -> {
            // YES leaves only Yes, YES_NO removes Ignore, and YES_NO_IGNORE keeps all three.
            // Removed buttons are not restored by a later call.
            switch (type) {
                case YES:
                    buttonPanel.getChildren().remove(noBut);
                    buttonPanel.getChildren().remove(ignoreBut);
                    break;
                case YES_NO:
                    buttonPanel.getChildren().remove(ignoreBut);
                    break;

            }
        });
    }


    /** Задать слушателя событий */
    public void setModalListener(DialogListener listener) {
        this.listener = listener;
    }

    @FXML
    private void onYes(){
        if (listener != null) {
            // Yes stays disabled after the first press, so neither a second click nor Enter can
            // call yes() again on this dialog.
            yesBut.requestFocus();
            yesBut.setDisable(true);
            listener.yes();
        }
    }
    @FXML
    private void onNo(){

        if (listener != null) {
            listener.no();
        }

    }

    @FXML
    private void onIgnore() {
        if (listener != null) {
            listener.ignore();
        }
    }


    public enum Type {
        YES,
        YES_NO,
        YES_NO_IGNORE

    }

    public interface DialogListener {
        void yes();
        void no();
        void ignore();
    }


    private Stage getMyStage() {
        return  (Stage)mainPanel.getScene().getWindow();
    }

    /**
     * The window is reached through mainPanel, so the view must be shown in a Stage.
     */
    public void close() {
        getMyStage().close();
    }
}
