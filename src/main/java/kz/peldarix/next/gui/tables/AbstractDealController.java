package kz.peldarix.next.gui.tables;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ScrollToEvent;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import kz.peldarix.fix.Side;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.gui.ChangeLocaleListener;
import kz.peldarix.next.gui.forms.MainController;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.model.storage.predicate.DealByOrderSerial;

/**
 * Base for deal tables: numbers rows in insertion order, groups swap deals with their legs, and
 * leaves filling the table to subclasses.
 */
abstract class AbstractDealController implements Initializable, EventBus.Listener,
        XmlSerializable, ChangeLocaleListener {
    @FXML // fx:id="dealSerial"
    protected TableColumn<DealHolder, String> dealSerial; // Value injected by FXMLLoader

    @FXML // fx:id="buyAcc"
    protected TableColumn<DealHolder, String> buyAcc; // Value injected by FXMLLoader
    @FXML // fx:id="sellAcc"
    protected TableColumn<DealHolder, String> sellAcc; // Value injected by FXMLLoader
    @FXML // fx:id="buyOrdId"
    protected TableColumn<DealHolder, String> buyOrdId; // Value injected by FXMLLoader
    @FXML // fx:id="sellOrdId"
    protected TableColumn<DealHolder, String> sellOrdId; // Value injected by FXMLLoader
    @FXML // fx:id="buyUserName"
    protected TableColumn<DealHolder, String> buyUserName; // Value injected by FXMLLoader
    @FXML // fx:id="sellUserName"
    protected TableColumn<DealHolder, String> sellUserName; // Value injected by FXMLLoader
    @FXML // fx:id="deals"
    protected TableColumn deals; // Value injected by FXMLLoader
    @FXML // fx:id="table"
    protected TableView<DealHolder> table; // Value injected by FXMLLoader
    @FXML // fx:id="number"
    protected TableColumn<DealHolder, Integer> number; // Value injected by FXMLLoader
    @FXML // fx:id="instr"
    protected TableColumn<DealHolder, String> instr; // Value injected by FXMLLoader
    @FXML // fx:id="accName"
    protected TableColumn<DealHolder, String> accName; // Value injected by FXMLLoader
    @FXML // fx:id="traderName"
    protected TableColumn<DealHolder, String> traderName;//Value injected by FXMLLoader
    @FXML // fx:id="price"
    protected TableColumn<DealHolder, Double> price; // Value injected by FXMLLoader
    @FXML // fx:id="qty"
    protected TableColumn<DealHolder, Long> qty; // Value injected by FXMLLoader
    @FXML // fx:id="cashQty"
    protected TableColumn<DealHolder, Double> cashQty; // Value injected by FXMLLoader
    @FXML // fx:id="side"
    protected TableColumn<DealHolder, Side> side; // Value injected by FXMLLoader
    @FXML // fx:id="creationTime"
    protected TableColumn<DealHolder, Date> creationTime; // Value injected by FXMLLoader
    @FXML // fx:id="orderId"
    protected TableColumn<DealHolder, Long> orderId; // Value injected by FXMLLoader
    @FXML // fx:id="settlementDate"
    protected TableColumn<DealHolder, Long> settlementDate;// Value injected by FXMLLoader
    @FXML // fx:id="dealType"
    protected TableColumn<DealHolder, String> dealType;// Value injected by FXMLLoader
    @FXML
    protected TableColumn<DealHolder, Integer> sessionId;
    @FXML // fx:id="filterPane"
    protected HBox filterPane; // Value injected by FXMLLoader

    @FXML // fx:id="tablePane"
    protected BorderPane tablePane; // Value injected by FXMLLoader

    @FXML // fx:id="txtField"
    protected TextField txtField; // Value injected by FXMLLoader

    @FXML
    protected void onScrollToHandler(ScrollToEvent<Integer> scrollToEvent) {
        System.out.println("FXML referenced onScroll handler: " + scrollToEvent);
    }

    protected ObservableList<DealHolder> masterData = FXCollections.observableArrayList();
    protected static final DealCreateTimeComparator DEAL_TIME_COMPARATOR = new DealCreateTimeComparator();
    public static final DealHolderComparator DEAL_COMPARATOR = new DealHolderComparator();//for sorting

    /**
     * Next row number to hand out, starting at 1; addToTable consumes one per row, and updateTable
     * starts a new counter.
     */
    protected AtomicInteger lastNumber = new AtomicInteger(1);

    private MainController.OrdersDealsSortTypes sortTypes = MainController.OrdersDealsSortTypes.ALL_PERIOD;

    protected final Storage storage = InMemoryStorageImpl.getInstance();

    public AbstractDealController() {
        // Registration happens at construction, so events can be delivered from this point on.
        TradeClient.getInstance().getEventBus().addListener(this);
    }

    private static Calendar cal = Calendar.getInstance();

    /**
     * A deal is archived when its creation date differs from today's by year, month or day in the
     * default time zone; created yesterday at 23:59 is archived, today at 00:01 is not. Creation
     * time must be non-null.
     */
    public boolean isArcDeal(DealHolder deal) {
        Date creationDate = deal.getCreationTime();
        Date now = new Date();
        return creationDate.getYear() != now.getYear() ||
                creationDate.getMonth() != now.getMonth() ||
                creationDate.getDate() != now.getDate();
    }

    private void fillInstrName(DealHolder dealHolder) {
        InstrHolder instr = storage.get(InstrHolder.class, dealHolder.getInstrId());
        // An instrument missing from storage leaves the deal's symbol unchanged.
        if (instr != null) {
            dealHolder.setInstr(instr.getSymbol());
        }
    }


    /**
     * Update deal table
     *
     * @param sortType sort types
     */
    public void updateTable(MainController.OrdersDealsSortTypes sortType) {
        this.sortTypes = sortType;
        // Rows are cleared and numbering restarts at 1 before refilling, so the new period's rows
        // are numbered 1, 2, 3 again.
        masterData.clear();
        lastNumber = new AtomicInteger(1);
        fillTable();
    }

    /**
     * Add deal to table
     *
     * @param dl deal
     */
    protected void addWithSortDeal(DealHolder dl) {
        addWithSortToTable(dl);
    }

    /**
     * Just add deal to table
     *
     * @param dl deal
     */
    protected void addDeal(DealHolder dl) {
        addToTable(dl);
    }

    /**
     * For a swap or swap leg deal with a buy order serial, finds the related
     * deals by order serial and quantity, sorts them by deal type and adds
     * those not yet in the table.
     *
     * @param dl deal
     */
    protected void addWithSortToTable(DealHolder dl) {
        // Deal types are compared by enum name; a null type falls through to a plain add.
        if ((dl.getDealType() != null && dl.getDealType().equals(DealHolder.Type.SWAP_DEAL.name())) ||
                (dl.getDealType() != null && dl.getDealType().equals(DealHolder.Type.SWAP_LEG_DEAL.name()))) {
            if (dl.getBuyOrderSerial() != null) {

                // The incoming deal itself is added only if it is among the deals found here; it
                // is never added separately on this branch.
                List<DealHolder> swapAndLegs = storage.findAll(DealHolder.class,
                        new DealByOrderSerial(dl.getBuyOrderSerial(), dl.getQty()));
                if (swapAndLegs != null) {
                    if (swapAndLegs.size() > 0) {
                        // Sorts the returned list in place by deal type name, which puts the swap
                        // and its legs in a fixed order before they get numbers.
                        Collections.sort(swapAndLegs, DEAL_COMPARATOR);
                    }
                    for (DealHolder swapOrLeg : swapAndLegs) {
                        // Skips deals already shown, so a second leg arriving later does not
                        // duplicate the group's rows.
                        if (!masterData.contains(swapOrLeg)) {
                            this.addToTable(swapOrLeg);
                        }
                    }
                }
            } else {
                addToTable(dl);
            }
        } else {
            addToTable(dl);
        }
    }

    protected void addToTable(DealHolder dl) {
        if (!sortTypes.includes(dl.getCreationTime(), dl.getSessionId(), dl.getInstr())) return;
        // The number is fixed when added; later re-sorting does not renumber rows.
        dl.setNumber(lastNumber.getAndIncrement());
        masterData.add(dl);
    }

    /**
     * Order deal by time for sorting
     */
    private static class DealCreateTimeComparator implements Comparator<DealHolder> {
        @Override
        public int compare(DealHolder d1, DealHolder d2) {
            // A null deal or null creation time compares as equal, so such rows keep their
            // relative place in the stable sort.
            if (d1 != null && d2 != null && d1.getCreationTime() != null && d2.getCreationTime() != null) {
                return d1.getCreationTime().compareTo(d2.getCreationTime());
            }
            return 0;
        }
    }

    /**
     * Linear search returning the first deal with this key, or null; every row's key must be
     * non-null.
     */
    protected DealHolder getDeal(String key) {
        for (DealHolder d : masterData) {
            if (d.getKey().equals(key)) {
                return d;
            }
        }
        return null;
    }

    abstract void fillTable();

    @Override
    public void onChangeLocale(ResourceBundle bundle) {
        // Header text is set on the FX thread because locale changes may be published from another
        // thread.
        Platform.runLater(() -> {
            instr.setText(bundle.getString("deals.instr"));
            accName.setText(bundle.getString("deals.account"));
            price.setText(bundle.getString("deals.price"));
            qty.setText(bundle.getString("deals.qty"));
            cashQty.setText(bundle.getString("deals.volume"));
            side.setText(bundle.getString("deals.side"));
            creationTime.setText(bundle.getString("deals.created"));
            orderId.setText(bundle.getString("deals.order_id"));
            settlementDate.setText(bundle.getString("deals.settlement.date"));
            sessionId.setText(bundle.getString("deals.session.serial"));
        });
    }

    public TableView<DealHolder> getTable() {
        return table;
    }

    public int getLastNumber() {
        return lastNumber.get();
    }

    /**
     * Orders by deal type string, lexicographically; a null type throws NullPointerException.
     */
    private static class DealHolderComparator implements Comparator<DealHolder> {
        @Override
        public int compare(DealHolder object1, DealHolder object2) {
            return object1.getDealType().compareTo(object2.getDealType());
        }
    }

}
