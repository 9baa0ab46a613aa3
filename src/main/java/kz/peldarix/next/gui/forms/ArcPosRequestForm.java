/*
 * Controller for a dialog that requests archived trades for a date range. sendArcDealsRequest
 * builds a trade capture report request from the two date pickers and sends it through
 * TradeClient.getInstance(). It then announces the request reference on the event bus and hides
 * the window.
 */
package kz.peldarix.next.gui.forms;

import eu.schudt.javafx.controls.calendar.DatePicker;

import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import kz.peldarix.fix.messages.TradeCaptureReportRequest;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.model.EventBus;

import org.jdom2.Element;

/**
 * форма запроса arc-сделок
 */
public class ArcPosRequestForm implements Initializable, XmlSerializable, EventBus.Listener {

    @FXML private HBox mainPanel;
    @FXML private DatePicker dateFrom;
    @FXML private VBox arcForm;
    @FXML private DatePicker dateTo;

    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    public static final int SIX_HOURS = 6 * 60 * 60 * 1000;

    public void initialize(URL url, ResourceBundle resourceBundle) {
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

    @FXML
    private void sendArcDealsRequest(){
        // The same reference is used as the request id and as the payload of the
        // "incoming-arc-deal" event below, which ties the two together.
        long ref = QuickFixClient.nextRef();

        TradeCaptureReportRequest arcRequest = new TradeCaptureReportRequest();
        // Both pickers must hold a date; a null selection makes forFixDate throw
        // NullPointerException.
        arcRequest.setFromDate(ArcPosRequestForm.this.forFixDate(dateFrom.getSelectedDate()));
        arcRequest.setTillDate(ArcPosRequestForm.this.forFixDate(dateTo.getSelectedDate()));
        arcRequest.setTradeReqId(String.valueOf(ref));
        arcRequest.setTradeReqType(0);
        arcRequest.setSymbol("0");

        TradeClient.getInstance().sendMessage(arcRequest);

        TradeClient.getInstance().getEventBus().fireOnEvent("incoming-arc-deal", ref);

        arcForm.getScene().getWindow().hide();
    }

    /**
     * Shifts the date forward six hours, so a selection at 00:00 becomes 06:00 on the same day.
     */
    private Date forFixDate(Date date){
       return new Date(date.getTime() + SIX_HOURS);
    }
}
