/*
 * Builds a small window that shows one message above a single Ok button that closes it. The
 * constructor does all the work but does not display the window, so callers still call show or
 * showAndWait.
 */
package kz.peldarix.next.gui.forms;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.styles.Style;

public class NextInfoAlert extends Stage {
    public static final Insets INSETS_MAIN_PANEL = new Insets(20.0, 20.0, 20.0, 20.0);
    /**
     * Puts 10 above and 20 below the message, and nothing at the sides.
     */
    public static final Insets INSETS_LABEL = new Insets(10.0, 0.0, 20.0, 0.0);
    public static final String LOGO_ICON = "/kz/peldarix/next/gui/styles/icons/logo.png";
    /**
     * Loaded once, when the class initializes; the leading slash makes the path start at the
     * classpath root.
     */
    public static final Image LOGO = new Image(SceneHelper.class.getResourceAsStream(LOGO_ICON));

    /**
     * Диалог информации с единственной кнопкой "Ok", закрывающей окно.
     * @param title заголовок диалога
     * @param text текст для информирования
     */
    public NextInfoAlert(String title, String text) {
        getIcons().add(LOGO);
        setTitle(title);

        Label textLabel = new Label(text);
        textLabel.setId("exitConfirm-title");

        final Button okButton = new Button("Ok");
        okButton.setId("submitButton");
        okButton.setOnAction(e -> close());


        HBox labels = new HBox();
        labels.setAlignment(Pos.CENTER);
        labels.setSpacing(10);
        labels.getChildren().add(textLabel);

        HBox.setMargin(textLabel, INSETS_LABEL);


        HBox buttons = new HBox();
        buttons.setAlignment(Pos.CENTER);
        buttons.setSpacing(10);
        buttons.getChildren().add(okButton);

        VBox mainPanel = new VBox();
        mainPanel.setPadding(INSETS_MAIN_PANEL);
        mainPanel.setAlignment(Pos.CENTER);
        mainPanel.setSpacing(10);
        mainPanel.getChildren().addAll(labels, buttons);

        Scene scene = new Scene(mainPanel);
        // The name has no leading slash, so it is looked up in the same package as the Style
        // class.
        scene.getStylesheets().add(Style.class.getResource( "next.css").toExternalForm());

        setScene(scene);
        // The scene was made without a size, so the window fits the label and button.
        sizeToScene();
    }
}
