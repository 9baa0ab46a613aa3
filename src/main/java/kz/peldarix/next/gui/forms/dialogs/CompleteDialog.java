/*
 * A fixed-size JavaFX window asks one question and offers Yes, No and Ignore buttons. Yes ends the
 * whole application, not just the dialog. The constructor builds the scene once. init and setType
 * only queue changes onto the FX thread, so the widgets they touch must already exist.
 */
package kz.peldarix.next.gui.forms.dialogs;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import kz.peldarix.next.gui.styles.Style;

/** Диалог с выбором ДА/НЕТ/ПРОПУСТИТЬ  */
public class CompleteDialog extends Stage{

    /**
     * Applied to the stage through setHeight and setWidth while the GUI is built; the values are
     * pixels.
     */
    public static final int HEIGHT = 165;
    public static final int WIDTH = 445;

    private Button yesBut;
    private HBox buttonPanel;
    private Button noBut;
    private Button ignoreBut;
    private VBox mainPanel;
    private Label questionLab;

    private ResourceBundle bundle;


    /**
     * The bundle is assigned before makeGuiStuff because building the buttons reads "button.yes",
     * "button.no" and "button.ignore" from it.
     */
    public CompleteDialog(ResourceBundle bundle) {
        this.bundle = bundle;
        makeGuiStuff();
    }

    public void init(String title, String question) {
        // The label already exists because the constructor built it. Only its text and the title
        // change here, and that happens later on the FX thread.
        Platform.runLater(() -> {
            this.setTitle(title);
            questionLab.setText(question);
        });
    }


    private void makeGuiStuff() {
        mainPanel = new VBox();
        buttonPanel = new HBox();
        yesBut = new Button(bundle.getString("button.yes"));
        yesBut.setOnAction((e) -> {
            this.close();
            // Platform.exit stops the JavaFX runtime. System.exit(0) then ends the JVM with status
            // 0, even if other non-daemon threads are still running.
            Platform.exit();
            System.exit(0);
        });

        noBut = new Button(bundle.getString("button.no"));
        // No and Ignore only close this dialog; the application keeps running.
        noBut.setOnAction((e) -> this.close());
        ignoreBut = new Button(bundle.getString("button.ignore"));
        ignoreBut.setOnAction((e) -> this.close());
        questionLab = new Label();
        questionLab.setWrapText(true);

        this.setHeight(HEIGHT);
        this.setWidth(WIDTH);

        Scene scene = new Scene(mainPanel);
        // The stylesheet path comes from the shared Style instance, so this dialog picks up the
        // same styling as the rest of the GUI.
        scene.getStylesheets().add(Style.getInstance().getStyleSheetsPath());
        mainPanel.setAlignment(Pos.CENTER);
        mainPanel.setSpacing(25);

        buttonPanel.setSpacing(5);

        mainPanel.setPadding(new Insets(20, 20, 20, 20));
        mainPanel.getChildren().add(questionLab);

        buttonPanel.getChildren().addAll(yesBut, noBut, ignoreBut);

        mainPanel.getChildren().add(buttonPanel);

        this.setScene(scene);
    }

    /** Варианты диалога */
    public enum Type {
        /**
         * setType in this class takes lowercase strings ("yes", "yes_no"), not these constants.
         */
        YES,
        YES_NO,
        YES_NO_IGNORE

    }

    /** Поставить вариант диалога */
    public void setType(String type) {

        Platform.runLater(() -> {
            // "yes" keeps only Yes and "yes_no" drops Ignore. Any other string, such as
            // "yes_no_ignore", leaves all three buttons. A null string makes the switch throw
            // NullPointerException. Removed buttons are never added back, so a later call cannot
            // widen the choice.
            switch (type) {
                case ("yes"):
                    buttonPanel.getChildren().remove(noBut);
                    buttonPanel.getChildren().remove(ignoreBut);
                    break;
                case ("yes_no"):
                    buttonPanel.getChildren().remove(ignoreBut);
                    break;

            }
        });
    }


}
