/*
 * Drives a JavaFX table of deals. initialize picks the visible columns by whether the terminal
 * runs as an operator and whether a broker ID is set, binds each column to a DealHolder property
 * with a cell type, builds the header visibility menu and the row context menu, and wires a
 * keyboard-toggled text filter. Deals arrive through onEvent: a table-init event loads stored
 * deals, FIX trade reports are handled one by one on a background thread, and incoming deals are
 * merged or added on the FX thread. Every onEvent call also queues a title update with the deal
 * count, and serialize/deserialize keep the column layout under one XML element.
 */
package kz.peldarix.next.gui.tables;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import kz.peldarix.fix.ExecType;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.forms.MainController;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.helpers.TableUtil;
import kz.peldarix.next.gui.tables.cells.DateCell;
import kz.peldarix.next.gui.tables.cells.DealTypeCell;
import kz.peldarix.next.gui.tables.cells.IntegerCell;
import kz.peldarix.next.gui.tables.cells.LongCell;
import kz.peldarix.next.gui.tables.cells.PriceCell;
import kz.peldarix.next.gui.tables.cells.SideCell;
import kz.peldarix.next.gui.tables.cells.TextCell;
import kz.peldarix.next.gui.tables.cells.VolumeCell;
import kz.peldarix.next.gui.xml.XmlTableSerializer;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.FixUpdate;
import kz.peldarix.next.utils.FilterHelper;
import kz.peldarix.next.utils.excel.ExcelExportHelper;

import org.jdom2.Element;

public class DealController  extends AbstractDealController {

    private Menu menuSort;

    ResourceBundle bundle;
    private Executor executor;
    /**
     * Read once, when the controller is constructed, from the TradeClient singleton; a broker ID
     * that appears later does not change the column layout chosen in initialize.
     */
    private boolean isBroker = TradeClient.getInstance().getbrokerID() != null;

    /**
     * These four are created in makeContextMenu, so updateToggle must not be called before
     * initialize has run or it will throw a NullPointerException.
     */
    private ToggleGroup toggleGroup;
    private RadioMenuItem currentSession;
    private RadioMenuItem currentDay;
    private RadioMenuItem allPeriod;

    /**
     * serialize writes under this name and deserialize looks up a child with the same name, so
     * both must keep using this one constant.
     */
    private static final String XML_NAME = "deal_controller";

    public void initialize(URL url, ResourceBundle bundle) {
        this.bundle = bundle;

        // A single worker thread runs queued FIX updates one at a time in arrival order, so the
        // duplicate-key check and the add for one report finish before the next report starts.
        executor = Executors.newSingleThreadExecutor();

        // The synchronized wrapper puts a lock around each single call on the list; a sequence of
        // calls, such as a check followed by an add, is not atomic as a whole.
        table.setItems(FXCollections.synchronizedObservableList(FXCollections.observableList(new ArrayList<DealHolder>())));

        table.setPlaceholder(new Text(bundle.getString("table.no-content")));

        // container for columns to context menu
        List<TableColumn> colsToContMenu = new ArrayList<>();

        // Operators see both sides of a deal (sell and buy account, user and order serial), so the
        // one-sided columns are removed; other users get the one-sided columns and the two-sided
        // account and user columns are removed. Columns that are not bound must be removed, or
        // they would show up empty.
        if(TerminalConfig.getInstance().isOperator()) {

            TableUtil.installColumn(sellAcc, "sellAcc", TextCell.class);
            TableUtil.installColumn(buyAcc, "buyAcc", TextCell.class);
            TableUtil.installColumn(sellUserName, "sellUserName", TextCell.class);
            TableUtil.installColumn(buyUserName, "buyUserName", TextCell.class);

            // The comparator replaces the default ordering used when the user sorts by these
            // columns.
            buyOrdId.setComparator(new SerialComparator());
            sellOrdId.setComparator(new SerialComparator());
            TableUtil.installColumn(buyOrdId, "buyOrderSerial", TextCell.class);
            TableUtil.installColumn(sellOrdId, "sellOrderSerial", TextCell.class);

            colsToContMenu.add(sellAcc);
            colsToContMenu.add(buyAcc);
            colsToContMenu.add(sellUserName);
            colsToContMenu.add(buyUserName);
            colsToContMenu.add(buyOrdId);
            colsToContMenu.add(sellOrdId);

            table.getColumns().remove(accName);
            table.getColumns().remove(traderName);
            table.getColumns().remove(orderId);
            table.getColumns().remove(side);
        } else{
            TableUtil.installColumn(accName, "accName", TextCell.class);
            TableUtil.installColumn(traderName, "buyUserName", TextCell.class);
            TableUtil.installColumn(side, "side", SideCell.class);
            TableUtil.installColumn(orderId, "buyOrderSerial", TextCell.class); /// нужно проверить

            // Chooses, for non-operators, between the single orderId column and the separate buy
            // and sell order columns.
            installColumnsForBroker();

            colsToContMenu.add(accName);
            colsToContMenu.add(traderName);
            colsToContMenu.add(side);
            colsToContMenu.add(orderId);

            table.getColumns().remove(sellAcc);
            table.getColumns().remove(buyAcc);
            table.getColumns().remove(buyUserName);
            table.getColumns().remove(sellUserName);
        }

        // Columns from here on are bound in every mode.
        TableUtil.installColumn(dealSerial, "serial", TextCell.class);
        dealSerial.setComparator(new SerialComparator());
        TableUtil.installColumn(number, "number", IntegerCell.class);
        TableUtil.installColumn(instr, "instr", TextCell.class);
        TableUtil.installColumn(creationTime, "creationTime", DateCell.class);
        TableUtil.installColumn(price, "price", PriceCell.class);
        TableUtil.installColumn(qty, "qty", LongCell.class);
        TableUtil.installColumn(cashQty, "cashQty", VolumeCell.class);
        TableUtil.installColumn(settlementDate, "settlementDate", DateCell.class);
        TableUtil.installColumn(dealType, "dealType", DealTypeCell.class);
        TableUtil.installColumn(sessionId, "sessionId", IntegerCell.class);

        colsToContMenu.add(dealSerial);
        colsToContMenu.add(number);
        colsToContMenu.add(instr);
        colsToContMenu.add(creationTime);
        colsToContMenu.add(price);
        colsToContMenu.add(qty);
        colsToContMenu.add(cashQty);
        colsToContMenu.add(settlementDate);
        colsToContMenu.add(dealType);
        colsToContMenu.add(sessionId);

        // create header context menu
        colsToContMenu = HeaderContextMenu.sortColumns(colsToContMenu, table);
        HeaderContextMenu.createHeaderContextMenu(table, colsToContMenu);

        table.setContextMenu(makeContextMenu());

        bindTableFilter();

        scrollToLastDeal();
    }

    /**
     * Broker users get the buy and sell order serial columns in place of orderId. Everyone else
     * keeps the orderId bound in initialize, and the two-sided columns are removed.
     */
    private void installColumnsForBroker() {
        if (isBroker) {
            TableUtil.installColumn(buyOrdId, "buyOrderSerial", TextCell.class);
            TableUtil.installColumn(sellOrdId, "sellOrderSerial", TextCell.class);

            table.getColumns().remove(orderId);
        } else {
            table.getColumns().remove(buyOrdId);
            table.getColumns().remove(sellOrdId);
        }

    }

    private void bindTableFilter() {

        // Escape hides a visible filter pane and clears its text. The find key combination toggles
        // the pane, and focus moves to the text field only when the pane is shown.
        tablePane.setOnKeyPressed(ke -> {
            if (ke.getCode() == KeyCode.ESCAPE) {
                if (filterPane.isVisible()) {
                    filterPane.setVisible(false);
                    txtField.setText("");
                }
            } else if (SceneHelper.KEY_FIND.match(ke)) {
                if (filterPane.isVisible()) {
                    filterPane.setVisible(false);
                } else {
                    filterPane.setVisible(true);
                    txtField.requestFocus();
                }
            }
        });
        // Binding managed to visible means a hidden pane also takes no layout space, so the table
        // fills the freed area.
        filterPane.managedProperty().bind(filterPane.visibleProperty());
        filterPane.setVisible(false);

        // A deal matches when its string form, built with the current bundle, contains the typed
        // text regardless of case. For example, typing "abc" matches a row whose text contains
        // "ABC". The bundle field is read on every check, so the text follows a locale change.
        FilterHelper.setFilter(table, txtField, masterData, new FilterHelper.AbstractFilter<DealHolder>() {
            @Override
            public boolean filter(DealHolder comparedItem, String template) {
                return comparedItem.getString(bundle).toLowerCase().contains(template.toLowerCase());
            }
        });
    }

    @Override
    public void onEvent(String eventName, Object data) {
        switch (eventName) {
            case "deals-table-init":
                fillTable();
                break;
            case "FIX_EVENT":
                // Work runs on the single executor thread. Messages that are not ExecutionReports,
                // exec types other than TRADE, and deals with a null key are dropped. A deal is
                // added only when no deal with the same key exists, so repeated reports for one
                // deal add one row.
                if (data instanceof FixUpdate) {
                    executor.execute(() -> {
                        FixUpdate fUpdate = (FixUpdate) data;
                        if (fUpdate.getMessage() instanceof ExecutionReport) {
                            ExecutionReport exec = (ExecutionReport) fUpdate.getMessage();
                            if(exec.getExecType() != ExecType.TRADE){
                                return;
                            }
                            // The cast requires the update's object to be a DealHolder whenever
                            // the message is a trade report; any other type throws inside the
                            // executor task.
                            DealHolder newDeal = (DealHolder) fUpdate.getObject();
                            if(newDeal.getKey()==null){
                                return;
                            }
                            DealHolder deal = getDeal(newDeal.getKey());
                            if (deal == null) {
                                addWithSortToTable(newDeal);
                            }
                            scrollToLastDeal();
                        }
                    });
                }
                break;
            // Handled on the FX thread. When QuickFixClient.isMD() is false, a deal whose key
            // already exists is merged into the existing one through collapseDeal. When it is
            // true, every incoming deal is added, even one with a key already present. Data that
            // is not a DealHolder is ignored.
            case "incoming-deal":
                Platform.runLater(() -> {
                    if (data instanceof DealHolder) {
                        DealHolder newDeal = (DealHolder) data;
                        if (!QuickFixClient.isMD()) {
                            DealHolder deal = getDeal(newDeal.getKey());
                            if (deal != null) {
                                deal.collapseDeal(newDeal);
                            } else {
                                addWithSortDeal(newDeal);
                            }
                        } else {
                            addWithSortDeal(newDeal);
                        }
                    }

                });
                break;
        }

        // This runs for every event name, including unknown ones. The title is the localized deals
        // title, then ": " and the count, e.g. "<title>: 12". The FIX path adds its deal later on
        // the executor, so this count can be taken before that deal is added.
        Platform.runLater(() -> {if(getMyStage()!=null) getMyStage().setTitle(bundle.getString("title.deals") + ": " + masterData.size());});
    }

    private void scrollToLastDeal() {}

    /**
     * Loads from storage only while masterData is empty, so a repeated init event does nothing
     * once rows exist. A null result from storage is skipped, and stored deals whose key is
     * already present are not added twice.
     */
    @Override
    void fillTable() {
        if (masterData.size() == 0) {
            List<DealHolder> dealList = storage.findAll(DealHolder.class);
            if (dealList != null) {
                for (DealHolder dl : dealList) {
                    DealHolder deal = getDeal(dl.getKey());
                    if (deal == null) {
                        addWithSortDeal(dl);
                    }
               }
            }
        }
    }

    private void sortDealsByTime() {
        if (masterData.size() > 0) {
            Collections.sort(masterData, DEAL_TIME_COMPARATOR);
        }
    }

    /**
     * Builds three period radio items in one toggle group, each calling updateTable with its
     * period, and preselects the all-period item. Only the Excel export item, reachable with
     * Alt+F10, is put in the returned menu; the radio items stay reachable through the fields for
     * updateToggle.
     */
    private ContextMenu makeContextMenu() {
        ContextMenu ctxMenu = new ContextMenu();
        toggleGroup = new ToggleGroup();

        currentSession = new RadioMenuItem(bundle.getString("menu.sort.currentSession"));
        currentSession.setToggleGroup(toggleGroup);
        currentSession.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                updateTable(MainController.OrdersDealsSortTypes.CURRENT_SESSION);
            }
        });

        currentDay = new RadioMenuItem(bundle.getString("menu.sort.currentDay"));
        currentDay.setToggleGroup(toggleGroup);
        currentDay.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                updateTable(MainController.OrdersDealsSortTypes.CURRENT_DAY);
            }
        });

        allPeriod = new RadioMenuItem(bundle.getString("menu.sort.allPeriod"));
        allPeriod.setToggleGroup(toggleGroup);
        allPeriod.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                updateTable(MainController.OrdersDealsSortTypes.ALL_PERIOD);
            }
        });

        toggleGroup.selectToggle(allPeriod);

        MenuItem exportToExcel = new MenuItem(bundle.getString("menu.exportExcel"));
        exportToExcel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // The deals tab name is inserted into the localized save-as title pattern.
                String title = String.format(bundle.getString("title.saveAs.table"), bundle.getString("tab.deals"));
                ExcelExportHelper.exportToExcelFile(title, DealController.this.getMyStage(), table);
            }
        });

        exportToExcel.setAccelerator(new KeyCodeCombination(KeyCode.F10, KeyCombination.ALT_DOWN));
        ctxMenu.setId("table-menu");
        ctxMenu.getItems().addAll(exportToExcel);
        return ctxMenu;

    }

    /**
     * Any sort type without its own case falls back to the all-period item.
     */
    public void updateToggle(MainController.OrdersDealsSortTypes sortType){
        switch (sortType) {
            case ALL_PERIOD:
                toggleGroup.selectToggle(allPeriod);
                break;
            case CURRENT_SESSION:
                toggleGroup.selectToggle(currentSession);
                break;
            case CURRENT_DAY:
                toggleGroup.selectToggle(currentDay);
                break;
            default:
                toggleGroup.selectToggle(allPeriod);
                break;
        }
    }

    @Override
    public Element serialize() {
        Element el = XmlTableSerializer.serializeTable(table, XML_NAME);

        if(el != null){
            return el;
        }
        return null;
    }

    /**
     * Returns null until the table is part of a scene. The window is cast to Stage, so the table
     * must be shown in a Stage and not in some other Window type.
     */
    public Stage getMyStage() {
        return table.getScene() != null ? (Stage) table.getScene().getWindow() : null;
    }

    /**
     * A null root, or a root without the deal_controller child, leaves the layout as it is. The
     * restore is queued on the FX thread because it changes live table columns.
     */
    @Override
    public void deserialize(Element win) {
        if(win == null){
            return;
        }
        final Element el = win.getChild(XML_NAME);
        if(el != null){
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    XmlTableSerializer.deserializeTable(table, el);

                    // отсортировать колонки
                    ObservableList<? extends TableColumn<DealHolder,?>> xmlSortOrder = XmlTableSerializer.getXmlSortOrder();
                    if(!xmlSortOrder.isEmpty()){
                        table.getSortOrder().clear();
                        table.getSortOrder().addAll(xmlSortOrder);
                    }

                    // Rebuilds one shared menu from the table's columns in their current order. It
                    // replaces the menus set in initialize on every column that is not
                    // always-visible.
                    HeaderContextMenu.createHeaderContextMenu(table);

                }
            });
        }
    }

    /**
     * The new bundle is stored, so later titles and filter matching use it, and the title is
     * refreshed at once.
     */
    @Override
    public void onChangeLocale(ResourceBundle bundle){
        super.onChangeLocale(bundle);
        this.bundle = bundle;
        Platform.runLater(() -> {if(getMyStage()!=null) getMyStage().setTitle(bundle.getString("title.deals") + ": " + masterData.size());});
    }

}
