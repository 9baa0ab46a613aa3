/*
 * Builds a small confirmation window asking whether to cancel a list of orders on one instrument.
 * The constructor assembles the message, a yes and a no button and the layout, and nothing is sent
 * until the user presses yes. Yes closes the window, then sends one OrderCancelRequest per order
 * through TradeClient, each with a fresh ref from QuickFixClient and its own log entry. No only
 * closes the window.
 */
package kz.peldarix.next.gui.forms.orders;

import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import kz.peldarix.fix.messages.OrderCancelRequest;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.styles.Style;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.OrderHolder;

import org.apache.log4j.Logger;

public class OrderCancelForm extends Stage {
    public static final Insets INSETS_MAIN_PANEL = new Insets(10d, 20d, 20d, 20d);
    public static final String LOGO_ICON = "/kz/peldarix/next/gui/styles/icons/logo.png";
    /**
     * Loaded when the class initialises, with the SceneHelper class resolving the icon path, so
     * every cancel window shares one image.
     */
    public static final Image LOGO = new Image(SceneHelper.class.getResourceAsStream(LOGO_ICON));
    private static final Logger log = Logger.getLogger(OrderCancelForm.class);

    public OrderCancelForm(ResourceBundle bundle, InstrHolder instr, List<OrderHolder> orders) {
        getIcons().add(LOGO);
        String orderEnding;

        // Picks the grammatical ending by count: exactly one order takes the "one" text, and any
        // other size, zero included, takes the "more" text.
        if (orders.size() == 1){
            orderEnding = bundle.getString("message.cancel.orders.size.one");
        }else {
            orderEnding = bundle.getString("message.cancel.orders.size.more");
        }

        // The bundle template receives its arguments in this order: order count, the ending chosen
        // above, then the instrument symbol.
        String cancelOrdersMsg = String.format(bundle.getString("message.cancel.orders"),orders.size(),orderEnding,instr.getSymbol());
        Label cancelOrdersLbl = new Label(cancelOrdersMsg);
        cancelOrdersLbl.setWrapText(true);
        cancelOrdersLbl.setId("exitConfirm-title");

        Button yesButton = new Button(bundle.getString("button.yes"));
        yesButton.getStyleClass().add("order-cancel");

        yesButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // The window is closed before any request goes out, so the loop below runs with
                // the dialog already gone.
                Stage stage = (Stage) yesButton.getScene().getWindow();
                stage.close();

                for (OrderHolder order: orders){

                    // Each cancel gets its own ref, while the order itself is identified by its
                    // serial.
                    long currRef = QuickFixClient.nextRef();
                    OrderCancelRequest req = new OrderCancelRequest().setRef(currRef).setOrderSerial(order.getSerial());
                    StringBuilder logBuf = new StringBuilder();
                    logBuf.append("Send cancel order:\n");
                    logBuf.append("instr ").append(order.getInstr()).append("\n");
                    logBuf.append("acc ").append(order.getAcc()).append("\n");
                    logBuf.append("price ").append(order.getPrice()).append("\n");
                    logBuf.append("qty ").append(order.getQty());
                    // Logged before sending, so the attempt is recorded even if sendMessage
                    // throws.
                    log.info(logBuf);

                    TradeClient.getInstance().sendMessage(req);
                }
            }
        });


        Button noButton = new Button(bundle.getString("button.no"));
        noButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
               Stage stage = (Stage) noButton.getScene().getWindow();
                stage.close();
            }
        });
        noButton.getStyleClass().add("order-cancel");

        HBox buttons = new HBox();
        buttons.setAlignment(Pos.BOTTOM_CENTER);
        buttons.setSpacing(15);
        buttons.getChildren().addAll(yesButton, noButton);

        VBox mainPanel = new VBox();
        mainPanel.setPadding(INSETS_MAIN_PANEL);
        mainPanel.setAlignment(Pos.CENTER_LEFT);
        mainPanel.setSpacing(20);
        mainPanel.getChildren().addAll(cancelOrdersLbl, buttons);

        mainPanel.setId("red-light");

        // Fixed initial scene size of 350 by 130; sizeToScene then fits the stage to it.
        Scene scene = new Scene(mainPanel, 350, 130);
        scene.getStylesheets().add(Style.getInstance().getStyleSheetsPath());
        setScene(scene);
       sizeToScene();
    }
}
