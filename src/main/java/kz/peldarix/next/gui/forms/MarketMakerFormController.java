/*
 * Runs one market-maker window for a single instrument. It shows the instrument's obligations and
 * live statistics from shared storage, plus a table of warnings ("fouls"), and can slide out an
 * order pane and a quotes pane by widening the stage. FXMLLoader first calls initialize, which
 * keeps the resource bundle. init(instr) then loads both sub-panes, binds the instrument, fills
 * the obligation labels and sends a stat request. Each matching FIX MMStat event from the event
 * bus re-reads the stats on the FX thread. Window position and instrument symbol are saved to XML
 * and restored, and restoring runs init again.
 */
package kz.peldarix.next.gui.forms;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import kz.peldarix.fix.messages.MMStat;
import kz.peldarix.fix.messages.MMStatRequest;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.FixParserFactory;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.forms.movement.WideningFormMovement;
import kz.peldarix.next.gui.forms.quotes.MarketMakerQuotesController;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.helpers.TableUtil;
import kz.peldarix.next.gui.tables.HeaderHelper;
import kz.peldarix.next.gui.tables.cells.DefaultCell;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.MMLiabilityHolder;
import kz.peldarix.next.model.domain.MMStatHolder;
import kz.peldarix.next.model.domain.MMWarningHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.utils.FormatUtil;

import org.apache.log4j.Logger;
import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * Serves as the FXML controller, an event-bus listener and XML window state at once; one instance
 * belongs to one window and holds at most one instrument in currentInstr.
 */
public class MarketMakerFormController implements Initializable, EventBus.Listener, XmlSerializable {

    /**
     * Shown in a stat label when that stat has no value; the other fill paths write the same "-"
     * literally.
     */
    public static final String EMPTY_SYMBOL = "-";

    @FXML
    private HBox mainPane;
    @FXML
    private HBox left;
    @FXML
    private HBox center;
    @FXML
    private VBox mmLiability;
    @FXML
    private HBox right;

    @FXML
    private Button openQuotesBut;
    @FXML
    private Button copyBtn;
    @FXML
    private Button openMMOrderBut;

    @FXML
    private Label maxSpread;
    @FXML
    private Label minVolume;
    @FXML
    private Label maxSpreadPer;
    @FXML
    private Label minQuantity;
    @FXML
    private Label timeout;

    @FXML
    private Label spread;
    @FXML
    private Label bidPrice;
    @FXML
    private Label spreadPer;
    @FXML
    private Label offerPrice;
    @FXML
    private Label bidVol;
    @FXML
    private Label offerVol;

    @FXML
    private Button openFoulsBtn;

    @FXML
    private HBox foulsList;
    @FXML
    private TableView<MMWarningHolder> foulsTable;
    @FXML
    private TableColumn foulTime;
    @FXML
    private TableColumn foulValue;
    @FXML
    private Label totalFoulsTime;

    /**
     * Although injected by FXML, this is replaced in initOrderPanel by the controller of the
     * separately loaded order FXML.
     */
    @FXML
    private MarketMakerOrderController orderController;
    /**
     * Stays null until init loads it; updateMMOrderButton adds and removes this same node in the
     * right box.
     */
    private Pane orderPane = null;

    private MarketMakerQuotesController quotesController;
    private Pane quotesPane = null;

    private static final Logger log = Logger.getLogger(MarketMakerOrderController.class);

    public static final int MM__EXPAND_WIDTH = 360;
    /**
     * Target widths for the slide animations: 810 when one side pane is open, 1170 when both are.
     */
    public static final int MM_EXPAND_ONE_WIDTH = 810;
    public static final int MM_EXPAND_TWO_WIDTH = 1170;

    private ResourceBundle bundle;

    /**
     * Shared storage singleton; obligations, stats and instruments are all looked up in it by
     * symbol.
     */
    private final Storage storage = InMemoryStorageImpl.getInstance();
    private InstrHolder currentInstr;

    /**
     * Each flag is flipped in an animation callback right after a UI update is queued, so that
     * queued update already sees the new state.
     */
    private boolean isOpenOrderPane = false;
    private boolean isOpenQuotesPane = false;
    private boolean isOpenFouls = false;

    private MMWarningsModel warningsModel;

    public static final Comparator<MMWarningHolder> WARNINGS_COMPARATOR = new WarningsComparator();

    /**
     * The same names are used by serialize and deserialize, so renaming one stops previously saved
     * layouts from restoring.
     */
    private static final String XML_NAME = "mm_controller";
    private static final String XML_X = "x";
    private static final String XML_Y = "y";
    private static final String XML_HEIGHT = "height";
    private static final String XML_INSTR = "instrument";
    private static final String XML_INSTR_SYMBOL = "instrSymbol";

    /**
     * Registration happens before FXML injection, so onEvent can run before initialize or init;
     * the currentInstr null check covers that window.
     */
    public MarketMakerFormController() {
        final EventBus eventBus = TradeClient.getInstance().getEventBus();
        eventBus.addListener(this);
    }

    @Override
    public void onEvent(String event, final Object data) {
        // Only "FIX_EVENT" is handled; any other event string is ignored.
        switch (event) {
            case "FIX_EVENT":
                if (data instanceof MMStat) {
                    final MMStat mmStat = (MMStat) data;
                    // The parsed holder is used only for its symbol; the refresh reads the stats
                    // from storage, not from this object.
                    final MMStatHolder mmStatHolder = FixParserFactory.getInstance().parse(mmStat);
                    if (currentInstr != null && currentInstr.getSymbol().equals(mmStatHolder.getInstrSymbol())) {
                        // Labels may only be changed on the FX thread, and bus events can arrive
                        // on another thread.
                        Platform.runLater(new Runnable() {
                            @Override public void run() {
                                initMMStat(currentInstr);
                            }
                        });
                    }
                }
                break;
        }
    }

    @FXML
    private void cloneMe() {
        // Opens another form bound to the same instrument.
        SceneHelper.showMarketMakerForm(currentInstr);
    }

    @FXML
    private void openOrderPanel() {
        final Stage stage = getMyStage();
        if (stage != null) {
            // The width grows from 450 to 810 when only the order pane opens, or from 810 to 1170
            // when quotes are already open. The current flag is passed along with the widths.
            WideningFormMovement.animateRight(stage,
                    isOpenQuotesPane ? MM_EXPAND_ONE_WIDTH : 450,
                    isOpenQuotesPane ? MM_EXPAND_TWO_WIDTH : MM_EXPAND_ONE_WIDTH,
                    isOpenOrderPane, new WideningFormMovement.GuiAction() {
                        @Override public void action() {
                            updateMMOrderButton();
                            isOpenOrderPane = !isOpenOrderPane;
                        }
                    });
        }
    }

    public void openQuotes() {
        final Stage stage = getMyStage();
        if (stage != null) {
            // The obligation box leaves the center box during the slide and is put back by
            // updateMMQuotesButton, whichever way the pane moves.
            center.getChildren().remove(mmLiability);
            WideningFormMovement.animateLeft(stage,
                    isOpenOrderPane ? MM_EXPAND_ONE_WIDTH : 450,
                    isOpenOrderPane ? MM_EXPAND_TWO_WIDTH : MM_EXPAND_ONE_WIDTH,
                    isOpenQuotesPane, new WideningFormMovement.GuiAction() {
                        @Override
                        public void action() {
                            updateMMQuotesButton();
                            isOpenQuotesPane = !isOpenQuotesPane;
                        }
                    });
        }
    }

    private Stage getMyStage() {
        // Reaches the window through mainPane, so it only works once the form sits in a shown
        // scene.
        return (Stage) mainPane.getScene().getWindow();
    }

    private void updateMMOrderButton() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Runs after the flag flip, so true means the pane has just been opened.
                if (isOpenOrderPane) {
                    openMMOrderBut.setText("\uf100");
                    right.getChildren().add(orderPane);
                } else {
                    openMMOrderBut.setText("\uf101");
                    right.getChildren().remove(orderPane);
                }
            }
        });
    }

    private void updateMMQuotesButton() {
        Platform.runLater(new Runnable() {
            @Override public void run() {
                // Re-adds the box that openQuotes removed; this happens on both opening and
                // closing.
                center.getChildren().add(mmLiability);
                if (isOpenQuotesPane) {
                    openQuotesBut.setText("\uf101");
                    left.getChildren().add(quotesPane);
                } else {
                    openQuotesBut.setText("\uf100");
                    left.getChildren().remove(quotesPane);
                }
            }
        });
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Kept for init, the sub-pane loaders and the "no fouls" label in openFouls.
        this.bundle = resourceBundle;
        openQuotesBut.setTooltip(new Tooltip(resourceBundle.getString("tooltip.marketMakerQuotes")));
        openQuotesBut.setText("\uf100");
        copyBtn.setTooltip(new Tooltip(resourceBundle.getString("tooltip.copy_panel")));
        openMMOrderBut.setTooltip(new Tooltip(resourceBundle.getString("tooltip.marketMakerOrder")));
        openMMOrderBut.setText("\uf101");
        copyBtn.setText("\uf0c5");

        openFoulsBtn.setTooltip(new Tooltip(resourceBundle.getString("tooltip.show_fouls")));
        openFoulsBtn.setText("\uf103");
        // The fouls area starts empty; openFouls and initMMStat put the table or a label into it.
        foulsList.getChildren().clear();
        HeaderHelper.makeHeadersDisabled(foulsTable);
        foulsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        foulsTable.setPlaceholder(new Text());
        // The columns bind to the holder properties startTime and type; TimeCell and ValueCell
        // render them.
        TableUtil.installColumn(foulTime, "startTime", TimeCell.class);
        TableUtil.installColumn(foulValue, "type", ValueCell.class);
    }

    /**
     * The sub-panes load first so that setCurrentInstr can pass the instrument to their
     * controllers. The stat request goes last because its log line reads currentInstr.
     */
    public void init(InstrHolder instr) {
        initOrderPanel(bundle);
        initQuotesPanel(bundle);
        setCurrentInstr(instr);
        initMMLiability(instr);
        sendMMStatRequest();
    }

    private void initOrderPanel(ResourceBundle bundle) {
        FXMLLoader fxmlLoader = new FXMLLoader(
                MarketMakerFormController.class.getResource("/kz/peldarix/next/gui/forms/marketMakerOrder.fxml"),
                bundle
        );
        try {
            // On IOException the stack trace is printed and orderPane stays null.
            orderPane = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        orderController = fxmlLoader.getController();
    }

    private void initQuotesPanel(ResourceBundle bundle) {
        FXMLLoader fxmlLoader = new FXMLLoader(
                MarketMakerFormController.class.getResource("/kz/peldarix/next/gui/forms/quotes/marketMakerQuotes.fxml"),
                bundle
        );
        try {
            // Same loading pattern as the order pane; quotesPane stays null if loading fails.
            quotesPane = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        quotesController = fxmlLoader.getController();
    }

    public void initMMLiability(InstrHolder instr) {
        // A null result means no obligations are stored for the symbol, and all four labels then
        // show "-".
        MMLiabilityHolder mmLiability = storage.get(MMLiabilityHolder.class, instr.getSymbol());
        if (mmLiability != null) {
            // Each limit is checked on its own, so a partly filled holder shows values next to
            // dashes.
            if (mmLiability.hasMaxSpread()) {
                maxSpread.setText(FormatUtil.format(mmLiability.getMaxSpread()));
            } else {
                maxSpread.setText("-");
            }
            if (mmLiability.hasMaxSpreadPercent()) {
                maxSpreadPer.setText(FormatUtil.format(mmLiability.getMaxSpreadPercent()));
            } else {
                maxSpreadPer.setText("-");
            }
            if (mmLiability.hasMinVol()) {
                minVolume.setText(FormatUtil.format(mmLiability.getMinVol()));
            } else {
                minVolume.setText("-");
            }
            if (mmLiability.hasMinQty()) {
                minQuantity.setText(FormatUtil.format(mmLiability.getMinQty()));
            } else {
                minQuantity.setText("-");
            }
        } else {
            maxSpread.setText("-");
            maxSpreadPer.setText("-");
            minVolume.setText("-");
            minQuantity.setText("-");
        }
    }

    public void initMMStat(InstrHolder instr) {
        // Same lookup pattern as the obligations; a missing entry resets all six stat labels to
        // "-".
        MMStatHolder mmStat = storage.get(MMStatHolder.class, instr.getSymbol());
        if (mmStat != null) {
            spread.setText(mmStat.hasSpread() ? FormatUtil.format(mmStat.getSpread()) : EMPTY_SYMBOL);
            spreadPer.setText(mmStat.hasSpreadPerc() ? FormatUtil.format(mmStat.getSpreadPerc()) : EMPTY_SYMBOL);
            bidPrice.setText(mmStat.hasBuyPrice() ? FormatUtil.format(mmStat.getBuyPrice()) : EMPTY_SYMBOL);
            bidVol.setText(mmStat.hasBuyVol() ? FormatUtil.format(mmStat.getBuyVol()) : EMPTY_SYMBOL);
            offerPrice.setText(mmStat.hasSellPrice() ? FormatUtil.format(mmStat.getSellPrice()) : EMPTY_SYMBOL);
            offerVol.setText(mmStat.hasSellVol() ? FormatUtil.format(mmStat.getSellVol()) : EMPTY_SYMBOL);
            if (mmStat.hasMmWarnings()) {
                // A fresh model is built on each refresh, so the table lists only the warnings of
                // the latest stored stat. When a stat has no warnings, the previous list stays.
                warningsModel = new MMWarningsModel(WARNINGS_COMPARATOR);
                warningsModel.clearAll();
                warningsModel.addWarnings(mmStat.getMmWarnings());

                // This is checked before setItems, so getItems still holds the old list. If the
                // fouls area is open but showing the "no fouls" label, it is swapped for the table
                // and the window grows to 620.
                if (isOpenFouls && foulsTable.getItems().isEmpty()) {
                    getMyStage().setHeight(620.0);
                    foulsList.getChildren().clear();
                    foulsList.getChildren().add(foulsTable);
                }
                foulsTable.setItems(warningsModel.getData());
            }
        } else {
            spread.setText("-");
            spreadPer.setText("-");
            bidPrice.setText("-");
            bidVol.setText("-");
            offerPrice.setText("-");
            offerVol.setText("-");
        }
    }

    public void sendMMStatRequest() {
        MMStatRequest mmStatRequest = new MMStatRequest();
        // Only the ref is set on the request; the instrument appears only in the log line.
        long ref = QuickFixClient.nextRef();
        mmStatRequest.setRef(ref);
        TradeClient.getInstance().sendMessage(mmStatRequest);
        final StringBuilder logBuf = new StringBuilder();
        logBuf.append("\nGetting market maker's current state:\n");
        logBuf.append("\tref: ").append(ref).append("\n");
        // Requires currentInstr to be set, which init ensures by calling setCurrentInstr first.
        logBuf.append("\tinstr: ").append(currentInstr.getSymbol()).append("\n");
        log.info(logBuf);
    }

    public void setCurrentInstr(InstrHolder instr) {
        // A null instrument is ignored and the previous one is kept.
        if (instr == null) {
            return;
        }
        currentInstr = instr;
        // The null checks cover calls made before init has loaded the sub-pane controllers.
        if (orderController != null) orderController.setCurrentInstr(instr);
        if (quotesController != null) quotesController.init(currentInstr);
    }

    public void openFouls() {
        Platform.runLater(new Runnable() {
            @Override public void run() {
                // Opening with warnings shows the table at height 620. Opening without warnings
                // shows a label and keeps the height. Closing clears the area and returns the
                // height to 480.
                if (!isOpenFouls) {
                    openFoulsBtn.setText("\uf102");
                    if (!foulsTable.getItems().isEmpty()) {
                        getMyStage().setHeight(620.0);
                        foulsList.getChildren().add(foulsTable);
                    } else {
                        foulsList.getChildren().add(new Label(bundle.getString("label.nofouls")));
                    }
                } else {
                    getMyStage().setHeight(480.0);
                    openFoulsBtn.setText("\uf103");
                    foulsList.getChildren().clear();
                }
                // Flipped after the branch, so the branch saw the state from before the click.
                isOpenFouls = !isOpenFouls;
            }
        });
    }

    @Override
    public Element serialize() {
        final Stage stage = getMyStage();
        if (stage != null) {
            // The height is always written as 480, the collapsed fouls height, whatever the
            // current height is. X and Y come from the live stage.
            final String height = Double.toString(480.0);
            final String x = Double.toString(stage.getX());
            final String y = Double.toString(stage.getY());
            final Element el = new Element(XML_NAME);
            el.setAttribute(XML_X, x);
            el.setAttribute(XML_Y, y);
            el.setAttribute(XML_HEIGHT, height);
            if (currentInstr != null) {
                Element instr = new Element(XML_INSTR);
                instr.setAttribute(XML_INSTR_SYMBOL, currentInstr.getSymbol());
                el.addContent(instr);
            }
            return el;
        }
        // With no stage there is nothing to save, and null is returned.
        return null;
    }

    @Override
    public void deserialize(Element win) {
        if (win == null) {
            return;
        }
        // Expects a wrapper element with an mm_controller child, the element that serialize
        // produces.
        final Element el = win.getChild(XML_NAME);
        if (el != null) {
            final Attribute xAtt = el.getAttribute(XML_X);
            final Attribute yAtt = el.getAttribute(XML_Y);
            final Attribute heightAtt = el.getAttribute(XML_HEIGHT);
            // Missing attributes default to x 0, y 0 and height 250.
            final String x = xAtt != null ? xAtt.getValue() : "0";
            final String y = yAtt != null ? yAtt.getValue() : "0";
            final String height = heightAtt != null ? heightAtt.getValue() : "250";
            final Element instrumentEl = el.getChild(XML_INSTR);
            // Deferred to the FX thread so the stage exists and may be resized and moved.
            Platform.runLater(new Runnable() {
                @Override public void run() {
                    final Stage stage = getMyStage();
                    if (stage != null) {
                        if (instrumentEl != null) {
                            // The instrument is restored first; that runs init, which sends a stat
                            // request.
                            makeAndInitInstr(instrumentEl);
                        }
                        stage.setHeight(Double.parseDouble(height));
                        double xDbl = Double.parseDouble(x);
                        double yDbl = Double.parseDouble(y);
                        // If either coordinate is negative, both are reset, e.g. (-5, 300) becomes
                        // (0, 0).
                        if (xDbl < 0.0 || yDbl < 0.0) {
                            xDbl = yDbl = 0.0;
                        }
                        stage.setX(xDbl);
                        stage.setY(yDbl);
                    }
                }
            });
        }
    }

    private void makeAndInitInstr(Element instrumentEl) {
        final Attribute symbolAttr = instrumentEl.getAttribute(XML_INSTR_SYMBOL);
        if (symbolAttr != null) {
            final String instrSymbol = symbolAttr.getValue();
            // The symbol is looked up again in storage instead of building a holder from the XML.
            this.currentInstr = storage.get(InstrHolder.class, instrSymbol);
            // A symbol no longer in storage leaves the form empty, as one opened without an
            // instrument. The title is the "menu.marketMaker" text, a period, a space and the symbol.
            if (currentInstr != null) {
                getMyStage().setTitle(bundle.getString("menu.marketMaker") + ". " + currentInstr.getSymbol());
                init(currentInstr);
            }
        }
    }

    /**
     * masterData collects warnings until clearAll, and update copies them, sorted, into
     * filteredData. filteredData is the list handed to the table, so it is refilled in place
     * rather than replaced.
     */
    private static class MMWarningsModel {

        private ObservableList<MMWarningHolder> masterData = FXCollections.observableArrayList();
        private ObservableList<MMWarningHolder> filteredData = FXCollections.observableArrayList();
        private final Comparator<MMWarningHolder> comparator;
        private boolean updated = false;

        private MMWarningsModel(Comparator<MMWarningHolder> comparator) {
            this.comparator = comparator;
        }

        /**
         * Appends without removing duplicates; callers clear first to get a fresh list.
         */
        public void addWarnings(List<MMWarningHolder> mmWarnings) {
            for (MMWarningHolder mmWarning : mmWarnings) {
                masterData.add(mmWarning);
            }
            updated = true;
            update();
        }

        /**
         * Re-sorts and copies only when new warnings were added since the last run, and returns
         * whether it did.
         */
        public boolean update() {
            if (updated) {
                // The order comes from the comparator, WARNINGS_COMPARATOR, newest first.
                FXCollections.sort(masterData, comparator);
                filteredData.clear();
                if (!masterData.isEmpty()) {
                    filteredData.addAll(masterData);
                }
                updated = false;
                return true;
            }
            return false;
        }

        public ObservableList<MMWarningHolder> getData() {
            return filteredData;
        }

        public void clearAll() {
            filteredData.clear();
            masterData.clear();
        }
    }

    // Orders warnings by start time, newest first
    private static class WarningsComparator implements Comparator<MMWarningHolder> {
        /**
         * Returns 1 when w1 started earlier, so a warning from 10:05 is sorted ahead of one from
         * 10:00. Equal start times compare as 0.
         */
        @Override public int compare(MMWarningHolder w1, MMWarningHolder w2) {
            if (w1.getStartTime().before(w2.getStartTime())) {
                return 1;
            }
            if (w1.getStartTime().after(w2.getStartTime())) {
                return -1;
            }
            return 0;
        }
    }

    public static class TimeCell<K> extends DefaultCell<K, Date> {

        /**
         * Each cell has its own formatter, showing time of day only.
         */
        SimpleDateFormat foulsDateFormat = new SimpleDateFormat("HH:mm:ss");

        @Override
        protected void updateItem(Date item, boolean empty) {
            super.updateItem(item, empty);
            // Reads the whole warning from the row, because it needs the end time and isClose, not
            // just the start-time item.
            TableRow row = getTableRow();
            if (row == null) return;
            MMWarningHolder warning = (MMWarningHolder) row.getItem();
            if (!empty) {
                if (warning != null) {
                    // A closed warning shows its range in black, e.g. "10:00:00-10:05:00"; an open
                    // one shows only its start in red.
                    if (warning.isClose()) {
                        setText(foulsDateFormat.format(warning.getStartTime()) + "-" + foulsDateFormat.format(warning.getEndTime()));
                        setStyle("-fx-text-fill: #000000");
                    } else {
                        setText(foulsDateFormat.format(warning.getStartTime()));
                        setStyle("-fx-text-fill: red");
                    }
                }
            } else {
                // Empty cells are blanked and given a white background so reused cells lose old
                // text and colour.
                setText("");
                setStyle("-fx-background-color: white");
            }
        }
    }

    public static class ValueCell<K> extends DefaultCell<K, String> {

        /**
         * Taken from SceneHelper's static bundle, not from the controller's bundle.
         */
        ResourceBundle bundle = SceneHelper.RES_BUNDLE;

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                TableRow row = getTableRow();
                if (row == null) return;
                MMWarningHolder warning = (MMWarningHolder) row.getItem();
                if (warning != null) {
                    String text = "";
                    try {
                        // The key is "mmwarning." plus the lower-cased type, e.g. type ABC looks
                        // up mmwarning.abc. A missing key falls back to mmwarning.unknown.
                        text =  bundle.getString("mmwarning." + item.toLowerCase());
                    } catch (MissingResourceException e) {
                        text = bundle.getString("mmwarning.unknown");
                    }
                    setText(text);
                    // The colour rule matches TimeCell: black for closed warnings, red for open
                    // ones.
                    if (warning.isClose()) {
                        setStyle("-fx-text-fill: #000000");
                    } else {
                        setStyle("-fx-text-fill: red");
                    }
                }
            } else {
                setText("");
                setStyle("-fx-background-color: white");
            }
        }
    }

}
