/*
 * Shows a text log of FIX execution reports in a window built from FXML. initialize subscribes the
 * controller to the client's event bus and wires the close and clear buttons. The bus then calls
 * onEvent, which turns order-status and trade reports into readable text and appends it to the
 * text area. The log holds nothing to save, so the XML serialization hooks store and restore
 * nothing.
 */
package kz.peldarix.next.gui.forms;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import kz.peldarix.fix.ExecType;
import kz.peldarix.fix.OrdRejReason;
import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.FixParserFactory;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.OrderHolder;

import org.jdom2.Element;

public class EventLogFrame implements Initializable, EventBus.Listener, XmlSerializable {

    /**
     * These fields are injected by the FXML loader from matching fx:id values and are filled in
     * before initialize runs.
     */
    @FXML
    private TextArea logArea;
    @FXML
    private Button clearBut;
    @FXML
    private Button closeBut;

    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Because the listener is registered here, events start arriving once the FXML has loaded.
        TradeClient.getInstance().getEventBus().addListener(this);

        closeBut.setOnAction(new EventHandler<ActionEvent>() {
                        public void handle(ActionEvent actionEvent) {
                            // The window is found from the clicked button, so the handler needs no
                            // stored Stage reference.
                            Node source = (Node) actionEvent.getSource();
                            Stage stage = (Stage) source.getScene().getWindow();
                            stage.close();
                        }
        });
        clearBut.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent actionEvent) {
                logArea.setText("");
            }
        });
    }

    public void onEvent(String eventName, Object data) {
        // Only FIX_EVENT events carrying an ExecutionReport are logged, and report types other
        // than ORDER_STATUS and TRADE are ignored.
        if ("FIX_EVENT".equals(eventName)) {
            if (data instanceof ExecutionReport) {
                ExecutionReport report = (ExecutionReport) data;
                StringBuilder logBuf = new StringBuilder();
                OrderHolder newOrder;
                DealHolder newDeal;
                if (report.getExecType() == ExecType.ORDER_STATUS) {
                    // The order is parsed for every status report, but its text is printed only
                    // when the order was not rejected.
                    newOrder = FixParserFactory.getInstance().parseOrder(report);
                    logBuf.append("Got order report.").append("\n");
                    logBuf.append("\tref: ").append(report.getRef()).append("\n");

                    OrderStatus status = report.getOrderStatus();

                    // A rejected report logs its status and reject reason instead of the parsed
                    // order.
                    if (status == OrderStatus.REJECTED) {
                        OrdRejReason reason = report.getOrdRejReason();
                        logBuf.append("\tstatus:").append(status).append("\n");
                        logBuf.append("\treject reason: ").append(reason).append("\n");
                    } else {
                        logBuf.append(newOrder);
                    }
                    // runLater queues the append on the JavaFX application thread, where controls
                    // must be changed, whichever thread delivered the event.
                    Platform.runLater(() -> logArea.appendText(logBuf.toString()));
                } else if (report.getExecType() == ExecType.TRADE) {
                    newDeal = FixParserFactory.getInstance().parseDeal(report);
                    logBuf.append("Got deal report.").append("\n");
                    logBuf.append("\tref: ").append(report.getRef()).append("\n");
                    logBuf.append(newDeal);
                    // Trade reports log the reference and then the parsed deal's text, appended
                    // the same way.
                    Platform.runLater(() -> logArea.appendText(logBuf.toString()));
                }
            }
        }
    }

    /**
     * The log keeps no state to save, so null is returned.
     */
    @Override
    public Element serialize() {
        return null;
    }

    @Override
    public void deserialize(Element el) {
        // nothing to restore
    }
}
