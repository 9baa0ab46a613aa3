package kz.peldarix.next.gui.forms;

import java.net.URL;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.ImageView;

import kz.peldarix.fix.messages.MDIncRefresh;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.FixParserFactory;
import kz.peldarix.next.gui.styles.icons.Icons;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.FixUpdate;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.TradeSessionHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.utils.FormatUtil;

import org.jdom2.Element;

/**
 * Shows the current instrument's three highest-numbered trading sessions in three fixed tabs. It
 * refreshes on FIX market data updates from the event bus.
 */
public class SessionInfo implements Initializable, XmlSerializable, EventBus.Listener {

    // session info components
    @FXML
    private TabPane sessionTabPane;
    @FXML
    private Tab sessionTab;
    @FXML
    private Label lastPrcLbl;
    @FXML
    private Label lastVolLbl;
    @FXML
    private Label deltaPrcLbl;
    @FXML
    private Label closePrice;
    @FXML
    private Label openPrice;
    @FXML
    private Label lowPrice;
    @FXML
    private Label highPrice;
    @FXML
    private Label openVolume;
    @FXML
    private Label closeVolume;
    @FXML
    private Label lowVolume;
    @FXML
    private Label highVolume;
    @FXML
    private Label avgWeightedPrice;
    @FXML
    private Label dealVol;
    @FXML
    private Label dealQnt;
    @FXML
    private Label dealsQtyTotal;
    // session info components
    @FXML
    private Tab sessionTab1;
    @FXML
    private Label lastPrcLbl1;
    @FXML
    private Label lastVolLbl1;
    @FXML
    private Label deltaPrcLbl1;
    @FXML
    private Label closePrice1;
    @FXML
    private Label openPrice1;
    @FXML
    private Label lowPrice1;
    @FXML
    private Label highPrice1;
    @FXML
    private Label openVolume1;
    @FXML
    private Label closeVolume1;
    @FXML
    private Label lowVolume1;
    @FXML
    private Label highVolume1;
    @FXML
    private Label avgWeightedPrice1;
    @FXML
    private Label dealVol1;
    @FXML
    private Label dealQnt1;
    @FXML
    private Label dealsQtyTotal1;
    // session info components
    @FXML
    private Tab sessionTab2;
    @FXML
    private Label lastPrcLbl2;
    @FXML
    private Label lastVolLbl2;
    @FXML
    private Label deltaPrcLbl2;
    @FXML
    private Label closePrice2;
    @FXML
    private Label openPrice2;
    @FXML
    private Label lowPrice2;
    @FXML
    private Label highPrice2;
    @FXML
    private Label openVolume2;
    @FXML
    private Label closeVolume2;
    @FXML
    private Label lowVolume2;
    @FXML
    private Label highVolume2;
    @FXML
    private Label avgWeightedPrice2;
    @FXML
    private Label dealVol2;
    @FXML
    private Label dealQnt2;
    @FXML
    private Label dealsQtyTotal2;

    private ResourceBundle bundle;

    private final Storage storage = InMemoryStorageImpl.getInstance();

    /**
     * Placeholder shown wherever a session field is absent.
     */
    private static final String emptySymbol = "-";
    /**
     * A positive price change must exceed this threshold to get a "+" sign and an up arrow.
     */
    public static final double DELTA = 1e-6;
    public static final int IMG_WIDTH = 10;
    public static final int IMG_HEIGHT = 10;
    
    protected InstrHolder currentInstr;

    public static final Calendar CAL = Calendar.getInstance();
    
    /**
     * The listener is registered as soon as the controller is created, before FXML injection and
     * before setBundle. An event cannot reach the UI until setInstrument sets currentInstr.
     */
    public SessionInfo() {
        EventBus eventBus = TradeClient.getInstance().getEventBus();
        eventBus.addListener(this);
    }
    
    /**
     * The bundle passed here is not stored. Header texts come only from the bundle given to
     * setBundle.
     */
    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        // Tabs 1 and 2 stay disabled until a second or third session is drawn.
        sessionTab1.setDisable(true);
        sessionTab2.setDisable(true);
    }
    
    @Override
    public void onEvent(String event, Object data) {
        // Only "FIX_EVENT" is handled. Other events are ignored.
        switch (event) {
            case "FIX_EVENT":
                if (data instanceof FixUpdate) {
                    FixUpdate fUpdate = (FixUpdate) data;
                    if (fUpdate.getMessage() instanceof MDIncRefresh) {
                        MDIncRefresh md = (MDIncRefresh) fUpdate.getMessage();
                        Collection<TradeSessionHolder> newTradeSessions = FixParserFactory.getInstance().parseTradeSession(md);
                        for (TradeSessionHolder newTradeSes : newTradeSessions) {
                            // Only numbered sessions of the current instrument trigger a redraw. A
                            // message with several matching sessions queues one redraw per match.
                            // The lambda reads currentInstr when it runs, not when it is queued.
                            if (newTradeSes.hasNumber() && currentInstr != null && currentInstr.getSymbol().equals(newTradeSes.getInstrSymbol())) {        
                                // Unlike setInstrument, this redraw does not call clearNodes
                                // first. Tab states and arrows from the previous draw stay unless
                                // they are overwritten.
                                Platform.runLater(() -> initSessionInfo(currentInstr));
                            }
                        }
                    }
                }
                break;
        }
    }
    
    public void setInstrument(InstrHolder instr) {
        this.currentInstr = instr;
        // Clearing first removes values and enabled tabs left by a previous instrument that had
        // more sessions. Both steps run on the FX thread, in this order.
        Platform.runLater(() -> {
            clearNodes();
            initSessionInfo(currentInstr);
        });
    }

    /**
     * Must run on the FX thread because it writes to controls. Without a current session id, only
     * the first tab is reset to placeholders.
     */
    private void initSessionInfo(InstrHolder instr) {
        
        if (!instr.hasCurrSessionId()) {
            showEmptySymbols();
            return;
        }

        List<TradeSessionHolder> sessions = storage.findAll(TradeSessionHolder.class, ses -> instr.getSymbol().equals(ses.getInstrSymbol()));
        // A null result leaves every tab as it was.
        if (sessions != null) {
            // Sessions are sorted ascending by number, and only the last three are kept. For
            // sessions 1 to 5, sessions 3, 4 and 5 go to sessionTab, sessionTab1 and sessionTab2.
            Collections.sort(sessions, new SessionComparator());
            if (sessions.size() > 3) {
                sessions = sessions.subList(sessions.size() - 3, sessions.size());
            }
            // Each later tab is selected as it fills, so the highest-numbered session ends up
            // visible.
            for (int i = 0; i < sessions.size(); i++) {

                final TradeSessionHolder session = sessions.get(i);

                if (i == 0) {
                    computeAndShowPrices(instr, session, lastPrcLbl, deltaPrcLbl);
                    // "tab.sessionHeader" is a format pattern that takes the session number.
                    // setBundle must have been called before this.
                    sessionTab.setText(String.format(bundle.getString("tab.sessionHeader"), session.getNumber()));
                    lastVolLbl.setText(session.hasLastVol() ? FormatUtil.format(session.getLastVol()) : emptySymbol);
                    openPrice.setText(session.hasOpenPrice() ? FormatUtil.format(session.getOpenPrice(), instr.getPricePrecision()) : emptySymbol);
                    closePrice.setText(session.hasClosePrice() ? FormatUtil.format(session.getClosePrice(), instr.getPricePrecision()) : emptySymbol);
                    lowPrice.setText(session.hasLowPrice() ? FormatUtil.format(session.getLowPrice(), instr.getPricePrecision()) : emptySymbol);
                    highPrice.setText(session.hasHighPrice() ? FormatUtil.format(session.getHighPrice(), instr.getPricePrecision()) : emptySymbol);
                    openVolume.setText(session.hasOpenVol() ? FormatUtil.format(session.getOpenVolume()) : emptySymbol);
                    closeVolume.setText(session.hasCloseVol() ? FormatUtil.format(session.getCloseVolume()) : emptySymbol);
                    lowVolume.setText(session.hasLowVol() ? FormatUtil.format(session.getLowVolume()) : emptySymbol);
                    highVolume.setText(session.hasHighVol() ? FormatUtil.format(session.getHighVolume()) : emptySymbol);
                    avgWeightedPrice.setText(session.hasAvgPriceWeight() ? FormatUtil.format(session.getAvgPriceWeight(), instr.getPricePrecision()) : emptySymbol);
                    dealQnt.setText(session.hasDealQty() ? FormatUtil.format(session.getDealQty()) : emptySymbol);
                    dealsQtyTotal.setText(session.hasDealsQtyTotal() ? FormatUtil.format(session.getDealsQtyTotal()) : emptySymbol);
                    dealVol.setText(session.hasDealsVolume() ? FormatUtil.format(session.getDealsVolume()) : emptySymbol);
                } else if (i == 1) {
                    sessionTab1.setDisable(false);
                    sessionTabPane.getSelectionModel().select(sessionTab1);
                    computeAndShowPrices(instr, session, lastPrcLbl1, deltaPrcLbl1);
                    sessionTab1.setText(String.format(bundle.getString("tab.sessionHeader"), session.getNumber()));
                    lastVolLbl1.setText(session.hasLastVol() ? FormatUtil.format(session.getLastVol()) : emptySymbol);
                    openPrice1.setText(session.hasOpenPrice() ? FormatUtil.format(session.getOpenPrice(), instr.getPricePrecision()) : emptySymbol);
                    closePrice1.setText(session.hasClosePrice() ? FormatUtil.format(session.getClosePrice(), instr.getPricePrecision()) : emptySymbol);
                    lowPrice1.setText(session.hasLowPrice() ? FormatUtil.format(session.getLowPrice(), instr.getPricePrecision()) : emptySymbol);
                    highPrice1.setText(session.hasHighPrice() ? FormatUtil.format(session.getHighPrice(), instr.getPricePrecision()) : emptySymbol);
                    openVolume1.setText(session.hasOpenVol() ? FormatUtil.format(session.getOpenVolume()) : emptySymbol);
                    closeVolume1.setText(session.hasCloseVol() ? FormatUtil.format(session.getCloseVolume()) : emptySymbol);
                    lowVolume1.setText(session.hasLowVol() ? FormatUtil.format(session.getLowVolume()) : emptySymbol);
                    highVolume1.setText(session.hasHighVol() ? FormatUtil.format(session.getHighVolume()) : emptySymbol);
                    avgWeightedPrice1.setText(session.hasAvgPriceWeight() ? FormatUtil.format(session.getAvgPriceWeight(), instr.getPricePrecision()) : emptySymbol);
                    dealQnt1.setText(session.hasDealQty() ? FormatUtil.format(session.getDealQty()) : emptySymbol);
                    dealsQtyTotal1.setText(session.hasDealsQtyTotal() ? FormatUtil.format(session.getDealsQtyTotal()) : emptySymbol);
                    dealVol1.setText(session.hasDealsVolume() ? FormatUtil.format(session.getDealsVolume()) : emptySymbol);
                } else if (i == 2) {
                    sessionTab2.setDisable(false);
                    sessionTabPane.getSelectionModel().select(sessionTab2);
                    computeAndShowPrices(instr, session, lastPrcLbl2, deltaPrcLbl2);
                    sessionTab2.setText(String.format(bundle.getString("tab.sessionHeader"), session.getNumber()));
                    lastVolLbl2.setText(session.hasLastVol() ? FormatUtil.format(session.getLastVol()) : emptySymbol);
                    openPrice2.setText(session.hasOpenPrice() ? FormatUtil.format(session.getOpenPrice(), instr.getPricePrecision()) : emptySymbol);
                    closePrice2.setText(session.hasClosePrice() ? FormatUtil.format(session.getClosePrice(), instr.getPricePrecision()) : emptySymbol);
                    lowPrice2.setText(session.hasLowPrice() ? FormatUtil.format(session.getLowPrice(), instr.getPricePrecision()) : emptySymbol);
                    highPrice2.setText(session.hasHighPrice() ? FormatUtil.format(session.getHighPrice(), instr.getPricePrecision()) : emptySymbol);
                    openVolume2.setText(session.hasOpenVol() ? FormatUtil.format(session.getOpenVolume()) : emptySymbol);
                    closeVolume2.setText(session.hasCloseVol() ? FormatUtil.format(session.getCloseVolume()) : emptySymbol);
                    lowVolume2.setText(session.hasLowVol() ? FormatUtil.format(session.getLowVolume()) : emptySymbol);
                    highVolume2.setText(session.hasHighVol() ? FormatUtil.format(session.getHighVolume()) : emptySymbol);
                    avgWeightedPrice2.setText(session.hasAvgPriceWeight() ? FormatUtil.format(session.getAvgPriceWeight(), instr.getPricePrecision()) : emptySymbol);
                    dealQnt2.setText(session.hasDealQty() ? FormatUtil.format(session.getDealQty()) : emptySymbol);
                    dealsQtyTotal2.setText(session.hasDealsQtyTotal() ? FormatUtil.format(session.getDealsQtyTotal()) : emptySymbol);
                    dealVol2.setText(session.hasDealsVolume() ? FormatUtil.format(session.getDealsVolume()) : emptySymbol);
                } 
            }
        }

    }
    
    /**
     * Fills the last price and the percentage change, and marks the direction with an arrow on the
     * price label.
     */
    private void computeAndShowPrices(InstrHolder instr, TradeSessionHolder session, Label priceLabel, Label deltaPriceLabel) {

        // New ImageViews are built on every call because a JavaFX node can have only one parent.
        // Each label needs its own instance.
        ImageView imgDownArrow = new ImageView(Icons.getImg("arrow-down-red.png"));
        imgDownArrow.setFitHeight(IMG_HEIGHT);
        imgDownArrow.setFitWidth(IMG_WIDTH);

        ImageView imgUpArrow = new ImageView(Icons.getImg("arrow-up-green.png"));
        imgUpArrow.setFitHeight(IMG_HEIGHT);
        imgUpArrow.setFitWidth(IMG_WIDTH);

        priceLabel.setText(session.hasLastPrice() ? FormatUtil.format(session.getLastPrice(), instr.getPricePrecision()) : emptySymbol);
        // A missing or exactly zero change shows the placeholder and leaves any existing arrow on
        // the price label.
        if (!session.hasDeltaPrice() || session.getDeltaPrice() == 0) {
            deltaPriceLabel.setText(emptySymbol);
        } else {
            final double deltaPrice = session.getDeltaPrice();
            String sign = "";
            // A change of 1.25 reads "+", then the formatted value, then "%". Negative values get
            // their minus sign from the formatter. Values between 0 and DELTA get neither a sign
            // nor an arrow.
            if (deltaPrice > DELTA) {
                sign = "+";
                priceLabel.setGraphic(imgUpArrow);
            } else if (deltaPrice < 0) {
                priceLabel.setGraphic(imgDownArrow);
            }
            deltaPriceLabel.setText(sign + FormatUtil.format(deltaPrice, instr.getPricePrecision()) + "%");
        }
    }
    
    /**
     * Resets only the first tab. Its header shows the "label.no.data" text, and its arrow is
     * removed.
     */
    private void showEmptySymbols() {
        sessionTab.setText(bundle.getString("label.no.data"));
        lastPrcLbl.setText(emptySymbol);
        lastPrcLbl.setGraphic(null);
        deltaPrcLbl.setText(emptySymbol);
        openPrice.setText(emptySymbol);
        closePrice.setText(emptySymbol);
        lowPrice.setText(emptySymbol);
        highPrice.setText(emptySymbol);
        avgWeightedPrice.setText(emptySymbol);
        dealQnt.setText(emptySymbol);
        dealsQtyTotal.setText(emptySymbol);
        dealVol.setText(emptySymbol);
        lastVolLbl.setText(emptySymbol);
        openVolume.setText(emptySymbol);
        closeVolume.setText(emptySymbol);
        lowVolume.setText(emptySymbol);
        highVolume.setText(emptySymbol);
    }
    
    /**
     * Returns the panel to its initial state: the first tab is selected, tabs 1 and 2 are
     * disabled, and all three tabs are blanked.
     */
    private void clearNodes() {

        sessionTabPane.getSelectionModel().select(sessionTab);
        sessionTab1.setDisable(true);
        sessionTab2.setDisable(true);
        
        showEmptySymbols();
        
        // The extra tabs get an empty header, while the first tab gets the no-data text.
        sessionTab1.setText("");
        lastPrcLbl1.setText(emptySymbol);
        lastPrcLbl1.setGraphic(null);
        deltaPrcLbl1.setText(emptySymbol);
        openPrice1.setText(emptySymbol);
        closePrice1.setText(emptySymbol);
        lowPrice1.setText(emptySymbol);
        highPrice1.setText(emptySymbol);
        avgWeightedPrice1.setText(emptySymbol);
        dealQnt1.setText(emptySymbol);
        dealsQtyTotal1.setText(emptySymbol);
        dealVol1.setText(emptySymbol);
        lastVolLbl1.setText(emptySymbol);
        openVolume1.setText(emptySymbol);
        closeVolume1.setText(emptySymbol);
        lowVolume1.setText(emptySymbol);
        highVolume1.setText(emptySymbol);

        sessionTab2.setText("");
        lastPrcLbl2.setText(emptySymbol);
        lastPrcLbl2.setGraphic(null);
        deltaPrcLbl2.setText(emptySymbol);
        openPrice2.setText(emptySymbol);
        closePrice2.setText(emptySymbol);
        lowPrice2.setText(emptySymbol);
        highPrice2.setText(emptySymbol);
        avgWeightedPrice2.setText(emptySymbol);
        dealQnt2.setText(emptySymbol);
        dealsQtyTotal2.setText(emptySymbol);
        dealVol2.setText(emptySymbol);
        lastVolLbl2.setText(emptySymbol);
        openVolume2.setText(emptySymbol);
        closeVolume2.setText(emptySymbol);
        lowVolume2.setText(emptySymbol);
        highVolume2.setText(emptySymbol);
    }
    
    /**
     * Orders sessions by ascending number. Equal numbers compare as equal.
     */
    public static class SessionComparator implements Comparator<TradeSessionHolder> {
        
        @Override
        public int compare(TradeSessionHolder ses1, TradeSessionHolder ses2) {
            if (ses1.getNumber() < ses2.getNumber()) {
                return -1;
            } else if (ses1.getNumber() > ses2.getNumber()) {
                return 1;
            } else {
                return 0;
            }
        }
    }
    
    @Override
    public Element serialize() {
        // nothing to save here
        return null;
    }

    @Override
    public void deserialize(Element el) {
        // nothing to load here        
    }

    /**
     * Must be called before any redraw, because header texts are read from this bundle.
     */
    public void setBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }
}
