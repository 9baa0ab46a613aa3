package kz.peldarix.next.jabber.gui;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;

/**
 * A text area without scroll bars that grows with its text: a wrapping label of the same text
 * under it gives the height, so the whole message shows in the chat pane.
 */
public class ScrollFreeTextArea extends StackPane {

    private final Label label = new Label();
    private final TextArea textArea = new TextArea();

    public ScrollFreeTextArea() {
        label.setWrapText(true);
        label.setPadding(new Insets(6, 8, 6, 8));
        label.setVisible(false);
        label.textProperty().bind(textArea.textProperty());
        label.setMaxWidth(Double.MAX_VALUE);
        textArea.setWrapText(true);
        textArea.setMinHeight(0);
        textArea.prefHeightProperty().bind(label.heightProperty());
        getStyleClass().add("scroll-free-text-area");
        getChildren().addAll(label, textArea);
    }

    public TextArea getTextArea() {
        return textArea;
    }
}
