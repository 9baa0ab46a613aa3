/*
 * Shows day positions in a window as one table per current settlement date, stacked in a scrolling
 * vertical box and kept in date order. Positions come from all stored accounts on the
 * "day_positions-table-init" event, or from FIX day-position reports delivered over the event bus.
 * Each batch goes through addDayPositions, which creates missing panels, rebuilds the layout,
 * clears every table, merges the batch into the sortedDayPos cache, gives each table its date's
 * epoch milliseconds as its id, and then routes each cached position to its table by that id.
 * Window geometry and non-empty tables are written to XML, and only the geometry is read back.
 */
package kz.peldarix.next.gui.tables;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import kz.peldarix.fix.messages.DayPositionReport;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.gui.ChangeLocaleListener;
import kz.peldarix.next.gui.custom.controle.TableContextMenu;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.gui.xml.XmlSerializer;
import kz.peldarix.next.gui.xml.XmlTableSerializer;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.DayPositionHolder;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.FixUpdate;
import kz.peldarix.next.model.domain.TablePanel;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.model.storage.predicate.Predicate;
import kz.peldarix.next.utils.excel.ExcelExportHelper;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.joda.time.DateTimeComparator;

public class DayPositionDynamicController implements XmlSerializable, EventBus.Listener, ChangeLocaleListener {
    ResourceBundle bundle;

    /**
     * Used by setNormalTablesHeight, which sizes a table as 30 plus 26 per row, so a table with 3
     * rows is fixed at 108.
     */
    public static final int TABLE_EMPTY_HEIGHT = 30;
    public static final int ROW_HEIGHT = 26;
    private HBox mainPane;
    private ScrollPane scrollPane;
    private VBox tablePanel;
    /**
     * Cache of positions keyed by settlement time in milliseconds; the TreeMap keeps keys in
     * ascending order, which both the refill loop and fillTablesNewIds rely on.
     */
    private Map<Long, List<DayPositionHolder>> sortedDayPos = new TreeMap<>();
    /**
     * Always rebuilt from allTablePanels after that list is sorted, so its index order is
     * settlement-date order, which fillTablesNewIds and the serialized table names depend on.
     */
    List<TableView<DayPositionHolder>> allTables = new ArrayList<>();
    /**
     * Holds one panel per settlement date, added in createTablePanels and removed in
     * removeSortedPosition.
     */
    List<TablePanel> allTablePanels = new ArrayList<>();

    /**
     * Supplies the accounts for the first fill and the deals for the "show position deals" menu
     * item.
     */
    private final Storage storage = InMemoryStorageImpl.getInstance();

    private static final String XML_NAME = "day_position_controller";
    private static final String XML_X = "x";
    private static final String XML_Y = "y";
    private static final String XML_WIDTH = "width";
    private static final String XML_HEIGHT = "height";

    /**
     * The controller subscribes to the event bus before any UI exists. The root HBox holds a
     * ScrollPane that grows horizontally and fits its content to its width, and the VBox inside it
     * takes the table panels.
     */
    public DayPositionDynamicController(ResourceBundle bundle) {
        this.bundle = bundle;
        TradeClient.getInstance().getEventBus().addListener(this);
        this.mainPane = new HBox();
        this.scrollPane = new ScrollPane();
        this.tablePanel = new VBox();

        mainPane.getChildren().add(scrollPane);
        HBox.setHgrow(scrollPane, Priority.ALWAYS);
        scrollPane.setContent(tablePanel);
        scrollPane.setFitToWidth(true);
        tablePanel.setSpacing(1);
        tablePanel.setPrefHeight(50);
        tablePanel.setAlignment(Pos.CENTER);
        tablePanel.setPadding(new Insets(10, 0, 0, 10));
    }

    public HBox getMainPain() {
        return this.mainPane;
    }

    /**
     * Opens the day-position window built by this controller, titled like the other day-position
     * window. It is registered for layout saving with no FXML loader, and stops listening when
     * closed. A non-null event is fired on the bus once the window shows.
     */
    public static DayPositionDynamicController showWindow(int width, int height, boolean resizable, Stage mainStage, String event) {
        // Because the constructor has already registered the controller on the bus, the controller
        // also receives the event fired at the end of this method.
        DayPositionDynamicController controller = new DayPositionDynamicController(SceneHelper.RES_BUNDLE);
        Stage stage = new Stage();
        stage.setTitle(SceneHelper.RES_BUNDLE.getString("title.dayPositions"));
        Scene scene = new Scene(controller.getMainPain(), width, height);
        scene.getStylesheets().add(SceneHelper.CSS);
        stage.setScene(scene);
        stage.getIcons().add(SceneHelper.LOGO);
        stage.setResizable(resizable);
        stage.initOwner(mainStage);
        SceneHelper.initializeHotKeys(stage);
        SceneHelper.initializeMouseCapturing(stage);
        XmlSerializer.getInstance().addToSerializeQueue(controller, new XmlSerializer.StageObject(stage, null));
        SceneHelper.setOnCloseAction(controller, stage);
        stage.show();
        if (event != null) {
            TradeClient.getInstance().getEventBus().fireOnEvent(event, null);
        }
        return controller;
    }

    @Override
    public void onEvent(String eventName, Object data) {
        // Only two events are handled; every other name is ignored.
        switch (eventName) {
            case "day_positions-table-init":
                // The storage is scanned only while the cache is empty, so repeated init events do
                // not add the same positions twice.
                if (sortedDayPos.size() == 0) {
                    fillTables();
                }

                break;
            case "FIX_EVENT":
                if (data instanceof FixUpdate) {
                    FixUpdate fUpdate = (FixUpdate)data;
                    if (fUpdate.getMessage() instanceof DayPositionReport) {
                        AccountHolder acc = (AccountHolder)fUpdate.getObject();
                        // The account's whole list of day positions is passed, not only the
                        // reported one. It is handled on the JavaFX application thread because it
                        // changes the scene graph.
                        Platform.runLater(() ->addDayPositions(acc.getDayPositions()));
                    }
                }
                break;
            default:
                break;
        }

    }

    private void fillTables() {
        // A null result is skipped, and each account's non-empty list is handled as a separate
        // batch.
        List<AccountHolder> accs = storage.findAll(AccountHolder.class);

        if (accs != null) {
            for (AccountHolder acc: accs) {
                List<DayPositionHolder> dayPositions = acc.getDayPositions();
                if (!dayPositions.isEmpty()) {
                    addDayPositions(dayPositions);
                }
            }
        }
    }

    /**
     * Positions in a batch that match no table after the ids are reassigned are dropped. While no
     * table exists, the batch is not cached either.
     */
    public void addDayPositions(List<DayPositionHolder> dayPositions) {
        List<Date> newSettlementDays = createTablePanels(dayPositions);
        // The returned list holds every current non-zero date in the batch, including dates that
        // already have panels. Any such batch therefore rebuilds the whole layout, not only
        // batches that bring a new date.
        if (!newSettlementDays.isEmpty()) {
            tablePanel.getChildren().clear();
            allTablePanels.sort(Comparator.comparing(TablePanel::getSettlementDate));
            for (TablePanel tp: allTablePanels) {
                tablePanel.getChildren().add(tp.getTablePanel());
            }
            allTables = allTablePanels.stream().map(a -> a.getTableView()).collect(Collectors.toList());
        }

        //add context menu to table
        for (TablePanel tp: allTablePanels) {
            // The menus for every panel are created again on each call, and each menu carries its
            // panel's date as text.
            tp.getTableView().setContextMenu(makeContextMenu(tp.getTableView(), tp.getSettlementDate().toString()));
        }
        //after table panels are created
        if (allTables != null && !allTables.isEmpty()) {
            //now we can update tables
            removeAllTables(allTables, false);
            // Merging happens after every table was emptied and given the placeholder id "1", so
            // the rows are rebuilt only from the cache. A zeroing position here may also remove a
            // panel and replace allTables.
            addToCache(dayPositions);
            // This must run after addToCache, because only then do the cache keys and allTables
            // reflect removed days.
            fillTablesNewIds();
            // The loop walks the cache in ascending date order, and addDayPosition places each
            // position by comparing its date with the table ids.
            for (List<DayPositionHolder> dpList: sortedDayPos.values()) {
                if (dpList != null) {
                    for (DayPositionHolder dp: dpList) {
                        addDayPosition(dp);
                    }
                }
            }
            // Heights are set after the rows are added, because they depend on the final row
            // count.
            setNormalTablesHeight();
        }
    }

    private void setNormalTablesHeight() {
        for (TableView<DayPositionHolder> table: allTables) {
            int rowSize = table.getItems().size();
            // Setting the minimum and the maximum to the same value fixes each table at its
            // content height, so the outer ScrollPane does the scrolling.
            table.setMinHeight(TABLE_EMPTY_HEIGHT + rowSize * ROW_HEIGHT);
            table.setMaxHeight(TABLE_EMPTY_HEIGHT + rowSize * ROW_HEIGHT);
        }
    }

    public void addDayPosition(DayPositionHolder dayPos) {
        // Past dates are skipped here as well, even though the cache may hold them.
        Date settDate = dayPos.getSettlementPosDate();
        if (isOldPosition(settDate)) {
            return;
        }

        long date = settDate.getTime();
        for (TableView<DayPositionHolder> table: allTables) {
            // A position can land in more than one table only if two tables share an id. A
            // position whose date matches no id is not shown.
            if (getTableDayId(table) == date) {
                table.getItems().add(dayPos);
            }
        }
    }


    private boolean isOldPosition(Date settDate) {
        // Joda's date-only comparator ignores the time of day, so a settlement at today's midnight
        // compared at 15:00 returns 0 and counts as current. Only strictly earlier days are old.
        DateTimeComparator dateTimeComparator = DateTimeComparator.getDateOnlyInstance();
        Date current = new Date();
        int retVal = dateTimeComparator.compare(current, settDate); // compare date parts only
        if (retVal > 0) {  //current date is later than settlement date
            return true;
        }
        return false;
    }


    private long getTableDayId(TableView tableView) {
        try {
            // Long.parseLong also throws NumberFormatException for a null id, so both a null id
            // and a non-numeric id give -1, which matches no settlement time here.
            return Long.parseLong(tableView.getId());
        } catch (NumberFormatException nu) {
            System.out.println("id on field is not long format");
            return -1;
        }

    }

    /**
     * The tables stay in the layout; they only lose their rows and their date id.
     */
    private void removeAllTables(List<TableView<DayPositionHolder>> tables, boolean onlyEmpty) {
        for (TableView<DayPositionHolder> t: tables) {
            removeTable(t, onlyEmpty);
        }
    }

    private void removeTable(TableView<DayPositionHolder> table, boolean onlyEmpty) {
        // A table whose parent is not a Pane is left unchanged, keeping its rows and id.
        if (!(table.getParent() instanceof Pane)) {
            return;
        }

        if (onlyEmpty) {
            // With onlyEmpty set, the clear affects only tables that already have no rows, so in
            // practice only their id is reset.
            if (table.getItems().size() == 0) {
                table.getItems().clear();
                // Set id to "1" (not empty value)
                table.setId("1");
            }
        } else {
            table.getItems().clear();
            table.setId("1");
        }
    }

    private void addToCache(List<DayPositionHolder> dayPositions) {
        // A zeroing position removes its cached equal, which may drop the whole day. Any other
        // position is appended to its date's list unless an equal entry exists; in that case the
        // cached object stays and the incoming one is ignored.
        for (DayPositionHolder dp: dayPositions) {
            if (isZeroingPos(dp)) {
                // delete old position from cache if new one is 0
                removeSortedPosition(dp);
            } else {
                long key = dp.getSettlementPosDate().getTime();
                List<DayPositionHolder> posList = sortedDayPos.get(key);
                if (posList == null) {
                    posList = new ArrayList<>();
                    posList.add(dp);
                    sortedDayPos.put(key, posList);
                } else {
                    boolean found = false;
                    for (DayPositionHolder oldPos : posList) {
                        if (oldPos.equals(dp))  {
                            found = true;
                        }
                    }
                    if (!found) {
                        posList.add(dp);
                    }
                }
            }
        }
    }

    private boolean isZeroingPos(DayPositionHolder newDayPos) {
        // True when each of the five quantities is either absent or exactly 0.0. For example, a
        // missing buy position together with sell and net positions of 0.0 and no blocked
        // positions counts as zeroing. hasNonZeroPos is the exact negation of this test.
        if ((!newDayPos.hasBuyPos() || newDayPos.getBuyPos().doubleValue() == 0.0) &&
                (!newDayPos.hasSellPos() || newDayPos.getSellPos().doubleValue() == 0.0) &&
                (!newDayPos.hasNetPos() || newDayPos.getNetPos().doubleValue() == 0.0) &&
                (!newDayPos.hasBuyBlockedPos() || newDayPos.getBuyBlockedPos().doubleValue() == 0.0) &&
                (!newDayPos.hasSellBlockedPos() || newDayPos.getSellBlockedPos().doubleValue() == 0.0)) {
            return true;
        } else {
            return false;
        }
    }

    /*
    Do not create TableView for Zeroing positions
     */
    private boolean hasNonZeroPos(DayPositionHolder newDayPos) {
        if ((newDayPos.hasBuyPos() && newDayPos.getBuyPos().doubleValue() != 0.0) ||
                (newDayPos.hasSellPos() && newDayPos.getSellPos().doubleValue() != 0.0) ||
                (newDayPos.hasNetPos() && newDayPos.getNetPos().doubleValue() != 0.0) ||
                (newDayPos.hasBuyBlockedPos() && newDayPos.getBuyBlockedPos().doubleValue() != 0.0) ||
                (newDayPos.hasSellBlockedPos() && newDayPos.getSellBlockedPos().doubleValue() != 0.0)) {
            return true;
        }

        return false;
    }

    // delete position if it was zeroing
    private void removeSortedPosition(DayPositionHolder dp) {
        // The lookup uses the same millisecond key as addToCache, and the match is by equals, so
        // this works only if the zeroing position equals the cached one.
        List<DayPositionHolder> posList = sortedDayPos.get(dp.getSettlementPosDate().getTime());
        if (posList != null) {
            DayPositionHolder found = null;
            for (DayPositionHolder dpOld: posList) {
                if (dp.equals(dpOld))  {
                    found = dpOld;
                    break;
                }
            }
            // Only the first equal entry is removed, because the loop stops at the first match.
            if (found != null) {
                posList.remove(found);
            }
        }

        //delete table panel
        if (posList != null && posList.isEmpty()) {
            // The day leaves the cache and allTables with its panel, so fillTablesNewIds pairs the
            // remaining days with the remaining tables.
            sortedDayPos.remove(dp.getSettlementPosDate().getTime());
            //delete panel from layout
            TablePanel tp1 = allTablePanels.stream().filter(a -> a.getSettlementDate().equals(dp.getSettlementPosDate())).findAny().orElse(null);
            // If no panel has this date, tp1 is null and the remove call changes nothing.
            allTablePanels.remove(tp1);

            tablePanel.getChildren().clear();
            allTablePanels.sort(Comparator.comparing(TablePanel::getSettlementDate));
            for (TablePanel tp2: allTablePanels) {
                tablePanel.getChildren().add(tp2.getTablePanel());
            }
            allTables = allTablePanels.stream().map(a -> a.getTableView()).collect(Collectors.toList());
        }
    }



    private void fillTablesNewIds() {
        // The key array is in ascending order because the key set comes from the TreeMap.
        Set<Long> keySet = sortedDayPos.keySet();
        Long[] keyArr = new Long[keySet.size()];
        keySet.toArray(keyArr);

        // Keys and tables are paired from the latest end backwards. With keys k1<k2<k3 and two
        // tables, table 1 gets k3, table 0 gets k2, and k1 has no table, so its positions are not
        // shown. With more tables than keys, the earliest tables keep the id "1".
        int tablesIdx = allTables.size() - 1;
        for (int i = keyArr.length - 1; i >= 0; i--) {
            Long key = keyArr[i];
            if (tablesIdx < 0) {
               break;
            }
            TableView<DayPositionHolder> table = allTables.get(tablesIdx);
            if (table != null) {
                table.setId(key.toString());
            }
            tablesIdx = tablesIdx - 1;
        }
    }

    /*
    Create missing table panels and return the current settlement days with non-zero positions
     */
    private List<Date> createTablePanels(List<DayPositionHolder> dayPositions) {
        // Dates are reduced with Date.equals, so two positions share a panel only when their
        // settlement instants are identical to the millisecond.
        List<Date> settlementDays = dayPositions.stream()
                .filter(a -> !isOldPosition(a.getSettlementPosDate()))
                .filter(this::hasNonZeroPos)
                .map(a -> a.getSettlementPosDate())
                .distinct()
                .collect(Collectors.toList());

        // A panel is created only for a date that has none yet, so repeated batches do not
        // duplicate panels.
        for (Date settlementDay: settlementDays) {
            TablePanel tp = allTablePanels.stream().filter(a -> a.getSettlementDate().equals(settlementDay)).findAny().orElse(null);
            if (tp == null) {
                allTablePanels.add(new TablePanel(settlementDay, bundle));
            }
        }
        return settlementDays;
    }

    private TableContextMenu makeContextMenu(TableView<DayPositionHolder> tableView, String tableDate) {
        // The date text is stored in the menu, which the deals action reads back from its parent
        // popup.
        TableContextMenu ctxMenu = new TableContextMenu(tableDate);
        MenuItem exportToExcel = new MenuItem(bundle.getString("menu.exportExcel"));
        // The export receives every table, not only the one whose menu was opened.
        exportToExcel.setOnAction(event -> {
            ctxMenu.hide();
            String title = String.format(bundle.getString("title.saveAs.table"), bundle.getString("tab.dayPositions"));
            ExcelExportHelper.exportToExcelFile(title, getMyStage(), allTables.toArray(new TableView[0]));// all tables
        });
        exportToExcel.setAccelerator(new KeyCodeCombination(KeyCode.F10, KeyCombination.ALT_DOWN));

        MenuItem showPositionDeals = new MenuItem(bundle.getString("menu.showPositionDeals"));
        showPositionDeals.setOnAction(event -> {
            ctxMenu.hide();
            TableView<DayPositionHolder> table = tableView;
            TableContextMenu cMenu = (TableContextMenu) ((MenuItem) event.getSource()).getParentPopup();
            // now we can show deals table
            String tableDateStr = cMenu.getTableId();
            // The deals lookup depends on the row selected in this menu's own table.
            DayPositionHolder dh = table.getSelectionModel().getSelectedItem();

            // With no row selected, an empty deals window opens with the "no data" title.
            if (dh == null) {
                String title = SceneHelper.RES_BUNDLE.getString("label.no.data");
                SceneHelper.showWindow("/kz/peldarix/next/gui/tables/deals.fxml", title, "", null, true, getMyStage());
                return;
            }
            // show deals window
            String curr = dh.getCurrencyName();
            Date date = dh.getSettlementPosDate();
            String acc = dh.getAcc();
            List<DealHolder> deals = storage.findAll(DealHolder.class, new Predicate<DealHolder>() {
                @Override
                public boolean matches(DealHolder holder) {
                    // Deals of the position's account are matched by the exact settlement time in
                    // milliseconds, not by calendar day.
                    return (acc.equals(holder.getBuyAcc()) || acc.equals(holder.getSellAcc())) &&
                            holder.getSettlementDate().getTime() == date.getTime();
                }
            });
            // The title names the first matching deal's instrument; with no deals it stays empty,
            // and only the formatted date is shown.
            String title = "";
            if (!deals.isEmpty()) {
               title = SceneHelper.RES_BUNDLE.getString("title.dealsFor") + " " +
                       deals.get(0).getInstr() + ". " + SceneHelper.RES_BUNDLE.getString("deals.settlement.date") + ": ";
            }
            // The date is formatted in the long FULL style of the bundle's locale.
            DateFormat newDateFormat = DateFormat.getDateInstance(DateFormat.FULL, bundle.getLocale());

            DealController dc = (DealController)SceneHelper.showWindow("/kz/peldarix/next/gui/tables/deals.fxml", title, newDateFormat.format(date), null, true, getMyStage());

            for (DealHolder d: deals) {
                // do not show swaps
                if (!d.getDealType().equals(DealHolder.Type.SWAP_DEAL.name()) && d.getInstr().contains(curr.toUpperCase())) {
                    dc.addDeal(d);
                }
            }
        });

        ctxMenu.getItems().add(exportToExcel);
        ctxMenu.getItems().add(showPositionDeals);
        ctxMenu.setId("table-menu");
        return ctxMenu;
    }

    private Stage getMyStage() {
        // This requires mainPane to be in a scene whose window is a Stage; it is called when the
        // window is already shown.
        return (Stage) this.mainPane.getScene().getWindow();
    }

    @Override
    public Element serialize() {
        Stage stage = getMyStage();
        if (stage == null) {
            return null;
        }

        // The values are stored as Double.toString text, which deserialize parses back with
        // Double.parseDouble.
        String width = Double.toString(stage.getWidth());
        String height = Double.toString(stage.getHeight());
        String x = Double.toString(stage.getX());
        String y = Double.toString(stage.getY());

        Element el = new Element(DayPositionDynamicController.XML_NAME);
        el.setAttribute(XML_X, x);
        el.setAttribute(XML_Y, y);
        el.setAttribute(XML_WIDTH, width);
        el.setAttribute(XML_HEIGHT, height);

        // non-empty tables
        for (TableView<DayPositionHolder> table: allTables) {
            if (!table.getItems().isEmpty()) {
                el.addContent(serializeTable(table, "table_T" + allTables.indexOf(table)));
            }
        }

        return el;
    }

    public Element serializeTable(TableView<DayPositionHolder> table, String elName) {
        return XmlTableSerializer.serializeTable(table, elName);
    }

    @Override
    public void deserialize(Element win) {
        if (win == null) {
            return;
        }

        // The geometry is read from a child of the given element, not from the element itself, and
        // missing attributes fall back to 0, 0, 200 and 250.
        Element el = win.getChild(DayPositionDynamicController.XML_NAME);
        String x, y, width, height;
        if (el != null) {
            Attribute xAtt = el.getAttribute(XML_X);
            Attribute yAtt = el.getAttribute(XML_Y);
            Attribute widthAtt = el.getAttribute(XML_WIDTH);
            Attribute heightAtt = el.getAttribute(XML_HEIGHT);
            x = xAtt != null ? xAtt.getValue() : "0";
            y = yAtt != null ? yAtt.getValue() : "0";
            width = widthAtt != null ? widthAtt.getValue() : "200";
            height = heightAtt != null ? heightAtt.getValue() : "250";

            Stage stage = getMyStage();
            if (stage != null) {
                stage.setWidth(Double.parseDouble(width));
                stage.setHeight(Double.parseDouble(height));
                double xDbl = Double.parseDouble(x);
                double yDbl = Double.parseDouble(y);
                // If either coordinate is negative, both are reset to 0; for example, x = -5 and y
                // = 300 place the window at 0, 0.
                if (xDbl < 0 || yDbl < 0) {
                    xDbl = 0.0;
                    yDbl = 0.0;
                }
                stage.setX(xDbl);
                stage.setY(yDbl);
            }
        }
    }

    @Override
    public void onChangeLocale(ResourceBundle bundle) {

    }
}
