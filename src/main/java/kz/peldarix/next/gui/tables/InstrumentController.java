/*
 * Shows every known trading instrument as a row in a JavaFX table and keeps those rows up to date
 * from FIX messages delivered through the application's event bus. Each message kind is handed to
 * its own processor on the FX thread. A security list adds or refreshes rows, snapshots and
 * incremental refreshes update market data, and security status changes the trade condition. Rows
 * live in one observable list that is shared by the filter box, the clipboard copy and the symbol
 * lookup. The context menu is rebuilt on each right-click to match the selected instrument, and
 * its entries open order, quote, chart and cancel forms. Column layout and sort order are saved to
 * and restored from XML, and headers are retitled when the locale changes.
 */
package kz.peldarix.next.gui.tables;

import java.net.URL;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.Product;
import kz.peldarix.fix.SecurityRequestResult;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.TradeCondition;
import kz.peldarix.fix.messages.MDFullSnapshotRefresh;
import kz.peldarix.fix.messages.MDIncRefresh;
import kz.peldarix.fix.messages.SecurityList;
import kz.peldarix.fix.messages.SecurityStatus;
import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.ChangeLocaleListener;
import kz.peldarix.next.gui.forms.orders.OrderFormController;
import kz.peldarix.next.gui.forms.quotes.QuotesFormController;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.helpers.TableUtil;
import kz.peldarix.next.gui.tables.cells.DateCell;
import kz.peldarix.next.gui.tables.cells.DefaultCell;
import kz.peldarix.next.gui.tables.cells.DeltaPriceCell;
import kz.peldarix.next.gui.tables.cells.DoubleCell;
import kz.peldarix.next.gui.tables.cells.ExchangeRateCell;
import kz.peldarix.next.gui.tables.cells.IntegerCell;
import kz.peldarix.next.gui.tables.cells.LastDealPriceCell;
import kz.peldarix.next.gui.tables.cells.LongCell;
import kz.peldarix.next.gui.tables.cells.PriceCell;
import kz.peldarix.next.gui.tables.cells.ProcCell;
import kz.peldarix.next.gui.tables.cells.TextCell;
import kz.peldarix.next.gui.tables.cells.VolumeCell;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.gui.xml.XmlSerializer;
import kz.peldarix.next.gui.xml.XmlTableSerializer;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.FixUpdate;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.MMLiabilityHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.model.storage.predicate.ActiveOrderByInstrSymbol;
import kz.peldarix.next.utils.FilterHelper;
import kz.peldarix.next.utils.FormatUtil;
import kz.peldarix.next.utils.excel.ExcelExportHelper;

import org.jdom2.Element;

import quickfix.Message;

/**
 * Acts as an FXML controller, an event-bus listener, an XML-persisted window part and a locale
 * listener at once.
 */
public class InstrumentController implements Initializable, EventBus.Listener, XmlSerializable, ChangeLocaleListener {

    /**
     * FXML injects each column field by its name. The set from matureDate to paymentType is taken
     * out of the table in initialize unless the terminal is configured for the stock market.
     */
    @FXML
    private TableColumn<InstrHolder, Double> yield;
    @FXML
    private TableColumn<InstrHolder, Date> redemptionDate;
    @FXML
    private TableColumn<InstrHolder, Date> tillDate;
    @FXML
    private TableColumn<InstrHolder, Double> accruedInterest;
    @FXML
    private TableColumn<InstrHolder, String> yieldRedemptionPriceType;
    @FXML
    private TableColumn<InstrHolder, Double> yieldRedemptionPrice;
    @FXML
    private TableColumn <InstrHolder,String> paymentType;
    @FXML
    private TableColumn<InstrHolder, Date> matureDate;

    @FXML
    private TableColumn<InstrHolder, Double> exchangeRatePerc;
    @FXML
    private TableColumn<InstrHolder, Date> lastDealTime;
    @FXML
    private TableColumn<InstrHolder, Double> exchangeRate;
    @FXML
    private TableColumn<InstrHolder, Double> totalOpenPos;
    @FXML
    private TableColumn<InstrHolder, Double> averagePrc;
    @FXML
    private TableColumn<InstrHolder, Double> averagePrcPrevDay;
    @FXML
    private TableColumn<InstrHolder, Integer> memberDeals;
    @FXML
    private TableColumn<InstrHolder, Integer> memberOrders;
    @FXML
    private TableColumn<InstrHolder, Integer> ordersCount;
    @FXML
    private TableColumn<InstrHolder, String> fullName;
    @FXML
    private TableColumn<InstrHolder, Product> marketType;
    @FXML
    private TableColumn<InstrHolder, Double> deltaPricePercent;
    @FXML
    private TableColumn<InstrHolder, Double> deltaPrice;
    @FXML
    private TableColumn<InstrHolder, Integer> dealsCount;
    @FXML
    private TableColumn<InstrHolder, Integer> dealsQtyTotal;
    @FXML
    private TableColumn<InstrHolder, Double> dealsVolume;
    @FXML
    private TableColumn<InstrHolder, Double> dealPricePrevDay;

    /**
     * The table takes its rows from masterData through FilterHelper.
     */
    @FXML
    private TableView<InstrHolder> table;
    @FXML
    private TableColumn<InstrHolder, Integer> number;
    @FXML
    private TableColumn<InstrHolder, String> symbol;
    @FXML
    private TableColumn<InstrHolder, TradeCondition> status;
    @FXML
    private TableColumn<InstrHolder, Double> lastDealPx;
    @FXML
    private TableColumn<InstrHolder, Double> lastDealVol;
    @FXML
    private TableColumn<InstrHolder, Double> bestBuyPrice;
    @FXML
    private TableColumn<InstrHolder, Double> bestSellPrice;
    @FXML
    private TableColumn<InstrHolder, Double> openPrice;
    @FXML
    private TableColumn<InstrHolder, Double> highPrice;
    @FXML
    private TableColumn<InstrHolder, Double> lowPrice;
    @FXML
    private TableColumn<InstrHolder, Double> netChgPrevDay;
    
    @FXML
    private HBox filterPane;
    @FXML
    private BorderPane tablePane;
    @FXML
    private TextField txtField;

    /**
     * Shared singleton storage. It is read for stored instruments, active orders and market-maker
     * liabilities.
     */
    private Storage storage = InMemoryStorageImpl.getInstance();

    /**
     * Next row number to hand out, starting at 1. Numbers are assigned only in fillTable and
     * processSecureList, and getAndIncrement gives each new row a distinct, increasing number.
     */
    private AtomicInteger lastNumber = new AtomicInteger(1);

    /**
     * Holds every instrument row. It is the list that FilterHelper filters, so lookups and the
     * clipboard copy go through it rather than the table's visible items.
     */
    private ObservableList<InstrHolder> masterData = FXCollections.observableArrayList();

    /**
     * Current locale bundle. It is replaced on a locale change, so the filter and later labels use
     * the new language.
     */
    ResourceBundle bundle;

    private boolean loggedOn;

    /**
     * Child element name under which the table layout is written by serialize and looked up by
     * deserialize.
     */
    private static final String XML_NAME = "instr_controller";

    /**
     * Menu and item references are kept as fields so the right-click handler can add and remove
     * the same item objects later.
     */
    ContextMenu ctxMenu;
    MenuItem orderItem;
    MenuItem repoItem;
    MenuItem marketMakerItem;
    MenuItem indicativeQuoteItem;
    MenuItem chartItem;
    MenuItem cancelOrders;

    /**
     * Orders rows by their assigned number in ascending order. Every instrument passed to it must
     * already have a non-null number, because the value is unboxed.
     */
    private static final Comparator<InstrHolder> instrComparator = new Comparator<InstrHolder>() {
        @Override
        public int compare(InstrHolder o1, InstrHolder o2) {
            // Integer numbers are widened to long, so for example 3 against 10 gives a negative
            // result and row 3 sorts first.
            return Long.compare(o1.getNumber(), o2.getNumber());
        }
    };

    /**
     * The listener is registered in the constructor, before FXML injection and before initialize,
     * so onEvent can be called while the columns and menu items are not yet set up.
     */
    public InstrumentController() {
        // add event listener to get data updates from FIX messages
        EventBus eventBus = TradeClient.getInstance().getEventBus();
        eventBus.addListener(this);
    }

    /**
     * Loads stored instruments into the table only when it is still empty, so a repeated
     * "instruments-table-update" event does not duplicate rows.
     */
    public void fillTable() {
        // Once masterData has any row, later calls do nothing, even if storage has gained
        // instruments.
        if (masterData.size() == 0) {
            List<InstrHolder> instrs = storage.findAll(InstrHolder.class);
            if (instrs != null) {
                // Instruments stored while no instruments window was open have no number yet.
                instrs.stream().filter(i -> i.getNumber() == null).forEach(i -> i.setNumber(lastNumber.getAndIncrement()));
                // Numbering runs before sorting, so the comparator never meets a null number. For
                // example, two unnumbered stored instruments receive 1 and 2 in storage order, and
                // the sort keeps them in that order.
                instrs.sort(instrComparator);
                for (InstrHolder i : instrs) {
                    masterData.add(i);
                }
            }
        }
    }

    /**
     * Called by FXMLLoader after injection. It binds each column to a property name, removes or
     * hides columns for the market and server type, then wires the filter, the menus and the mouse
     * and key handlers.
     */
    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        this.bundle = bundle;
        // The placeholder text comes from the bundle passed in here, which is the same bundle
        // stored in the field for the rest of the controller.
        table.setPlaceholder(new Text(bundle.getString("table.no-content")));

        // Each call binds a column to a named InstrHolder property and gives it a cell class that
        // formats that property, such as dates, prices or percentages.
        TableUtil.installColumn(number, "number", IntegerCell.class);
        TableUtil.installColumn(symbol, "symbol", TextCell.class);
        TableUtil.installColumn(marketType, "marketType", ProductCell.class);
        TableUtil.installColumn(status, "tradeCondition", TradeStatusCell.class);
        TableUtil.installColumn(lastDealPx, "lastPx", LastDealPriceCell.class);
        TableUtil.installColumn(lastDealVol, "lastVol", LongCell.class);
        TableUtil.installColumn(bestBuyPrice, "bestBuyPrice", BestPriceCell.class);
        TableUtil.installColumn(bestSellPrice, "bestSellPrice", BestPriceCell.class);
        TableUtil.installColumn(openPrice, "openPrice", PriceCell.class);
        TableUtil.installColumn(highPrice, "highPrice", PriceCell.class);
        TableUtil.installColumn(lowPrice, "lowPrice", PriceCell.class);
        TableUtil.installColumn(dealPricePrevDay, "lastDealBeforeTodayPrice", PriceCell.class);
        TableUtil.installColumn(dealsCount, "dealsCount", IntegerCell.class);
        TableUtil.installColumn(dealsQtyTotal, "dealsQtyTotal", LongCell.class);
        TableUtil.installColumn(dealsVolume, "dealsVolume", VolumeCell.class);
        TableUtil.installColumn(deltaPrice, "deltaPrice", DeltaPriceCell.class);
        TableUtil.installColumn(deltaPricePercent, "deltaPricePercent", ProcCell.class);
        TableUtil.installColumn(fullName, "fullName", TextCell.class);

        TableUtil.installColumn(totalOpenPos, "totalOpenPos", LongCell.class);
        TableUtil.installColumn(averagePrc, "averagePrc", PriceCell.class);
        TableUtil.installColumn(averagePrcPrevDay, "averagePrcBeforeToday", PriceCell.class);
        TableUtil.installColumn(exchangeRate, "exchangeRate", ExchangeRateCell.class);
        TableUtil.installColumn(exchangeRatePerc, "exchangeRatePerc", ProcCell.class);
        TableUtil.installColumn(lastDealTime, "lastDealDate", DateCell.class);

        TableUtil.installColumn(matureDate, "matureDate", DateCell.class);
        TableUtil.installColumn(yield, "yield", DoubleCell.class);
        TableUtil.installColumn(redemptionDate, "redemptionDate", DateCell.class);
        TableUtil.installColumn(tillDate, "tillDate", DateCell.class);
        TableUtil.installColumn(accruedInterest, "accruedInterest", DoubleCell.class);
        TableUtil.installColumn(yieldRedemptionPriceType, "redempPriceType", TextCell.class);
        TableUtil.installColumn(yieldRedemptionPrice, "redempPrice", DoubleCell.class);
        TableUtil.installColumn(paymentType, "paymentType", TextCell.class);

        // Bond-related columns are removed from the column list entirely here, whereas in the
        // MarketData server case below the columns stay in the list and are only made invisible.
        if (TerminalConfig.getInstance().getMarketType() != TerminalConfig.MarketType.STOCK) {
            table.getColumns().remove(matureDate);
            table.getColumns().remove(yield);
            table.getColumns().remove(yieldRedemptionPrice);
            table.getColumns().remove(yieldRedemptionPriceType);
            table.getColumns().remove(redemptionDate);
            table.getColumns().remove(tillDate);
            table.getColumns().remove(accruedInterest);
            table.getColumns().remove(paymentType);
        }

        // The filter is bound after the columns are installed and before any rows arrive through
        // events.
        bindTableFilter();

        // A market-data-only server does not provide these trade statistics, so their columns
        // start hidden. They remain in the table, so saved layouts can still refer to them.
        if (TradeClient.getInstance().getServerType() == TradeClient.FixServerType.MarketData) {
            marketType.setVisible(false);
            lastDealPx.setVisible(false);
            lastDealVol.setVisible(false);
            dealPricePrevDay.setVisible(false);
            dealsCount.setVisible(false);
            dealsQtyTotal.setVisible(false);
            deltaPrice.setVisible(false);
            deltaPricePercent.setVisible(false);
            fullName.setVisible(false);
            totalOpenPos.setVisible(false);
            averagePrc.setVisible(false);
            averagePrcPrevDay.setVisible(false);
            exchangeRate.setVisible(false);
            exchangeRatePerc.setVisible(false);
        }

        // create context menu for table headers
        HeaderContextMenu.createHeaderContextMenu(table);

        table.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.RIGHT)) {
                table.scrollTo((int) (table.getWidth() + 1));
            }
        });
        // create Context menu
        table.setContextMenu(makeContextMenu());
        // double click opens quotes, right click updates the context menu
        table.setOnMouseClicked(mouseEvent -> {
            // On a primary-button double click, the quotes window opens for the selected row.
            if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                if (mouseEvent.getClickCount() == 2) {
                    // In market-data mode a double click opens nothing.
                    if (QuickFixClient.isMD()) return;
                    showQuoteForm();
                }
            } else if (mouseEvent.getButton() == MouseButton.SECONDARY) {
                // The right-click runs before the context menu is shown, so its item list is
                // adjusted to fit the row under the selection.
                InstrHolder ih = getSelectedInstrument();
                if (ih != null) {
                    // Looks up only the active orders on the selected symbol to decide whether
                    // cancelling makes sense.
                    List<OrderHolder> orders = storage.findAll(OrderHolder.class, new ActiveOrderByInstrSymbol(ih.getSymbol()));
                    // A null result or an empty list both count as no active orders.
                    if (orders != null && orders.size() > 0) {
                        if (!ctxMenu.getItems().contains(cancelOrders)) {
                            // Inserting at index 2 puts the item back after the order and quotes
                            // items of the full menu. In market-data mode it lands before the copy
                            // item instead.
                            ctxMenu.getItems().add(2, cancelOrders);
                        }
                    } else {
                        if (ctxMenu.getItems().contains(cancelOrders)) {
                            ctxMenu.getItems().remove(cancelOrders);
                        }
                    }
                    // The market maker, indicative quotes and chart items follow the selected
                    // instrument too.
                    ctxMenu.getItems().removeAll(marketMakerItem, indicativeQuoteItem, chartItem);
                    // These three items are removed and then appended again at the end, so each
                    // appears at most once and reflects the current row. removeAll does nothing
                    // for items that are absent. An instrument with a liability and INDICATIVE in
                    // its order types gets all three items, in this order.
                    if (hasMMLiability(ih)) ctxMenu.getItems().add(marketMakerItem);
                    // A null order-type collection is treated as not allowing indicative quotes.
                    if (ih.getOrderTypes() != null && ih.getOrderTypes().contains(OrderType.INDICATIVE)) ctxMenu.getItems().add(indicativeQuoteItem);
                    ctxMenu.getItems().add(chartItem);
                }
            }
        });

        // hotkey processing
        table.setOnKeyPressed(keyEvent -> {
            // The keypad plus key opens a buy limit form for the selected row, and the keypad
            // minus key opens a sell limit form.
            if (keyEvent.getCode() == KeyCode.ADD) {
                showLimitOrderForm(Side.BUY);
            } else if (keyEvent.getCode() == KeyCode.SUBTRACT) {
                showLimitOrderForm(Side.SELL);
            }
        });
    }

    /**
     * Adds a search box that the find shortcut opens and closes and Escape hides. It also installs
     * a case-insensitive substring filter over masterData.
     */
    private void bindTableFilter() {
        // on Escape key hide inputbox and reset filter
        tablePane.setOnKeyPressed(ke -> {
            // Escape clears the text as well as hiding the box, so the filter is reset and all
            // rows show again. When the box is already hidden, Escape does nothing.
            if (ke.getCode() == KeyCode.ESCAPE) {
                if (filterPane.isVisible()) {
                    filterPane.setVisible(false);
                    txtField.setText("");
                }
            } else if (SceneHelper.KEY_FIND.match(ke)) {
                // The find shortcut toggles the box. Hiding it this way keeps the typed text, so
                // the filter stays applied.
                if (filterPane.isVisible()) {
                    filterPane.setVisible(false);
                } else {
                    filterPane.setVisible(true);
                    txtField.requestFocus();
                }
            }
        });
        // Binding managed to visible makes a hidden filter pane take no layout space, so the table
        // fills the pane.
        filterPane.managedProperty().bind(filterPane.visibleProperty());
        filterPane.setVisible(false);
        // The filter keeps a row when its bundle-dependent text contains the typed template,
        // ignoring case. For example, typing "ab" matches a row whose text contains "XAB".
        FilterHelper.setFilter(table, txtField, masterData, new FilterHelper.AbstractFilter<InstrHolder>() {
            @Override
            public boolean filter(InstrHolder comparedItem, String template) {
                // getString receives the current bundle field, so a locale change alters what text
                // the filter matches against.
                return comparedItem.getString(bundle).toLowerCase().contains(template.toLowerCase());
            }
        });
    }

    /**
     * Replaces a column header with a styled label that has a tooltip and the given alignment. The
     * label width is bound to the column width minus 7, so it tracks resizing.
     */
    private void confugureHeader(TableColumn col, String tooltip, Pos alignment) {
        Label l = new Label(col.getText());
        l.setId("label-custom");
        // The subtraction leaves a 7-pixel margin. For example, a 100-pixel column gets a 93-pixel
        // label.
        l.prefWidthProperty().bind(col.widthProperty().subtract(7));
        l.setAlignment(alignment);
        l.setTooltip(new Tooltip(tooltip));
        col.setGraphic(l);
    }

    /**
     * Either brings an already open order form for the selected instrument to the front or opens a
     * new limit order form with no side preselected.
     */
    @FXML
    private void showOrderForm() {
        // The selected instrument is compared against each open order form by equals, so reopening
        // uses the existing window instead of opening a second one.
        InstrHolder instr = getSelectedInstrument();
        Set<XmlSerializable> elementsToSerialize = XmlSerializer.getInstance().getElementsToSerialize();
        // Open order and quote forms are found among the objects registered with XmlSerializer,
        // since those are the live window controllers.
        for (XmlSerializable so : elementsToSerialize) {
            if (so instanceof OrderFormController) {
                OrderFormController orderController = (OrderFormController) so;
                if (orderController.currentInstr != null && instr.equals(orderController.currentInstr)) {
                    ((OrderFormController) so).getMyStage().toFront();
                    return;
                }
            }
        }
        // This overload passes no side and no price arguments to the order form.
        SceneHelper.showOrderForm(instr, OrderType.LIMIT, null, null, getMainStage());
    }

    /**
     * Same reuse logic as the no-argument overload, but it opens the requested order type and
     * passes zero price and quantity values.
     */
    @FXML
    private void showOrderForm(OrderType orderType) {
        InstrHolder instr = getSelectedInstrument();
        Set<XmlSerializable> elementsToSerialize = XmlSerializer.getInstance().getElementsToSerialize();
        for (XmlSerializable so : elementsToSerialize) {
            if (so instanceof OrderFormController) {
                OrderFormController orderController = (OrderFormController) so;
                if (orderController.currentInstr != null && instr.equals(orderController.currentInstr)) {
                    ((OrderFormController) so).getMyStage().toFront();
                    return;
                }
            }
        }
        SceneHelper.showOrderForm(instr, orderType, null, 0d, 0l, null, getMainStage());
    }

    /**
     * Opens a new buy or sell limit form for the selected row without looking for an existing
     * form. Nothing opens when no row is selected.
     */
    private void showLimitOrderForm(Side side) {
        InstrHolder instr = getSelectedInstrument();
        if (instr != null) {
            // Instruments whose order types include REPO get the auto-repo order form. All others
            // get the plain order form.
            if (instr.getOrderTypes().contains(OrderType.REPO)) {
                SceneHelper.showAutoRepoOrderForm(instr, OrderType.LIMIT, side, 0d, 0l, null, getMainStage());
            } else {
                SceneHelper.showOrderForm(instr, OrderType.LIMIT, side, 0d, 0l, null, getMainStage());
            }
        }
    }

    /**
     * Opens the quotes window for the selected instrument, or brings an already open one for the
     * same instrument to the front.
     */
    private void showQuoteForm() {
        InstrHolder instr = getSelectedInstrument();
        // Returning early when nothing is selected keeps the equals comparison below from running
        // on null.
        if (instr == null) return;
        Set<XmlSerializable> elementsToSerialize = XmlSerializer.getInstance().getElementsToSerialize();
        for (XmlSerializable so : elementsToSerialize) {
            if (so instanceof QuotesFormController) {
                QuotesFormController quotesForm = (QuotesFormController) so;
                if (quotesForm.currentInstr != null && instr.equals(quotesForm.currentInstr)) {
                    ((QuotesFormController) so).getMyStage().toFront();
                    return;
                }
            }
        }
        SceneHelper.showQuotesForm(getSelectedInstrument(), getMainStage());
    }

    /**
     * Returns null until the table is attached to a scene, so callers during startup must handle a
     * null stage.
     */
    public Stage getMyStage() {
        return table.getScene() != null ? (Stage) table.getScene().getWindow() : null;
    }
    
    /**
     * The main stage is taken as the owner of this window, and the forms opened from here are
     * given it as their owner.
     */
    public Stage getMainStage() {
        return (Stage)getMyStage().getOwner();
    }

    @FXML
    private void showMarketOrderForm() {
        InstrHolder instr = getSelectedInstrument();
        SceneHelper.showOrderForm(instr, OrderType.MARKET, null, null, getMainStage());
    }

    @FXML
    private void showMarketMakerForm() {
        InstrHolder instr = getSelectedInstrument();
        SceneHelper.showMarketMakerForm(instr);
    }

    @FXML
    private void showIndicativeQuoteForm() {
        InstrHolder instr = getSelectedInstrument();
        SceneHelper.showIndicativeQuotesForm(instr);
    }

    @FXML
    public void showChart() {
        InstrHolder instr = getSelectedInstrument();
        SceneHelper.showChart(instr);
    }

    /**
     * Writes one line per row in masterData, with symbol, best bid and best ask separated by tabs
     * and ending in CRLF. For example, a row ABC with 10.5 and 10.7 becomes "ABC\t10.5\t10.7\r\n",
     * which spreadsheets paste as three cells.
     */
    @FXML
    public void copyToClipboard() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        StringBuilder buf = new StringBuilder();
        String fieldSep = "\t";
        String lineSep = "\r\n";
        // The loop reads masterData, not the table's displayed items, so the rows come out in the
        // list's own order.
        for (Object o : masterData) {
            InstrHolder instr = (InstrHolder) o;
            buf.append(instr.getSymbol()).append(fieldSep).append(instr.getBestBuyPrice()).append(fieldSep).append(instr.getBestSellPrice()).append(lineSep);
        }
        content.putString(buf.toString());
        clipboard.setContent(content);
    }

    /**
     * May be called on the event bus's thread. FIX updates are therefore posted to the FX thread,
     * while the other events act directly.
     */
    @Override
    public void onEvent(String eventName, Object data) {

        switch(eventName) {
            // Message kinds other than these four are ignored, apart from the title update at the
            // end.
            case "FIX_EVENT":
                if (data instanceof FixUpdate) {
                    FixUpdate fupdate = (FixUpdate) data;
                    Message message = fupdate.getMessage();

                    // The rows are changed on the FX thread, where the table reads them, in the
                    // order the messages came.
                    if (message instanceof SecurityList) {
                        Platform.runLater(() -> processSecureList(fupdate));
                    } else if (message instanceof SecurityStatus) {
                        Platform.runLater(() -> processSecStatus(fupdate));
                    } else if (message instanceof MDIncRefresh) {
                        Platform.runLater(() -> processMdIncrRefresh(fupdate));
                    } else if (message instanceof MDFullSnapshotRefresh) {
                        Platform.runLater(() -> processFullSnap(fupdate));
                    }
                }
                break;
            // fillTable runs on the calling thread here, not through Platform.runLater.
            case "instruments-table-update":
                fillTable();
                break;
            // Enables or disables the order menu item to follow the FIX session state. Other
            // session data values leave it unchanged.
            case "FIX_SESSION_EVENT":
                if ("LOGGED_IN".equals(data)) {
                    orderItem.setDisable(false);
                    loggedOn = true;
                } else if ("LOGGED_OUT".equals(data)) {
                    orderItem.setDisable(true);
                    loggedOn = false;
                }
                break;
        }
        //Update only after data filling
        Platform.runLater(() -> {
            if (getMyStage() != null)
                getMyStage().setTitle(bundle.getString("title.instruments") + ": " + masterData.size());
        });
    }

    /**
     * Applies a full market-data snapshot. An existing row with the same symbol is updated in
     * place; otherwise the snapshot object itself becomes a new row.
     */
    private void processFullSnap(FixUpdate fupdate) {
        InstrHolder instrUpd = (InstrHolder) fupdate.getObject();
        InstrHolder instr = getInstrumentBySymbol(instrUpd.getSymbol());
        if (instr != null) {
            instr.updateMarketData(instrUpd);
        } else {
            // This path does not give the new row a number.
            masterData.add(instrUpd);
        }
    }

    /**
     * Applies an incremental refresh to the rows whose symbols are already known. Entries for
     * unknown symbols, and entries without a symbol, are skipped rather than added.
     */
    private void processMdIncrRefresh(FixUpdate fupdate) {
        //Instruments
        Collection<InstrHolder> newInstrs = (Collection<InstrHolder>) fupdate.getObject();
        for (InstrHolder newInstr: newInstrs) {
            if (newInstr.getSymbol() != null) {
                InstrHolder instr = getInstrumentBySymbol(newInstr.getSymbol());
                if (instr != null) {
                    instr.updateMarketData(newInstr);
                }
            }
        }
    }

    /**
     * Handles a security status for a known symbol. It may clear the day's data and then updates
     * the trade condition. Statuses for unknown symbols are ignored.
     */
    private void processSecStatus(FixUpdate fupdate) {
        InstrHolder newInstr = (InstrHolder) fupdate.getObject();
        InstrHolder instr = getInstrumentBySymbol(newInstr.getSymbol());
        if (instr != null)
            clearOnNewDay(newInstr, instr);
    }

    /**
     * Merges a security list. Known symbols have their security data refreshed in place, and
     * unknown ones are numbered and appended. Lists whose request result is not VALID_REQUEST are
     * ignored.
     */
    private void processSecureList(FixUpdate fupdate) {
        SecurityList list = (SecurityList) fupdate.getMessage();
        // if we got data on all instruments
        if (list.getSecRequestResult() == SecurityRequestResult.VALID_REQUEST) {
            Collection<InstrHolder> newInstrs = (Collection<InstrHolder>) fupdate.getObject();
            for (InstrHolder newInstr: newInstrs) {
                InstrHolder instr = getInstrumentBySymbol(newInstr.getSymbol());
                // Updating the existing object instead of replacing it keeps selection and cell
                // bindings on the same row.
                if (instr != null) {
                    // renew instrument data from server
                    instr.updateSecurity(newInstr);
                } else {
                    // New rows are numbered in arrival order. For example, with lastNumber at 5, a
                    // list bringing two new symbols numbers them 5 and 6.
                    newInstr.setNumber(lastNumber.getAndIncrement());
                    masterData.add(newInstr);
                }
            }
        }
    }

    /**
     * Clears a row's daily data when the incoming status is Opened and carries a session id no
     * greater than the stored one. A missing stored id counts as 0, so for example an incoming id
     * of 0 against none stored triggers the clear.
     */
    private void clearOnNewDay(InstrHolder newInstr, InstrHolder instr) {
        Integer curSes = instr.getCurrSessionId();
        // clearAll is posted with Platform.runLater, so it runs after updateSecurityStatus has
        // applied the new status further down.
        if (curSes == null)
            curSes = 0;
        // if new day began
        if (newInstr.hasTradeCondition() && newInstr.getTradeCondition() == TradeCondition.Opened
                && newInstr.hasCurrSessionId() && newInstr.getCurrSessionId() <= curSes) {
            // clear instrument data
            Platform.runLater(instr::clearAll);
        }

        // renew trade condition
        instr.updateSecurityStatus(newInstr);
    }

    /**
     * Linear search of masterData that returns the first row with an equal symbol, or null. A null
     * argument matches nothing.
     */
    private InstrHolder getInstrumentBySymbol(String symbol) {
        // find instr
        for (InstrHolder i : masterData) {
            if (i.getSymbol().equals(symbol))
                return i;
        }
        return null;
    }

    /**
     * Returns null when no row is selected.
     */
    private InstrHolder getSelectedInstrument() {
        return table.getSelectionModel().getSelectedItem();
    }

    /**
     * Scans every stored market-maker liability for one whose symbol equals this instrument's
     * symbol. No stored liabilities means false.
     */
    private boolean hasMMLiability(InstrHolder instrHolder) {
        List<MMLiabilityHolder> liabilityList = storage.findAll(MMLiabilityHolder.class);
        if (liabilityList != null) {
            for (MMLiabilityHolder mmLiability : liabilityList) {
                if (mmLiability.getInstrSymbol().equals(instrHolder.getSymbol()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the table layout element built by XmlTableSerializer under XML_NAME, or null when
     * none is produced.
     */
    @Override
    public Element serialize() {
        Element el = XmlTableSerializer.serializeTable(table, XML_NAME);
        if (el != null) return el;
        return null;
    }

    /**
     * Restores the saved column layout from the child named XML_NAME. A null window element or a
     * missing child leaves the table as it is.
     */
    @Override
    public void deserialize(Element win) {
        if (win == null) return;

        final Element el = win.getChild(XML_NAME);
        if (el != null) {
            // The restore is posted to the FX thread because it changes columns of a live table.
            Platform.runLater(() -> {
                XmlTableSerializer.deserializeTable(table, el);
                ObservableList<? extends TableColumn<InstrHolder, ?>> xmlSortOrder = XmlTableSerializer.getXmlSortOrder();
                // The sort order is replaced only when the saved one is not empty, so an empty
                // saved order leaves the current sort in place.
                if (!xmlSortOrder.isEmpty()) {
                    table.getSortOrder().clear();
                    table.getSortOrder().addAll(xmlSortOrder);
                }
                // The header menu is rebuilt after the restore so it matches the restored columns.
                HeaderContextMenu.createHeaderContextMenu(table);
            });
        }
    }

    /**
     * Builds the row context menu and stores its item references in fields. It needs the bundle
     * and is called from initialize after the bundle is set. Market-data mode gets a shorter menu.
     */
    private ContextMenu makeContextMenu() {
        ctxMenu = new ContextMenu();

        // The order item opens a buy limit form, the same one the keypad plus key opens.
        orderItem = new MenuItem(bundle.getString("menu.order"));
        orderItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                showLimitOrderForm(Side.BUY);
            }
        });

        // These three items are created here but are added to the menu only by the right-click
        // handler.
        marketMakerItem = new MenuItem(bundle.getString("menu.marketMaker"));
        marketMakerItem.setOnAction(actionEvent -> showMarketMakerForm());

        indicativeQuoteItem = new MenuItem(bundle.getString("menu.indicativeQuote"));
        indicativeQuoteItem.setOnAction(actionEvent -> showIndicativeQuoteForm());

        chartItem = new MenuItem(bundle.getString("menu.chart"));
        chartItem.setOnAction(actionEvent -> showChart());

        MenuItem copyItem = new MenuItem(bundle.getString("menu.copyToClipboard"));
        copyItem.setOnAction(actionEvent -> copyToClipboard());

        MenuItem showQuotes = new MenuItem(bundle.getString("menu.quotes"));
        showQuotes.setOnAction(actionEvent -> showQuoteForm());

        // Cancel opens the cancel form with the selected instrument's active orders, as found in
        // storage at the moment of the click.
        cancelOrders = new MenuItem(bundle.getString("menu.cancelOrder"));
        cancelOrders.setOnAction(actionEvent -> {
            InstrHolder instr = getSelectedInstrument();
            if (instr == null) return;
            List<OrderHolder> orders = storage.findAll(OrderHolder.class, new ActiveOrderByInstrSymbol(instr.getSymbol()));
            SceneHelper.showOrderCancelForm(instr, orders);

        });

        MenuItem showInstrParams = new MenuItem(bundle.getString("menu.instrInfo"));
        showInstrParams.setOnAction(actionEvent -> {
            if (getSelectedInstrument() != null) {
                SceneHelper.showInstrInfo(getSelectedInstrument());
            }
        });

        // The save dialog title is the table title pattern formatted with the instruments tab
        // name.
        MenuItem exportToExcel = new MenuItem(bundle.getString("menu.exportExcel"));
        exportToExcel.setOnAction(actionEvent -> {
            String title = String.format(bundle.getString("title.saveAs.table"), bundle.getString("tab.instrs"));
            ExcelExportHelper.exportToExcelFile(title, getMyStage(), table);
        });
        // Alt+F10 starts the export through the menu's accelerator.
        exportToExcel.setAccelerator(new KeyCodeCombination(KeyCode.F10, KeyCombination.ALT_DOWN));
        // Market-data mode offers only quotes, instrument info and copy.
        if (QuickFixClient.isMD()) {
            MenuItem showInstrInfo = new MenuItem(bundle.getString("menu.instrInfo"));
            showInstrInfo.setOnAction(actionEvent -> SceneHelper.showInstrInfo(getSelectedInstrument()));
            ctxMenu.getItems().addAll(showQuotes, showInstrInfo, copyItem);
        } else {
            // The full menu puts cancelOrders at index 2, which is the position the right-click
            // handler re-inserts it at.
            ctxMenu.getItems().addAll(orderItem, showQuotes, cancelOrders, copyItem, showInstrParams, exportToExcel);
        }
        return ctxMenu;
    }

    /**
     * Switches the controller to the new bundle and retitles the headers of the columns listed
     * below, together with the window title.
     */
    @Override
    public void onChangeLocale(ResourceBundle bundle) {
        // The field is set at once, before the FX-thread update runs, so the filter uses the new
        // language straight away.
        this.bundle = bundle;
        Platform.runLater(() -> {
            number.setText(bundle.getString("instr.number"));
            symbol.setText(bundle.getString("instr.name"));
            marketType.setText(bundle.getString("instr.marketType"));
            status.setText(bundle.getString("instr.status"));
            lastDealPx.setText(bundle.getString("instr.last_deal_price"));
            lastDealVol.setText(bundle.getString("instr.last_deal_vol"));
            bestBuyPrice.setText(bundle.getString("instr.best_buy_price"));
            bestSellPrice.setText(bundle.getString("instr.best_sell_price"));
            openPrice.setText(bundle.getString("instr.open"));
            highPrice.setText(bundle.getString("instr.high"));
            lowPrice.setText(bundle.getString("instr.low"));
            dealsCount.setText(bundle.getString("instr.dealsCount"));
            dealsQtyTotal.setText(bundle.getString("instr.dealsQtyTotal"));
            dealsVolume.setText(bundle.getString("instr.dealsVolume"));
            deltaPrice.setText(bundle.getString("instr.delta_price"));
            totalOpenPos.setText(bundle.getString("instr.ttl.open.pos"));
            averagePrc.setText(bundle.getString("instr.average.prc"));
            averagePrcPrevDay.setText(bundle.getString("instr.average.prev.day"));
            getMyStage().setTitle(bundle.getString("title.instruments") + ": " + masterData.size());
        });
    }

    /**
     * Shows a localized trade status and marks the whole row with a CSS id of closed-row when
     * trading is Stopped, or open-row otherwise.
     */
    public static class TradeStatusCell<K> extends TableCell<K, TradeCondition> {

        public TradeStatusCell() {
            setAlignment(Pos.BASELINE_LEFT);
        }

        @Override
        protected void updateItem(TradeCondition item, boolean empty) {
            super.updateItem(item, empty);
            // for empty row after last
            if (!empty) {
                // The row id is set in a later FX pulse rather than during updateItem.
                Platform.runLater(() -> {
                    if (item == TradeCondition.Stopped)
                        getTableRow().setId("closed-row");
                    else
                        getTableRow().setId("open-row");
                });
                // The bundle key is built from the lowercased condition name. For example, Opened
                // looks up "instr-status.opened" in the terminal's bundle, not the controller's.
                String text = TerminalConfig.getInstance().getBundle().getString("instr-status." + item.toString().toLowerCase());
                setText(text);
            } else {
                setText(null);
            }
        }
    }

    /**
     * Shows the product as localized text, looked up by the key "instr.product." followed by the
     * uppercased enum name. A null product shows nothing.
     */
    public static class ProductCell<K> extends DefaultCell<K, Product> {

        public ProductCell() {
            setAlignment(Pos.BASELINE_LEFT);
        }

        @Override
        protected void updateItem(Product item, boolean empty) {
            super.updateItem(item, empty);
            // for empty row after last
            if (!empty && item != null) {
                String text = TerminalConfig.getInstance().getBundle().getString("instr.product." + item.name().toUpperCase());
                setText(text);
            } else {
                setText(null);
            }
        }
    }

    /**
     * Formats a best bid or ask with the price precision of the row's instrument when it has one,
     * or PriceCell.DEF_PRECISION otherwise.
     */
    public static class BestPriceCell<K> extends TableCell<K, Double> {

        @Override
        protected void updateItem(Double item, boolean empty) {
            super.updateItem(item, empty);
            // for empty row after last
            if (!empty && item != null) {
                // The precision comes from the row's item, since the cell value is only the price.
                Object ob = getTableRow().getItem();
                int pricePrecision = PriceCell.DEF_PRECISION;
                if (ob instanceof InstrHolder) {
                    InstrHolder instr = (InstrHolder) ob;
                    if (instr.hasPricePrecision()) {
                        pricePrecision = instr.getPricePrecision();
                    }
                }
                setText(FormatUtil.format(item, pricePrecision));
                // Right alignment is set only when a value is shown.
                setAlignment(Pos.BASELINE_RIGHT);
            } else {
                // Empty rows and null prices show an empty string, not null text.
                setText("");
            }
        }
    }
}
