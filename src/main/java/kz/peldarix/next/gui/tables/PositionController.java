/*
 * Shows every account position in a JavaFX table and keeps the rows current from FIX updates
 * published on the trading client's event bus. initialize binds the columns, wires the filter bar
 * and loads rows from storage. Each later update goes through a single-thread executor to the FX
 * thread: position reports add or merge rows, market-data refreshes recompute row ratings,
 * execution reports feed per-account, per-symbol deal statistics that are copied into rows, and
 * security status messages clear those statistics. masterData, dealStatistics and positionNumber
 * are shared by all these paths. The context menu opens order forms or exports the table, and the
 * column layout is saved and restored as XML.
 */
package kz.peldarix.next.gui.tables;

import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.extend.PosKeyType;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.fix.messages.MDIncRefresh;
import kz.peldarix.fix.messages.PositionReport;
import kz.peldarix.fix.messages.SecurityStatus;
import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.gui.ChangeLocaleListener;
import kz.peldarix.next.gui.forms.orders.OrderFormController;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.helpers.TableUtil;
import kz.peldarix.next.gui.tables.cells.DefaultCell;
import kz.peldarix.next.gui.tables.cells.DoubleCell;
import kz.peldarix.next.gui.tables.cells.IntegerCell;
import kz.peldarix.next.gui.tables.cells.LongCell;
import kz.peldarix.next.gui.tables.cells.PositionTextCell;
import kz.peldarix.next.gui.tables.cells.PositionTypeCell;
import kz.peldarix.next.gui.tables.cells.PriceCell;
import kz.peldarix.next.gui.tables.cells.TextCell;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.gui.xml.XmlSerializer;
import kz.peldarix.next.gui.xml.XmlTableSerializer;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.DealsQtysHolder;
import kz.peldarix.next.model.domain.FixUpdate;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.PositionHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.utils.FilterHelper;
import kz.peldarix.next.utils.excel.ExcelExportHelper;

import org.apache.log4j.Logger;
import org.jdom2.Element;

public class PositionController implements Initializable, EventBus.Listener, XmlSerializable, ChangeLocaleListener {

    /**
     * Compared case-insensitively by SymbolCell to choose a row id, so a row whose symbol is "kzt"
     * gets the id "position-kzt".
     */
    public static final String MONEY_SYMBOL = "KZT";

    public final static String LEG_DEAL = "SWAP_LEG_DEAL";
    /**
     * LEG_DEAL сделка SWAP ногой.
     */
    public final static String SWAP_LEG_DEAL = "SWAP_LEG_DEAL";




    @FXML
    public TableColumn<PositionHolder, Double> guarantee;
    @FXML
    private TableColumn<PositionHolder, Integer> dealsQnt;

    @FXML
    private TableColumn<PositionHolder, Long> net;

    @FXML
    private TableColumn<PositionHolder, Double> netVol;

    @FXML
    private TableColumn<PositionHolder, PosKeyType> type;
    @FXML
    private TableView<PositionHolder> table;
    @FXML
    private TableColumn<PositionHolder, Integer> number;
    @FXML
    private TableColumn<PositionHolder, String> symbol;
    @FXML
    private TableColumn<PositionHolder, String> account;
    @FXML
    private TableColumn<PositionHolder, Long> blocked;
    @FXML
    private TableColumn<PositionHolder, Long> planned;
    @FXML
    private TableColumn<PositionHolder, Long> current;
    @FXML
    private TableColumn<PositionHolder, Double> avgBuy;
    @FXML
    private TableColumn<PositionHolder, Double> avgSell;
    @FXML
    private TableColumn<PositionHolder, Long> buyPos;
    @FXML
    private TableColumn<PositionHolder, Long> sellPos;

    @FXML
    private HBox filterPane;

    @FXML
    private BorderPane tablePane;

    @FXML
    private TextField txtField;

    /**
     * Source list for the table. FilterHelper is given this list, and every lookup, rating pass
     * and row count in this class reads it.
     */
    private ObservableList<PositionHolder> masterData = FXCollections.observableArrayList();

    /**
     * A single worker, so FIX updates are queued to the FX thread in the order they arrive. It is
     * shut down when the table's window closes.
     */
    private final ExecutorService executor;
    private boolean posMainRequested = false;
    /**
     * Shared store that holds accounts, instruments and deals. Ratings, statistics and order forms
     * look up instruments here by symbol.
     */
    private final Storage storage = InMemoryStorageImpl.getInstance();
    //Статистика сделок по кол-ву и авг. ценам по счету
    private final Map<String, List<DealsQtysHolder>> dealStatistics = new HashMap<>();

    private static final Logger log = Logger.getLogger(PositionController.class);

    ResourceBundle bundle;
    /**
     * Source of row numbers. incrementAndGet makes the first row 1, then 2, 3 and so on. Nothing
     * in this class resets it, so numbers keep rising as rows are added.
     */
    AtomicInteger positionNumber = new AtomicInteger();
    private List<PositionHolder> pbuy = new ArrayList<>();
    private List<PositionHolder> psel = new ArrayList<>();


    /**
     * Read once when the controller is built. changePosStat uses this field, not the isBroker()
     * method, so a broker ID set later has no effect here.
     */
    private boolean isBroker = TradeClient.getInstance().getbrokerID() != null;
    private static final String XML_NAME = "position_controller";

    /**
     * Registers with the event bus while the controller is being built, so FIX_EVENTs can be
     * queued before initialize has run.
     */
    public PositionController() {
        executor = Executors.newSingleThreadExecutor();
        TradeClient.getInstance().getEventBus().addListener(this);
    }


    /**
     * FXML calls this after injecting the fields. The bundle is stored first because
     * makeContextMenu and the filter read it. Each column is bound to the named PositionHolder
     * property; buyPos, for example, shows "totalBoth".
     */
    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        this.bundle = bundle;
        table.setPlaceholder(new Text(bundle.getString("table.no-content")));
        table.setContextMenu(makeContextMenu());

        TableUtil.installColumn(number, "number", IntegerCell.class);
        TableUtil.installColumn(symbol, "symbol", PositionTextCell.class);
        TableUtil.installColumn(account, "account", TextCell.class);
        TableUtil.installColumn(current, "current", DoubleCell.class);
        TableUtil.installColumn(blocked, "blocked", DoubleCell.class);
        TableUtil.installColumn(planned, "planned", DoubleCell.class);
        TableUtil.installColumn(type, "type", PositionTypeCell.class);
        TableUtil.installColumn(buyPos, "totalBoth", DoubleCell.class);//Купили (всего позиция)
        TableUtil.installColumn(sellPos, "totalSold", DoubleCell.class);//Продали (всего позиция)
        TableUtil.installColumn(avgBuy, "avgBuy", PriceCell.class);
        TableUtil.installColumn(avgSell, "avgSell", PriceCell.class);

        TableUtil.installColumn(dealsQnt, "dealsQnt", IntegerCell.class);//Кол-во сделок (купли - продажи)
        TableUtil.installColumn(net, "net", LongCell.class);//Нетто позиция
        TableUtil.installColumn(netVol, "netVol", PriceCell.class);//Нетто оборот

        TableUtil.installColumn(guarantee, "guarantee", DoubleCell.class);//Гарантийное обеспечение

        HeaderContextMenu.createHeaderContextMenu(table);
        // The filter is wired before fillTable, so the rows loaded from storage already pass
        // through FilterHelper.
        bindTableFilter();
        fillTable();
        // The worker thread and the bus listener end once the window showing the table is closed.
        TableUtil.releaseWhenClosed(table, this, () -> {
            TradeClient.getInstance().getEventBus().removeListener(this);
            executor.shutdown();
        });
    }

    /**
     * Escape hides the filter bar and empties its text. The find key toggles the bar, and hiding
     * it that way keeps the typed text. Binding managed to visible means a hidden bar takes no
     * layout space.
     */
    private void bindTableFilter() {
        tablePane.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ESCAPE) {
                if (filterPane.isVisible()) {
                    filterPane.setVisible(false);
                    txtField.setText("");
                }
            } else if (SceneHelper.KEY_FIND.match(keyEvent)) {
                if (filterPane.isVisible()) {
                    filterPane.setVisible(false);
                } else {
                    filterPane.setVisible(true);
                    txtField.requestFocus();
                }
            }
        });
        filterPane.managedProperty().bind(filterPane.visibleProperty());
        filterPane.setVisible(false);

        FilterHelper.setFilter(table, txtField, masterData, new FilterHelper.AbstractFilter<PositionHolder>() {
            @Override
            public boolean filter(PositionHolder comparedItem, String template) {
                // Matching is a case-insensitive substring test on the row's localized string
                // form, so "ab" matches a row whose text contains "AB".
                return comparedItem.getString(bundle)
                        .toLowerCase().contains(template.toLowerCase());
            }
        });
    }

    /**
     * Only FIX_EVENT with a FixUpdate payload is handled. Any other event name, or any other
     * payload type, is ignored.
     */
    @Override
    public void onEvent(String eventName, Object data) {
        switch (eventName) {
            case "FIX_EVENT":
                if (data instanceof FixUpdate) {
                    // Each update is passed from one background thread to the FX thread, one at a
                    // time, in arrival order, so statistics and table rows change on the FX thread.
                    executor.execute(() -> Platform.runLater(() -> {
                        FixUpdate fUpdate = (FixUpdate) data;
                        if (fUpdate.getMessage() instanceof PositionReport) {
                            // For a PositionReport, the update object is read as the AccountHolder
                            // whose position lists are merged.
                            AccountHolder acc = (AccountHolder) fUpdate.getObject();
                            List<PositionHolder> instrPos = new ArrayList<>();
                            instrPos.addAll(acc.getPositions());
                            addOrUpdatePositions(instrPos);//инструментальные позиции
                            List<PositionHolder> moneyPos = new ArrayList<>();
                            moneyPos.addAll(acc.getMoneyPositions());
                            addOrUpdatePositions(moneyPos);//денежные позиции
                            // Runs after the instrument rows are merged, so that changePosStat can
                            // find the rows it fills. Money positions are not given statistics.
                            addOrUpdateDealsQtys(instrPos);//Короткая статистика сделок

                            updatePosQnt();

                        } else if (fUpdate.getMessage() instanceof MDIncRefresh) {
                            // For a market-data refresh, the update object is the collection of
                            // instruments that changed. Only rows with those symbols are re-rated.
                            Collection<InstrHolder> instrs = (Collection<InstrHolder>) fUpdate.getObject();
                            updateRating(instrs);
                            if (!posMainRequested) {
                                posMainRequested = true;
                            }
                        } else if (fUpdate.getMessage() instanceof ExecutionReport) {
                            if (fUpdate.getObject() instanceof DealHolder) { //сделка
                                DealHolder deal = (DealHolder) fUpdate.getObject();
                                // Deals with no deal type are skipped, which matches the filter
                                // used when stored deals are replayed in addOrUpdateDealsQtys.
                                if (deal.getDealType() != null) updateStatistics(deal);
                            }
                        } else if (fUpdate.getMessage() instanceof SecurityStatus) {//очистить статистику сделок(буфер). Счетчики за день 
                            clearStatistics((SecurityStatus) fUpdate.getMessage());
                        }
                    }));
                }
                break;
        }
    }

    /**
     * Clears statistics only when the status symbol matches a stored instrument. Each account's
     * entry for that symbol is cleared when the instrument's current session id is at or below the
     * status session id. For example, current 3 with status "4" clears, and current 5 with status
     * "4" does not. A session id that is not a number is printed and that entry is left as it is.
     */
    private void clearStatistics(SecurityStatus securityStatus) {
        Collection<List<DealsQtysHolder>> dls = dealStatistics.values();
        InstrHolder instr = storage.get(InstrHolder.class, securityStatus.getSymbol());
        if (instr != null) {
            for (List<DealsQtysHolder> statList : dls) {
                statList.stream().forEach((d) -> {
                    if (d.getSymbol().equals(securityStatus.getSymbol())) {
                        try {
                            if (securityStatus.getTradingSessionID() != null) {
                                int sesId = Integer.parseInt(securityStatus.getTradingSessionID());
                                if (instr.getCurrSessionId().intValue() <= sesId) {
                                    d.clearStat();
                                    //обновляем позиции что б очистить кол-во позиций
                                    List<PositionHolder> posList = getPositionBySymbol(instr.getSymbol());
                                    for (PositionHolder ph : posList) {
                                        ph.clearStatistics();
                                    }
                                }
                            }
                        } catch (NumberFormatException ne) {
                            ne.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /** 
     * Вернет список позиций, у которых symbol == symbol
     */
    private List<PositionHolder> getPositionBySymbol(String symbol) {
        // Compares symbols with equals on each row's symbol, so a row whose symbol is null would
        // throw here.
        List<PositionHolder> foundPos = new ArrayList<>();
        for (PositionHolder ph : masterData) {
            if (ph.getSymbol().equals(symbol)) {
                foundPos.add(ph);
            }
        }
        return foundPos;
    }
    
     /**
      * Deferred with runLater even when already on the FX thread. The title is skipped while the
      * table has no scene, because getMyStage returns null then.
      */
     private void updatePosQnt() {
        Platform.runLater(() -> {
            if (getMyStage() != null) {
                getMyStage().setTitle(bundle.getString("title.positions") + ": " + masterData.size());
            }
        });
    }

    /**
     * Recomputes the rating of every row.
     */
    private void updateRating() {
        List<PositionHolder> posList = masterData;
        for (PositionHolder pos : posList) {
            updateRating(pos);
        }
    }

    /**
     * Checks each changed instrument against every row, so the cost is instruments times rows. A
     * null collection does nothing.
     */
    private void updateRating(Collection<InstrHolder> instruments) {
        if (instruments == null) return;
        List<PositionHolder> posList = masterData;
        for (InstrHolder instr : instruments) {
            for (PositionHolder pos : posList) {
                if (instr.getSymbol().equals(pos.getSymbol())) {
                    updateRating(pos);
                }
            }
        }
    }

    /** 
     * @param newPos позиции нового счета
     */
    private void addOrUpdatePositions(List<PositionHolder> newPos) {
        // Merges each position in turn through addOrUpdate, in list order.
        for (PositionHolder pos : newPos) {
            addOrUpdate(pos);
        }
    }

    //Короткая статистика сделок
    private void addOrUpdateDealsQtys(List<PositionHolder> posList) {//Заносим позиции в хранилище сделок
        // First makes sure each account and symbol has a statistics holder. Then it replays every
        // stored deal that has a deal type. Deals already recorded are expected to stop at the
        // hasDeal check in changePosStat.
        for (PositionHolder pos : posList) {
            addOrUpdateQtysMap(pos);
        }
        List<DealHolder> deals = storage.findAll(DealHolder.class, (DealHolder deal) -> {
            return (deal.getDealType() != null);
        });
       if(deals != null && !deals.isEmpty()) {
            for (DealHolder d : deals) {
                updateStatistics(d);
            }
        }
        
    }

    /**
     * Positions with a null account or symbol get no holder. An existing account list gains a
     * holder only for a symbol it does not have yet, so calling this twice never adds a duplicate.
     */
    private void addOrUpdateQtysMap(PositionHolder pos) {
        if (pos.getAccount() != null && pos.getSymbol() != null) {
            if (dealStatistics.get(pos.getAccount()) != null) {
                List<DealsQtysHolder> dl = dealStatistics.get(pos.getAccount());
                DealsQtysHolder oldDealH = null;
                for (DealsQtysHolder d : dl) {
                    if (d.getSymbol().equals(pos.getSymbol())) {
                        oldDealH = d;
                        break;
                    }
                }
                if (oldDealH == null) {
                    dl.add(new DealsQtysHolder(pos.getSymbol()));
                }
                return;
            }
            List<DealsQtysHolder> list = new ArrayList<>();
            list.add(new DealsQtysHolder(pos.getSymbol()));
            dealStatistics.put(pos.getAccount(), list);
        }
    }

    /** 
     * Добавлет или обновлет позицию, смотря актуальна она или нет
     * 
     * @param newPos позиция нового счета
     */
    private void addOrUpdate(PositionHolder newPos) {
        //Фильтруем - если позиция "текущиая" => обновляем позицию. Иначе - добавляем
            int idx = masterData.indexOf(newPos);
            // The match uses PositionHolder.equals through indexOf. A match merges the new data
            // into the existing row and keeps its number. With no match, a new row is numbered and
            // added.
            PositionHolder pos = null;
            if (idx >= 0) {
                pos = masterData.get(idx);
            }
            // Only INSTRUMENT and MONEY positions are handled. A position of any other type is
            // neither added nor merged.
            if (newPos.getType() == PositionHolder.PosType.INSTRUMENT) {
                if (pos == null) {
                    newPos.setNumber(positionNumber.incrementAndGet());
                    addPosition(newPos);
                } else {
                    pos.update(newPos);
                }
            } else if (newPos.getType() == PositionHolder.PosType.MONEY) {
                if (pos == null) {
                    // A money row takes its external code as its symbol, which is the key used for
                    // ratings, filtering and order-form lookups.
                    newPos.setSymbol(newPos.getExtCode());
                    newPos.setNumber(positionNumber.incrementAndGet());
                    addPosition(newPos);
                } else {
                    pos.update(newPos);
                }
            }
    }

    /**
     * Adds each position as a new row, with no check against existing rows.
     */
    private void addPositions(List<PositionHolder> newPos) {
        for (PositionHolder pos : newPos) {
            addPos(pos);
        }
    }

    /**
     * Same numbering and symbol rules as addOrUpdate, but with no match against existing rows, so
     * a repeated position would become a second row.
     */
    private void addPos(PositionHolder newPos) {
        if (newPos.getType() == PositionHolder.PosType.INSTRUMENT) {
            newPos.setNumber(positionNumber.incrementAndGet());
            addPosition(newPos);
        } else if (newPos.getType() == PositionHolder.PosType.MONEY) {
            newPos.setSymbol(newPos.getExtCode());
            newPos.setNumber(positionNumber.incrementAndGet());
            addPosition(newPos);
        }
    }

    /**
     * Adds the account column to the table's sort order in ascending order. It appends to the sort
     * keys already there rather than replacing them.
     */
    private void sortByAcc() {
        account.setSortType(TableColumn.SortType.ASCENDING);
        table.getSortOrder().add(account);
    }

    /**
     * Runs only while the table is empty, so calling it again does not duplicate rows. Instrument
     * rows are numbered before money rows within each account. Statistics are built per account,
     * straight after its instrument rows are added.
     */
    private void fillTable() {
        if (masterData.isEmpty()) {
            List<AccountHolder> accs = storage.findAll(AccountHolder.class);
            if (accs != null) {
                for (AccountHolder acc : accs) {
                    List<PositionHolder> positionList = acc.getPositions();
                    List<PositionHolder> moneyPositionList = acc.getMoneyPositions();
                    if (positionList != null) {
                        for (PositionHolder p : positionList) {
                            p.setNumber(positionNumber.incrementAndGet());
                            addPosition(p);
                        }
                        addOrUpdateDealsQtys(positionList);//Короткая статистика сделок
                    }
                    if (moneyPositionList != null) {
                        for (PositionHolder p : moneyPositionList) {
                            p.setSymbol(p.getExtCode());
                            p.setNumber(positionNumber.incrementAndGet());
                            addPosition(p);
                        }
                    }
                }
                // The row count in the title is updated only when storage returned an account
                // list.
                updatePosQnt();
            }
        }
    }

    /**
     * Returns the first row whose account and external code both match. A null argument gives
     * null.
     */
    private PositionHolder getPosByAccAndExtCode(String acc, String extCode) {//Ищет в masterData (Таблице) позицию по account и extCode
        if (acc == null || extCode == null) {
            return null;
        }
        ObservableList<PositionHolder> positions = masterData;
        for (PositionHolder pos : positions) {
            if (acc.equals(pos.getAccount()) && extCode.equals(pos.getExtCode())) {
                return pos;
            }
        }
        return null;
    }

    /**
     * The rating is set before the row is added, so the row first appears with its value already
     * computed.
     */
    private void addPosition(PositionHolder position) {
        updateRating(position);
        masterData.add(position);
    }

    /**
     * Rows with no symbol keep their current rating. Otherwise the instrument is looked up by
     * symbol, which may be null.
     */
    private void updateRating(PositionHolder position) {
        if(position.getSymbol() != null) {
            InstrHolder instr = storage.get(InstrHolder.class, position.getSymbol());
            updatePosRating(position, instr);
        }
    }

    /**
     * For instrument rows, rating = current × last price; for example, 100 × 250.5 gives 25050. If
     * the last price is null or 0, the last price before today is used instead, so 100 × 240 gives
     * 24000. If that is also null, the rating is left as it was. A current of 0 always gives 0. A
     * money row's rating equals its current amount. A row with no current value keeps its rating.
     */
    public void updatePosRating(PositionHolder pos, InstrHolder instr) {
        if (pos == null) {
            return;
        }
        if (pos.getType() != PositionHolder.PosType.MONEY) {
            if (instr == null) {
                log.error("Account name: " + pos.getAccount() + "\n"
                    + "No instrument found with symbol " + pos.getSymbol());
                return;
            }

            if (pos.hasCurrent()) {
                if (pos.getCurrent() == 0.0) {
                    pos.setRating(0.0);
                } else if (instr.getLastPx() == null || instr.getLastPx() == 0.0) {
                    if (instr.getLastDealBeforeTodayPrice() != null) {//если позиция не ноль и нет лэйта то считаем позиция по изначальной цене
                        pos.setRating(pos.getCurrent() * instr.getLastDealBeforeTodayPrice());
                    }
                } else {
                    pos.setRating(pos.getCurrent() * instr.getLastPx());
                }
            }
        } else {
            if (pos.hasCurrent()) {
                pos.setRating(pos.getCurrent());
            }
        }
    }





    /**
     * Needs the deal's session id and the instrument's current session id. A swap leg is routed
     * through its main swap deal, while plain deals are only counted for instruments that are not
     * swaps. A deal of any other type on a swap instrument is ignored. Operator mode fills both
     * counterparties' rows, and user mode fills the rows of the deal's own account.
     */
    private void updateStatistics(DealHolder deal) {
        List<PositionHolder> posList = masterData;
        InstrHolder instr = storage.get(InstrHolder.class, deal.getInstr());//Инструмент
       if(deal.getSessionId() == null) return;//без sessionId статистику не считаем
        if (instr == null || !instr.hasCurrSessionId()) {//нет инструмента или у него нет текущей сессии
            return;
        }
        //Процесс наливки на сделках
        if (deal.getDealType().equals(SWAP_LEG_DEAL)) {//если сделка SWAP (Нога сделки)
            // Compares the Date.getDay values of the leg's creation time and of now.
            if (deal.getCreationTime().getDay() == new Date().getDay()) {//чтоб сегодняшние сделки были SWAP свопа и учитывались
                // The main swap deal is the stored deal whose serial equals the leg's swap serial.
                // If none is stored, the leg is dropped.
                DealHolder swapDeal = storage.findFirst(DealHolder.class, (DealHolder dealHolder) -> {//ищем сделку(главную нагу СВОПа)
                    return deal.getSwapSerial().equals(dealHolder.getSerial());
                });
                if (swapDeal != null) {
                    if (TerminalConfig.getInstance().isOperator()) {
                        fillSwapStatOper(swapDeal, posList, deal);
                    } else {
                        fillSwapStatUser(swapDeal, posList, deal);
                    }
                }
            }
        } else if (!instr.isSwap()) { //если сделка не SWAP (Обычная сделка)

            if (TerminalConfig.getInstance().isOperator()) { //Если мы в режиме оператора, то:
                fillStatOperator(deal, posList, deal);
            } else { //Если мы в обычном режиме, то:
                fillStatUser(deal, instr, posList);
            }
        }
    }

    /**
     * Сделки в режиме ОПЕРАТОРА. Обновление позиций.
     *
     * @param deal - ExecutionReport
     * @param posList
     * @param legDeal
     */
    private void fillStatOperator(DealHolder deal, List<PositionHolder> posList, DealHolder legDeal) {
        // Only deals created after local midnight, in the system time zone, are counted. For
        // swaps, deal is the main deal, so its accounts and instrument choose the rows, while
        // legDeal supplies the serial, quantities and prices.
        LocalDate dt = LocalDate.now();
        long today = dt.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        if (deal.getCreationTime().getTime() > today) {
            List<PositionHolder> buyAccPositions = posList.stream().filter((p) -> {
                return p.getAccount().equals(deal.getBuyAcc());
            }).filter((p) -> {
                return p.getSymbol().equals(deal.getInstr());
            }).collect(Collectors.toList());
            List<PositionHolder> sellAccPositions = posList.stream().filter((p) -> {
                return p.getAccount().equals(deal.getSellAcc());
            }).filter((p) -> {
                return p.getSymbol().equals(deal.getInstr());
            }).collect(Collectors.toList());

            if (legDeal.getBuyAcc() == null) {
                return;
            }

            // For a plain deal, deal and legDeal are the same, so the buy account gets BUY and the
            // sell account gets SELL. For a swap, a leg whose buyer is the main deal's buyer keeps
            // that orientation, and otherwise the sides swap.
            Side side = legDeal.getBuyAcc().equals(deal.getBuyAcc()) ? Side.BUY : Side.SELL;
            if (buyAccPositions.size() > 0) {
                // Only the first matching row for each account is updated. If the buy and sell
                // accounts are the same, both calls reach the same row and holder.
                changePosStat(getDealsQtysHolder(deal.getBuyAcc(), deal.getInstr()), legDeal, side, buyAccPositions.get(0));
            }
            if (sellAccPositions.size() > 0) {
                changePosStat(getDealsQtysHolder(deal.getSellAcc(), deal.getInstr()), legDeal, inverseSide(side), sellAccPositions.get(0));
            }
        }
    }

    private Side inverseSide(Side side) {
        return side == Side.BUY ? Side.SELL : Side.BUY;
    }

    /**
     * Returns the first holder for the instrument in the account's list, or null if the list has
     * none. changePosStat treats null as nothing to record.
     */
    private DealsQtysHolder getDealsQtysHolder(String accName, String instrName) {
        List<DealsQtysHolder> qhList = dealStatistics.get(accName);
        DealsQtysHolder qh = null;
        for (DealsQtysHolder q : qhList) {
            if (q.getSymbol().equals(instrName)) {
                qh = q;
                break;
            }
        }
        return qh;
    }

    /**
     * [внутридневная сделка SWAP-а]
     *
     * @param deal      главная нога(swap deal)
     * @param posList   масив в отображаемых заначения которых обновляем
     * @param legDeal   сделка
     */
    private void fillSwapStatUser(DealHolder deal, List<PositionHolder> posList, DealHolder legDeal) {
        // Unlike fillStatUser, no session check is applied here. The rows are chosen by the main
        // swap deal's instrument and account, and the side comes from the leg.
        List<PositionHolder> ps = posList.stream().filter((p) -> {
            return p.hasSymbol() && p.getSymbol().equals(deal.getInstr()) && p.getAccount().equals(deal.getAccName());
        }).collect(Collectors.toList());
        if (ps.isEmpty()) {
            return;
        }
        changePositionsStat(deal, legDeal, ps);
    }

    /**
     *
     * @param deal - роль главной ноги
     * @param posList - список позиций
     * @param legDeal - нога
     */
    private void fillSwapStatOper(DealHolder deal, List<PositionHolder> posList, DealHolder legDeal) {
        // Operator mode counts swap legs the same way as plain deals, with the main deal choosing
        // the accounts.
        fillStatOperator(deal, posList, legDeal);
    }

    /**
     * Every matching row is updated from the same holder, using legDeal's own side.
     */
    private void changePositionsStat(DealHolder deal, DealHolder legDeal, List<PositionHolder> ps) {
        for (PositionHolder p : ps) {
            changePosStat(getDealsQtysHolder(deal.getAccName(), deal.getInstr()), legDeal, legDeal.getSide(), p);
        }
    }

    private boolean isBroker() {
        return TradeClient.getInstance().getbrokerID() != null;
    }

    /**
     * True when the deal's buy and sell accounts are equal.
     */
    private boolean isSameAcc(DealHolder legDeal) {
        return legDeal.getBuyAcc().equals(legDeal.getSellAcc());
    }

    /** 
     * Добавяем (сделку) обновляем данные в Таблице в зависимости от side
     * 
     * @param qh позиция
     * @param legDeal текущая сделка
     * @param side сторона
     * @param p позиция счета
     */
    private void changePosStat(DealsQtysHolder qh, DealHolder legDeal, Side side, PositionHolder p) {
        // A null holder, or a serial the holder already has, stops here. This is what keeps
        // replays from counting a deal twice. For a broker whose deal has the same account on both
        // sides, the deal goes to both sides through addToAll.
        if (qh == null || qh.hasDeal(legDeal.getSerial())) {
            return;
        }
        if (isBroker && isSameAcc(legDeal)) {
            qh.addToAll(legDeal);
        } else if (side == Side.BUY) {
            qh.addToBuy(legDeal);
        } else {
            qh.addToSell(legDeal);
        }
        p.setAvgBuy(qh.getAvgBuy());
        p.setAvgSell(qh.getAvgSell());
        p.setTotalBoth(qh.getQtyBuy());
        p.setTotalSold(qh.getQtySell());
        // For example, 3 buy deals and 2 sell deals give 5.
        p.setDealsQnt(qh.getBuyDealsCnt() + qh.getSellDealsCnt());//Общее кол-во сделок по позиции
        p.setNet(qh.getNet());
        p.setNetVol(qh.getNetVol());
        // Passes the row back through the same merge used for position reports, then makes sure
        // its statistics holder exists.
        addOrUpdate(p);
        addOrUpdateQtysMap(p);
    }

    /**
     * Сделки в обычном режиме. Обновление позиций.
     * @param deal - ExecutionReport
     * @param instr - InstrHolder
     * @param posList - позиций
     */
    private void fillStatUser(DealHolder deal, InstrHolder instr, List<PositionHolder> posList) {
        // Rows qualify only when the instrument's current session id equals the deal's session id.
        // Deals from an earlier session therefore leave the rows unchanged.
        List<PositionHolder> ps = posList.stream().filter((p) -> {
            return p.hasSymbol() && p.getSymbol().equals(deal.getInstr()) && p.getAccount().equals(deal.getAccName()) && instr.getCurrSessionId().equals(deal.getSessionId());
        }).collect(Collectors.toList());
        if (ps.isEmpty()) {
            return;
        }
        changePositionsStat(deal, deal, ps);
    }

    /**
     * Needs the bundle to be set already. The export item is listed first, followed by the
     * limit-order and market-order items. Export also answers to Alt+F10.
     */
    private ContextMenu makeContextMenu() {
        final ContextMenu ctxMenu = new ContextMenu();
        MenuItem orderItem = new MenuItem(bundle.getString("menu.order"));
        orderItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                showOrderForm();
            }
        });
        MenuItem marketItem = new MenuItem(bundle.getString("menu.marketOrder"));
        marketItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                showMarketOrderForm();
            }
        });

        MenuItem exportToExcel = new MenuItem(bundle.getString("menu.exportExcel"));
        exportToExcel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                ctxMenu.hide();
                String title = String.format(bundle.getString("title.saveAs.table"), bundle.getString("tab.positions"));
                ExcelExportHelper.exportToExcelFile(title, getMyStage(), table);
            }
        });
        exportToExcel.setAccelerator(new KeyCodeCombination(KeyCode.F10, KeyCombination.ALT_DOWN));

        ctxMenu.getItems().add(exportToExcel);
        ctxMenu.setId("table-menu");
        ctxMenu.getItems().addAll(orderItem, marketItem);
        return ctxMenu;
    }


    /**
     * Returns null until the table is attached to a scene.
     */
    public Stage getMyStage() {
        return table.getScene() != null
                ? ((Stage) table.getScene().getWindow())
                : null;
    }

    /**
     * The owner window is passed to the order form.
     */
    public Stage getMainStage() {
        return (Stage) getMyStage().getOwner();
    }

    private PositionHolder getSelectedPosition() {
        return table.getSelectionModel().getSelectedItem();
    }

    /**
     * Opens a limit-order form for the selected row's account and instrument. If an open form
     * already shows that instrument, it is reused instead. A row whose symbol matches no stored
     * instrument, such as a money code, opens nothing.
     */
    @FXML
    public void showOrderForm() {
        PositionHolder pos = getSelectedPosition();
        InstrHolder instr = storage.get(InstrHolder.class, pos.getSymbol());
        if (instr != null) {
            if (isExistInstrOrderForm(instr, false)) {
                return;
            }
            SceneHelper.showOrderForm(instr, OrderType.LIMIT, null, pos.getAccount(), getMainStage());
        }
    }


    /**
     * Same as showOrderForm, but with a market order type.
     */
    @FXML
    public void showMarketOrderForm() {
        PositionHolder pos = getSelectedPosition();
        InstrHolder instr = storage.get(InstrHolder.class, pos.getSymbol());
        if (instr != null) {
            if (isExistInstrOrderForm(instr, true)) {
                return;
            }
            SceneHelper.showOrderForm(instr, OrderType.MARKET, null, pos.getAccount(), getMainStage());
        }
    }

    /**
     * Looks through the XmlSerializer's registered elements for an order form already showing this
     * instrument. If one is found, its order type is switched, its window is brought to the front,
     * and true is returned.
     */
    private boolean isExistInstrOrderForm(InstrHolder instr, boolean isMarketOrder) {

        Set<XmlSerializable> elementsToSerialize = XmlSerializer.getInstance().getElementsToSerialize();
        for (XmlSerializable so : elementsToSerialize) {

            if (so instanceof OrderFormController) {
                OrderFormController orderController = (OrderFormController) so;
                if (orderController.currentInstr != null && (instr.equals(orderController.currentInstr))) {
                    if (isMarketOrder) {
                        orderController.orderTypeBox.getSelectionModel().select(OrderType.MARKET);
                    } else {
                        orderController.orderTypeBox.getSelectionModel().select(OrderType.LIMIT);
                    }
                    orderController.getMyStage().toFront();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The table layout is saved under XML_NAME. Null is returned when the table serializer
     * produces nothing.
     */
    @Override
    public Element serialize() {
        Element el = XmlTableSerializer.serializeTable(table, XML_NAME);
        if (el != null) {
            return el;
        }
        return null;
    }

    /**
     * Only the child element named XML_NAME is read, and it is applied on the FX thread. A saved
     * sort order clears the current one. The header menu is rebuilt because the columns may have
     * been reordered or hidden.
     */
    @Override
    public void deserialize(Element win) {
        if (win == null) return;
        Element el = win.getChild(XML_NAME);
        if (el != null) {
            Platform.runLater(() -> {
                XmlTableSerializer.deserializeTable(table, el);
                ObservableList<? extends TableColumn<PositionHolder, ?>> xmlSortOrder = XmlTableSerializer.getXmlSortOrder();
                if (!xmlSortOrder.isEmpty()) {
                    table.getSortOrder().clear();
                }
                HeaderContextMenu.createHeaderContextMenu(table);
            });
        }
    }

    /**
     * The bundle is replaced at once, so the filter and later menus use the new locale. Only five
     * column headers are retitled here, and the title count is refreshed as well.
     */
    @Override
    public void onChangeLocale(ResourceBundle bundle) {
        this.bundle = bundle;
        Platform.runLater(() -> {
            symbol.setText(bundle.getString("position.symbol"));
            account.setText(bundle.getString("position.account"));
            blocked.setText(bundle.getString("position.blocked"));
            planned.setText(bundle.getString("position.planned"));
            current.setText(bundle.getString("position.current"));
            getMyStage().setTitle(bundle.getString("title.positions") + ": " + masterData.size());
        });
    }

    private class SymbolCell<K> extends DefaultCell<K, String> {
        /**
         * Tags the table row with an id, "position-" plus the lowercased money symbol or
         * "position-normal", so styling can tell money rows from others. For empty cells the text
         * is cleared and super.updateItem is not called.
         */
        @Override
        protected void updateItem(String item, boolean empty) {
            if (!empty) {
                super.updateItem(item, empty);
                TableRow tr = getTableRow();
                if (tr != null) {
                    String id = null;
                    if (item.toLowerCase().equals(MONEY_SYMBOL.toLowerCase())) {
                        id = "position-" + item.toLowerCase();
                    } else {
                        id = "position-normal";
                    }
                    tr.setId(id);
                }
                setText(item);
            } else {
                setText(null);
            }
        }
    }


}
