/*
 * Shows day positions from the storage, grouped by settlement date, in up to three tables, each
 * with a date label above it, and keeps them current from events on the application event bus.
 * Positions are merged into a date-ordered cache. The tables still attached are then emptied and
 * detached, and their ids are rewritten to the latest cached dates. Each cached position is
 * re-added to the table whose id equals its date, which puts that table and its label back in
 * their panel. A context menu on each table exports all three tables to Excel or opens the deals
 * behind the selected position. Window bounds and non-empty tables are written to XML, and column
 * titles and date labels follow locale changes.
 */
package kz.peldarix.next.gui.tables;

import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import kz.peldarix.fix.messages.DayPositionReport;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.gui.ChangeLocaleListener;
import kz.peldarix.next.gui.custom.controle.TableContextMenu;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.helpers.TableUtil;
import kz.peldarix.next.gui.tables.cells.DoubleCell;
import kz.peldarix.next.gui.tables.cells.TextCell;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.gui.xml.XmlTableSerializer;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.DayPositionHolder;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.FixUpdate;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.model.storage.predicate.Predicate;
import kz.peldarix.next.utils.excel.ExcelExportHelper;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * The constructor registers the instance on the event bus before FXML injection, so any handler
 * that touches the tables needs initialize to have run first.
 */
public class DayPositionController implements Initializable,
                                              EventBus.Listener,
                                              XmlSerializable,
                                              ChangeLocaleListener {

    /**
     * Pixel heights used by setNormalTablesHeight, which sizes a table to its header plus its
     * rows: 4 rows give 30 + 4 * 26 = 134.
     */
    public static final int TABLE_EMPTY_HEIGHT = 30;
    public static final int ROW_HEIGHT = 26;

    /**
     * The constant names double as context menu ids and are read back with valueOf when showing
     * deals, so a rename changes both sides together.
     */
    private enum TableType { Today, Tomorrow, AfterTomorrow }

    @FXML
    private VBox tablePanel;
    @FXML
    private HBox mainPane;

    @FXML
    private VBox panelToday;
    @FXML
    private VBox panelTomorrow;
    @FXML
    private VBox panelAfterTomorrow;

    // Today
    @FXML
    private TableView<DayPositionHolder> tableToday;
    @FXML
    private TableColumn<DayPositionHolder, String> accT0;
    @FXML
    private TableColumn<DayPositionHolder, String> memberNameT0;
    @FXML
    private TableColumn<DayPositionHolder, String> currencyNameT0;
    @FXML
    private TableColumn<DayPositionHolder, Double>   buyPosT0;
    @FXML
    private TableColumn<DayPositionHolder, Double>   sellPosT0;
    @FXML
    private TableColumn<DayPositionHolder, Double>   netPosT0;
    @FXML
    private TableColumn<DayPositionHolder, Double> buyBlockedPosT0;
    @FXML
    private TableColumn<DayPositionHolder, Double> sellBlockedPosT0;

    // t + 1
    @FXML
    private TableView<DayPositionHolder> tableTomorrow;
    @FXML
    private TableColumn<DayPositionHolder, String> accT1;
    @FXML
    private TableColumn<DayPositionHolder, String> memberNameT1;
    @FXML
    private TableColumn<DayPositionHolder, String> currencyNameT1;
    @FXML
    private TableColumn<DayPositionHolder, Double>   buyPosT1;
    @FXML
    private TableColumn<DayPositionHolder, Double>   sellPosT1;
    @FXML
    private TableColumn<DayPositionHolder, Double>   netPosT1;
    @FXML
    private TableColumn<DayPositionHolder, Double> buyBlockedPosT1;
    @FXML
    private TableColumn<DayPositionHolder, Double> sellBlockedPosT1;

    // t + 2
    @FXML
    private TableView<DayPositionHolder> tableAfterTomorrow;
    @FXML
    private TableColumn<DayPositionHolder, String> accT2;
    @FXML
    private TableColumn<DayPositionHolder, String> memberNameT2;
    @FXML
    private TableColumn<DayPositionHolder, String> currencyNameT2;
    @FXML
    private TableColumn<DayPositionHolder, Double>   buyPosT2;
    @FXML
    private TableColumn<DayPositionHolder, Double>   sellPosT2;
    @FXML
    private TableColumn<DayPositionHolder, Double>   netPosT2;
    @FXML
    private TableColumn<DayPositionHolder, Double> buyBlockedPosT2;
    @FXML
    private TableColumn<DayPositionHolder, Double> sellBlockedPosT2;

    @FXML
    private Label labelToday;
    @FXML
    private Label labelTomorrow;
    @FXML
    private Label labelAfterTomorrow;

    @FXML
    private VBox noContent;
    @FXML
    private Text noContentLbl;
    @FXML
    private ScrollPane scrollPane;

    /**
     * Singleton store, read for accounts at start-up and searched for deals from the context menu.
     */
    private final Storage storage = InMemoryStorageImpl.getInstance();
    private ResourceBundle bundle;
    /**
     * Formats the date labels as day, month name and weekday, with no year; onChangeLocale
     * replaces it, so its locale follows the last bundle.
     */
    DateFormat dateFormat;

    public static final Insets PADDING = new Insets(10,10,10,10);
    /**
     * Fixed in initialize from the tables found under tablePanel at that moment; detaching a table
     * from its panel later does not change this list, so fillTablesNewIds and removeAllTables
     * still reach every table in it.
     */
    List<TableView<DayPositionHolder>> allTables;
    /**
     * TreeMap keyed by settlement date in millis, so keys iterate in ascending order;
     * fillTablesNewIds relies on this. A date whose list is emptied by zeroing positions leaves
     * the map, so it takes no table slot.
     */
    private Map<Long, List<DayPositionHolder>> sortedDayPos = new TreeMap<>();

    /**
     * Shared scratch calendar for isOldPosition and howManyDays; each use sets its time before
     * reading fields, so no value carries over between calls.
     */
    private static Calendar CAL = Calendar.getInstance();

    private static final String XML_NAME = "day_position_controller";
    private static final String XML_X = "x";
    private static final String XML_Y = "y";
    private static final String XML_WIDTH = "width";
    private static final String XML_HEIGHT = "height";

    private static final String XML_TABLE_T0 = "table_T0";
    private static final String XML_TABLE_T1 = "table_T1";
    private static final String XML_TABLE_T2 = "table_T2";

    public DayPositionController() {
        TradeClient.getInstance().getEventBus().addListener(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The bundle is kept for the context menu actions and replaced on locale change, and the
        // label date format takes its locale.
        bundle = resources;
        dateFormat = new SimpleDateFormat("dd MMMM, EEEE", resources.getLocale());

        // The three blocks below set up the three tables the same way: placeholder text,
        // constrained column resizing, a header menu, and eight columns bound to DayPositionHolder
        // properties, with TextCell for text and DoubleCell for amounts.
        tableToday.setPlaceholder(new Text(bundle.getString("table.no-content")));
        tableToday.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        HeaderContextMenu.createHeaderContextMenu(tableToday);

        TableUtil.installColumn(accT0, "acc", TextCell.class);
        TableUtil.installColumn(memberNameT0, "memberName", TextCell.class);
        TableUtil.installColumn(currencyNameT0, "currencyName", TextCell.class);
        TableUtil.installColumn(buyPosT0, "buyPos", DoubleCell.class);
        TableUtil.installColumn(sellPosT0, "sellPos", DoubleCell.class);
        TableUtil.installColumn(netPosT0, "netPos", DoubleCell.class);
        TableUtil.installColumn(buyBlockedPosT0, "buyBlockedPos", DoubleCell.class);
        TableUtil.installColumn(sellBlockedPosT0, "sellBlockedPos", DoubleCell.class);

        // tomorrow
        tableTomorrow.setPlaceholder(new Text(bundle.getString("table.no-content")));
        tableTomorrow.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        HeaderContextMenu.createHeaderContextMenu(tableTomorrow);

        TableUtil.installColumn(accT1, "acc", TextCell.class);
        TableUtil.installColumn(memberNameT1, "memberName", TextCell.class);
        TableUtil.installColumn(currencyNameT1, "currencyName", TextCell.class);
        TableUtil.installColumn(buyPosT1, "buyPos", DoubleCell.class);
        TableUtil.installColumn(sellPosT1, "sellPos", DoubleCell.class);
        TableUtil.installColumn(netPosT1, "netPos", DoubleCell.class);
        TableUtil.installColumn(buyBlockedPosT1, "buyBlockedPos", DoubleCell.class);
        TableUtil.installColumn(sellBlockedPosT1, "sellBlockedPos", DoubleCell.class);

        // afterTomorrow
        tableAfterTomorrow.setPlaceholder(new Text(bundle.getString("table.no-content")));
        tableAfterTomorrow.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        HeaderContextMenu.createHeaderContextMenu(tableAfterTomorrow);

        TableUtil.installColumn(accT2, "acc", TextCell.class);
        TableUtil.installColumn(memberNameT2, "memberName", TextCell.class);
        TableUtil.installColumn(currencyNameT2, "currencyName", TextCell.class);
        TableUtil.installColumn(buyPosT2, "buyPos", DoubleCell.class);
        TableUtil.installColumn(sellPosT2, "sellPos", DoubleCell.class);
        TableUtil.installColumn(netPosT2, "netPos", DoubleCell.class);
        TableUtil.installColumn(buyBlockedPosT2, "buyBlockedPos", DoubleCell.class);
        TableUtil.installColumn(sellBlockedPosT2, "sellBlockedPos", DoubleCell.class);

        // Taken once the FXML tree is complete, while every table still sits inside tablePanel, so
        // all of them are found.
        allTables = getAllTables();
        // Each menu is given its table's type name so the shared deals action can tell which table
        // it was opened on.
        tableToday.setContextMenu( makeContextMenu(TableType.Today) );
        tableTomorrow.setContextMenu( makeContextMenu(TableType.Tomorrow) );
        tableAfterTomorrow.setContextMenu( makeContextMenu(TableType.AfterTomorrow) );
    }

    /**
     * Builds one table's menu, with an Excel export of all three tables and a deals view for the
     * selected row of this menu's table.
     */
    private TableContextMenu makeContextMenu(TableType ttype) {
        final TableContextMenu ctxMenu = new TableContextMenu(ttype.name());

        final MenuItem exportToExcel = new MenuItem(bundle.getString("menu.exportExcel"));
        // The menu is hidden before the save dialog opens; the dialog title fills the table name
        // from the bundle into a format string.
        exportToExcel.setOnAction(actionEvent -> {
            ctxMenu.hide();

            String title = String.format(bundle.getString("title.saveAs.table"),
                                         bundle.getString("tab.dayPositions"));

            // The export always passes all three tables, whichever table's menu was used.
            ExcelExportHelper.exportToExcelFile(title, getMyStage(), tableToday, tableTomorrow, tableAfterTomorrow);
        });

        // Alt+F10 is set as the shortcut of the export item.
        exportToExcel.setAccelerator(new KeyCodeCombination(KeyCode.F10, KeyCombination.ALT_DOWN));

        final MenuItem showPositionDeals = new MenuItem(bundle.getString("menu.showPositionDeals"));
        showPositionDeals.setOnAction(actionEvent -> {
            ctxMenu.hide();
            TableView<DayPositionHolder> table = null;
            // The table is found through the menu that owns the clicked item rather than a
            // captured variable, so one handler serves any menu whose id is a TableType name.
            String id = ((TableContextMenu)((MenuItem)actionEvent.getSource()).getParentPopup()).getTableId();

            // valueOf throws IllegalArgumentException for an id that is not a TableType name, so
            // the default branch below is reached only if a constant is added without a case.
            TableType t = TableType.valueOf(id);

            switch (t) {
                case Today:
                    table = tableToday;
                    break;
                case Tomorrow:
                    table = tableTomorrow;
                    break;
                case AfterTomorrow:
                    table = tableAfterTomorrow;
                    break;
                default:
                    return;
            }

            final DayPositionHolder dh = table.getSelectionModel().getSelectedItem();

            // With no row selected, a deals window still opens, titled from the no-data entry and
            // with no deals added.
            if (dh == null) {
                final String title = SceneHelper.RES_BUNDLE.getString("label.no.data");

                SceneHelper.showWindow("/kz/peldarix/next/gui/tables/deals.fxml", title, "", null, true, getMyStage());
                return;
            }

            final String curr = dh.getCurrencyName();
            final Date date = dh.getSettlementPosDate();
            final String acc = dh.getAcc();
            // ищем сделки, где счет покупателя или продавца равен счету позиции, а дата исполнения равна дате позиции
            List<DealHolder> deals =
                    storage.findAll( DealHolder.class, new Predicate<DealHolder>() {
                        @Override
                        public boolean matches(DealHolder holder) {

                            // A deal matches when both its accounts are set, either one equals the
                            // position's account, and its settlement time equals the position date
                            // to the millisecond, so the two need the same time of day as well as
                            // the same day.
                            return (holder.getBuyAcc() != null && holder.getSellAcc() != null &&
                                    (holder.getBuyAcc().equals(acc) || holder.getSellAcc().equals(acc)) &&
                                    holder.getSettlementDate().getTime() == date.getTime());
                        }
                    });

            String title = "";
            // The title uses the first matching deal's instrument, taken before the filtering
            // below; with no matches it stays empty.
            if ( !deals.isEmpty() ) {
                title =
                        SceneHelper.RES_BUNDLE.getString("title.dealsFor") +
                        " " + deals.get(0).getInstr() +
                        ". " + SceneHelper.RES_BUNDLE.getString("deals.settlement.date") + ": ";
            }

            // The window subtitle uses the locale's FULL date style, which includes the year,
            // unlike the table labels.
            DateFormat newDateFormat = DateFormat.getDateInstance(DateFormat.FULL, bundle.getLocale());
            DealController dc = (DealController) SceneHelper.showWindow("/kz/peldarix/next/gui/tables/deals.fxml", title,
                                                                newDateFormat.format(date),
                                                                null,
                                                                true, getMyStage());

            // Only deals passing both checks below reach the window: swap deals are dropped, and
            // so is any deal whose instrument does not contain the position's currency in upper
            // case; a currency name usd, for example, keeps only instruments containing USD.
            for (DealHolder d : deals) {
                if (d.getDealType().equals( DealHolder.Type.SWAP_DEAL.name() )) {
                    continue;
                }

                if (!d.getInstr().contains(curr.toUpperCase())) {
                    continue;
                }

                dc.addDeal(d);
            }
        });

        ctxMenu.getItems().add(exportToExcel);
        ctxMenu.getItems().add(showPositionDeals);
        ctxMenu.setId("table-menu");
        return ctxMenu;
    }

    /**
     * The init event loads from storage only while the cache is empty, so a repeated init event
     * does not rebuild the tables; a FIX update carrying a DayPositionReport feeds that account's
     * positions in.
     */
    @Override
    public void onEvent(String eventName, Object data) {
        switch (eventName) {
            case "day_positions-table-init": //данные для таблицы еще не загружены
                if ( sortedDayPos.size() == 0 ) fillTables();
                break;
            case "FIX_EVENT":
                // Any other payload or message type is ignored.
                if (!(data instanceof FixUpdate)) {
                    return;
                }
                FixUpdate fUpdate = (FixUpdate) data;
                if (!(fUpdate.getMessage() instanceof DayPositionReport)) {
                    return;
                }

                // The update's object is taken to be the account the report belongs to; an object
                // of another type throws ClassCastException here.
                final AccountHolder acc = (AccountHolder)fUpdate.getObject();

                // The merge and table rebuild are queued on the JavaFX application thread, because
                // the tables are scene nodes and this handler is not guaranteed to run on that
                // thread.
                Platform.runLater(() -> addDayPositions(acc.getDayPositions()) );
        }
    }

    /*
     * инициализация таблиц
     * 1) получаем счета из хранилища
     * 2) позиции каждого счета передаем в addDayPositions(dayPositions)
     */
    private void fillTables() {
        // Accounts without positions are skipped; each non-empty list triggers a full rebuild, so
        // n accounts with positions give n rebuilds.
        List<AccountHolder> accs = storage.findAll(AccountHolder.class);
        if (accs != null) {
            for (AccountHolder acc : accs) {
                List<DayPositionHolder> dayPositions = acc.getDayPositions();
                if(!dayPositions.isEmpty()) addDayPositions(dayPositions);
            }
        }
    }

    /**
     * Удаляет прежнее значение позиции из дерева
     */
    private void removeSortedPosition(DayPositionHolder dp){

        // Looks only in the list for the position's own settlement time; a zeroing position with a
        // different time removes nothing.
        List<DayPositionHolder> posList = sortedDayPos.get(dp.getSettlementPosDate().getTime());
        if(posList != null){
            DayPositionHolder found = null;
            for(DayPositionHolder dpOld : posList) {
                // Matching uses DayPositionHolder.equals, the same test addToCache merges by, and
                // only the first equal entry is removed.
                if (dp.equals(dpOld)) {
                    found = dpOld;
                    break;
                }
            }
            if(found != null){
                posList.remove(found);
            }
            // An emptied date leaves the map, so it no longer takes one of the table slots in
            // fillTablesNewIds.
            if(posList.isEmpty()) sortedDayPos.remove(dp.getSettlementPosDate().getTime());
        }

    }

    /**
     * Must run on the JavaFX thread after initialize. The order of steps matters: tables are
     * cleared before their ids change, ids are set before rows are routed by id, and heights are
     * set after the rows are in.
     */
    public void addDayPositions(List<DayPositionHolder> dayPositions) {
        // With false, every attached table is emptied, the label and table in its panel are
        // removed, and its id is set to 1, so it matches no position until fillTablesNewIds gives
        // it a date.
        removeAllTables(allTables, false);

        // CACHE
        addToCache(dayPositions);

        // recreate ids of all tables according to day positions dates
        fillTablesNewIds();

        // Walks dates in ascending order; addDayPosition drops rows dated before today and rows
        // whose date got no table.
        for (List<DayPositionHolder> dpList : sortedDayPos.values()) {
            if (dpList == null) continue;
            for (DayPositionHolder dp : dpList) {
                addDayPosition( dp );
            }
        }

        // set min and max height for tables
        setNormalTablesHeight();
    }

    /**
     * recreate ids of all tables according to day positions dates,
     * the latest dates go to the last tables
     */
    private void fillTablesNewIds() {
        // After toArray the last element of the array is the latest date.
        Set<Long> keySet = sortedDayPos.keySet();
        // put day pos dates into array sorted ASC
        Long[] keyArr = new Long[keySet.size()];
        keySet.toArray(keyArr);

        // Slots are filled from the end of allTables backwards, so the latest date goes to the
        // last table. With dates A < B < C < D, D goes to index 2, C to index 1, B to index 0, and
        // A gets no table. With only A and B, index 0 keeps its previous id, which is 1 if
        // removeTable has just cleared it.
        int tablesIdx = allTables.size() - 1;

        TableView<DayPositionHolder> table;
        for (int i = keyArr.length-1; i >= 0; i--) {
            Long key = keyArr[i];
            // The break ends the walk once every table has an id, leaving the older dates unshown.
            if ( tablesIdx < 0 ) break;

            table = allTables.get(tablesIdx);

            if (table != null) {
                // The id is the date's millis in decimal; getTableDayId parses it back for
                // routing, and onChangeLocale uses it to redraw the label.
                table.setId( key.toString() );
            }

            --tablesIdx;
        }
    }

    /**
     * устанавливаем min и max высоту таблицы по количеству строк внутри таблицы
     */
    private void setNormalTablesHeight() {
        for (TableView<DayPositionHolder> table : allTables) {
            int rowSize = table.getItems().size();
            // An empty table gets only the header height; min and max are set equal, so the table
            // keeps this exact height inside its container.
            table.setMinHeight(TABLE_EMPTY_HEIGHT + (rowSize == 0 ? 0 : ROW_HEIGHT * rowSize));
            table.setMaxHeight(TABLE_EMPTY_HEIGHT + (rowSize == 0 ? 0 : ROW_HEIGHT * rowSize));
        }
    }

    /**
     * кэширует позиции по дате исполнения; нулевая позиция удаляет прежнее значение
     */
    private void addToCache(List<DayPositionHolder> dayPositions) {
        for (DayPositionHolder dp : dayPositions){
            // A zeroing position removes its earlier entry and is not cached itself, so an
            // all-zero row is never shown.
            if(isZeroingPos(dp)){
                removeSortedPosition(dp);
                continue;
            }
            // Positions are grouped by exact settlement time in millis; two positions on the same
            // day at different times land under different keys, and so in different tables.
            long key = dp.getSettlementPosDate().getTime();
            List<DayPositionHolder> posList = sortedDayPos.get(key);
            if (posList == null) {
                // если не найдена с заданной датой
                posList = new ArrayList<>();
                posList.add(dp);
                sortedDayPos.put(key, posList);

                continue;
            } else {
                boolean found = false;
                // Every cached entry equal to the new position is updated in place through update,
                // so the cached objects keep their identity; with no match, the position is
                // appended.
                for(DayPositionHolder oldPos : posList) {
                    if (oldPos.equals(dp)) {
                        oldPos.update(dp);
                        found = true;
                    }
                }
                if(!found) posList.add(dp);
            }
        }
    }

    /**
     * True when each of the five amounts is either absent or exactly zero. For example, buy 0,
     * sell absent, net 0 and both blocked amounts absent give true, while any non-zero amount,
     * such as sell 0.5, gives false.
     */
    private boolean isZeroingPos(DayPositionHolder newDayPos){

        // The has-checks guard each getter; -0.0 also counts as zero, since -0.0 == 0 holds in
        // Java.
        return ( !newDayPos.hasBuyPos() || ( newDayPos.hasBuyPos() && ((newDayPos.getBuyPos() - 0) == 0) ))
                && ( !newDayPos.hasSellPos()|| ( newDayPos.hasSellPos() && ((newDayPos.getSellPos() - 0) == 0) ))
                && ( !newDayPos.hasNetPos() || ( newDayPos.hasNetPos() && ((newDayPos.getNetPos() - 0) == 0) ))
                && ( !newDayPos.hasBuyBlockedPos()|| ( newDayPos.hasBuyBlockedPos() && ((newDayPos.getBuyBlockedPos() - 0) == 0) ))
                && ( !newDayPos.hasSellBlockedPos()||( newDayPos.hasSellBlockedPos() && ((newDayPos.getSellBlockedPos() - 0) == 0) ));
    }

    /**
     * With onlyEmpty true, only tables without rows are detached; addDayPositions passes false.
     */
    private void removeAllTables(List<TableView<DayPositionHolder>> tables, boolean onlyEmpty) {
        for (TableView<DayPositionHolder> t : tables) {
            removeTable(t, onlyEmpty);
        }
    }

    /**
     * Detaching clears the whole parent pane, so the date label that shares it goes too;
     * addDayPosition puts both back when a row arrives for that table.
     */
    private void removeTable(TableView<DayPositionHolder> table, boolean onlyEmpty) {
        // A table already detached by an earlier call has no Pane parent and is left as it is,
        // keeping its id and items.
        if ( !(table.getParent() instanceof Pane) ) return;
        Pane tablePane;
        if(onlyEmpty){
            if(table.getItems().size() == 0){
                tablePane = (Pane) table.getParent();
                tablePane.getChildren().clear();
                table.getItems().clear();
                // The placeholder 1 parses without error in getTableDayId, whereas a non-numeric
                // id would print a message and give -1.
                table.setId("1");
            }
        }else{
            tablePane = (Pane) table.getParent();
            tablePane.getChildren().clear();
            table.getItems().clear();
            table.setId("1");
        }
    }

    /**
     * Returns the date's day of year minus today's, ignoring the year: tomorrow gives 1 and
     * yesterday -1, while day 2 of the next year seen from day 365 gives 2 - 365 = -363.
     */
    public int howManyDays(Date date) {
        Calendar now = new GregorianCalendar();
        now.setTime(new Date());

        CAL.setTime(date);

        int day = CAL.get(Calendar.DAY_OF_YEAR);

        return day - now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Routes one position to the table whose id equals its settlement time, shows that table and
     * its date label in their panel, and appends the row; positions before today, or with no table
     * holding their date, are dropped.
     */
    public void addDayPosition(DayPositionHolder dayPos) {
        Date settDate = dayPos.getSettlementPosDate();//дата исполнения обязательств по сделке

        // Compares year and day-of-year. A position whose settlement day is before today is not
        // displayed.
        if (isOldPosition(settDate)) {
            return; //если дата обязательств по сделке меньше текущей даты
        }

        long date = settDate.getTime();
        String settlDate = dateFormat.format(dayPos.getSettlementPosDate());

        // The ids compared here come from fillTablesNewIds, so a table is picked by date order
        // among the cached dates; its field name does not bind it to today or tomorrow.
        if (getTableDayId(tableToday) == date) {
            labelToday.setText( settlDate );
            // The contains checks are needed because later rows for the same date come through
            // here again, and adding a node already in a children list throws in JavaFX.
            if ( !panelToday.getChildren().contains(labelToday) ) {
                panelToday.getChildren().add(labelToday);
            }
            if ( !panelToday.getChildren().contains(tableToday) ) {
                panelToday.getChildren().add(tableToday);
                // Padding is set only when the table is put back, which happens with the first row
                // for that date.
                panelToday.setPadding(PADDING);
            }

            tableToday.getItems().add(dayPos);
        }
        else if(getTableDayId(tableTomorrow) == date) {
            if ( !panelTomorrow.getChildren().contains(labelTomorrow) ) {
                panelTomorrow.getChildren().add(labelTomorrow);
            }
            labelTomorrow.setText(settlDate);
            if ( !panelTomorrow.getChildren().contains(tableTomorrow) ) {
                panelTomorrow.getChildren().add(tableTomorrow);
                panelTomorrow.setPadding(PADDING);
            }
            tableTomorrow.getItems().add(dayPos);
        }

        // This test stands outside the chain above, but the ids set in one fillTablesNewIds pass
        // are distinct map keys, so at most one of these tables takes the row.
        if(getTableDayId(tableAfterTomorrow) == date) {
            if ( !panelAfterTomorrow.getChildren().contains(labelAfterTomorrow) ) {
                panelAfterTomorrow.getChildren().add(labelAfterTomorrow);
            }
            labelAfterTomorrow.setText(settlDate);
            if ( !panelAfterTomorrow.getChildren().contains(tableAfterTomorrow) ) {
                panelAfterTomorrow.getChildren().add(tableAfterTomorrow);
                panelAfterTomorrow.setPadding(PADDING);
            }
            tableAfterTomorrow.getItems().add(dayPos);
        }
    }

    private boolean isOldPosition(Date settDate){
        CAL.setTime( new Date() );
        // Compares whole days in the default time zone as year * 1000 + day of year; because a day
        // of year never exceeds 366, this orders days across years. The last day of year Y gives
        // Y*1000 + 365 and the first day of Y+1 gives (Y+1)*1000 + 1, which is larger. A
        // settlement later today is not old.
        int dayNow = CAL.get(Calendar.YEAR) * 1000 + CAL.get(Calendar.DAY_OF_YEAR);
        CAL.setTime(settDate);
        int settlDaty = CAL.get(Calendar.YEAR) * 1000 + CAL.get(Calendar.DAY_OF_YEAR);// date on saved position
        return dayNow > settlDaty;
    }

    private void addTableItem(TableView<DayPositionHolder> table, DayPositionHolder dayPos) {
        table.getItems().add(dayPos);
    }

    private void addTableItems(TableView<DayPositionHolder> table, List<DayPositionHolder> dayPositions) {
        for(DayPositionHolder dayPos : dayPositions) {
            addTableItem(table, dayPos);
        }
    }

    /**
     * The row count is read before clearing, so the min height drops by 30 pixels per removed row,
     * and the max height follows the new min.
     */
    private void clearTableItems(TableView<DayPositionHolder> table) {
        table.setMinHeight(table.getMinHeight()-table.getItems().size()*30);
        table.setMaxHeight(table.getMinHeight());
        table.getItems().clear();
    }

    // returns index of the last table (today = 0, tomorrow = 1, after tomorrow = 2)
    // whose date is earlier than the position date, or -1
    private int getPosition(DayPositionHolder dayPos){
        Date date;
        Calendar oldCal;
        // The labels carry no year, so parsed dates fall in a default year and only the day of
        // year is compared; each label that parses and is earlier overwrites the result, so the
        // last such table wins.
        Calendar newCal = Calendar.getInstance();
        newCal.setTime(dayPos.getSettlementPosDate());
        int result = -1;
        try {
            // An empty label means that table has never shown a date, and it is skipped.
            if(!labelToday.getText().equals("")){
                date = dateFormat.parse(labelToday.getText());
                oldCal  = Calendar.getInstance();
                oldCal.setTime(date);
                if(newCal.get(Calendar.DAY_OF_YEAR) > oldCal.get(Calendar.DAY_OF_YEAR)){  result = 0;}
            }

            if(!labelTomorrow.getText().equals("")){
                date = dateFormat.parse(labelTomorrow.getText());
                oldCal  = Calendar.getInstance();
                oldCal.setTime(date);
                if(newCal.get(Calendar.DAY_OF_YEAR) > oldCal.get(Calendar.DAY_OF_YEAR)){  result = 1;}
            }

            if(!labelAfterTomorrow.getText().equals("")){
                date = dateFormat.parse(labelAfterTomorrow.getText());
                oldCal  = Calendar.getInstance();
                oldCal.setTime(date);
                if(newCal.get(Calendar.DAY_OF_YEAR) > oldCal.get(Calendar.DAY_OF_YEAR)){  result = 2;}
            }
        } catch (ParseException e) {
            // A label that does not parse with the current format ends the checks, and the result
            // found so far is returned.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Finds the first shown row with the given account and currency whose settlement day of year
     * matches, searching today, tomorrow and after-tomorrow rows in that order. The year is not
     * compared, acc must not be null since its equals is called, and null means no match.
     */
    private DayPositionHolder getPosition(String acc, String currName, Date settlDate) {
        ObservableList<DayPositionHolder> dayPositions = getAllPositions();

        Calendar newCal = Calendar.getInstance();
        newCal.setTime(settlDate);

        for(DayPositionHolder dayPos : dayPositions) {
            Calendar oldCal = Calendar.getInstance();
            oldCal.setTime(dayPos.getSettlementPosDate());

            if(    acc.equals(dayPos.getAcc())
                && dayPos.getCurrencyName().equals(currName)
                && newCal.get(Calendar.DAY_OF_YEAR)==oldCal.get(Calendar.DAY_OF_YEAR)) {
                return dayPos;
            }
        }
        return null;
    }

    /**
     * Like the search above, but also returns the table that holds the row; only tables currently
     * attached under tablePanel are searched, because getAllTables walks the live scene graph.
     */
    private PosAndTableItem getPositionAndTable(String acc, String currName, Date settlDate) {
        Calendar newCal = Calendar.getInstance();
        newCal.setTime(settlDate);
        // This local list shadows the allTables field, which was fixed in initialize.
        List <TableView<DayPositionHolder>> allTables = getAllTables();
        for(TableView<DayPositionHolder> tbl : allTables) {
            for (DayPositionHolder dayPos : tbl.getItems()) {
                Calendar oldCal = Calendar.getInstance();
                oldCal.setTime(dayPos.getSettlementPosDate());

                if(    acc.equals(dayPos.getAcc())
                        && dayPos.getCurrencyName().equals(currName)
                        && newCal.get(Calendar.DAY_OF_YEAR)==oldCal.get(Calendar.DAY_OF_YEAR)) {
                    return new PosAndTableItem(tbl, dayPos);
                }
            }
        }
        return null;
    }

    /**
     * Collects TableView leaves of a depth-first walk of tablePanel in child order; the walk
     * descends only into Pane nodes, so a table inside a non-Pane container such as a ScrollPane
     * is not collected.
     */
    private List<TableView<DayPositionHolder>> getAllTables() {
        List<TableView<DayPositionHolder>> allTables = new ArrayList<>();
        TableView<DayPositionHolder> tab;
        List<Node> allChildren = getAllChildren(tablePanel);
        for(Node n : allChildren) {
            // The cast is unchecked; every TableView found is assumed to hold DayPositionHolder
            // rows.
            if(n instanceof TableView){
                tab = (TableView<DayPositionHolder>) n;
                allTables.add(tab);
            }
        }
        return allTables;
    }

    private Label getMyLabel(TableView table) {
        if(table == null) return null;

        Parent p = table.getParent();

        if(p instanceof Pane){
            Pane panel = (Pane)p;
            List<Node> allChildren = getAllChildren(panel);
            System.out.println(allChildren.size());
        }
        return null;
    }

    /**
     * Returns the non-Pane descendants of pane, depth first; Pane nodes themselves never appear in
     * the result, and an empty pane gives an empty list.
     */
    private List<Node> getAllChildren(Pane pane){
        List<Node> allChild = new ArrayList<>();
        if(pane.getChildren() != null){
            if(pane.getChildren().size()>0){
                for(Node n : pane.getChildren()){
                    if(n instanceof Pane)
                        allChild.addAll(getAllChildren((Pane)n));
                    else allChild.add(n);
                }
            }
        }
        return allChild;
    }

    /**
     * A new list, so changing it does not touch the tables; rows keep the order today, tomorrow,
     * after tomorrow.
     */
    private ObservableList<DayPositionHolder> getAllPositions() {
        ObservableList<DayPositionHolder> dayPositions =
                FXCollections.observableList( new ArrayList<DayPositionHolder>());
        dayPositions.addAll(tableToday.getItems());
        dayPositions.addAll(tableTomorrow.getItems());
        dayPositions.addAll( tableAfterTomorrow.getItems() );
        return dayPositions;
    }

    /**
     * Needs mainPane in a scene shown in a Stage: before that, getScene() is null and this throws
     * NullPointerException, and a window that is not a Stage throws ClassCastException.
     */
    private Stage getMyStage() {
        return (Stage) mainPane.getScene().getWindow();
    }

    /**
     * Writes the window position and size as attribute strings, then adds a child element for each
     * table that has rows, named table_T0, table_T1 or table_T2.
     */
    @Override
    public Element serialize() {

        // Covers a scene that is not yet in a window.
        Stage stage = getMyStage();
        if (stage == null) {
            return null;
        }

        String width  = Double.toString(stage.getWidth());
        String height = Double.toString(stage.getHeight());
        String x = Double.toString(stage.getX());
        String y = Double.toString(stage.getY());

        Element el = new Element(XML_NAME);
        el.setAttribute(XML_X, x);
        el.setAttribute(XML_Y, y);
        el.setAttribute(XML_WIDTH, width);
        el.setAttribute(XML_HEIGHT, height);

        if ( !tableToday.getItems().isEmpty() ) {
            el.addContent( serializeTable(tableToday, XML_TABLE_T0) );
        }
        if ( !tableTomorrow.getItems().isEmpty() ) {
            el.addContent( serializeTable(tableTomorrow, XML_TABLE_T1) );
        }
        if ( !tableAfterTomorrow.getItems().isEmpty() ) {
            el.addContent( serializeTable(tableAfterTomorrow, XML_TABLE_T2) );
        }

        return el;
    }

    /**
     * Reads the child element of win named after this controller, not win itself, and restores
     * only the window bounds; a missing attribute falls back to x 0, y 0, width 200 or height 250.
     */
    @Override
    public void deserialize(Element win) {
        if (win == null) {
            return;
        }
        Element el = win.getChild( XML_NAME );

        if (el == null) {
            return;
        }

        Attribute xAtt = el.getAttribute(XML_X);
        Attribute yAtt = el.getAttribute(XML_Y);
        Attribute widthAtt  = el.getAttribute(XML_WIDTH);
        Attribute heightAtt = el.getAttribute(XML_HEIGHT);

        final String x      = xAtt != null     ? xAtt.getValue()     : "0";
        final String y      = yAtt != null     ? yAtt.getValue()     : "0";
        final String width  = widthAtt != null ? widthAtt.getValue() : "200";
        final String height = heightAtt != null? heightAtt.getValue(): "250";

        Stage stage = getMyStage();
        if (stage != null) {
            // A value that is not a number makes parseDouble throw NumberFormatException, leaving
            // the bounds only partly applied.
            stage.setWidth(Double.parseDouble(width));
            stage.setHeight(Double.parseDouble(height));
            double xDbl = Double.parseDouble(x);
            double yDbl = Double.parseDouble(y);
            // If either coordinate is negative, both are reset; for example, x -8 and y 120 put
            // the window at 0, 0.
            if (xDbl < 0 || yDbl < 0) {
                xDbl = 0;
                yDbl = 0;
            }
            stage.setX( xDbl );
            stage.setY( yDbl );
        }
    }

    /**
     * Delegates to the shared serializer; serialize calls it once for each non-empty table.
     */
    public Element serializeTable(TableView<DayPositionHolder> table, String elName) {
        return XmlTableSerializer.serializeTable(table, elName);
    }

    /**
     * Replaces the table's columns with those built from the element; the header menu is rebuilt
     * because the column set has changed.
     */
    private void deserializeTable(TableView<DayPositionHolder> table, Element el) {
        if (table == null || el == null) {
            return;
        }

        ObservableList<? extends TableColumn<DayPositionHolder,?>> xmlColumns =
                XmlTableSerializer.deserializeColumns(table, el);

        table.getColumns().setAll(xmlColumns);

        // The sort order comes from a no-argument call made right after deserializeColumns; an
        // empty order leaves the table's current sorting in place.
        ObservableList<? extends TableColumn<DayPositionHolder,?>> xmlSortOrder =
                XmlTableSerializer.getXmlSortOrder();

        if (!xmlSortOrder.isEmpty()) {
            table.getSortOrder().clear();
            table.getSortOrder().addAll(xmlSortOrder);
        }
        HeaderContextMenu.createHeaderContextMenu(table);
    }

    /**
     * The new bundle is stored at once, so context menu actions started after this use its
     * strings, while the visible updates wait for the JavaFX thread; the menu item texts were
     * fixed when the menus were built and are not changed here.
     */
    @Override
    public void onChangeLocale(final ResourceBundle bundle) {

        // сохраняем новый бандл в поле класса
        this.bundle = bundle;

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // In each table only the currency and the five amount columns get new titles; the
                // account and member name headers keep their text.
                getMyStage().setTitle(bundle.getString("title.dayPositions"));

                // table today
                currencyNameT0.setText( bundle.getString("dayPosition.currency"  ) );
                buyPosT0.setText(       bundle.getString("dayPosition.buyPos"    ) );
                sellPosT0.setText(      bundle.getString("dayPosition.sellPos"   ) );
                netPosT0.setText(       bundle.getString("dayPosition.netPos"    ) );
                buyBlockedPosT0.setText( bundle.getString("dayPosition.buyBlockedPos"    ) );
                sellBlockedPosT0.setText( bundle.getString("dayPosition.sellBlockedPos"    ) );

                // table tomorrow
                currencyNameT1.setText( bundle.getString("dayPosition.currency"  ) );
                buyPosT1.setText(       bundle.getString("dayPosition.buyPos"    ) );
                sellPosT1.setText(      bundle.getString("dayPosition.sellPos"   ) );
                netPosT1.setText(       bundle.getString("dayPosition.netPos"    ) );
                buyBlockedPosT1.setText( bundle.getString("dayPosition.buyBlockedPos"    ) );
                sellBlockedPosT1.setText( bundle.getString("dayPosition.sellBlockedPos"    ) );

                // table afterTomorrow
                currencyNameT2.setText( bundle.getString("dayPosition.currency"  ) );
                buyPosT2.setText(       bundle.getString("dayPosition.buyPos"    ) );
                sellPosT2.setText(      bundle.getString("dayPosition.sellPos"   ) );
                netPosT2.setText(       bundle.getString("dayPosition.netPos"    ) );
                buyBlockedPosT2.setText( bundle.getString("dayPosition.buyBlockedPos"    ) );
                sellBlockedPosT2.setText( bundle.getString("dayPosition.sellBlockedPos"    ) );

                // Each label is re-formatted with the new format from its table's id, the
                // settlement date in millis that the label was written from (the label text has
                // no year, so it cannot be parsed back to the date).
                DateFormat newDateFormat = new SimpleDateFormat("dd MMMM, EEEE", bundle.getLocale());

                // A label that is still empty has never shown a date and stays blank.
                if(!labelToday.getText().equals("")){
                    Date date = new Date(getTableDayId(tableToday));
                    labelToday.setText( newDateFormat.format(date) );
                }
                if(!labelTomorrow.getText().equals("")){
                    Date date = new Date(getTableDayId(tableTomorrow));
                    labelTomorrow.setText( newDateFormat.format(date) );
                }
                if(!labelAfterTomorrow.getText().equals("")){
                    Date date = new Date(getTableDayId(tableAfterTomorrow));
                    labelAfterTomorrow.setText( newDateFormat.format(date) );
                }
                // The field is swapped only after the labels are redrawn; later addDayPosition and
                // getPosition calls then format and parse in the new locale.
                dateFormat = newDateFormat;

            }
        });
    }

    /**
     * parses the table id (settlement date in millis)
     * @param tableView
     * @return id as long, or -1 if the id is not a number
     */
    private long getTableDayId(TableView tableView) {
        // Long.parseLong also throws NumberFormatException for a null id, so a table with no id
        // gives -1 as well.
        try {
            return Long.parseLong( tableView.getId() );
        } catch (NumberFormatException nu) {
            System.out.println("id on field is not long format");
            // A return of -1 matches no settlement time in addDayPosition.
            return -1;
        }
    }

    /**
     * Pairs a found row with the table that shows it, as returned by getPositionAndTable.
     */
    private static class PosAndTableItem {
        private final TableView<DayPositionHolder> table;
        private final DayPositionHolder position;

        private PosAndTableItem(TableView<DayPositionHolder> table, DayPositionHolder position) {
            this.table = table;
            this.position = position;
        }

        public TableView<DayPositionHolder> getTable() {
            return table;
        }

        public DayPositionHolder getPosition() {
            return position;
        }
    }
}
