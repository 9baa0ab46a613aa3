/*
 * An FXML-bound controller fills in an error dialog. init makes Enter on the OK button close the
 * window. It then queues, on the FX thread, the title, a right-aligned header with a 40×40 error
 * icon, and the wrapped message text. Finally it limits the text area's preferred height to at
 * most 80.
 */
package kz.peldarix.next.gui.forms.dialogs;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

import kz.peldarix.next.gui.styles.icons.Icons;

public class DialogController {

    public static final int IMG_HEIGHT = 40;
    public static final int IMG_WIDTH = 40;
    public static final int TEXTARES__HEIGHT = 80;
    @FXML
    BorderPane mainPanel;

    @FXML
    TextArea message;

    @FXML
    Label header;

    @FXML
    Button okBut;


    public void init(final String title, final String headerText, final String contentText) {

        // Enter is handled only while the OK button has keyboard focus; the @FXML onOk also serves
        // the button's click action.
        okBut.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                if (keyEvent.getCode() == KeyCode.ENTER) {
                    onOk();
                }
            }
        });
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // This runs later on the FX thread. By then mainPanel must be in a scene inside a
                // Stage, or getScene() returns null and the cast fails.
                getMyStage().setTitle(title);
                header.setText(headerText);
                header.setTextAlignment(TextAlignment.RIGHT);
                ImageView image = new ImageView(Icons.getImg("error-icon.png"));
                image.setFitHeight(IMG_HEIGHT);
                image.setFitWidth(IMG_WIDTH);
                header.setGraphic(image);
                header.setWrapText(true);

                message.setWrapText(true);
                message.setText(contentText);

                // The height is the smaller of the current layout height and 80. A 120-pixel
                // layout gives 80; a 50-pixel layout stays 50.
                double height = message.getLayoutBounds().getHeight()<TEXTARES__HEIGHT?message.getLayoutBounds().getHeight():TEXTARES__HEIGHT;

                message.setPrefHeight(height);
            }
        });
    }

    @FXML
    private void onOk() {
        getMyStage().close();
    }


    private Stage getMyStage() {
        // The cast assumes the panel's window is a Stage.
        return (Stage) mainPanel.getScene().getWindow();
    }
}
