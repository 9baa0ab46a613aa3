/*
 * FXML controller for editing the blocking delay in minutes. initialize loads the value from the
 * terminal configuration into a whole-number spinner. saveTimeDelay writes it back under the same
 * key, persists it and closes the window.
 */
package kz.peldarix.next.gui.forms;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.gui.custom.spinner.NextSpinner;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.model.EventBus;

import org.jdom2.Element;

public class BlockingTimeForm implements EventBus.Listener, Initializable, XmlSerializable {

    @FXML
    private GridPane blockingForm;
    @FXML
    private NextSpinner timeSpinner;

    @FXML
    private void saveTimeDelay() {
        // The key is the same one initialize reads, so the next opening of the form shows the
        // saved value.
        TerminalConfig.getInstance().set("block.delay.granularity.min", timeSpinner.getNumber().toString());
        TerminalConfig.getInstance().store();
        Stage stage = ((Stage) blockingForm.getScene().getWindow());
        stage.close();
    }

    @Override
    public Element serialize() {
        return null;
    }

    @Override
    public void deserialize(Element el) {

    }

    @Override
    public void onEvent(String eventName, Object data) {

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        timeSpinner.setAdorn("");
        timeSpinner.setPrecision(0);
        timeSpinner.setMinValue(BigDecimal.ZERO);
        timeSpinner.setStep(BigDecimal.ONE);
        // Falls back to SceneHelper's default when the key is absent; a stored value that is not a
        // number makes the BigDecimal constructor throw NumberFormatException.
        timeSpinner.setNumber(new BigDecimal(TerminalConfig.getInstance().getProperty("block.delay.granularity.min", String.valueOf(SceneHelper.BLOCKING_DELAY_GRANULARITY_MIN_VALUE))));
    }

    private Stage getMyStage(){
        return (Stage) blockingForm.getScene().getWindow();
    }
}
