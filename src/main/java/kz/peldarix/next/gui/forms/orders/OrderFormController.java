/*
 * Drives an order-entry window for one instrument at a time. It fills the instrument and account
 * choices from in-memory storage and the order-type, side and time-in-force choices from the
 * chosen instrument, keeps price, profit, quantity and the derived cash or swap figures in step as
 * the user edits, and sends a NewOrderSingle through TradeClient. setInstrument reconfigures every
 * control for a chosen instrument; init and the instrument list's selection listener reach it
 * through Platform.runLater. Event-bus callbacks feed in quotes, account updates, session state
 * and execution reports, and control changes are posted to the JavaFX thread. Edits to the order's
 * fields clear the confirmation checkbox, checkSubmitButton enables sending only for a confirmed,
 * consistent order, and submit then refuses further sends until a report for that order arrives.
 * The window position and instrument symbol are saved and restored as XML, and two side panes
 * slide out by widening the stage.
 */
package kz.peldarix.next.gui.forms.orders;

import eu.schudt.javafx.controls.calendar.DatePicker;

import java.awt.Desktop;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.util.Duration;

import kz.peldarix.fix.ExecType;
import kz.peldarix.fix.OrdRejReason;
import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.SecurityRequestResult;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.TimeInForce;
import kz.peldarix.fix.TradeCondition;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.fix.messages.MDIncRefresh;
import kz.peldarix.fix.messages.NewOrderSingle;
import kz.peldarix.fix.messages.PositionReport;
import kz.peldarix.fix.messages.SecurityList;
import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.custom.autocomplete.AutoFillTextBox;
import kz.peldarix.next.gui.custom.autocomplete.AutoSubAccFillTextBox;
import kz.peldarix.next.gui.custom.spinner.NextSpinner;
import kz.peldarix.next.gui.custom.spinner.NextTextField;
import kz.peldarix.next.gui.forms.InstrumentInfo;
import kz.peldarix.next.gui.forms.SessionInfo;
import kz.peldarix.next.gui.forms.movement.WideningFormMovement;
import kz.peldarix.next.gui.forms.quotes.cell.QuoteCells;
import kz.peldarix.next.gui.forms.quotes.comparator.QuoteComparators;
import kz.peldarix.next.gui.helpers.TableUtil;
import kz.peldarix.next.gui.tables.HeaderHelper;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.gui.xml.XmlSerializer;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.FixUpdate;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.MMLiabilityHolder;
import kz.peldarix.next.model.domain.NextCalendar;
import kz.peldarix.next.model.domain.NextCalendarXml;
import kz.peldarix.next.model.domain.QuoteHolder;
import kz.peldarix.next.model.domain.TradeSessionHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.model.storage.predicate.Predicate;
import kz.peldarix.next.model.storage.predicate.TradeSessionBySymbol;
import kz.peldarix.next.utils.FormatUtil;
import kz.peldarix.next.utils.StringConverterAdapter;
import kz.peldarix.next.utils.config.ParseLocalAccDic;

import org.apache.log4j.Logger;
import org.jdom2.Attribute;

/**
 * JavaFX controller for the order form's FXML; the raw-type suppression covers the untyped
 * bidQtyColumn and collateral fields. The constructor registers it with the event bus, and the
 * auto-close path in onEvent unregisters it and drops it from the XML serializer queue.
 */
@SuppressWarnings("rawtypes")
public class OrderFormController extends AbstractOrderFormController implements EventBus.Listener, XmlSerializable {
    private static final Logger log = Logger.getLogger(OrderFormController.class);

    //quote dimensions and consts
    public static final Comparator<QuoteHolder> BID_COMPARATOR = new QuoteComparators.BidComparator();
    /**
     * The plain comparators order the quote models of ordinary instruments and the swap variants
     * order those of swap instruments; setInstrument picks the pair when it rebuilds bidModel and
     * askModel.
     */
    public static final Comparator<QuoteHolder> ASK_COMPARATOR = new QuoteComparators.AskComparator();
    public static final Comparator<QuoteHolder> BID_SWAP_COMPARATOR = new QuoteComparators.BidSwapComparator();
    public static final Comparator<QuoteHolder> ASK_SWAP_COMPARATOR = new QuoteComparators.AskSwapComparator();
    /**
     * Depth handed to each QuoteModel built in setInstrument.
     */
    public static final int QUOTES_DEPTH = 4;
    //digits
    public static final int FIRST = 0;
    public static final int SECOND = 1;
    //form dimensions
    public static final int INFO_WIDTH_INSTR = 380;
    public static final int INFO_WIDTH_SESS = 380;
    /**
     * Stage widths used by the slide-out animations: 450 with no side pane, 830 with one pane open
     * (either expand constant), and 1210 with both. Each info pane is 380 wide, so 450 + 380 = 830
     * and 830 + 380 = 1210.
     */
    public static final int ORDER_FRAME_WIDTH = 450;
    public static final int ORDER_EXPAND_INSTR_WIDTH = 830;
    public static final int ORDER_EXPAND_SESS_WIDTH = 830;
    public static final int ORDER_EXPAND_TWO_WIDTH = 1210;
    //precision due
    public static final int CASH_PRECISION = 2;
    /**
     * CASH_PRECISION is the fallback number of decimals for prices and the fixed scale of the
     * max-floor spinner; SWAP_PRECISION is the fallback for swap figures when the instrument
     * carries no precision.
     */
    public static final int SWAP_PRECISION = 6;
    /**
     * Swap prices get PRECISION_TO_POW more decimals than the instrument's precision, e.g.
     * precision 4 gives a 6-decimal price spinner; PRECISION_TO_PERC converts between fractions
     * and percents.
     */
    public static final int PRECISION_TO_POW = 2;
    public static final int PRECISION_TO_PERC = 100;
    //constrains
    public static final int SWAP_PROFIT_LIMIT = 1000;

    //orderForm form controllers
    private InstrumentInfo instrInfoController;
    /**
     * Controllers of the two side panes loaded in initPanels; setInstrument passes each newly
     * chosen instrument to both.
     */
    private SessionInfo sessionInfoController;

    /**
     * Root nodes of those panes, moved into and out of the right and left boxes by
     * updateInstrInfoButton and updateMMQuotesButton.
     */
    private Pane instrInfoPane = null;
    private Pane sessionInfoPane = null;
    /**
     * Line separator written before each new sub-account entry that submit appends to the local
     * dictionary file.
     */
    private static final String NEWLINE = "\r\n";

    /**
     * Filled per instrument by initTimeInForce; GOOD_TILL_DATE is the only choice that enables the
     * expiry controls.
     */
    @FXML private ComboBox<TimeInForce> timeInForceBox;

    /**
     * left holds the session pane, center the order pane and right the instrument pane while they
     * are open.
     */
    @FXML private HBox mainPane;
    @FXML private HBox left;
    @FXML private HBox center;
    @FXML private VBox orderPane;
    @FXML private HBox right;

    /**
     * orderReviewBack and statusBox take turns inside orderInfo: a status message replaces the
     * review, and rebuildOrderReviewText puts the review back.
     */
    @FXML private VBox orderReviewBack;
    @FXML private GridPane orderSettingsPanel;

    //quotes grid
    @FXML public TableView<QuoteHolder> bidQuotesTable;
    @FXML private TableColumn<QuoteHolder, Double> bidPriceColumn;
    @FXML private TableColumn bidQtyColumn;

    @FXML public TableView<QuoteHolder> askQuotesTable;
    @FXML private TableColumn<QuoteHolder, Double> askPriceColumn;
    @FXML private TableColumn<QuoteHolder, Long> askQtyColumn;

    /**
     * Best-price labels inside bidBestBut and askBestBut, filled by updateQuotesButtons and
     * emptied by clearBestPriceBtns.
     */
    @FXML private Label bestBuyQtyLabel;
    @FXML private Label bestBuyPriceLabel;
    @FXML private Label bestSellQtyLabel;
    @FXML private Label bestSellPriceLabel;

    @FXML private Button instrInfoBtn;
    @FXML private Button sessionInfoBtn;

    @FXML private ComboBox<AccountHolder> accBox;
    @FXML public ComboBox<OrderType> orderTypeBox;
    @FXML public ComboBox<Side> sideBox;

    /**
     * Both collateral controls are taken out of the grid in initialize and never put back.
     */
    @FXML public Label collateralLabel;
    @FXML public ComboBox collateral;

    /**
     * qtySpinner has zero decimals and steps by the lot; maxFloorQtySpinner keeps two decimals,
     * and its panel leaves the grid whenever an order type is chosen.
     */
    @FXML public NextSpinner qtySpinner;
    @FXML private NextSpinner maxFloorQtySpinner;

    /**
     * For swaps priceSpinner holds the price difference between the legs and profitSpinner the
     * profit in percent per 365 days; profitPane and labelProfit stay in the grid only for swaps.
     */
    @FXML public NextSpinner priceSpinner;
    @FXML public NextSpinner profitSpinner;
    @FXML public HBox profitPane;
    @FXML private Label labelProfit;
    //labels
    @FXML private Label qtyLbl;
    @FXML private Label maxFlrLbl;
    //panes
    @FXML private HBox maxFloorPanel;
    @FXML private GridPane cashQtyPane;
    @FXML private Label cashQtyLabel;
    @FXML private GridPane swapInfoPane;
    //swap labels
    @FXML private Label swapOpenLabel;
    @FXML private Label swapCloseLabel;
    @FXML private Label swapLength;

    /**
     * Autocompleting instrument picker; a list selection applies the instrument through the
     * listener installed in initInstrBox.
     */
    @FXML private AutoFillTextBox<InstrHolder> instrBox;

    @FXML private VBox orderInfo;
    /**
     * Pieces of the one-line order summary composed by rebuildOrderReviewText.
     */
    @FXML private TextFlow orderReviewText;
    @FXML private Text orderReviewHeader;
    @FXML private Text orderReviewSideSymbol;
    @FXML private Text orderReviewQty;
    @FXML private Text orderReviewQtyTxt;
    @FXML private Text orderReviewPrice;
    @FXML private Text orderReviewPriceTxt;
    @FXML private Text orderReviewTg;
    @FXML private HBox submitCheckBoxHbox;
    /**
     * Confirmation checkbox. Edits clear it, and checkSubmitButton enables submit only while it is
     * ticked; it is removed and kept ticked when TerminalConfig needs no confirmation.
     */
    @FXML private CheckBox submitCheckBox;

    @FXML private VBox statusBox;
    @FXML private Text statusTextPanel;
    @FXML private Button statusBtn;

    @FXML private Button submitBtn;

    /**
     * Clickable best-ask and best-bid areas, disabled while the instrument has no such price.
     */
    @FXML private GridPane askBestBut;
    @FXML private GridPane bidBestBut;

    @FXML private Label orderDateExpireLabel;
    @FXML private HBox orderDateExpireBox;
    /**
     * Expiry date picker; submit sends its date only while it is enabled, which the expiry
     * checkbox and the GOOD_TILL_DATE choice control.
     */
    @FXML private DatePicker orderDateExpire;
    @FXML private CheckBox expDateChck;
    @FXML private HBox blankBox;
    @FXML private Button priceStepOne;
    @FXML private Button priceStepTen;

    /**
     * Instrument the form is set up for; handlers such as the spinner listeners and
     * checkSubmitButton expect it to be set.
     */
    public InstrHolder currentInstr;

    /**
     * Symbols starting with this prefix narrow the account list to names beginning Y_, all others
     * to names beginning F_.
     */
    private final static String CNY_PATTERN = "CNYKZT";

    private ResourceBundle bundle;
    /**
     * Per-instrument steps set by setInstrument: lot is the quantity unit behind the
     * x10/x100/x1000 buttons, and priceStep and profitStep drive the price and profit buttons.
     */
    private long lot;
    private double priceStep;
    private double profitStep;

    /**
     * Empty means nothing is pending. deserialize sets the saved symbol, or N/A when none was
     * saved, and the first valid SecurityList then fills the instrument list and, on a match,
     * opens that instrument.
     */
    private String postLoadInstrSymbol = "";//symbol to select once instruments are loaded

    /**
     * Sorted quote models rebuilt by setInstrument and refilled on each market-data update.
     */
    private QuoteModel bidModel;
    private QuoteModel askModel;

    private final Storage storage = InMemoryStorageImpl.getInstance();
    /**
     * False when the instrument's trade condition is Stopped; checkSubmitButton keeps submit
     * disabled then.
     */
    private boolean turnedOn;
    /**
     * Near-leg open price of the current swap, computed by recalcCashQty and read by
     * calcSwapProfit, getClosePrice and checkSubmitButton; zero means unknown.
     */
    private Double openPrice = 0.0;

    /**
     * subaccField shows the broker ID and subaccAutoFill the typed sub-account. Both appear only
     * when TradeClient has a broker ID, and submit joins them into the order comment.
     */
    @FXML private TextField subaccField;
    @FXML private Label subaccFieldLabel;
    @FXML private AutoSubAccFillTextBox<String> subaccAutoFill;

    /**
     * Ref of the last order sent, -1 before any; execution reports are shown only when their ref
     * equals it.
     */
    private long currentOrderRef = -1L;

    private static final String emptySymbol = "-";
    /**
     * Element and attribute names used by serialize and deserialize; the saved element holds the
     * window's x and y and, when an instrument is chosen, its symbol.
     */
    private static final String XML_NAME = "order_form_controller";
    private static final String XML_X = "x";
    private static final String XML_Y = "y";
    private static final String XML_INSTR_SYMBOL = "symbol";

    public OrderFormController() {
        EventBus eventBus = TradeClient.getInstance().getEventBus();
        eventBus.addListener(this);
    }

    /**
     * Called by FXMLLoader after field injection. Sets up the controls that do not depend on an
     * instrument; instrument-specific setup waits for init or a list selection, both of which
     * reach setInstrument.
     */
    public void initialize(URL url, ResourceBundle bundle) {
        this.bundle = bundle;

        // Quantities are whole numbers, while the max-floor spinner keeps two decimals.
        qtySpinner.setPrecision(0);
        maxFloorQtySpinner.setPrecision(CASH_PRECISION);

        orderSettingsPanel.getChildren().remove(collateral);
        orderSettingsPanel.getChildren().remove(collateralLabel);

        // The quote tables show no headers and no placeholder text when empty, and their columns
        // share the table width.
        HeaderHelper.makeHeadersInvisible(bidQuotesTable);
        bidQuotesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        bidQuotesTable.setPlaceholder(new Text());
        bidQuotesTable.setOnMouseClicked(new QuoteSelectHandler(this, Side.BUY));
        TableUtil.installColumn(bidPriceColumn, "price", QuoteCells.PriceCell.class);
        bidPriceColumn.setId("right-bidPrice");
        TableUtil.installColumn(bidQtyColumn, "qty", QuoteCells.QtyCell.class);
        bidQtyColumn.setId("right-no-padding");

        HeaderHelper.makeHeadersInvisible(askQuotesTable);
        askQuotesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        askQuotesTable.setPlaceholder(new Text());
        askQuotesTable.setOnMouseClicked(new QuoteSelectHandler(this, Side.SELL));
        TableUtil.installColumn(askPriceColumn, "price", QuoteCells.PriceCell.class);
        askPriceColumn.setId("right-no-padding");
        TableUtil.installColumn(askQtyColumn, "qty", QuoteCells.QtyCell.class);
        askQtyColumn.setId("right-askQty");

        instrInfoBtn.setTooltip(new Tooltip(bundle.getString("tooltip.instrument_info")));
        sessionInfoBtn.setTooltip(new Tooltip(bundle.getString("tooltip.trade_session")));

        // The two pane buttons start with these glyphs; updateInstrInfoButton and
        // updateMMQuotesButton swap them as the panes open and close.
        instrInfoBtn.setText("\uF101");
        sessionInfoBtn.setText("\uF100");
        // Installs the spinner listeners once for the form's lifetime; their handling depends on
        // whether currentInstr is a swap.
        configPrcAndQtySpinners();

        // The sub-account input starts empty and without suggestions; initAccBox fills the broker
        // field and the suggestions when a broker ID exists.
        subaccField.setText(null);
        subaccAutoFill.getItems().clear();

        initAccBox();
        // Submit stays disabled until checkSubmitButton finds a complete, confirmed order.
        submitBtn.setDisable(true);

        // Without required confirmation the checkbox is removed from view and kept ticked, so
        // checkSubmitButton depends only on the order fields.
        if (!TerminalConfig.getInstance().isNeedOrderConfirm()) {
            orderReviewBack.getChildren().remove(submitCheckBoxHbox);
            submitCheckBox.setSelected(true);
        }

        // Edits clear the checkbox through resetSubmitCheckBox. When confirmation is not required
        // this listener ticks it again at once, and either way it recomputes the submit button
        // state.
        submitCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (!TerminalConfig.getInstance().isNeedOrderConfirm()) {
                submitCheckBox.setSelected(true);
            }
            checkSubmitButton();
        });

        // Ticking the expiry checkbox enables the date picker, and submit checks the picker's
        // enabled state before sending an expire date.
        expDateChck.selectedProperty().addListener((observable, oldValue, newValue) -> {
            orderDateExpire.setDisable(!expDateChck.isSelected());
            resetSubmitCheckBox();
        });
        // Loads both side panes now, so opening them later only moves them into the layout.
        initPanels(bundle);
        // The picker starts on today's date but disabled, so no expire date is sent until the user
        // enables it.
        orderDateExpire.setSelectedDate(new Date());
        orderDateExpire.setDisable(true);
        // The swap figures pane stays hidden until initInstrType shows it for a swap instrument.
        if (orderSettingsPanel.getChildren().contains(swapInfoPane)) {
            orderSettingsPanel.getChildren().remove(swapInfoPane);
        }
        // Walks the whole node tree under mainPane, so it must run after the FXML is loaded.
        setTraversablePolicy(mainPane);
        // With no instrument yet this only swaps the review back in for the status box and
        // returns.
        rebuildOrderReviewText();
    }

    /**
     * Recursively leaves only the instrument box, the number fields of the three spinners, the
     * confirmation checkbox and submit in keyboard focus order, so Tab moves between the fields
     * that matter. Containers are switched off too, but their listed children are switched back on
     * when the recursion reaches them.
     */
    public void setTraversablePolicy(Parent parent) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            if (!node.equals(instrBox) && !node.equals(submitCheckBox) && !node.equals(profitSpinner.getNumberField())
                    && !node.equals(priceSpinner.getNumberField()) && !node.equals(qtySpinner.getNumberField())
                    && !node.equals(submitBtn)) {
                node.setFocusTraversable(false); //turn off traverse for the remaining nodes
            } else {
                node.setFocusTraversable(true);
            }
            if (node instanceof Parent) {
                setTraversablePolicy((Parent) node);
            }
        }
    }

    /**
     * Opens the form with preset values; every argument except instr may be null or zero to mean
     * no preset. Control changes go through Platform.runLater, whose tasks run in the order
     * posted, so the presets queued here are applied after the queued setInstrument has reset
     * price, quantity, side, type and account to its defaults.
     */
    @Override
    public void init(InstrHolder instr, OrderType type, Side side, double price, long qty, String accName) {
        // Refills the instrument list from storage and installs its selection listener.
        initInstrBox();

        // Without an instrument the form keeps the one it already has, blocks its controls and
        // shows that symbol in the box without its suggestion popup.
        if (instr == null) {
            Platform.runLater(() -> {
            if ((currentInstr != null) && currentInstr.hasSymbol()) {
                hideAccsIfCNY(currentInstr);
                setBlockForm(true);
                instrBox.setText(currentInstr.getSymbol());
                instrBox.hidePopup();
            }
            });
        } else {
            // turnedOn and currentInstr are set at once, before the queued work, so the spinner
            // setup right after this and checkSubmitButton see the new instrument.
            isInstrumentTunedOn(instr);
            currentInstr = instr;
            initProfitSpinner();
            initPriceSpinner();
            // Queued so setInstrument runs on the JavaFX thread; it resets price to the last price
            // and quantity to zero, which is why the requested values are written after it.
            Platform.runLater(()->{
                hideAccsIfCNY(instr);
                setBlockForm(!TerminalConfig.isOnline());
                setInstrument(instr);
                boolean foundInstr = hasInstrument(instr.getSymbol());
                // Presets are applied only when the instrument is in the list loaded by
                // initInstrBox.
                if (foundInstr && instr.hasSymbol()) {
                    instrBox.setText(instr.getSymbol());
                    instrBox.hidePopup();
                    double prc = 0.0;
                    // The passed price is used when it lies above the instrument's precision
                    // threshold, or is negative and below it; otherwise the last trade price if
                    // above that threshold, then the last price before today, else zero.
                    if (price < 0 && price < FormatUtil.convertPrecision(instr.getPricePrecision())
                            || price > FormatUtil.convertPrecision(instr.getPricePrecision())) {
                        prc = price;
                    } else if (instr.hasLastPrc() && instr.getLastPx() > FormatUtil.convertPrecision(instr.getPricePrecision())) {
                        prc = instr.getLastPx();
                    } else if (instr.hasLDBTPriceSet()) {
                        prc = instr.getLastDealBeforeTodayPrice();
                    }
                    // For swaps the passed value is a profit percent and wins whenever it is
                    // non-zero and within plus or minus SWAP_PROFIT_LIMIT, e.g. 7.5 is taken while
                    // 1500 is not.
                    if (instr.isSwap()) {
                        if (price != 0 && (price >= -SWAP_PROFIT_LIMIT && price <= SWAP_PROFIT_LIMIT)) {
                            prc = price;
                        }
                    }
                    // A swap's figure goes to the profit spinner and its price is derived from it;
                    // other instruments take it as the price.
                    if (instr.isSwap()) {
                        setDefaultSwapProfitAndPrice(prc);
                    } else {
                        priceSpinner.setNumber(BigDecimal.valueOf(prc));
                    }
                    // A requested quantity wins; otherwise the best bid volume is prefilled, else
                    // the zero set by setInstrument stays.
                    if (qty != 0) {
                        qtySpinner.setNumber(BigDecimal.valueOf(qty));
                    } else if (instr.hasBestBuyVol()) {
                        qtySpinner.setNumber(BigDecimal.valueOf(instr.getBestBuyVolume()));
                    }
                }
            });
        }
        // Queued after setInstrument, which selects the first order type, so the requested type
        // replaces it; a type the instrument does not offer is ignored.
        if (type != null) {
            Platform.runLater(()->{
                int foundType = getOrderTypeIndex(type);
                if (foundType >= 0) {
                    orderTypeBox.getSelectionModel().select(foundType);
                }
            });
        }
        // The account is matched by name on the caller's thread; the selection is queued so it
        // lands after setInstrument's own choice by market type.
        if (accName != null) {
            for (AccountHolder ac : accBox.getItems()) {
                if (ac.getName().equals(accName)) {
                    Platform.runLater(()->{
                        accBox.getSelectionModel().select(ac);
                    });
                    break;
                }
            }
        } else {
            // Without a requested account the one matching the instrument's market type is chosen,
            // else the first.
            selectAccByMarketType();
        }
        // Queued after setInstrument's selection of the first side, so the requested side replaces
        // it.
        if (side != null) {
            Platform.runLater(()->{
                sideBox.getSelectionModel().select(side);
            });
        }
        // Posts the name match once more, after all the tasks above.
        if (accName != null){
            Platform.runLater(()->{
                for (AccountHolder ac : accBox.getItems()) {
                if (ac.getName().equals(accName)) {
                    accBox.getSelectionModel().select(ac);
                    break;}}});}
        // Focus lands on the price field after all queued setup.
        Platform.runLater(priceSpinner::requestFocus);
        // Controls are locked while the terminal is offline; the session events in onEvent lock
        // and unlock them later.
        setBlockForm(!TerminalConfig.isOnline());
        // With a broker ID shown and an instrument whose symbol ends in one of these three
        // suffixes, the account list is emptied, so no account is selected and submit sends
        // nothing.
        if (subaccField.getText() != null && !subaccField.getText().isEmpty() &&
                TradeClient.getInstance().getbrokerID() != null && currentInstr != null &&
                (currentInstr.getSymbol().endsWith("0_001") || currentInstr.getSymbol().endsWith("0_002") ||
                 currentInstr.getSymbol().endsWith("1_002"))) {
                    accBox.getItems().clear();
                }
    }

    /**
     * turnedOn is false only when the instrument reports a trade condition and it is Stopped; a
     * missing condition counts as open.
     */
    private void isInstrumentTunedOn(InstrHolder instr) {
        turnedOn = !instr.hasTradeCondition() || instr.getTradeCondition() != TradeCondition.Stopped;
    }

    /**
     * Swap profits are percents and may be negative, so the lower bound drops to
     * -Integer.MAX_VALUE; other instruments keep the spinner's existing settings.
     */
    private void initProfitSpinner() {
        if (currentInstr.isSwap()) {
            profitSpinner.setAdorn("%");
            profitSpinner.setMinValue(BigDecimal.valueOf((-Integer.MAX_VALUE)));
            profitSpinner.setAlwaysPositive(false);
        }
    }

    /**
     * Swap prices are leg differences and may be negative; other prices are bounded at zero, which
     * the price listener also enforces.
     */
    private void initPriceSpinner() {
        priceSpinner.setAdorn("");
        if (currentInstr.isSwap()) {
            priceSpinner.setMinValue(BigDecimal.valueOf((-Integer.MAX_VALUE)));
            priceSpinner.setAlwaysPositive(false);
        } else {
            priceSpinner.setMinValue(BigDecimal.ZERO);
        }
    }

    /**
     * Narrows the account list to Y_ accounts for symbols starting with CNYKZT and to F_ accounts
     * otherwise.
     */
    private void hideAccsIfCNY(InstrHolder instr) {
        if (instr.getSymbol().startsWith(CNY_PATTERN)) {
            removeAccs("Y_");
        } else {
            removeAccs("F_");
        }
    }

    /**
     * Names not starting with the prefix are collected first and removed afterwards, since
     * removing from the observable list while iterating it would fail.
     */
    private void removeAccs(String prefix) {
        List<AccountHolder> removeAccs = new ArrayList<>();
        for (AccountHolder acc : accBox.getItems()) {
            if (!acc.getName().startsWith(prefix)) {
                removeAccs.add(acc);
            }
        }
        for (AccountHolder acc : removeAccs) {
            accBox.getItems().remove(acc);
        }
    }

    /**
     * Exact symbol match against the instrument box's items.
     */
    private boolean hasInstrument(String symbol) {
        for (InstrHolder instr : instrBox.getItems()) {
            if (symbol.equals(instr.getSymbol())) return true;
        }
        return false;
    }

    /**
     * Returns the list's own holder for a symbol, or null when the box is not injected yet or the
     * symbol is unknown; onEvent uses it to update that holder in place.
     */
    private InstrHolder getInstr(String symbol) {
        if (instrBox == null) {
            return null;
        }
        for (InstrHolder holder : instrBox.getItems()) {
            if (holder.getSymbol().equals(symbol)) {
                return holder;
            }
        }
        return null;
    }

    /**
     * Index of the type in the order-type box, or -1 when the instrument does not offer it.
     */
    private int getOrderTypeIndex(OrderType typeToFind) {
        for (int i = 0; i < orderTypeBox.getItems().size(); i++) {
            OrderType type = orderTypeBox.getItems().get(i);
            if (typeToFind == type) { return i; }
        }
        return -1;
    }

    /**
     * Builds both side panes once; setInstrument later pushes each instrument to their
     * controllers.
     */
    private void initPanels(ResourceBundle bundle) {
        initInstrInfoPanel(bundle);
        initSessInfoPanel(bundle);
    }

    /**
     * Loads the instrument pane with the form's resource bundle and gives its controller the
     * INFO_WIDTH_INSTR width.
     */
    private void initInstrInfoPanel(ResourceBundle bundle) {
        FXMLLoader fxmlLoader = new FXMLLoader(InstrumentInfo.class.getResource("/kz/peldarix/next/gui/forms/instrInfo.fxml"), bundle);
        try {
            instrInfoPane = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        instrInfoController = fxmlLoader.getController();
        instrInfoController.setWidth(INFO_WIDTH_INSTR);
    }

    /**
     * The session pane gets its width through its preferred width and its controller gets the
     * bundle now; the instrument pane's controller gets its bundle in setInstrument.
     */
    private void initSessInfoPanel(ResourceBundle bundle) {
        FXMLLoader fxmlLoader = new FXMLLoader(SessionInfo.class.getResource("/kz/peldarix/next/gui/forms/sessionInfo.fxml"), bundle);
        try {
            sessionInfoPane = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        sessionInfoPane.setPrefWidth(INFO_WIDTH_SESS);
        sessionInfoController = fxmlLoader.getController();
        sessionInfoController.setBundle(bundle);
    }

    /**
     * Clears the confirmation after an edit, so a changed order has to be confirmed again before
     * submit is enabled.
     */
    private void resetSubmitCheckBox() {
        submitCheckBox.setSelected(false);
    }

    /**
     * Only a non-null storage result replaces the items. The selection listener applies the picked
     * instrument on the JavaFX thread: controls first, then spinner bounds, then the account list
     * is reloaded and narrowed by currency, and the trading status last.
     */
    private void initInstrBox() {
        List<InstrHolder> instrs = storage.findAll(InstrHolder.class);
        if (instrs != null) {
            instrBox.getItems().clear();
            instrBox.getItems().addAll(instrs);
        }

        instrBox.getListView().getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                for (InstrHolder i : instrBox.getItems()) {
                    if (newValue.equals(i)) {
                        Platform.runLater(()->{
                            setInstrument(i);
                            initProfitSpinner();
                            initPriceSpinner();
                            initAccBox();
                            hideAccsIfCNY(i);
                            isInstrumentTunedOn(i);
                        });
                    }
                }
            }
        });
}

    /**
     * Reloads suggestions from the local sub-account dictionary and filters the popup list to
     * entries containing the current text, e.g. typing 12 keeps an entry 12345=Name. An empty
     * dictionary leaves the current items as they are. It runs again whenever a form fires
     * update-subAcc-dictionary.
     */
    private void refillSubAccAutoFill() {
        if (subaccAutoFill != null) {
            ParseLocalAccDic.getInstance();
            Set<String> al = ParseLocalAccDic.getSubAccounts();
            if (!al.isEmpty()) {
                subaccAutoFill.getItems().clear();
                subaccAutoFill.getItems().addAll(al);
        subaccAutoFill.getListView().setItems(subaccAutoFill.getItems().stream().filter(item -> item.contains(subaccAutoFill.getText()))
                    .collect(Collectors.toCollection(FXCollections::observableArrayList)));
        subaccAutoFill.hidePopup();
            }
        }
    }

    /**
     * Picking a suggestion puts only the part before the first = into the field, e.g. 12345=Name
     * becomes 12345, with that invisible character stripped.
     */
    private void initSubAccAutoFill() {
        refillSubAccAutoFill();
        subaccAutoFill.getListView().getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                for (String i : subaccAutoFill.getItems()) {
                    if (newValue.equals(i)) {
                        Platform.runLater(()->{
                            String[] sp = newValue.split("=", -1);
                            subaccAutoFill.setText(sp[0].replace("\uFEFF","")); //ZERO WIDTH NO-BREAK SPACE(UNICODE 65279)
                            subaccAutoFill.hidePopup();
                        });
                    }
                }
            }
        });
    }

    /**
     * Reloads every stored account, shows names in the box, sorts them and picks one by market
     * type; each change of account clears the confirmation. With a broker ID the broker field
     * shows that ID read-only and the sub-account input appears; without one both are hidden and
     * unmanaged so they take no layout space.
     */
    private void initAccBox() {
        List<AccountHolder> accs = storage.findAll(AccountHolder.class);
        accBox.setConverter(new StringConverterAdapter<AccountHolder>() {
            @Override
            public String toString(AccountHolder accountHolder) {
                return accountHolder.getName();
            }
        });
        accBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            resetSubmitCheckBox();
        });
        if (accs != null) {
            accBox.getItems().setAll(accs);
            sortAccounts();
            selectAccByMarketType();
        }
        if (TradeClient.getInstance().getbrokerID() != null) {
            subaccFieldLabel.setVisible(true);
            subaccField.setVisible(true);
            subaccField.setDisable(true);
            subaccField.setId("green-light");
            subaccField.setText(TradeClient.getInstance().getbrokerID());
            subaccAutoFill.setVisible(true);
            initSubAccAutoFill();
        } else {
            subaccFieldLabel.setVisible(false);
            subaccFieldLabel.setManaged(false);
            subaccField.setVisible(false);
            subaccField.setManaged(false);
            subaccAutoFill.setVisible(false);
            subaccAutoFill.setManaged(false);
        }
        // Same clearing rule as at the end of init, applied again here because the account list
        // was just reloaded.
        if (subaccField.getText() != null && !subaccField.getText().isEmpty() &&
            TradeClient.getInstance().getbrokerID() != null && currentInstr != null &&
            (currentInstr.getSymbol().endsWith("0_001") || currentInstr.getSymbol().endsWith("0_002") ||
             currentInstr.getSymbol().endsWith("1_002"))) {
                accBox.getItems().clear();
             }

    }

    /**
     * Offers only the types the instrument lists; an empty list leaves the previous items. Each
     * label comes from the bundle key title.<type in lower case>Order, e.g. LIMIT reads
     * title.limitOrder.
     */
    private void initOrderTypeBox(InstrHolder instr) {
        List<OrderType> orderTypesList = instr.getOrderTypes();
        if (orderTypesList.size() > 0) {
            orderTypeBox.getItems().setAll(orderTypesList);
            orderTypeBox.setConverter(new StringConverterAdapter<OrderType>() {
                @Override
                public String toString(OrderType type) {
                    return bundle.getString(String.format("title.%sOrder", type.name().toLowerCase()));
                }
            });
            // MARKET disables and clears price and profit, disables the step buttons and locks
            // expiry, since submit does not read the price spinner for it. Other types re-enable
            // price and profit and allow the expiry checkbox, with the picker off until it is
            // ticked. The max-floor controls leave the grid either way.
            orderTypeBox.valueProperty().addListener((observable, oldValue, newValue) -> {
                OrderType type = orderTypeBox.getSelectionModel().getSelectedItem();
                if (type == OrderType.MARKET) {
                    priceSpinner.setDisable(true);
                    priceSpinner.setText("");
                    priceStepOne.setDisable(true);
                    priceStepTen.setDisable(true);
                    profitSpinner.setDisable(true);
                    profitSpinner.setText("");
                    profitSpinner.setDisable(true);
                    profitSpinner.setDisable(true);
                    orderSettingsPanel.getChildren().remove(maxFloorPanel);
                    orderSettingsPanel.getChildren().remove(maxFlrLbl);
                    qtyLbl.setText(bundle.getString("label.qty"));
                    expDateChck.setDisable(true);
                    orderDateExpire.setDisable(true);
                } else {
                    priceSpinner.setDisable(false);
                    profitSpinner.setDisable(false);
                    orderSettingsPanel.getChildren().remove(maxFloorPanel);
                    orderSettingsPanel.getChildren().remove(maxFlrLbl);
                    qtyLbl.setText(bundle.getString("label.qty"));
                    expDateChck.setDisable(false);
                    orderDateExpire.setDisable(true);
                }

                // Each type change re-evaluates submit, clears confirmation and redraws the
                // summary.
                checkSubmitButton();
                resetSubmitCheckBox();
                rebuildOrderReviewText();
            });
        }
    }

    /**
     * Takes the instrument's time-in-force list when it has one, adds AT_THE_CLOSE for an
     * instrument with a market-maker liability in storage, and labels each choice from
     * instr.timeInForce.<NAME>.
     */
    private void initTimeInForce(InstrHolder instr) {
        if (instr.hasTimeInForces()) {
            timeInForceBox.getItems().setAll(instr.getTimeInForces());
        }
        if (hasMMLiability(instr) && !timeInForceBox.getItems().contains(TimeInForce.AT_THE_CLOSE)) {
            timeInForceBox.getItems().add(TimeInForce.AT_THE_CLOSE);
        }
        timeInForceBox.setConverter(new StringConverterAdapter<TimeInForce>() {
            @Override
            public String toString(TimeInForce timeInForce) {
                return bundle.getString(String.format("instr.timeInForce.%s", timeInForce.name()));
            }
        });
        // Only GOOD_TILL_DATE enables the expiry checkbox and picker together; any other choice
        // disables both, so submit then sends no expire date.
        timeInForceBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            TimeInForce type = timeInForceBox.getSelectionModel().getSelectedItem();
            if (type == TimeInForce.GOOD_TILL_DATE) {
                expDateChck.setDisable(false);
                orderDateExpire.setDisable(false);
            } else {
                expDateChck.setDisable(true);
                orderDateExpire.setDisable(true);
            }

            checkSubmitButton();
            resetSubmitCheckBox();
            rebuildOrderReviewText();
        });
    }

    /**
     * Sides come from the instrument's comma-separated list and are labelled through
     * label.side.<side in lower case>.
     */
    private void initSideBox(InstrHolder instr) {
        List<Side> orderSidesList = parseOrderSides(instr);
        sideBox.getItems().setAll(orderSidesList);
        sideBox.setConverter(new StringConverterAdapter<Side>() {
            @Override
            public String toString(Side side) {
                return bundle.getString("label.side." + side.name().toLowerCase());
            }
        });
        sideBox.valueProperty().addListener((observable, oldSide, newSide) -> {
            // Refilling the box for another instrument clears the side; setInstrument selects one
            // right after.
            if (newSide == null) {
                return;
            }
            // The submit caption follows the side through button.<side>. For a market order the
            // price spinner shows the best opposite price, the ask for BUY and the bid for SELL,
            // and swaps also get profit and derived price from it. The side also sets the green or
            // red style of the box and buttons.
            submitBtn.setText(bundle.getString("button." + newSide.name().toLowerCase()));
            if (newSide == Side.BUY) {
                if (orderTypeBox.getSelectionModel().getSelectedItem() == OrderType.MARKET && currentInstr.hasBestSellPrice()) {
                    if (currentInstr.isSwap()) {
                        setDefaultSwapProfitAndPrice(currentInstr.getBestSellPrice());
                    }
                    priceSpinner.setNumber(BigDecimal.valueOf(currentInstr.getBestSellPrice()));
                }
                sideBox.setId("green-light");
                submitBtn.setId("green");
                statusBtn.setId("green");
            } else {
                if (orderTypeBox.getSelectionModel().getSelectedItem() == OrderType.MARKET && currentInstr.hasBestBuyPrice()) {
                    if (currentInstr.isSwap()) {
                        setDefaultSwapProfitAndPrice(currentInstr.getBestBuyPrice());
                    }
                    priceSpinner.setNumber(BigDecimal.valueOf(currentInstr.getBestBuyPrice()));
                }
                submitBtn.setId("red");
                sideBox.setId("red-light");
                statusBtn.setId("red");
            }
            checkSubmitButton();
            resetSubmitCheckBox();
            rebuildOrderReviewText();
        });
    }

    /**
     * Splits e.g. BUY,SELL into [BUY, SELL]; each piece must match a Side constant name exactly,
     * spaces included, or Side.valueOf throws IllegalArgumentException. A null list gives no
     * sides.
     */
    private List<Side> parseOrderSides(InstrHolder instr) {
        String sides = instr.getOrderSides();
        List<Side> orderSidesList = new ArrayList<>();
        if (sides != null) {
            String[] orderTypesStr = sides.split(",");
            for (String typeStr : orderTypesStr) {
                Side side = Side.valueOf(typeStr);
                if (side != null) orderSidesList.add(side);
            }
        }
        return orderSidesList;
    }

    /**
     * Installs the listeners of the price, profit and quantity spinners; called once from
     * initialize.
     */
    private void configPrcAndQtySpinners(){
        configPriceSpinner();
        configProfitSpinner();
        configQtySpinner();
    }

    /**
     * The quantity listener clamps negatives to zero, e.g. after minus10qty goes below zero, then
     * queues the cash, summary, button and confirmation updates.
     */
    private void configQtySpinner() {
        qtySpinner.setCorrectionByPressKeys(true);

        qtySpinner.addListener((observable, oldValue, newValue) -> {
            Long val = qtySpinner.getNumber().longValue();
            if (val < 0) {
                qtySpinner.setNumber(BigDecimal.ZERO);
            }
            Platform.runLater(() -> {
                recalcCashQty();
                rebuildOrderReviewText();
                checkSubmitButton();
                resetSubmitCheckBox();
            });
        });
    }

    private void configPriceStepButtons(InstrHolder instr) {
        priceStepOne.setOnAction(actionEvent->{
            if (instr!=null) {
            priceSpinner.setNumber(priceSpinner.getNumber().add(new BigDecimal(instr.getPriceStep()*10)));
        }});
        priceStepTen.setOnAction(actionEvent->{
            if (instr!=null) {
            priceSpinner.setNumber(priceSpinner.getNumber().subtract(new BigDecimal(instr.getPriceStep()*10)));
        }});
    }

    private void configProfitSpinner() {
        profitSpinner.setCorrectionByPressKeys(false);

        profitSpinner.getNumberField().addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> Platform.runLater(() -> {
            String valStr = profitSpinner.getNumberField().getText();
            valStr = valStr.replaceAll(",", ".");
            double val = 0;
            try {
                val = Double.parseDouble(valStr);
            } catch (NumberFormatException e) {
                //ignore
            }
            double limit = 0;
            if (currentInstr.hasDevLimLastDealPrc()) {
                limit = currentInstr.getDevLimitLastDealPrc();
            } else if (currentInstr.hasDevLimMarketPrc() && currentInstr.getDevLimitMarketPrc() != 0) {
                limit = currentInstr.getDevLimitMarketPrc();
            } else if (currentInstr.hasDevLimAvgPrc() && currentInstr.getDevLimitAvgPrc() != 0) {
                limit = currentInstr.getDevLimitAvgPrc();
            }
        }));

        // On each profit change recalcCashQty refreshes the swap labels first, so calcSwapPrice
        // then reads the new close price. The price is derived only while the profit spinner has
        // focus, and the price listener derives profit only while the price spinner has focus, so
        // one change does not bounce between the two spinners.
        profitSpinner.addListener((observable, oldValue, newValue) -> {
            recalcCashQty();
            rebuildOrderReviewText();
            checkSubmitButton();
            resetSubmitCheckBox();
            if (profitSpinner.inFocus()) {
                calcSwapPrice(currentInstr.getPricePrecision() + PRECISION_TO_POW);
            }
        });

        // Arrow keys on a swap's profit re-derive the price and clear confirmation.
        profitSpinner.addKeysUpDownListener(new NextTextField.OnKeysUpDown() {
            @Override
            public void keyUp() {
                if (currentInstr.isSwap()) {
                    calcSwapPrice(currentInstr.getPricePrecision() + PRECISION_TO_POW);
                    resetSubmitCheckBox();
                }
            }

            @Override
            public void keyDown() {
                if (currentInstr.isSwap()) {
                    calcSwapPrice(currentInstr.getPricePrecision() + PRECISION_TO_POW);
                    resetSubmitCheckBox();
                }
            }
        });
    }

    /**
     * Derives a swap's price as close price minus open price from the swap labels, rounded to the
     * given scale, e.g. close 500.5 and open 500 give 0.5. It relies on recalcCashQty having
     * written both labels, whose text before the slash is the price.
     */
    private void calcSwapPrice(final int pricePrecision) {
        String closePrcTxt = swapCloseLabel.getText().split("/")[FIRST];
        String openPrcTxt = swapOpenLabel.getText().split("/")[FIRST];

        double p = FormatUtil.parseFormattedDouble(closePrcTxt) - FormatUtil.parseFormattedDouble(openPrcTxt);
        priceSpinner.setNumber(new BigDecimal(FormatUtil.roundTo(p, pricePrecision)));
    }

    /**
     * Inverse of getClosePrice: with close = open + price, the profit is price x 36500 / days /
     * open. E.g. open 500, price 0.5 and 7 days give 0.5 x 36500 / 7 / 500 = 5.214..., rounded to
     * the swap precision. swapLength must hold the integer day count written by recalcCashQty, or
     * parseInt throws.
     */
    private void calcSwapProfit(InstrHolder instr) {
        double price = priceSpinner.getNumber().doubleValue();
        double closePrice = openPrice + price;
        int ds = Integer.parseInt(swapLength.getText());
        int precision = getSwapPrecision(instr);
        double profit = (closePrice-openPrice)*36500/ds/openPrice;
        profitSpinner.setNumber(new BigDecimal(FormatUtil.roundTo(profit, precision)));
    }

    /**
     * The instrument's own precision when present, else SWAP_PRECISION.
     */
    private int getSwapPrecision(InstrHolder instr) {
        int precision = SWAP_PRECISION;
        if (instr.hasPricePrecision()) {
            precision = instr.getPricePrecision();
        }
        return precision;
    }

    private void configPriceSpinner() {
        priceSpinner.setCorrectionByPressKeys(false);
        priceSpinner.getNumberField().addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> Platform.runLater(() -> {
            String valStr = priceSpinner.getNumberField().getText();
            valStr = valStr.replaceAll(",", ".");
            double val = 0;
            try {
                val = Double.parseDouble(valStr);
            } catch (NumberFormatException e) {
                //ignore
            }
            double limit = 0;
            if (currentInstr.hasDevLimLastDealPrc()) {
                limit = currentInstr.getDevLimitLastDealPrc();
            } else if (currentInstr.hasDevLimMarketPrc() && currentInstr.getDevLimitMarketPrc() != 0) {
                limit = currentInstr.getDevLimitMarketPrc();
            } else if (currentInstr.hasDevLimAvgPrc() && currentInstr.getDevLimitAvgPrc() != 0) {
                limit = currentInstr.getDevLimitAvgPrc();
            }
        }));
        // Runs later on the JavaFX thread. Negative prices are reset to zero except for swaps,
        // whose price is a difference. For a swap edited in the price field only the profit is
        // re-derived, which leads to the profit listener's refresh; every other change refreshes
        // cash, summary, button and confirmation directly.
        priceSpinner.addListener((observable, oldValue, newValue) -> Platform.runLater(() -> {
            Double val = priceSpinner.getNumber().doubleValue();
            if (!currentInstr.isSwap() && val < 0) {
                priceSpinner.setNumber(BigDecimal.ZERO);
            }
            if (currentInstr.isSwap() && priceSpinner.inFocus()) {
                calcSwapProfit(currentInstr);
            } else {
                recalcCashQty();
                rebuildOrderReviewText();
                checkSubmitButton();
                resetSubmitCheckBox();
            }
        }));

        // Arrow keys on a swap's price re-derive the profit and clear confirmation.
        priceSpinner.addKeysUpDownListener(new NextTextField.OnKeysUpDown() {
            @Override
            public void keyUp() {
                if (currentInstr.isSwap()) {
                    calcSwapProfit(currentInstr);
                    resetSubmitCheckBox();
                }
            }
            @Override
            public void keyDown() {
                if (currentInstr.isSwap()) {
                    calcSwapProfit(currentInstr);
                    resetSubmitCheckBox();
                }
            }
        });
    }

    private double computeDevPricePerc(double price) {
        double lastPrc = 0;
        if (currentInstr.hasLastPrc() && currentInstr.getLastPx() != 0) {
            lastPrc = currentInstr.getLastPx();
        } else if (currentInstr.hasLastDealsBeforeTodayTime()
                && currentInstr.getLastDealBeforeTodayPrice() != 0) {
            lastPrc = currentInstr.getLastDealBeforeTodayPrice();
        }
        return Math.abs((lastPrc - price) * PRECISION_TO_PERC / lastPrc);
    }

    /**
     * Rearranges the settings grid for the instrument kind: swaps show the swap figures and profit
     * controls and hide cash and expiry, other instruments the reverse. Each add is guarded by
     * contains, since adding a node the grid already holds would throw.
     */
    private void initInstrType(InstrHolder instr) {
        if (instr.isSwap()) {
            if (orderSettingsPanel.getChildren().contains(cashQtyPane)) {
                orderSettingsPanel.getChildren().remove(cashQtyPane);
            }
            if (!orderSettingsPanel.getChildren().contains(swapInfoPane)) {
                orderSettingsPanel.getChildren().add(swapInfoPane);
            }
            if (!orderSettingsPanel.getChildren().contains(profitPane)) {
                orderSettingsPanel.getChildren().add(profitPane);
            }
            if (!orderSettingsPanel.getChildren().contains(labelProfit)) {
                orderSettingsPanel.getChildren().add(labelProfit);
            }
            if (orderSettingsPanel.getChildren().contains(orderDateExpireLabel)) {
                orderSettingsPanel.getChildren().remove(orderDateExpireLabel);
            }
            if (orderSettingsPanel.getChildren().contains(orderDateExpireBox)) {
                orderSettingsPanel.getChildren().remove(orderDateExpireBox);
            }
        } else {
            if (orderSettingsPanel.getChildren().contains(swapInfoPane)) {
                orderSettingsPanel.getChildren().remove(swapInfoPane);
            }
            if (!orderSettingsPanel.getChildren().contains(cashQtyPane)) {
                orderSettingsPanel.getChildren().add(cashQtyPane);
            }
            if (orderSettingsPanel.getChildren().contains(profitPane)) {
                orderSettingsPanel.getChildren().remove(profitPane);
            }
            if (orderSettingsPanel.getChildren().contains(labelProfit)) {
                orderSettingsPanel.getChildren().remove(labelProfit);
            }
            if (!orderSettingsPanel.getChildren().contains(orderDateExpireLabel)) {
                orderSettingsPanel.getChildren().add(orderDateExpireLabel);
            }
            if (!orderSettingsPanel.getChildren().contains(orderDateExpireBox)) {
                orderSettingsPanel.getChildren().add(orderDateExpireBox);
            }
        }
    }

    /**
     * Takes the best ask price and volume and selects BUY. A missing or non-positive ask does
     * nothing.
     */
    @FXML private void bestBuy() {
        if (currentInstr == null || currentInstr.getBestSellPrice() <= 0) {
            return;
        }
        // Queued like bestSell; selecting BUY fires the side listener before price and quantity
        // are written here.
        Platform.runLater(()->{
            double price = currentInstr.getBestSellPrice();
            long qty = currentInstr.getBestSellVolume();
            sideBox.getSelectionModel().select(Side.BUY);
            if (currentInstr.isSwap()) {
                setDefaultSwapProfitAndPrice(price);
            } else {
                priceSpinner.setNumber(BigDecimal.valueOf(price));
            }
            qtySpinner.setNumber(new BigDecimal(qty));

        });
    }

    /**
     * The same for the best bid, selecting SELL.
     */
    @FXML private void bestSell() {
        if (currentInstr == null || currentInstr.getBestBuyPrice() <= 0) {
            return;
        }
        Platform.runLater(()->{
        double price = currentInstr.getBestBuyPrice();
        sideBox.getSelectionModel().select(Side.SELL);
        if (currentInstr.isSwap()) {
            setDefaultSwapProfitAndPrice(price);
        } else {
            priceSpinner.setNumber(BigDecimal.valueOf(price));
        }
        long qty = currentInstr.getBestBuyVolume();
        qtySpinner.setNumber(new BigDecimal(qty));
        resetSubmitCheckBox();});
    }

    /**
     * Re-derives a swap's profit from the current price after a quantity change, marking the price
     * spinner focused around the call as addPrc does.
     */
    private void updateProfitSpinnerValue() {
        if (currentInstr.isSwap()) {
            priceSpinner.setFocus(true);
            calcSwapProfit(currentInstr);
            priceSpinner.setFocus(false);
        }
    }

    /**
     * Adds ten lots, e.g. lot 100 adds 1000; minus10qty may go below zero, which the quantity
     * listener turns into zero.
     */
    @FXML private void add10qty() {
        qtySpinner.setNumber(qtySpinner.getNumber().add(BigDecimal.valueOf(lot * 10)));
        if (currentInstr.isSwap()) {
            updateProfitSpinnerValue();
        }
        resetSubmitCheckBox();
    }

    @FXML private void minus10qty() {
        qtySpinner.setNumber(qtySpinner.getNumber().subtract(BigDecimal.valueOf(lot * 10)));
        if (currentInstr.isSwap()) {
            updateProfitSpinnerValue();
        }
        resetSubmitCheckBox();
    }

    @FXML private void add10prc() {
        addPrc(10);
    }

    /**
     * Moves the price by factor steps, e.g. priceStep 0.01 with factor 10 adds 0.1; for swaps the
     * profit is re-derived right away.
     */
    private void addPrc(int factor) {
        priceSpinner.setFocus(true);
        priceSpinner.setNumber(priceSpinner.getNumber().add(BigDecimal.valueOf(priceStep * factor)));
        if (currentInstr.isSwap()) {
            calcSwapProfit(currentInstr);
        }
        resetSubmitCheckBox();
        priceSpinner.setFocus(false);
    }

    @FXML
    private void minus10prc() {
        minusPrc(10);
    }

    private void minusPrc(int factor) {
        priceSpinner.setFocus(true);
        priceSpinner.setNumber(priceSpinner.getNumber().subtract(BigDecimal.valueOf(priceStep * factor)));
        if (currentInstr.isSwap()) {
            calcSwapProfit(currentInstr);
        }
        resetSubmitCheckBox();
        priceSpinner.setFocus(false);
    }

    @FXML
    private void add10prof() {
        addProf(10);
    }

    /**
     * Moves the swap profit by factor steps and re-derives the price; the spinner is marked
     * focused during the change, which is the condition the profit listener checks before deriving
     * the price.
     */
    private void addProf(int factor) {
        profitSpinner.setFocus(true);
        profitSpinner.setNumber(profitSpinner.getNumber().add(BigDecimal.valueOf(profitStep * factor)));
        if (currentInstr.isSwap()) {
            calcSwapPrice(currentInstr.getPricePrecision() + PRECISION_TO_POW);
        }
        resetSubmitCheckBox();
        profitSpinner.setFocus(false);
    }

    @FXML
    private void minus10prof() {
        minusProf(10);
    }

    private void minusProf(int factor) {
        profitSpinner.setFocus(true);
        profitSpinner.setNumber(profitSpinner.getNumber().subtract(BigDecimal.valueOf(profitStep * factor)));
        if (currentInstr.isSwap()) {
            calcSwapPrice(currentInstr.getPricePrecision() + PRECISION_TO_POW);
        }
        resetSubmitCheckBox();
        profitSpinner.setFocus(false);
    }

    /**
     * The remaining quantity and max-floor buttons add 100 or 1000 lots, e.g. with lot 10 add1000
     * adds 10000.
     */
    @FXML
    private void add100() {
        qtySpinner.setNumber(qtySpinner.getNumber().add(BigDecimal.valueOf(lot * 100)));
        resetSubmitCheckBox();
    }

    @FXML
    private void add1000() {
        qtySpinner.setNumber(qtySpinner.getNumber().add(BigDecimal.valueOf(lot * 1000)));
        resetSubmitCheckBox();
    }

    @FXML
    private void addMaxFl10() {
        maxFloorQtySpinner.setNumber(maxFloorQtySpinner.getNumber().add(BigDecimal.valueOf(lot * 10)));
        resetSubmitCheckBox();
    }

    @FXML
    private void addMaxFl100() {
        maxFloorQtySpinner.setNumber(maxFloorQtySpinner.getNumber().add(BigDecimal.valueOf(lot * 100)));
        resetSubmitCheckBox();
    }

    @FXML
    private void addMaxFl1000() {
        maxFloorQtySpinner.setNumber(maxFloorQtySpinner.getNumber().add(BigDecimal.valueOf(lot * 1000)));
        resetSubmitCheckBox();
    }

    /**
     * Receives event-bus notifications on the caller's thread and posts control changes with
     * Platform.runLater. A FIX_EVENT carries a FixUpdate whose message type selects the branch:
     * instrument lists, quotes, execution reports or position reports.
     */
    @Override
    public void onEvent(String event, Object data) {
        switch (event) {
            case "FIX_EVENT":
                if (data instanceof FixUpdate) {
                    FixUpdate fUpdate = (FixUpdate) data;
                    if (fUpdate.getMessage() instanceof SecurityList) {//instruments
                        SecurityList list = (SecurityList) fUpdate.getMessage();
                        // Instruments are only taken from a valid list and only while a symbol is
                        // pending: a matching symbol adds the list to the box and opens that
                        // instrument as a limit order, while N/A just adds the list. Clearing the
                        // pending symbol stops later iterations and later lists from adding again;
                        // when the saved symbol is not in this list it stays pending.
                        if (list.getSecRequestResult() == SecurityRequestResult.VALID_REQUEST) {
                            Collection<InstrHolder> newInstrs = (Collection<InstrHolder>) fUpdate.getObject();
                            for (InstrHolder newInstr : newInstrs) {
                                if (!"".equals(postLoadInstrSymbol)) {
                                    if (postLoadInstrSymbol.equals(newInstr.getSymbol())) {
                                        Platform.runLater(() -> {
                                            instrBox.getItems().addAll(newInstrs);
                                            init(newInstr, OrderType.LIMIT, null, 0, 0, null);
                                        });
                                        postLoadInstrSymbol = "";
                                    } else if (postLoadInstrSymbol.equals("N/A")) {
                                        Platform.runLater(() -> instrBox.getItems().addAll(newInstrs));
                                        postLoadInstrSymbol = "";
                                    }
                                }
                            }
                        }
                        break;
                    } else if (fUpdate.getMessage() instanceof MDIncRefresh) {//quotes
                        // Quote updates refresh the box's own holder for the symbol straight away,
                        // and the current instrument and both quote tables on the JavaFX thread.
                        Collection<InstrHolder> newInstrs = (Collection<InstrHolder>) fUpdate.getObject();
                        for (InstrHolder newInstr : newInstrs) {
                            InstrHolder instrHolder = getInstr(newInstr.getSymbol());
                            if (instrHolder != null) {
                                instrHolder.updateMarketData(newInstr);
                            }
                            if (currentInstr != null && currentInstr.equals(newInstr)) {
                                Platform.runLater(() -> {
                                    currentInstr.updateMarketData(newInstr);
                                    updateQuoteTables(currentInstr);
                                });
                            }
                        }
                        break;
                    } else if (fUpdate.getMessage() instanceof ExecutionReport) { //execution report message
                        ExecutionReport report = (ExecutionReport) fUpdate.getMessage();
                        String text = null;
                        // A status report counts only for the last order sent (matching ref) and
                        // when not rejected; a rejection of that order shows the reason's bundle
                        // text. Either sets statusGot so submit may send again.
                        if (report.getExecType() == ExecType.ORDER_STATUS
                                && currentOrderRef == report.getRef()
                                && report.getOrderStatus() != OrderStatus.REJECTED) {
                            OrderStatus status = report.getOrderStatus();
                            text = bundle.getString("message.order-status." + status.name().toLowerCase());
                            statusTextPanel.setStyle("-fx-fill: #114713");//green
                            statusGot = true;
                        } else if (report.getOrderStatus() == OrderStatus.REJECTED && currentOrderRef == report.getRef()) {
                            OrdRejReason reason = report.getOrdRejReason();
                            text = bundle.getString("message.order-reject." + reason.name());
                            statusTextPanel.setStyle("-fx-fill: #611d0d");//darkred
                            statusGot = true;
                        }
                        // The status box takes the review's place in orderInfo until
                        // rebuildOrderReviewText restores the review.
                        if (text != null) {
                            String finalText = text;
                            Platform.runLater(()->{
                            orderInfo.getChildren().remove(orderReviewBack);
                            if (!orderInfo.getChildren().contains(statusBox)) {
                                orderInfo.getChildren().add(1, statusBox);
                            }
                            statusTextPanel.setText(finalText);
                            });

                            // With auto-close configured the window closes one second after the
                            // reply, and the controller leaves the event bus and the serializer
                            // queue so it gets no more events and is not saved.
                            if (TerminalConfig.getInstance().autoCloseOrderForm()) {
                                final OrderFormController controller = this;
                                Timeline timeline = new Timeline(
                                        new KeyFrame(Duration.seconds(1), actionEvent -> {
                                            controller.getMyStage().close();
                                            TradeClient.getInstance().getEventBus().removeListener(controller);
                                            XmlSerializer.getInstance().removeFromSerializeQueue(controller);
                                        }));
                                timeline.setCycleCount(1);
                                timeline.play();
                            }
                        }
                        break;
                    } else if (fUpdate.getMessage() instanceof PositionReport) { //report from server about account
                        // Account reports with a real name, not blank and not N/A, add or refresh
                        // the account in the list.
                        Platform.runLater(()->{
                        PositionReport report = (PositionReport) fUpdate.getMessage();
                        String name = report.getAccount();
                        if (name != null && !"".equals(name.trim()) && !"N/A".equals(name.trim())) {
                            AccountHolder acc = (AccountHolder) fUpdate.getObject();
                            addOrUpdateAccList(acc);
                        }});
                    }
                }
                break;
            // Login unblocks the form and logout blocks it, with a status text once the bundle is
            // set.
            case "FIX_SESSION_EVENT":
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if ("LOGGED_IN".equals(data)) {
                            setBlockForm(false);
                            if (bundle != null) {
                                String text = bundle.getString("message.terminal-online");
                                statusTextPanel.setText(text);
                            }
                        } else if ("LOGGED_OUT".equals(data)) {
                            setBlockForm(true);
                            if (bundle != null) {
                                String text = bundle.getString("message.terminal-offline");
                                statusTextPanel.setText(text);
                            }
                        }

                    }
                });
                break;
            // Fired by submit after it appends to the dictionary file, so every registered form
            // reloads its suggestions.
            case "update-subAcc-dictionary":
                refillSubAccAutoFill();
                break;
            default:
        }
    }

    /**
     * Enables or disables all order inputs together; each control is checked for null because
     * events can arrive before FXML injection.
     */
    private void setBlockForm(boolean block) {
        if (sessionInfoBtn != null) {
            sessionInfoBtn.setDisable(block);
        }
        if (instrInfoBtn != null) {
            instrInfoBtn.setDisable(block);
        }
        if (orderTypeBox != null) {
            orderTypeBox.setDisable(block);
        }
        if (accBox != null) {
            accBox.setDisable(block);
        }
        if (qtySpinner != null) {
            qtySpinner.setDisable(block);
        }
        if (profitSpinner != null) {
            profitSpinner.setDisable(block);
        }
        if (priceSpinner != null) {
            priceSpinner.setDisable(block);
        }
        if (sideBox != null) {
            sideBox.setDisable(block);
        }
        if (qtySpinner != null) {
            qtySpinner.setDisable(block);
        }
        if (maxFloorQtySpinner != null) {
            maxFloorQtySpinner.setDisable(block);
        }
        if (submitCheckBox != null) {
            submitCheckBox.setDisable(block);
        }
        if (timeInForceBox != null) {
            timeInForceBox.setDisable(block);
        }
    }

    /**
     * Accounts are matched by name: a known one is updated in place, and a new one is added when
     * the current instrument is not a CNYKZT one or, failing that, when its name starts with Y_.
     * With no current instrument only Y_ accounts are added.
     */
    private void addOrUpdateAccList(AccountHolder acc) {
        Platform.runLater(() -> {
            AccountHolder foundAcc = null;
            if (accBox != null) {
                for (AccountHolder ac : accBox.getItems()) {
                    if (ac.getName().equals(acc.getName())) {
                        foundAcc = ac;
                        break;
                    }
                }
                if (foundAcc == null) {
                    if (currentInstr != null && !currentInstr.getSymbol().startsWith(CNY_PATTERN)) {
                        addAcc(acc);
                    } else if (acc.getName().startsWith("Y_")) {
                        addAcc(acc);
                    }
                } else {
                    foundAcc.update(acc);
                }
            }
        });
    }

    /**
     * Adding keeps the list sorted and re-selects by market type, so the selection can move when
     * an account arrives.
     */
    private void addAcc(AccountHolder acc) {
        accBox.getItems().add(acc);
        sortAccounts();
        selectAccByMarketType();
    }

    private void setDefaulrOrderValues() {
        if (currentInstr.hasLastPrc()) {
            priceSpinner.setNumber(BigDecimal.valueOf(currentInstr.getLastPx()));
        } else {
        priceSpinner.setNumber(BigDecimal.valueOf(currentInstr.getLastDealBeforeTodayPrice()));
        double price = currentInstr.getLastDealBeforeTodayPrice();
        }
    }

    /**
     * Starts true so the first submit is allowed.
     */
    private boolean statusGot = true;

    /**
     * Sends one order at a time. statusGot is cleared here and is set back by an execution report
     * whose ref matches currentOrderRef, or by the error paths below and when no account is
     * selected.
     */
    @FXML private void submit() {
        if (!statusGot) {
            Platform.runLater(()->{
                statusTextPanel.setText("Заявка не может быть подана, ожидается ответ от заявки");
            });
            return;
        }
        statusGot = false;
        // statusGot is freed before throwing so the form can still send after this failure.
        if (currentInstr == null) {
            statusGot = true;
            throw new IllegalStateException("instr is null");
        }
        String symbol = currentInstr.getSymbol();
        Side side = sideBox.getSelectionModel().getSelectedItem();
        // Quantity is truncated to a whole number.
        Long qty = qtySpinner.getNumber().longValue();
        OrderType type = orderTypeBox.getSelectionModel().getSelectedItem();
        Double price = 0D;
        // Market orders carry price 0; for swaps the profit percent is sent as the price whatever
        // the type.
        if (type != OrderType.MARKET) {
        price = priceSpinner.getNumber().doubleValue();}
        if (currentInstr.isSwap()) {
            price = profitSpinner.getNumber().doubleValue();
        }
        AccountHolder acc = accBox.getSelectionModel().getSelectedItem();
        if (acc != null) {
            // A fresh ref is stored before sending so onEvent can match the reply.
            long currRef = QuickFixClient.nextRef();
            currentOrderRef = currRef;
            NewOrderSingle order = new NewOrderSingle()
                    .setRef(currRef)
                    .setSymbol(symbol)
                    .setAccount(acc.getName())
                    .setOrderType(convert(type))
                    .setPrice(price)
                    .setQty(qty)
                    .setSide(side);
            // With a broker ID whose field text is exactly five characters, a five-character
            // sub-account is required and the comment is the two joined, e.g. AAAAA and BBBBB give
            // AAAAABBBBB. Otherwise statusGot is freed, the error is shown and the exception
            // aborts the send.
            if (TradeClient.getInstance().getbrokerID() != null && !subaccField.getText().isEmpty() && subaccField.getText().length() == 5) {
                if (!subaccAutoFill.getText().isEmpty() && subaccAutoFill.getText().length() == 5) {
                    order.setComment(subaccField.getText().trim() + subaccAutoFill.getText().trim());
                }  else {
                    statusGot = true;
                    String text = bundle.getString("message.order-subAccAutoFillError");
                    Platform.runLater(() -> {
                        orderInfo.getChildren().remove(orderReviewBack);
                        if (!orderInfo.getChildren().contains(statusBox)) {
                            orderInfo.getChildren().add(1, statusBox);
                        }
                        statusTextPanel.setStyle("-fx-fill: #611d0d");//darkred
                        statusTextPanel.setText(text);
                    });
                    throw new IllegalStateException("subaccField is null");
                }
            }
            // The expire date goes out only while the picker is enabled.
            if (!orderDateExpire.isDisable()) {
                Date expiredDate = orderDateExpire.getSelectedDate();
                order.setExpireDate(expiredDate);
            }
            // With no time-in-force chosen the order is sent as AT_THE_CLOSE.
            TimeInForce tif = timeInForceBox.getSelectionModel().getSelectedItem();
            if (tif == null) {
                order.setTimeInForce(TimeInForce.AT_THE_CLOSE);
            } else {
            order.setTimeInForce(tif);}
            // Instruments with a market-maker liability in storage send the order flagged as
            // market maker.
            if (hasMMLiability(currentInstr)) {
                order.setMarketMakerType(true);
            }
            StringBuilder logBuf = new StringBuilder();
            logBuf.append("\nSending ").append(type.name()).append(" order:\n");
            logBuf.append("\tref: ").append(currRef).append("\n");
            logBuf.append("\tinstr: ").append(currentInstr.getSymbol()).append("\n");
            logBuf.append("\tacc: ").append(acc.getName()).append("\n");
            logBuf.append("\tside: ").append(side).append("\n");
            logBuf.append("\tprice: ").append(price).append("\n");
            logBuf.append("\tqty: ").append(qty).append("\n");
            log.info(logBuf);
            TradeClient.getInstance().sendMessage(order);
            statusGot = false;
            submitCheckBox.selectedProperty().setValue(false);
            expDateChck.setSelected(false);
            //zanesenie in local dictionary
            ParseLocalAccDic.getInstance();
            if (this.allreadyHasValue(ParseLocalAccDic.getSubAccounts(), subaccAutoFill.getText())) {
                Writer outr = null;
                try {
                    outr = new FileWriter(ParseLocalAccDic.getDicPath(),true);
                    outr.write(NEWLINE + subaccAutoFill.getText() + "=");
                    ParseLocalAccDic.addToSubAccounts(subaccAutoFill.getText());
                    refillSubAccAutoFill();
                } catch (IOException e) {
                    log.error("Open dictionary file to write:" + e.getMessage());
                } finally {
                    if (outr != null) {
                        try {
                            outr.flush();
                            outr.close();
                            TradeClient.getInstance().getEventBus().fireOnEvent("update-subAcc-dictionary", null);
                        } catch (IOException e) {
                            log.error("Close dictionary file:" + e.getMessage());
                        }
                    }
                }
            }
        } else {
            // Nothing was sent, so no reply is awaited.
            statusGot = true;
        }
    }

    /**
     * Returns true when no entry's key, the text before the first =, equals subStr after trimming
     * both; e.g. the set {12345=Name} with " 12345" gives false, so nothing is appended.
     */
    private boolean allreadyHasValue(Set<String> searchCollection, String subStr) {
        return !searchCollection.stream().anyMatch(x -> {
            String[] sp = x.split("=", -1);
            if (sp[0].trim().equals(subStr.trim())) {
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * True when storage holds a market-maker liability for the instrument's symbol.
     */
    private boolean hasMMLiability(InstrHolder instrHolder) {
        MMLiabilityHolder liability = storage.findFirst(MMLiabilityHolder.class, new Predicate<MMLiabilityHolder>() {
            @Override
            public boolean matches(MMLiabilityHolder mmLiabilityHolder) {
                return mmLiabilityHolder.getInstrSymbol().equals(instrHolder.getSymbol());
            }
        });
        return (liability != null);
    }

    /**
     * Selects the first account whose market type equals the instrument's; without a match, an
     * instrument or market types, index 0 is selected.
     */
    private void selectAccByMarketType() {
        List<AccountHolder> accList = accBox.getItems();
        if (accList != null && currentInstr != null) {
            for (AccountHolder acc : accList) {
                if (currentInstr.hasMarketType() && acc.hasMarketType()) {
                    if (acc.getMarketType().equals(currentInstr.getMarketType())) {
                        accBox.getSelectionModel().select(acc);
                        return;
                    }
                }
            }
        }
        accBox.getSelectionModel().select(FIRST);
    }

    /**
     * Reconfigures the whole form for an instrument; null is ignored. Precision, lot and steps
     * come first, then the quote models, spinner steps and default values, then the combo boxes,
     * and finally the lock and the summary. Must run on the JavaFX thread, since it touches
     * controls and the stage title.
     */
    private void setInstrument(InstrHolder instr) {
        if (instr == null) return;
        currentInstr = instr;

        if (instr.hasFullName()) {
            getMyStage().setTitle(instr.getFullName());
        }

        // The side-pane controllers exist once initialize has loaded the panes.
        if (instrInfoController != null) {
            instrInfoController.setInstrument(instr);
            instrInfoController.setBundle(bundle);
            sessionInfoController.setInstrument(instr);
        }
        // A missing or non-positive precision falls back to two decimals. Swap prices get two more
        // decimals than the instrument precision, e.g. 4 gives 6, while the profit spinner uses
        // the plain precision.
        int pricePrecision = CASH_PRECISION;
        if (currentInstr.hasPricePrecision() && currentInstr.getPricePrecision() > 0) {
            pricePrecision = currentInstr.getPricePrecision();
        }

        if (instr.isSwap()) {
            priceSpinner.setPrecision(currentInstr.getPricePrecision() + PRECISION_TO_POW);
            profitSpinner.setPrecision(pricePrecision);
        } else {
            priceSpinner.setPrecision(pricePrecision);
        }

        // Without a lot size the quantity moves in ones.
        if (instr.hasLot()) {
            lot = instr.getLot();
        } else {
            lot = 1;
        }

        // A missing or zero step falls back to 0.01 for price and 0.0001 for profit. A swap's
        // price step is the instrument step divided by 100 and its profit step the step itself,
        // e.g. a step of 0.01 gives a price step of 0.0001.
        if ((!instr.hasPriceStep()) || (instr.getPriceStep() == 0)) {
            priceStep = 0.01;
            profitStep = 0.0001;
        } else {
            if (instr.isSwap()) {
            priceStep = instr.getPriceStep()/PRECISION_TO_PERC;
            profitStep = instr.getPriceStep();}
            else {
            priceStep = instr.getPriceStep();
            profitStep = instr.getPriceStep();
            }
        }
        clearBestPriceBtns();
        // The models must exist before updateQuoteTables fills them.
        if (currentInstr.isSwap()) {
            bidModel = new QuoteModel(QUOTES_DEPTH, BID_SWAP_COMPARATOR);
            askModel = new QuoteModel(QUOTES_DEPTH, ASK_SWAP_COMPARATOR);
        } else {
            bidModel = new QuoteModel(QUOTES_DEPTH, BID_COMPARATOR);
            askModel = new QuoteModel(QUOTES_DEPTH, ASK_COMPARATOR);
        }
        updateQuoteTables(instr);

        qtySpinner.setStep(new BigDecimal(instr.getLot()));
        profitSpinner.setStep(BigDecimal.valueOf(profitStep));
        priceSpinner.setStep(BigDecimal.valueOf(priceStep));
        // The fields are cleared before the default price is written.
        priceSpinner.getNumberField().clear();
        profitSpinner.getNumberField().clear();

        // Default price: the last trade price if non-zero, else the last price before today when
        // flagged, else zero; quantity starts at zero.
        double price = 0D;
        if (currentInstr.hasLastPrc() && currentInstr.getLastPx() != 0) {
            price = currentInstr.getLastPx();
        } else if (currentInstr.hasLDBTPriceSet()) {
            price = currentInstr.hasLastDealBeforeTodayPrice() ? currentInstr.getLastDealBeforeTodayPrice() : 0;
        }
        if (currentInstr.isSwap()) {
            setDefaultSwapProfitAndPrice(price);
        } else {
            priceSpinner.setNumber(new BigDecimal(price));
        }
        qtySpinner.setNumber(new BigDecimal(0));

        // The boxes are refilled before their first items are selected below, and those selections
        // fire the listeners that style the form and redraw the summary.
        initOrderTypeBox(currentInstr);
        initSideBox(currentInstr);
        initTimeInForce(currentInstr);
        initInstrType(currentInstr);
        selectAccByMarketType();
        sideBox.getSelectionModel().select(FIRST);
        orderTypeBox.getSelectionModel().select(FIRST);
        timeInForceBox.getSelectionModel().select(FIRST);
        setBlockForm(!TerminalConfig.isOnline());
        rebuildOrderReviewText();
    }

    /**
     * Writes a swap's profit, then derives its price from the swap labels.
     */
    private void setDefaultSwapProfitAndPrice(double profit) {
        profitSpinner.setNumber(new BigDecimal(profit));
        calcSwapPrice(currentInstr.getPricePrecision() + PRECISION_TO_POW);
    }

    /**
     * Refills the models from the instrument's quotes and binds their data to the tables.
     */
    private void updateQuoteTables(InstrHolder instr) {
        updateQuotesButtons(instr);
        bidQuotesTable.setItems(bidModel.getData());
        askQuotesTable.setItems(askModel.getData());
    }

    private void clearBestPriceBtns() {
        bestSellPriceLabel.setText("");
        bestSellQtyLabel.setText("");
        bestBuyPriceLabel.setText("");
        bestBuyQtyLabel.setText("");
    }

    /**
     * Rebuilds both models from the quote list, split by type, and tracks the largest bid quantity
     * to size the bid column. The best-price areas are filled and enabled only when the instrument
     * has that best price; a null quote list leaves everything as it was.
     */
    private void updateQuotesButtons(InstrHolder newInstr) {
        if (newInstr != null && newInstr.getQuotes() != null) {
            bidModel.clear();
            askModel.clear();
            long bigBuyQty = 0;
            for (QuoteHolder q : newInstr.getQuotes()) {
                if (q.getType() == QuoteHolder.Type.BUY) {
                    bidModel.addQuote(q);
                    if (bigBuyQty < q.getQty()) bigBuyQty = q.getQty();
                } else {
                    askModel.addQuote(q);
                }
            }
            clearBestPriceBtns();

            if (newInstr.hasBestBuyPrice()) {
                bestBuyPriceLabel.setText(FormatUtil.format(newInstr.getBestBuyPrice(), newInstr.getPricePrecision()));
                bestBuyQtyLabel.setText(FormatUtil.format(newInstr.getBestBuyVolume()));
                if (bidBestBut.isDisable()) {
                    bidBestBut.setDisable(false);
                }
            } else {
                bidBestBut.setDisable(true);
            }
            if (newInstr.hasBestSellPrice()) {
                bestSellPriceLabel.setText(FormatUtil.format(newInstr.getBestSellPrice(), newInstr.getPricePrecision()));
                bestSellQtyLabel.setText(FormatUtil.format(newInstr.getBestSellVolume()));
                if (askBestBut.isDisable()) {
                    askBestBut.setDisable(false);
                }
            } else {
                askBestBut.setDisable(true);
            }
            updateQuotesGap(bigBuyQty);
        }
    }

    /**
     * Smartly updates gaps between columns using minimum and smallest values
     *
     * @param bigBuyQty largest buy quantity among the quotes
     */
    private void updateQuotesGap(long bigBuyQty) {
        Text bestBuyText = new Text(FormatUtil.format(bigBuyQty));
        bestBuyText.setFont(Font.font("Paratype Sans", 12));
        Text bestBuyQtyLabelText = new Text(bestBuyQtyLabel.getText());
        bestBuyQtyLabelText.setFont(Font.font("Paratype Sans", FontWeight.BOLD, 12));

        double bidQtyColumnWidth = bestBuyText.getLayoutBounds().getWidth();
        double bestBuyQtyLabelWidth = bestBuyQtyLabelText.getLayoutBounds().getWidth();

        // Widths are measured with the table and label fonts. When the bold label is at least as
        // wide as the largest bid quantity, the column gets 18 px of slack and the label 10;
        // otherwise the column gets 10 and the label the quantity width plus 5. E.g. label 50 and
        // quantity 40 give column 58 and label 60; label 50 and quantity 60 give column 70 and
        // label 65.
        if (bestBuyQtyLabelWidth >= bidQtyColumnWidth) {
            bidQtyColumnWidth += 18;
            bestBuyQtyLabelWidth += 10;
        } else {
            bidQtyColumnWidth += 10;
            bestBuyQtyLabelWidth = bestBuyText.getLayoutBounds().getWidth() + 5;
        }

        bidQtyColumn.setPrefWidth(bidQtyColumnWidth);
        bidQtyColumn.setMinWidth(bidQtyColumnWidth);
        bidQtyColumn.setMaxWidth(bidQtyColumnWidth);

        bestBuyQtyLabel.setMaxWidth(bestBuyQtyLabelWidth);
        bestBuyQtyLabel.setMinWidth(bestBuyQtyLabelWidth);
        bestBuyQtyLabel.setPrefWidth(bestBuyQtyLabelWidth);

        // The bid price column takes what the quantity column leaves of the table's maximum width.
        bidPriceColumn.setMaxWidth(bidQuotesTable.getMaxWidth() - bidQtyColumnWidth);

        // The ask price column is sized to the best-ask text plus 10 px and the ask quantity
        // column gets the rest.
        Text bestSellPrice = new Text(bestSellPriceLabel.getText());
        bestSellPrice.setFont(bestSellPriceLabel.getFont());
        double bestSellWidth = bestSellPrice.getLayoutBounds().getWidth() + 10;

        askPriceColumn.setPrefWidth(bestSellWidth);
        askPriceColumn.setMinWidth(bestSellWidth);
        askPriceColumn.setMaxWidth(bestSellWidth);
        askQtyColumn.setMaxWidth(askQuotesTable.getMaxWidth() - bestSellWidth);
    }

    /**
     * Recomputes the derived figures after a price, profit or quantity change: the swap labels for
     * swaps, the cash amount otherwise.
     */
    private void recalcCashQty() {
        Double price = 0D;
        Long qty = qtySpinner.getNumber().longValue();
        if (currentInstr.isSwap()) {
            price = profitSpinner.getNumber().doubleValue();
            int pricePrecision;
            if (currentInstr.hasPricePrecision()) {
                pricePrecision = currentInstr.getPricePrecision() + PRECISION_TO_POW;
            } else {
                pricePrecision = SWAP_PRECISION;
            }
            String openInfo = "- / -";
            String closeInfo = "- / -";
            // The open price comes from the near leg's session with the lowest number: its
            // weighted average price if non-zero, except for three CNYKZT swap symbols, which like
            // a missing weight use the near leg's earlier prices. Nothing is updated when no
            // session exists or the open price is zero.
            List<TradeSessionHolder> sessions = storage.findAll(TradeSessionHolder.class, new TradeSessionBySymbol(currentInstr.getNearLegSymbol()));
            if (sessions != null && !sessions.isEmpty()) {
                TradeSessionHolder ts = sessions.stream().min((o1, o2) -> Long.compare(o1.getNumber(), o2.getNumber())).get();
                if (ts.hasAvgPriceWeight() && ts.getAvgPriceWeight() != 0) {
                    if (!currentInstr.getSymbol().equals("CNYKZT_0_001") &&
                        !currentInstr.getSymbol().equals("CNYKZT_1_002") &&
                        !currentInstr.getSymbol().equals("CNYKZT_0_002"))
                    {
                    openPrice = ts.getAvgPriceWeight();
                    } else {
                        openPrice = this.getSwapNearLegOpenPrice(currentInstr);
                    }
                } else {
                    openPrice = getSwapNearLegOpenPrice(currentInstr);
                }
                if (openPrice != 0) {
                    // Leg volumes are price times quantity rounded to cents, e.g. open 500 and
                    // 1000 units give 500000. The close price comes from the profit over the
                    // swap's day count, and its volume uses the close rounded to the label
                    // precision.
                    Double openVol = round(openPrice * qty);
                    openInfo = FormatUtil.format(openPrice, pricePrecision) + " / " + FormatUtil.format(openVol);
                    int ds = getSwapPeriodEvalDays(currentInstr);
                    Double closePrice = getClosePrice(price, ds);
                    Double closeVol = round(FormatUtil.roundTo(closePrice, pricePrecision) * qty);
                    closeInfo = FormatUtil.format(closePrice, pricePrecision) + " / " + FormatUtil.format(closeVol);
                    swapOpenLabel.setText(openInfo);
                    swapCloseLabel.setText(closeInfo);
                    swapLength.setText(String.valueOf(ds));
                }
            }
        } else {
            price = priceSpinner.getNumber().doubleValue();
            // E.g. price 100, quantity 10, multiplier 5 and margin ratio 20 give 100 x 10 x 5 x 20
            // / 100 = 1000.
            double vol = price * qty;
            if (currentInstr.isFutures()) {
                //vol = чистая цена * кол-во * множитель * оплата компанией(начальная марж)/100
                vol = vol * currentInstr.getContractMultiplier() * currentInstr.getMarginRatio() / PRECISION_TO_PERC;
            }
            cashQtyLabel.setText(FormatUtil.format(round(vol)));
        }
    }

    /**
     * Near-leg average price before today if non-zero, else its last deal price before today if
     * non-zero, else 0, which leaves openPrice unknown.
     */
    private double getSwapNearLegOpenPrice(final InstrHolder instr) {
        double price = 0;
        InstrHolder nearLeg = storage.get(InstrHolder.class, instr.getNearLegSymbol());
        if (nearLeg != null) {
            if (nearLeg.hasAveragePrcBeforeToday() && nearLeg.getAveragePrcBeforeToday() != 0) {
                price = nearLeg.getAveragePrcBeforeToday();
            } else if (nearLeg.hasLastDealBeforeTodayPrice() && nearLeg.getLastDealBeforeTodayPrice() != 0) {
                price = nearLeg.getLastDealBeforeTodayPrice();
            }
        }
        return price;
    }

    /**
     * Close price from a percent profit over swapPeriod days, e.g. open 500, profit 5.2142857 and
     * 7 days give 500 + 500 x 5.2142857 x 7 / 36500 = 500.5.
     */
    private Double getClosePrice(final Double profit, int swapPeriod) {
        return openPrice + (openPrice * profit * swapPeriod /36500);
    }

    /**
     * Uses the first stored calendar or the XML calendar; the swap length is the far leg's day
     * count minus the near leg's, e.g. 8 and 1 give 7. Without a calendar it is 0.
     */
    private int getSwapPeriodEvalDays(InstrHolder instr) {
        NextCalendar calendar = null;
        List<NextCalendar> calendars = storage.findAll(NextCalendar.class);
        if (calendars.size() > 0) {
            calendar = calendars.get(FIRST);
        } else {
            calendar = NextCalendarXml.getInstance();
        }
        int ds = 0;
        if (calendar != null) {
            int leg1N = calendar.getSwapDaysLength(calendar.getTPlusN(instr.getNearLegSymbol()), instr.getCounterCurrency(), instr.getCrossCurrency());
            int leg2N = calendar.getSwapDaysLength(calendar.getTPlusN(instr.getFarLegSymbol()), instr.getCounterCurrency(), instr.getCrossCurrency());
            ds = leg2N - leg1N;
        }
        return ds;
    }

    /**
     * A stopped instrument gets a fixed notice and the other pieces are cleared. Otherwise the
     * review replaces any status message and is composed from TerminalConfig's bundle; it stops
     * early while the order-type or side box is empty, as before the first setInstrument, and a
     * missing selection falls back to the first item.
     */
    @FXML
    private void rebuildOrderReviewText() {
        if (currentInstr != null && currentInstr.hasTradeCondition() && currentInstr.getTradeCondition() == TradeCondition.Stopped){
            Platform.runLater(()->{
            orderReviewHeader.setText("Заявка не может быть подана, торги по инструменту закрыты");
            orderReviewPrice.setText(null);
            orderReviewPriceTxt.setText(null);
            orderReviewTg.setText(null);
            orderReviewSideSymbol.setText(null);
            orderReviewQty.setText(null);
            orderReviewQtyTxt.setText(null);
        });
        } else {
        orderInfo.getChildren().remove(statusBox);
        if (!orderInfo.getChildren().contains(orderReviewBack)) {
            orderInfo.getChildren().add(orderReviewBack);
        }
        ResourceBundle bundle = TerminalConfig.getInstance().getBundle();
        if (currentInstr != null) {
            String symbol = currentInstr.getSymbol();
            Double price;
            if (currentInstr.isSwap()) {
                price = profitSpinner.getNumber().doubleValue();
            } else {
                price = priceSpinner.getNumber().doubleValue();
            }
            Long qty = qtySpinner.getNumber().longValue();
            if (orderTypeBox.getItems().size() == 0) {
                return;
            }
            OrderType type = orderTypeBox.getSelectionModel().getSelectedItem();
            if (type == null) {
                type = orderTypeBox.getItems().get(FIRST);
            }
            if (sideBox.getItems().size() == 0) {
                return;
            }
            Side side = sideBox.getSelectionModel().getSelectedItem();
            if (side == null) {
                side = sideBox.getItems().get(FIRST);
            }
            if (side == Side.SELL) {
                orderInfo.setId("red-light");
            } else {
                orderInfo.setId("green-light");
            }
            int pricePrecision = CASH_PRECISION;
            if (currentInstr.hasPricePrecision()) {
                pricePrecision = currentInstr.getPricePrecision();
            }

            String sideText = " " + bundle.getString("message.order.side." + side.name().toLowerCase()) + " " + symbol + " ";
            orderReviewSideSymbol.setText(sideText);
            orderReviewQty.setText(bundle.getString("message.order-review-qty"));
            orderReviewQtyTxt.setText(" " + FormatUtil.format(qty) + " ");
            // Market orders show no price; limit and any other type show the price or, for swaps,
            // the profit, followed by a percent or currency suffix.
            switch (type) {
                case MARKET:
                    orderReviewHeader.setText(bundle.getString("message.market-order-review"));
                    orderReviewPrice.setText(null);
                    orderReviewPriceTxt.setText(null);
                    orderReviewTg.setText(null);
                    break;
                case LIMIT:
                default:
                    orderReviewHeader.setText(bundle.getString("message.limit-order-review"));
                    orderReviewPrice.setText(bundle.getString("message.order-review-price"));
                    orderReviewPriceTxt.setText(" " + FormatUtil.format(price, pricePrecision) + " ");
                    if (currentInstr.isSwap()) {
                        orderReviewTg.setText(bundle.getString("message.order-review-perc"));
                    } else {
                        orderReviewTg.setText(bundle.getString("message.order-review-tg"));
                    }
                    break;
            }
        }
       }
    }

    /**
     * Submit is enabled only when confirmation is ticked, quantity is positive, the instrument box
     * has text, trading is not stopped and the price fits: above zero for ordinary orders, within
     * plus or minus SWAP_PROFIT_LIMIT for swaps, with market orders exempt from the price rule.
     * Swaps also need an open price above zero, e.g. profit 7.5 passes and 1200 does not.
     */
    private void checkSubmitButton() {
        boolean enabled = false;
        int pricePrecision = SWAP_PRECISION;
        if (currentInstr.hasPricePrecision()) {
            pricePrecision = currentInstr.getPricePrecision() + PRECISION_TO_POW;
        }
        if (submitCheckBox.isSelected()) {
            Double price;
            if (currentInstr.isSwap()) {
                price = profitSpinner.getNumber().doubleValue();
            } else {
                price = priceSpinner.getNumber().doubleValue();
            }
            Long qty = qtySpinner.getNumber().longValue();
            boolean isMarketType = orderTypeBox.getSelectionModel().getSelectedItem() == OrderType.MARKET;
            if (currentInstr.isSwap()) {
                if ((Math.abs(price) <= SWAP_PROFIT_LIMIT
                        || isMarketType) && qty > 0 && isInstrBoxFilled() &&
                        openPrice > FormatUtil.roundTo(0.0, pricePrecision)) {
                    enabled = true;
                }
            } else {
                if ((price > 0 || isMarketType) && qty > 0 && isInstrBoxFilled()) {
                    enabled = true;
                }
            }
        }
        submitBtn.setDisable(!enabled || !turnedOn);
    }

    private boolean isInstrBoxFilled() {
        return !"".equals(instrBox.getText()) || !"".equals(instrBox.getText());
    }

    /**
     * Rounds the value to two decimal places.
     */
    public static double round(double value) {
        // E.g. 2.567 becomes 256.7, rounds to 257 and returns 2.57.
        return (double) Math.round(value * 100) / 100;
    }

    private static int calcPadding(int digits, int initialGap, double prefWidth) {
        int gap = (int) Math.round(prefWidth - digits * 8);
        if (gap > initialGap) {
            gap -= initialGap;
        }

        return gap;
    }

    /**
     * Saves the window position and, when set, the instrument symbol; null when getMyStage returns
     * null.
     */
    @Override
    public org.jdom2.Element serialize() {
        Stage stage = getMyStage();
        if (stage != null) {
            String x = Double.toString(stage.getX());
            String y = Double.toString(stage.getY());
            org.jdom2.Element el = new org.jdom2.Element(XML_NAME);
            el.setAttribute(XML_X, x);
            el.setAttribute(XML_Y, y);

            if (currentInstr != null) {
                el.setAttribute(XML_INSTR_SYMBOL, currentInstr.getSymbol());
            }
            return el;
       } else {
            return null;
        }
    }

    /**
     * Requires mainPane to be in a scene; returns that scene's window as a Stage.
     */
    public Stage getMyStage() {
        return (Stage) mainPane.getScene().getWindow();
    }

    /**
     * Reads this form's child element, records the symbol to open once instruments arrive, or N/A
     * when none was saved, and moves the window on the JavaFX thread. Missing coordinates mean 0,
     * and a negative x or y puts the window at 0,0 so it does not open off screen.
     */
    @Override
    public void deserialize(org.jdom2.Element win) {
        if (win == null) return;

        org.jdom2.Element el = win.getChild(XML_NAME);
        if (el != null) {
            Attribute xAtt = el.getAttribute(XML_X);
            Attribute yAtt = el.getAttribute(XML_Y);
            Attribute instrIdAttr = el.getAttribute(XML_INSTR_SYMBOL);
            postLoadInstrSymbol = instrIdAttr != null ? instrIdAttr.getValue() : "N/A";
            final String x = (xAtt != null) ? xAtt.getValue() : "0";
            final String y = (yAtt != null) ? yAtt.getValue() : "0";
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    Stage stage = getMyStage();
                    if (stage != null) {
                        double xDbl = Double.parseDouble(x);
                        double yDbl = Double.parseDouble(y);
                        if (xDbl < 0 || yDbl < 0) {
                            xDbl = 0;
                            yDbl = 0;
                        }
                        stage.setX(xDbl);
                        stage.setY(yDbl);
                    }
                }
            });
        }
    }

    // Animated extending/shrinking dependent on the boolean arg
    @FXML
    private void openInstrInfoPane() {
        Stage stage = getMyStage();
        if (stage != null) {
            // With the session pane open the stage moves between 830 and 1210, otherwise between
            // 450 and 830, and the current open flag tells the animation which way to go. The
            // callback posts the button update and then flips the flag, so the posted task already
            // sees the new state.
            WideningFormMovement.animateRight(
                    stage,
                    (isOpenSessionPane) ? ORDER_EXPAND_INSTR_WIDTH : ORDER_FRAME_WIDTH,
                    (isOpenSessionPane) ? ORDER_EXPAND_TWO_WIDTH : ORDER_EXPAND_SESS_WIDTH,
                    isOpenInstrInfoPane,
                    () -> {
                        updateInstrInfoButton();
                        isOpenInstrInfoPane = !isOpenInstrInfoPane;
                    }
            );
        }
    }

    @FXML
    private void openSessionInfoPane() {
        Stage stage = getMyStage();
        if (stage != null) {
            // The order pane leaves the centre during the leftward animation and
            // updateMMQuotesButton puts it back at the end.
            center.getChildren().remove(orderPane);
            WideningFormMovement.animateLeft(
                    stage,
                    (isOpenInstrInfoPane) ? ORDER_EXPAND_SESS_WIDTH : ORDER_FRAME_WIDTH,
                    (isOpenInstrInfoPane) ? ORDER_EXPAND_TWO_WIDTH : ORDER_EXPAND_INSTR_WIDTH,
                    isOpenSessionPane,
                    () -> {
                        updateMMQuotesButton();
                        isOpenSessionPane = !isOpenSessionPane;
                    }
            );
        }
    }

    /**
     * Open state of each side pane, read by both animations to choose the widths.
     */
    private volatile boolean isOpenInstrInfoPane = false;
    private volatile boolean isOpenSessionPane = false;

    /**
     * Adds the instrument pane only when the right box is empty, so it is never added twice.
     */
    private void updateInstrInfoButton() {
        Platform.runLater(() -> {
            if (isOpenInstrInfoPane) {
                instrInfoBtn.setText("\uF100");
                if (right.getChildren().size() == 0) {
                    right.getChildren().add(instrInfoPane);
                }
            } else {
                instrInfoBtn.setText("\uF101");
                right.getChildren().remove(instrInfoPane);
            }
        });
    }

    /**
     * Re-adds the order pane, then adds or removes the session pane on the left according to the
     * flag.
     */
    private void updateMMQuotesButton() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                center.getChildren().add(orderPane);
                if (isOpenSessionPane) {
                    sessionInfoBtn.setText("\uF101");
                    left.getChildren().add(sessionInfoPane);
                } else {
                    sessionInfoBtn.setText("\uF100");
                    left.getChildren().remove(sessionInfoPane);
                }
            }
        });
    }

    /**
     * Passes MARKET and LIMIT through unchanged and gives null for any other type.
     */
    private static OrderType convert(OrderType ot) {
        switch (ot) {
            case MARKET:
                return OrderType.MARKET;
            case LIMIT:
                return OrderType.LIMIT;
            default:
                return null;
        }
    }

    /**
     * Hides the instrument suggestion popup on the JavaFX thread.
     */
    public void instrPopupHide() {
        Platform.runLater(instrBox::hidePopup);
    }

    /**
     * Sorts in place by AccountHolder's natural order.
     */
    private void sortAccounts(){
        Collections.sort(accBox.getItems());
    }

    /**
     * Base address from the terminal setting kase-show-instr; the symbol is appended to it.
     */
    private final static String KASE_SITE = TerminalConfig.getInstance().get("kase-show-instr");

    /**
     * Opens the base address plus symbol in the default browser; nothing happens without desktop
     * support, an instrument or a configured address, and failures are only printed.
     */
    @FXML
    private void showInstrOnSite() {
        if (Desktop.isDesktopSupported() && currentInstr != null && KASE_SITE != null && !"".equals(KASE_SITE)) {
            try {
                Desktop.getDesktop().browse(new URI(KASE_SITE + currentInstr.getSymbol()));
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These overrides expose the tables, best volumes and side box to the base form; the volume
     * getters need an instrument to be set.
     */
    @Override
    public TableView<QuoteHolder> getBidQuotesTable() {
        return bidQuotesTable;
    }

    @Override
    public TableView<QuoteHolder> getAskQuotesTable() {
        return askQuotesTable;
    }

    @Override
    public long getBestBuyVolume() {
        return currentInstr.getBestBuyVolume();
    }

    @Override
    public long getBestSellVolume() {
        return currentInstr.getBestSellVolume();
    }

    @Override
    public ComboBox<Side> getSideBox() {
        return sideBox;
    }

    /**
     * A swap quote's price is a profit in percent, so for swaps it goes to the profit spinner and
     * the price is derived from it, as in bestBuy.
     */
    @Override
    public void setPrice(BigDecimal price) {
        if (currentInstr != null && currentInstr.isSwap()) {
            setDefaultSwapProfitAndPrice(price.doubleValue());
        } else {
            priceSpinner.setNumber(price);
        }
    }

    /**
     * The quantity goes straight into the spinner, whose listener clamps negatives.
     */
    @Override
    public void setQty(BigDecimal qty) {
        qtySpinner.setNumber(qty);
    }
}
