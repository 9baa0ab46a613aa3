/*
 * Builds a small, fixed-size dialog that asks the user to confirm leaving the terminal. The whole
 * layout is made in the constructor, with texts from the given ResourceBundle: a title label, a
 * check box and yes/no buttons in a padded column. Yes stores the check box choice in
 * TerminalConfig and shuts the application down, while No only closes this dialog.
 */
package kz.peldarix.next.gui.forms;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.styles.Style;

public class ExitConfirmForm extends Stage {
    public static final Insets INSETS_MAIN_PANEL = new Insets(10, 20, 20, 20);
    public static final String LOGO_ICON = "/kz/peldarix/next/gui/styles/icons/logo.png";
    /**
     * The icon is loaded once, when the class is initialized, from a classpath resource resolved
     * against SceneHelper.
     */
    public static final Image LOGO = new Image(SceneHelper.class.getResourceAsStream(LOGO_ICON));

    public ExitConfirmForm(ResourceBundle bundle) {
        setResizable(false);
        getIcons().add(LOGO);
        // The bundle must contain label.exit, checkBox.notShowMore, button.yes and button.no, or
        // ResourceBundle.getString throws MissingResourceException.
        final Label exitLabel = new Label(bundle.getString("label.exit"));
        exitLabel.setId("exitConfirm-title");
        final CheckBox notShowMore = new CheckBox(bundle.getString("checkBox.notShowMore"));

        Button yesButton = new Button(bundle.getString("button.yes"));
        yesButton.setId("submitButton");
        yesButton.setOnAction(new EventHandler<ActionEvent>() {
           public void handle(ActionEvent e) {
               // A ticked box stores false, so this form is not shown next time; the setting is
               // written before the exit calls because nothing runs after System.exit.
               TerminalConfig.getInstance().setShowExitForm(!notShowMore.isSelected());
               // Platform.exit stops the JavaFX toolkit, and System.exit(0) then ends the JVM
               // along with any other threads.
               Platform.exit();
               System.exit(0);
           }
        });
        final Button noButton = new Button(bundle.getString("button.no"));
        noButton.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                // Closes only this dialog and leaves the application running.
                Stage stage = (Stage) noButton.getScene().getWindow();
                stage.close();
            }
        });
        noButton.setId("submitButton");
        HBox buttons = new HBox();
        buttons.setAlignment(Pos.BOTTOM_LEFT);
        buttons.setSpacing(10);
        buttons.getChildren().addAll(yesButton, noButton);

        VBox mainPanel = new VBox();
        mainPanel.setPadding(INSETS_MAIN_PANEL);
        mainPanel.setAlignment(Pos.CENTER_LEFT);
        mainPanel.setSpacing(10);

        mainPanel.getChildren().addAll(exitLabel, notShowMore, buttons);

        // The scene starts at 250 by 130, and sizeToScene fits the non-resizable window to it.
        Scene scene = new Scene(mainPanel, 250, 130);
        scene.getStylesheets().add(Style.getInstance().getStyleSheetsPath());
        this.setScene(scene);
        this.sizeToScene();
    }
}
