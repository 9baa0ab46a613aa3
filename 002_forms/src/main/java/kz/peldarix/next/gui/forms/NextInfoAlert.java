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

/**
 * Standalone information dialog. The constructor only builds the window, so the caller must show
 * it.
 */
public class NextInfoAlert extends Stage {

    public static final Insets INSETS_MAIN_PANEL = new Insets(20, 20, 20, 20);
    public static final Insets INSETS_LABEL = new Insets(10, 0, 20, 0);
    public static final String LOGO_ICON = "/kz/peldarix/next/gui/styles/icons/logo.png";
    /**
     * Loaded once, when the class is first used, and shared as the icon of every dialog.
     */
    public static final Image LOGO = new Image(SceneHelper.class.getResourceAsStream(LOGO_ICON));

    /**
     * Диалог информации с единственной кнопкой "Ok", закрывающей окно.
     * @param title заголовок диалога
     * @param text текст для информирования
     */
    public NextInfoAlert(String title, String text) {

        this.getIcons().add(LOGO);
        this.setTitle(title);

        Label textLabel = new Label(text);
        textLabel.setId("exitConfirm-title");

        Button okButton = new Button("Ok");
        okButton.setId("submitButton");
        // Ok only closes this window. No result is passed back to the caller.
        okButton.setOnAction(event -> this.close());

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
        scene.getStylesheets().add(Style.class.getResource("next.css").toExternalForm());
        this.setScene(scene);

        // No size is set anywhere, so the window takes the size of its laid-out content. This must
        // follow setScene.
        this.sizeToScene();
    }
}
