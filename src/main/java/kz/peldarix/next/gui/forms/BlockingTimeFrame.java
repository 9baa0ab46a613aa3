/*
 * Builds in code a fixed-size window for the same blocking-delay setting that BlockingTimeForm
 * edits through FXML. A spinner and a minutes label are stacked in a padded inner box, above a row
 * holding one save button. The spinner comes from getNextSpinner, which reads the current value
 * from the terminal configuration. The save handler writes the value back under the same key,
 * persists it and asks the window to close.
 */
package kz.peldarix.next.gui.forms;

import java.math.BigDecimal;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.gui.custom.spinner.NextSpinner;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.styles.Style;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.model.EventBus;

import org.jdom2.Element;

public class BlockingTimeFrame extends Stage implements XmlSerializable, EventBus.Listener {

    public static final Insets INSETS_MAIN_PANEL = new Insets(20, 20, 20, 20);
    public static final String LOGO_ICON = "/kz/peldarix/next/gui/styles/icons/logo.png";
    public static final Image LOGO = new Image(SceneHelper.class.getResourceAsStream(LOGO_ICON));
    public static final int SPINNER_WIDTH = 150;

    public BlockingTimeFrame(ResourceBundle bundle) {
        setResizable(false);
        getIcons().add(LOGO);
        // One tooltip instance is attached to both the spinner and the save button.
        Tooltip tooltip = new Tooltip();
        tooltip.setText(bundle.getString("tooltip.blocking.time"));
        final VBox mainPanel = new VBox();
        mainPanel.setAlignment(Pos.CENTER);
        mainPanel.setPadding(INSETS_MAIN_PANEL);

        VBox timePane = new VBox();
        timePane.setAlignment(Pos.CENTER);
        // The inner box reuses the outer padding, so the spinner sits 40 pixels (20 + 20) in from
        // each window edge.
        timePane.setPadding(INSETS_MAIN_PANEL);

        mainPanel.getChildren().add(timePane);

        NextSpinner spinner = getNextSpinner();
        spinner.setAlignment(Pos.CENTER);
        spinner.setTooltip(tooltip);
        timePane.getChildren().add(spinner);

        Label lbMinutes = new Label(bundle.getString("label.minutes"));
        lbMinutes.setAlignment(Pos.TOP_CENTER);
        timePane.getChildren().add(lbMinutes);

        HBox buttPane = new HBox();
        buttPane.setAlignment(Pos.CENTER);
        buttPane.setSpacing(10);
        mainPanel.getChildren().add(buttPane);

        Button buttOK = new Button();
        buttOK.setText(bundle.getString("button.save"));
        buttOK.setAlignment(Pos.BOTTOM_LEFT);
        buttOK.setTooltip(tooltip);
        buttPane.getChildren().add(buttOK);

        // The handler captures the spinner from the constructor and reads its number at click
        // time.
        buttOK.setOnAction(event -> {

            TerminalConfig.getInstance().set("block.delay.granularity.min", spinner.getNumber().toString());
            TerminalConfig.getInstance().store();
            // Fires a close request on its own window rather than calling close, so close-request
            // handlers registered on the window receive it.
            BlockingTimeFrame.this.getScene().getWindow().fireEvent(
                    new WindowEvent(BlockingTimeFrame.this.getScene().getWindow(),
                            WindowEvent.WINDOW_CLOSE_REQUEST));
        });
        Scene scene = new Scene(mainPanel);
        scene.getStylesheets().add(Style.class.getResource("next.css").toExternalForm());
        setScene(scene);
        sizeToScene();
    }

    /**
     * Returns a new spinner on each call: whole numbers from zero upward in steps of one, starting
     * at the configured value or at SceneHelper's default when the key is absent. A non-numeric
     * stored value throws NumberFormatException.
     */
    public NextSpinner getNextSpinner() {
        NextSpinner spinner = new NextSpinner();
        spinner.setMinWidth(SPINNER_WIDTH);
        spinner.setPrefWidth(SPINNER_WIDTH);
        spinner.setAdorn("");
        spinner.setPrecision(0);
        spinner.setMinValue(BigDecimal.ZERO);
        spinner.setStep(BigDecimal.ONE);
        spinner.setNumber(new BigDecimal(TerminalConfig.getInstance().getProperty("block.delay.granularity.min", String.valueOf(SceneHelper.BLOCKING_DELAY_GRANULARITY_MIN_VALUE))));
        return spinner;
    }

    /**
     * serialize, deserialize and onEvent carry no behaviour.
     */
    @Override
    public Element serialize() {
        return null;
    }

    @Override
    public void deserialize(Element win) {

    }

    @Override
    public void onEvent(String eventName, Object data) {

    }

}
