/*
 * An FXML-bound controller shows orders in a multi-select table with side, price and quantity
 * columns. doCancel sends a cancel request for each selected row. initialize sets up the columns
 * and makes sure the table sits in quotesPanel. init fills filteredData, the list the table
 * displays. doCancel logs and sends one OrderCancelRequest per selected order through TradeClient,
 * then drops those orders from the list.
 */
package kz.peldarix.next.gui.forms.dialogs;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import kz.peldarix.fix.Side;
import kz.peldarix.fix.messages.OrderCancelRequest;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.forms.orders.PriceCell;
import kz.peldarix.next.gui.forms.orders.QtyCell;
import kz.peldarix.next.gui.helpers.TableUtil;
import kz.peldarix.next.gui.tables.cells.SideCell;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.OrderHolder;

import org.apache.log4j.Logger;

public class OrderCancelFormFrankfurt implements Initializable {

    @FXML
    private BorderPane mainPane;

    @FXML
    private TableView<OrderHolder> OrderTable;

    @FXML
    private TableColumn<OrderHolder, Side> sideColumn;

    @FXML
    private TableColumn<OrderHolder, Double> priceColumn;

    @FXML
    private TableColumn<OrderHolder, Long> qtyColumn;

    @FXML
    private VBox quotesPanel;

    /**
     * The table's backing list: init appends to it and doCancel removes from it. It is never
     * cleared, so calling init twice shows each order twice.
     */
    private ObservableList<OrderHolder> filteredData = FXCollections.observableArrayList();


    private static final Logger log = Logger.getLogger(OrderCancelFormFrankfurt.class);

    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        initQuotesTable();
        // The table is added only if the FXML did not already place it in quotesPanel; JavaFX
        // rejects adding the same node twice to one parent.
        if (!quotesPanel.getChildren().contains(OrderTable)) {
            quotesPanel.getChildren().add(OrderTable);
        }
    }

    public void init(InstrHolder instr, List<OrderHolder> orders) {

        // If either argument is null, nothing is loaded and the table's items stay as they were.
        if (instr != null && orders != null) {
            filteredData.addAll(orders);

            OrderTable.setItems(filteredData);
        }
    }

    private void initQuotesTable() {


        // Columns share the table width, and multiple selection lets one doCancel call cancel
        // several orders.
        OrderTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        OrderTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Each column gets a property name and a cell class through TableUtil.
        TableUtil.installColumn(sideColumn, "side", SideCell.class);
        TableUtil.installColumn(priceColumn, "price", PriceCell.class);
        TableUtil.installColumn(qtyColumn, "qty", QtyCell.class);

        // keep the original column order when columns are reordered
        OrderTable.getColumns().addListener((ListChangeListener.Change<?> c) -> {

                    // Only the first change is examined. When it is a replacement, the order is
                    // reset to side, price, qty. That reset fires the listener twice more, once
                    // for clear (a removal) and once for setAll on the empty list (an addition).
                    // Neither is a replacement, so the reset does not loop.
                    c.next();

                    if(c.wasReplaced()) {
                        OrderTable.getColumns().clear();
                        OrderTable.getColumns().setAll(sideColumn, priceColumn, qtyColumn);
                    }

                }
        );

        OrderTable.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // The selected row is read before the button check; a secondary click with nothing
                // selected returns early.
                OrderHolder order = OrderTable.getSelectionModel().getSelectedItem();

                if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {

                    if (mouseEvent.getClickCount() == 1) {
                    }
                    if (mouseEvent.getClickCount() == 2) {
                    }
                } else if (mouseEvent.getButton() == MouseButton.SECONDARY) {
                    if (order == null) return;
                    order.getSide();
                }

            }
        });
    }

    public void doCancel() {

        // This is the table's live selection list. Rows are removed only after the loop, so the
        // selection is not changed while it is being iterated.
        ObservableList<OrderHolder> selOrders = OrderTable.getSelectionModel().getSelectedItems();

        for (OrderHolder order : selOrders) {

            // Every selected order gets its own ref, so three selected rows produce three
            // requests.
            long currRef = QuickFixClient.nextRef();

            // The request carries only the ref and the order serial; instrument, account, price
            // and quantity go only to the log.
            OrderCancelRequest req = new OrderCancelRequest().
                    setRef(currRef).
                    setOrderSerial(order.getSerial()
                    );

            StringBuilder logBuf = new StringBuilder();
            logBuf.append("Send cancel order:\n");
            logBuf.append("instr ").append(order.getInstr()).append("\n");
            logBuf.append("acc ").append(order.getAcc()).append("\n");
            logBuf.append("price ").append(order.getPrice()).append("\n");
            logBuf.append("qty ").append(order.getQty());

            log.info(logBuf);

            TradeClient.getInstance().sendMessage(req);

        }

        // Rows leave the table as soon as their requests are sent; nothing here waits for a reply.
        filteredData.removeAll(selOrders);

    }

}
