/*
 * Shows statistics for up to three trading sessions of one selected instrument, with one session
 * per tab of a three-tab pane. setInstrument stores the instrument and then, on the JavaFX thread,
 * blanks every tab and fills them from sessions found in the shared in-memory storage. onEvent
 * repeats that fill whenever an incremental market-data refresh carries a numbered session for the
 * same symbol. initSessionInfo sorts the sessions by number and hands each one's last price and
 * change to computeAndShowPrices, then writes its other fields to the tab's labels. The resource
 * bundle must be supplied through setBundle before either path runs, because the tab headers and
 * the no-data title are read from it.
 */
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

public class SessionInfo implements Initializable, XmlSerializable, EventBus.Listener {
    /**
     * Holds the three session tabs; the selection moves to the newest filled tab and back to the
     * first in clearNodes.
     */
    @FXML private TabPane sessionTabPane;
    // fields for the first tab
    @FXML private Tab sessionTab;
    @FXML private Label lastPrcLbl;
    @FXML private Label lastVolLbl;
    @FXML private Label deltaPrcLbl;
    @FXML private Label closePrice;
    @FXML private Label openPrice;
    @FXML private Label lowPrice;
    @FXML private Label highPrice;
    @FXML private Label openVolume;
    @FXML private Label closeVolume;
    @FXML private Label lowVolume;
    @FXML private Label highVolume;
    @FXML private Label avgWeightedPrice;
    @FXML private Label dealVol;
    @FXML private Label dealQnt;
    @FXML private Label dealsQtyTotal;
    // fields for the second tab
    @FXML private Tab sessionTab1;
    @FXML private Label lastPrcLbl1;
    @FXML private Label lastVolLbl1;
    @FXML private Label deltaPrcLbl1;
    @FXML private Label closePrice1;
    @FXML private Label openPrice1;
    @FXML private Label lowPrice1;
    @FXML private Label highPrice1;
    @FXML private Label openVolume1;
    @FXML private Label closeVolume1;
    @FXML private Label lowVolume1;
    @FXML private Label highVolume1;
    @FXML private Label avgWeightedPrice1;
    @FXML private Label dealVol1;
    @FXML private Label dealQnt1;
    @FXML private Label dealsQtyTotal1;
    // fields for the third tab
    @FXML private Tab sessionTab2;
    @FXML private Label lastPrcLbl2;
    @FXML private Label lastVolLbl2;
    @FXML private Label deltaPrcLbl2;
    @FXML private Label closePrice2;
    @FXML private Label openPrice2;
    @FXML private Label lowPrice2;
    @FXML private Label highPrice2;
    @FXML private Label openVolume2;
    @FXML private Label closeVolume2;
    @FXML private Label lowVolume2;
    @FXML private Label highVolume2;
    @FXML private Label avgWeightedPrice2;
    @FXML private Label dealVol2;
    @FXML private Label dealQnt2;
    @FXML private Label dealsQtyTotal2;

    /**
     * Filled only through setBundle and read for the "tab.sessionHeader" pattern and the
     * "label.no.data" title, so it must be set before any tab is drawn.
     */
    private ResourceBundle bundle;
    /**
     * Shared singleton storage that initSessionInfo queries for TradeSessionHolder records.
     */
    private final Storage storage = InMemoryStorageImpl.getInstance();
    /**
     * Text shown for any value a session does not carry.
     */
    private static final String emptySymbol = "-";

    /**
     * Threshold above which a price change counts as a rise and gets a "+" sign and the up arrow;
     * a change between 0 and this value gets neither.
     */
    public static final double DELTA = 0.000001d;
    /**
     * Fit size in pixels of the arrow icons placed on a last-price label.
     */
    public static final int IMG_WIDTH = 10;
    public static final int IMG_HEIGHT = 10;
    /**
     * Instrument whose sessions are shown; it is null until setInstrument runs, and onEvent checks
     * for that before scheduling a redraw.
     */
    protected InstrHolder currentInstr;

    public static final Calendar CAL = Calendar.getInstance();

    /**
     * Registers with the event bus at construction, before FXML has injected the labels; onEvent
     * only schedules a redraw once setInstrument has set currentInstr.
     */
    public SessionInfo() {
        EventBus eventBus = TradeClient.getInstance().getEventBus();
        eventBus.addListener(this);
    }

    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        // disable the second and third tabs until their sessions are known
        sessionTab1.setDisable(true);
        sessionTab2.setDisable(true);
    }

    @Override
    public void onEvent(final String event, final Object data) {
        // Only "FIX_EVENT" carrying a FixUpdate whose message is an MDIncRefresh is handled; every
        // other event is ignored.
        switch (event) {
            case "FIX_EVENT":
                if (data instanceof FixUpdate) {
                    FixUpdate fUpdate = (FixUpdate) data;
                    if (fUpdate.getMessage() instanceof MDIncRefresh) {
                        MDIncRefresh md = (MDIncRefresh) fUpdate.getMessage();
                        // The parser turns the refresh into session holders. A session triggers a
                        // redraw only when it has a number and its symbol equals the current
                        // instrument's symbol, and each match queues its own redraw, so one
                        // message naming the instrument twice redraws twice.
                        Collection<TradeSessionHolder> newTradeSessions = FixParserFactory.getInstance()
                                .parseTradeSession(md);
                        for (TradeSessionHolder newTradeSes : newTradeSessions) {
                            if (newTradeSes.hasNumber()
                                    && currentInstr != null
                                    && currentInstr.getSymbol().equals(newTradeSes.getInstrSymbol())) {
                                // Labels may only be changed on the JavaFX application thread, so
                                // the redraw is queued there. The lambda reads currentInstr when
                                // it runs, so it draws whichever instrument is current at that
                                // moment; clearNodes is not called, so tabs that are not refilled
                                // keep their earlier values.
                                Platform.runLater(() -> {
                                    initSessionInfo(currentInstr);
                                });
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prepares tabs to display information about sessions of the given instrument. There will be shown
     * information about last three sessions.
     *
     * @param instr instrument which sessions should be displayed
     */
    public void setInstrument(InstrHolder instr) {
        // Assigned before queuing because the queued work reads the field, not the parameter.
        currentInstr = instr;
        Platform.runLater(() -> {
            // Blanks all three tabs, disables the second and third and selects the first, so a
            // previous instrument's numbers never stay in tabs the new one does not fill.
            clearNodes();
            initSessionInfo(currentInstr);
        });
    }

    private void initSessionInfo(InstrHolder instr) {
        // Without a current session id, only the first tab is reset to "-" with the no-data title,
        // and nothing is read from storage.
        if (!instr.hasCurrSessionId()) {
            showEmptySymbols();
            return;
        }
        // Every stored session whose symbol equals the instrument's, in no set order; a null
        // result leaves the tabs as they are.
        List<TradeSessionHolder> sessions = storage.findAll(TradeSessionHolder.class,
                ses -> instr.getSymbol().equals(ses.getInstrSymbol()));
        if (sessions != null) {
            // Sorts by ascending session number and keeps the last three, so the tabs hold the
            // three highest numbers, oldest first. For example, numbers 4, 9, 5, 7 sort to 4, 5,
            // 7, 9; the sublist is 5, 7, 9, and the tabs get 5, 7 and 9.
            Collections.sort(sessions, new SessionComparator());
            if (sessions.size() > 3) {
                sessions = sessions.subList(sessions.size() - 3, sessions.size());
            }
            // Tabs beyond the session count stay disabled; with one session, only the first tab is
            // filled.
            for (int i = 0; i < sessions.size(); i++) {
                TradeSessionHolder session = sessions.get(i);

                if (i == 0) {
                    // first tab
                    computeAndShowPrices(instr, session, lastPrcLbl, deltaPrcLbl);
                    // The header is the "tab.sessionHeader" pattern formatted with the session
                    // number.
                    sessionTab.setText(String.format(bundle.getString("tab.sessionHeader"), session.getNumber()));
                    lastVolLbl.setText(session.hasLastVol() ? FormatUtil.format(session.getLastVol()) : emptySymbol);
                    // Prices use the instrument's price precision; volumes and counts use the
                    // single-argument FormatUtil.format.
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
                    // second tab
                    sessionTab1.setDisable(false);
                    // Enabling and selecting each later tab in turn leaves the selection on the
                    // last filled tab, which holds the highest session number.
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
                    // third tab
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
     * Writes the last price to priceLabel and the percentage change to deltaPriceLabel, marking
     * the price with an arrow by direction. Fresh ImageViews are built on each call because a
     * JavaFX node can sit in only one place in the scene graph, so each tab's label gets its own.
     */
    private void computeAndShowPrices(InstrHolder instr, TradeSessionHolder session, Label priceLabel,
                                      Label deltaPriceLabel) {
        ImageView imgDownArrow = new ImageView(Icons.getImg("arrow-down-red.png"));
        imgDownArrow.setFitHeight(IMG_HEIGHT);
        imgDownArrow.setFitWidth(IMG_WIDTH);
        ImageView imgUpArrow = new ImageView(Icons.getImg("arrow-up-green.png"));
        imgUpArrow.setFitHeight(IMG_HEIGHT);
        imgUpArrow.setFitWidth(IMG_WIDTH);

        priceLabel.setText(session.hasLastPrice()
                ? FormatUtil.format(session.getLastPrice(), instr.getPricePrecision())
                : emptySymbol);
        // An absent or exactly zero change shows "-". A change of 1.5 shows "+", the formatted
        // value and "%", with the up arrow. A change of -0.8 gets the down arrow and no added
        // sign. A change of 0.0000005 is below DELTA, so it gets no sign and no arrow. The graphic
        // is only set here, never cleared.
        if (session.hasDeltaPrice() && session.getDeltaPrice() != 0d) {
            double deltaPrice = session.getDeltaPrice();
            String sign = "";
            if (deltaPrice > DELTA) {
                sign = "+";
                priceLabel.setGraphic(imgUpArrow);
            } else if (deltaPrice < 0d) {
                priceLabel.setGraphic(imgDownArrow);
            }
            deltaPriceLabel.setText(sign + FormatUtil.format(deltaPrice, instr.getPricePrecision()) + "%");
        } else {
            deltaPriceLabel.setText("-");
        }
    }

    /**
     * Resets the first tab only: the title comes from "label.no.data", the arrow is removed and
     * every value becomes "-"; the second and third tabs are untouched.
     */
    private void showEmptySymbols() {
        sessionTab.setText(bundle.getString("label.no.data"));
        lastPrcLbl.setText("-");
        lastPrcLbl.setGraphic(null);
        deltaPrcLbl.setText("-");
        openPrice.setText("-");
        closePrice.setText("-");
        lowPrice.setText("-");
        highPrice.setText("-");
        avgWeightedPrice.setText("-");
        dealQnt.setText("-");
        dealsQtyTotal.setText("-");
        dealVol.setText("-");
        lastVolLbl.setText("-");
        openVolume.setText("-");
        closeVolume.setText("-");
        lowVolume.setText("-");
        highVolume.setText("-");
    }

    /**
     * Returns the pane to its starting state: first tab selected, later tabs disabled with empty
     * titles, and every label "-" with its arrow removed.
     */
    private void clearNodes() {
        // tabs
        sessionTabPane.getSelectionModel().select(sessionTab);
        sessionTab1.setDisable(true);
        sessionTab2.setDisable(true);
        // first tab
        showEmptySymbols();
        // second tab
        sessionTab1.setText("");
        lastPrcLbl1.setText("-");
        lastPrcLbl1.setGraphic(null);
        deltaPrcLbl1.setText("-");
        openPrice1.setText("-");
        closePrice1.setText("-");
        lowPrice1.setText("-");
        highPrice1.setText("-");
        avgWeightedPrice1.setText("-");
        dealQnt1.setText("-");
        dealsQtyTotal1.setText("-");
        dealVol1.setText("-");
        lastVolLbl1.setText("-");
        openVolume1.setText("-");
        closeVolume1.setText("-");
        lowVolume1.setText("-");
        highVolume1.setText("-");
        // third tab
        sessionTab2.setText("");
        lastPrcLbl2.setText("-");
        lastPrcLbl2.setGraphic(null);
        deltaPrcLbl2.setText("-");
        openPrice2.setText("-");
        closePrice2.setText("-");
        lowPrice2.setText("-");
        highPrice2.setText("-");
        avgWeightedPrice2.setText("-");
        dealQnt2.setText("-");
        dealsQtyTotal2.setText("-");
        dealVol2.setText("-");
        lastVolLbl2.setText("-");
        openVolume2.setText("-");
        closeVolume2.setText("-");
        lowVolume2.setText("-");
        highVolume2.setText("-");
    }

    @Override
    public Element serialize() {
        return null;
    }

    @Override
    public void deserialize(Element el) {
        // do nothing
    }

    public void setBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Orders sessions by ascending number. Equal numbers return 0, and because Collections.sort is
     * stable, they keep the order storage gave them.
     */
    public static class SessionComparator implements Comparator<TradeSessionHolder> {

        @Override
        public int compare(TradeSessionHolder ses1, TradeSessionHolder ses2) {
            if (ses1.getNumber() < ses2.getNumber()) {
                return -1;
            } else if (ses1.getNumber() > ses2.getNumber()) {
                return 1;
            }
            return 0;
        }
    }

}
