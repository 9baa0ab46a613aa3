/*
 * Drives a dialog for changing either the price or the quantity of an existing order, then shows
 * the exchange's answer in the same window. initialize wires the spinners, key and mouse filters
 * and the confirmation box, and subscribes to the EventBus. init must follow, because most
 * handlers read currentInstr and currentOrder. Each edit rebuilds the review text, re-evaluates
 * the submit button and records which field changed. submit sends an OrderCancelReplaceRequest
 * carrying only that field and keeps its ref, and onEvent uses that ref to pick out the matching
 * ExecutionReport and replace the review with a status message.
 */
package kz.peldarix.next.gui.forms.orders;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import kz.peldarix.fix.ExecType;
import kz.peldarix.fix.OrdRejReason;
import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.fix.messages.OrderCancelReplaceRequest;
import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.custom.spinner.NextSpinner;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.FixUpdate;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.utils.FormatUtil;

import org.apache.log4j.Logger;

public class OrderReplaceController implements Initializable, EventBus.Listener {
    public static final int SECOND = 1;
    private static final Logger log = Logger.getLogger(OrderReplaceController.class);

    @FXML
    public NextSpinner priceSpinner;

    @FXML
    public NextSpinner qtySpinner;

    @FXML
    private VBox mainPane;

    @FXML
    private Label headerLbl;

    @FXML
    private GridPane orderSettingsPanel;

    @FXML
    private VBox orderInfo;

    @FXML
    private VBox orderReviewBack;

    @FXML
    private Text orderReviewText;

    @FXML
    private HBox submitCheckBoxHbox;

    @FXML
    private CheckBox submitCheckBox;

    @FXML
    private Button submitBtn;

    @FXML
    private VBox statusBox;

    @FXML
    private Text orderRequestStatusText;

    @FXML
    private Button statusBtn;

    @FXML
    private HBox priceBox;

    @FXML
    private HBox qtyBox;

    @FXML
    private RadioButton priceRadioButton;

    private ResourceBundle bundle;

    /**
     * Quantity unit, 1 when the instrument has none; the ±10 quantity buttons move by ten of
     * these.
     */
    private long lot;
    /**
     * Price tick, 0.01 when the instrument has none; the ±10 price buttons move by ten ticks.
     */
    private double priceStep;
    private InstrHolder currentInstr;

    private OrderHolder currentOrder;
    /**
     * Last edited field. submit puts only this field on the request; if nothing was edited it
     * stays null and the request carries neither.
     */
    private ChangeState changeState;
    private Storage storage = InMemoryStorageImpl.getInstance();

    /**
     * Values last sent by submit; onEvent compares incoming reports against them.
     */
    private double changedPrice;
    private long changedQty;
    /**
     * Ref of the latest submitted request; reports with any other ref are ignored.
     */
    private long currentOrderRef;

    @Override
    public void initialize(URL location, ResourceBundle bundle) {
        TradeClient.getInstance().getEventBus().addListener(this);
        this.bundle = bundle;
        rebuildOrderReviewText();
        // Swallows every key press on the whole pane, so typing does nothing until the user clicks
        // into the price or quantity box.
        EventHandler<KeyEvent> keyFilter = event -> event.consume();

        mainPane.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);

        // choosing one box locks the other one and unblocks the keyboard
        priceBox.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            // The first click decides: the other box is disabled and keyboard input is released,
            // so only one of price or quantity can be changed in this dialog.
            if (!qtyBox.isDisable()) {
                qtyBox.setDisable(true);
                mainPane.removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
            }
        });

        qtyBox.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (!priceBox.isDisable()) {
                priceBox.setDisable(true);
                mainPane.removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
            }
        });

        priceSpinner.addListener((observable, oldValue, newValue) -> {
            // Deferred to the FX thread queue. Negative prices are pushed back to zero unless the
            // instrument is a swap, which may carry a price below zero.
            Platform.runLater(() -> {
                Double val = priceSpinner.getNumber().doubleValue();

                if (!currentInstr.isSwap()) {
                    if (val < 0d) {
                        priceSpinner.setNumber(BigDecimal.ZERO);
                    }
                }

                // Order matters. The button is evaluated, then the box is unticked, and its
                // listener evaluates the button again, so each edit needs a fresh confirmation.
                // changeState is set last.
                rebuildOrderReviewText();
                checkSubmitButton();
                resetSubmitCheckBox();
                changeState = ChangeState.PRICE;
            });
        });

        qtySpinner.addListener((observable, oldValue, newValue) -> {
            Platform.runLater(() -> {
                // Quantity is clamped at zero for every instrument, swaps included.
                Long val = qtySpinner.getNumber().longValue();
                if (val < 0L) {
                    qtySpinner.setNumber(BigDecimal.ZERO);
                }
                rebuildOrderReviewText();
                checkSubmitButton();
                resetSubmitCheckBox();
                changeState = ChangeState.QTY;
            });
        });

        // When the terminal asks for no confirmation, the box is removed from view and held
        // ticked, so the submit button depends only on the values.
        if (!TerminalConfig.getInstance().isNeedOrderConfirm()) {
            orderInfo.getChildren().remove(submitCheckBoxHbox);
            submitCheckBox.setSelected(true);
        }

        submitCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Re-ticks the box whenever something unticks it while confirmation is off, for
            // example resetSubmitCheckBox after an edit.
            if (!TerminalConfig.getInstance().isNeedOrderConfirm()) {
                submitCheckBox.setSelected(true);
            }
            checkSubmitButton();
        });
    }

    public void init(InstrHolder instr, OrderHolder order) {
        currentInstr = instr;
        currentOrder = order;

        // Read on the caller's thread; the UI is only touched inside runLater below.
        double price = order.getPrice();
        long qty = order.getLeavesQty();

        Platform.runLater(() -> {
            // setInstrument first resets the spinners to the instrument's last price and zero
            // quantity, and the order's own values then override them, only when the instrument
            // has a symbol. A zero price is applied only for swaps, and a zero remaining quantity
            // is never applied.
            setInstrument(instr);
            String replaceOrderMsg = String.format(bundle.getString("message.replace.order"),
                    order.getSerial());
            headerLbl.setText(replaceOrderMsg);
            // The form stops listening once its window is gone, however it was closed.
            mainPane.getScene().getWindow().setOnHidden(event -> TradeClient.getInstance().getEventBus().removeListener(this));

            if (instr.hasSymbol()) {
                if (price != 0D || instr.isSwap()) {
                    priceSpinner.setNumber(BigDecimal.valueOf(price));
                }
                if (qty != 0L) {
                    qtySpinner.setNumber(BigDecimal.valueOf(qty));
                }
            }

            // SELL paints the panel and buttons red; any other side paints them green.
            if (order.getSide() == Side.SELL) {
                orderInfo.setId("red-light");
                submitBtn.setId("red");
                statusBtn.setId("red");
            } else {
                orderInfo.setId("green-light");
                submitBtn.setId("green");
                statusBtn.setId("green");
            }
        });
    }

    private void setInstrument(InstrHolder instr) {
        if (instr == null) {
            return;
        }
        int pricePrecision = 2;
        if (currentInstr.hasPricePrecision()) {
            pricePrecision = currentInstr.getPricePrecision();
        }
        priceSpinner.setPrecision(pricePrecision);

        if (instr.hasLot()) {
            lot = instr.getLot();
        } else {
            lot = 1L;
        }

        if (instr.hasPriceStep()) {
            priceStep = instr.getPriceStep();
        } else {
            priceStep = 0.01D;
        }

        qtySpinner.setStep(new BigDecimal(instr.getLot()));
        priceSpinner.setStep(BigDecimal.valueOf(instr.getPriceStep()));

        double price = 0D;
        priceSpinner.getNumberField().clear();

        // Starting price is the last trade price if set and non-zero, else the last deal before
        // today, else 0.
        if (currentInstr.hasLastPrc() && currentInstr.getLastPx() != 0D) {
            price = currentInstr.getLastPx();
        } else if (currentInstr.hasLDBTPriceSet()) {
            price = currentInstr.getLastDealBeforeTodayPrice();
        }

        priceSpinner.setNumber(new BigDecimal(price));
        qtySpinner.setNumber(new BigDecimal(0));
    }

    @FXML
    private void closeMe() {
        // Hiding the window also fires the onHidden handler set in init, which unsubscribes this
        // form from the EventBus.
        statusBtn.getScene().getWindow().hide();
    }

    @FXML
    private void rebuildOrderReviewText() {
        // Swaps any status shown back for the review. When this runs from initialize, currentInstr
        // is still null, so only this swap happens.
        orderInfo.getChildren().remove(statusBox);

        if (!orderInfo.getChildren().contains(orderReviewBack)) {
            orderInfo.getChildren().add(orderReviewBack);
        }

        if (currentInstr != null) {

            String symbol = currentInstr.getSymbol();
            Double price = priceSpinner.getNumber().doubleValue();
            Long qty = qtySpinner.getNumber().longValue();

            String templ = bundle.getString("message.replace-order-review");

            int pricePrecision = 2;

            if (currentInstr.hasPricePrecision()) {
                pricePrecision = currentInstr.getPricePrecision();
            }
            // The side key comes from the lowercase side name, e.g. BUY gives
            // message.order.side.buy. The template then takes side, symbol, quantity, and price at
            // the instrument's precision.
            String sideText = bundle.getString("message.order.side." + currentOrder.getSide().name().toLowerCase());
            orderReviewText.setText(String.format(templ, sideText, symbol,
                    FormatUtil.format(qty), FormatUtil.format(price, pricePrecision)));
        }
    }

    private void checkSubmitButton() {
        // Enabled only when the box is ticked and at least one value differs from the order's.
        // Example: an order at 100.5 with 10 left, and the spinners still at 100.5 and 10, stays
        // disabled; moving quantity to 20 enables it. Swaps then need a price from -100 to 100 and
        // a positive quantity; other instruments need both values positive.
        boolean enabled = false;
        if (submitCheckBox.isSelected()) {

            Double price = priceSpinner.getNumber().doubleValue();
            Long qty = qtySpinner.getNumber().longValue();

            if (!Objects.equals(currentOrder.getPrice(), price)
                    || !Objects.equals(currentOrder.getLeavesQty(), qty)) {

                if (currentInstr.isSwap()) {
                    if (Math.abs(price) <= 100 && qty > 0L) {
                        enabled = true;
                    }
                } else if (price > 0D && qty > 0L) {
                    enabled = true;
                }
            }
        }
        submitBtn.setDisable(!enabled);
    }

    /**
     * Only a FIX_EVENT carrying an ExecutionReport with the ref of the last submit is acted on;
     * every other event is ignored.
     */
    @Override
    public void onEvent(String event, Object data) {
        switch (event) {
            case "FIX_EVENT":
                if (data instanceof FixUpdate) {
                    FixUpdate fu = (FixUpdate) data;
                    if (fu.getMessage() instanceof ExecutionReport) {

                        ExecutionReport report = (ExecutionReport) fu.getMessage();
                        String text = null;

                        // For the latest ref, ORDER_STATUS reports count when their price equals
                        // the last sent price. Filled or partially filled reports count when the
                        // last sent quantity does not exceed theirs. The text then joins the
                        // replace message with the report's status.
                        if (currentOrderRef == report.getRef() && (report.getExecType() == ExecType.ORDER_STATUS && changedPrice == report.getPrice()
                                || (changedQty <= report.getQty() && (report.getOrderStatus() == OrderStatus.FILLED
                                        || report.getOrderStatus() == OrderStatus.PARTIALLY_FILLED)))) {
                            text = bundle.getString("message.order-replace.new");
                            text = text + " \n"
                                    + bundle.getString("message.order-status."
                                    + report.getOrderStatus().name().toLowerCase());
                        }

                        // A NEW ORDER_STATUS report matching the sent price or quantity replaces
                        // that text with the plain replace message in green. Otherwise, a REJECTED
                        // report for this ref shows the bundle text for its reject reason in dark
                        // red.
                        if (report.getExecType() == ExecType.ORDER_STATUS && currentOrderRef == report.getRef() && (changedPrice == report.getPrice()
                                || changedQty == report.getQty()) && (report.getOrderStatus() == OrderStatus.NEW)) {
                            text = bundle.getString("message.order-replace.new");
                            orderRequestStatusText.setStyle("-fx-fill: #114713");
                        } else if (report.getOrderStatus() == OrderStatus.REJECTED && currentOrderRef == report.getRef()) {
                            OrdRejReason reason = report.getOrdRejReason();
                            text = bundle.getString("message.order-reject." + reason.name());
                            orderRequestStatusText.setStyle("-fx-fill: #611d0d");
                        }
                        if (text != null) {
                            String finalText = text;
                            // The panel change is queued on the FX thread: the review is removed
                            // and the status box is shown with the chosen text.
                            Platform.runLater(() -> {
                                orderInfo.getChildren().remove(orderReviewBack);

                                if (!orderInfo.getChildren().contains(statusBox)) {
                                    orderInfo.getChildren().add(statusBox);
                                }
                                orderRequestStatusText.setText(finalText);
                            });
                        }
                    }
                }
                break;
        }
    }

    private void resetSubmitCheckBox() {
        submitCheckBox.setSelected(false);
    }

    private enum ChangeState {
        PRICE, QTY
    }


    @FXML
    private void add10prc() {
        // Moves the price by ten ticks, e.g. with a 0.01 tick 100.00 becomes 100.10, and clears
        // the confirmation.
        priceSpinner.setNumber(priceSpinner.getNumber().add(BigDecimal.valueOf(priceStep * 10.0)));
        resetSubmitCheckBox();
    }

    @FXML
    private void minus10prc() {
        priceSpinner.setNumber(priceSpinner.getNumber().subtract(BigDecimal.valueOf(priceStep * 10.0)));
        resetSubmitCheckBox();
    }

    @FXML
    private void add10qty() {
        // Moves quantity by ten lots, e.g. with a lot of 100 a press adds 1000.
        qtySpinner.setNumber(qtySpinner.getNumber().add(BigDecimal.valueOf(lot * 10L)));
        resetSubmitCheckBox();
    }

    @FXML
    private void minus10qty() {
        qtySpinner.setNumber(qtySpinner.getNumber().subtract(BigDecimal.valueOf(lot * 10L)));
        resetSubmitCheckBox();
    }

    public void submit() {
        Long qty = qtySpinner.getNumber().longValue();
        Double price = priceSpinner.getNumber().doubleValue();

        // The new ref is stored before sending, so onEvent matches only answers to this request.
        long currRef = QuickFixClient.nextRef();
        currentOrderRef = currRef;
        OrderCancelReplaceRequest orderReplace =
                new OrderCancelReplaceRequest().setRef(currRef).setOrderID(currentOrder.getSerial());
        StringBuilder logBuf = new StringBuilder();
        logBuf.append("\nSending order replace request:\n");
        logBuf.append("\tref: ").append(currRef).append("\n");
        logBuf.append("\tinstr: ").append(currentInstr.getSymbol()).append("\n");
        // Only the last edited field goes on the request and is remembered. After editing quantity
        // to 50, the request carries qty 50 and changedQty becomes 50, while changedPrice keeps
        // its earlier value.
        if (changeState == ChangeState.PRICE) {
            orderReplace.setPrice(price);
            changedPrice = price;
            logBuf.append("\tprice: ").append(price).append("\n");
        } else if (changeState == ChangeState.QTY) {
            orderReplace.setQty(qty);
            changedQty = qty;
            logBuf.append("\tqty: ").append(qty).append("\n");
        }
        log.info(logBuf);
        TradeClient.getInstance().sendMessage(orderReplace);

        // Unticking disables submit until the user confirms again; when confirmation is off, the
        // listener re-ticks the box at once.
        submitCheckBox.selectedProperty().setValue(false);
    }
}
