/*
 * Drives the terminal's main window. It shows connection, account, cash and portfolio figures,
 * reacts to FIX traffic published on the trade client's event bus, and opens, tiles, hides and
 * closes the other windows. initialize registers this controller as a bus listener and wires hot
 * keys, option listeners and a one-second clock. onEvent then routes emails, position reports,
 * user notifications, heartbeats and session logins and logouts, with UI changes going through
 * Platform.runLater. serialize and deserialize save and restore window geometry, option check
 * boxes, tab tables and toolbar panes as one XML element, and the nested enum decides which orders
 * and deals fall in a chosen period.
 */
package kz.peldarix.next.gui.forms;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.UserStatus;
import kz.peldarix.fix.messages.Email;
import kz.peldarix.fix.messages.Heartbeat;
import kz.peldarix.fix.messages.PositionReport;
import kz.peldarix.fix.messages.UserNotification;
import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.ChangeLocaleListener;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.tables.DealController;
import kz.peldarix.next.gui.tables.HeaderContextMenu;
import kz.peldarix.next.gui.tables.OrderController;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.gui.xml.XmlSerializer;
import kz.peldarix.next.gui.xml.XmlTableSerializer;
import kz.peldarix.next.jabber.GuiClient;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.FixUpdate;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.MessageHolder;
import kz.peldarix.next.model.domain.NextCalendarXml;
import kz.peldarix.next.model.domain.PositionHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.utils.DateConverter;
import kz.peldarix.next.utils.Sounds;
import kz.peldarix.next.utils.StringConverterAdapter;
import kz.peldarix.next.utils.messanger.MessageStore;
import kz.peldarix.next.utils.updater.Updater;

import org.apache.log4j.Logger;
import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.JDOMException;

import quickfix.FieldNotFound;

/**
 * Acts as the FXML controller, an event-bus listener, an XML-persisted component and a
 * locale-change listener at once, so one instance holds all main-window UI state.
 */
public class MainController implements Initializable, EventBus.Listener, XmlSerializable, ChangeLocaleListener {

    /**
     * Default size, in pixels, of a table sub-window.
     */
    public static final int DEFAULT_SUBWIN_WIDTH = 900;
    public static final int DEFAULT_SUBWIN_HEIGHT = 300;
    /**
     * Display format for the server clock label: two-digit day, abbreviated month name in the
     * default locale, four-digit year and 24-hour time with seconds.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
    /**
     * Format of FIX timestamps (date, dash, time with milliseconds); updateServerTime parses
     * heartbeat sending times with it.
     */
    public static final SimpleDateFormat FIX_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");

    /**
     * Name of the element that serialize returns as its root, and that deserialize looks for as a
     * child of the element it is handed.
     */
    private static final String XML_NAME = "main_controller";
    private static final String XML_X = "x";
    private static final String XML_Y = "y";
    private static final String XML_WIDTH = "width";
    private static final String XML_HEIGHT = "height";
    /**
     * Boolean option attributes, stored as "true" or "false" by String.valueOf and read back with
     * Boolean.parseBoolean.
     */
    private static final String XML_ORDER_CONFIRM = "order_confirm";
    private static final String XML_AUTO_CLOSE_ORDER_FORM = "auto_close_order_form";
    private static final String XML_HIDE_TABS = "hide_tabs";
    private static final String XML_NEED_SOUND = "need_sound";
    /**
     * Child elements holding table state; each is written only for a tab still present in the tab
     * pane while tabs are shown.
     */
    private static final String XML_INSTRUMENTS_EL = "instr_controller";
    private static final String XML_ORDERS_EL = "order_controller";
    private static final String XML_DEALS_EL = "deal_controller";
    private static final String XML_ARC_DEALS_EL = "arc_deal_controller";
    private static final String XML_POSITIONS_EL = "position_controller";
    /**
     * Empty marker elements for toolbar panes; deserialize keeps a pane only when its marker is
     * present.
     */
    public static final String XML_DAY_POSITION_EL = "day_position_controller";
    public static final String XML_PORTFOLIO_EL = "portfolio";
    public static final String XML_ACC_EL = "account";
    public static final String XML_CASH_EL = "cash";

    /**
     * Unread-message count; hidden whenever the count is zero.
     */
    @FXML private Label messQnt;

    /**
     * Message icon glyph; clicking it opens the message stack form.
     */
    @FXML private Label messView;

    /**
     * The three toolbar panes (cash, portfolio, account) can be removed from toolBar by
     * deserialize and are then left out of later saves.
     */
    @FXML private HBox cashPane;

    @FXML private HBox portfolioPane;

    @FXML private HBox accPane;

    @FXML private HBox toolBar;

    /**
     * Center of borderMain while tabs are shown; hideTabsStyle detaches it and the hide-tabs
     * listener puts it back.
     */
    @FXML private TabPane tabPane;

    @FXML private MenuItem showAllMessages;

    @FXML private MenuItem sortCompactVertMenu;

    @FXML private MenuItem sortCompactHorizMenu;

    @FXML private MenuItem mnExit;

    @FXML private RadioMenuItem enCheckBox;

    @FXML private RadioMenuItem rusCheckBox;

    /**
     * Selected means tabs are hidden and the stage fills the primary screen; the show* methods
     * also pass the main stage as the last argument only while it is selected.
     */
    @FXML private RadioMenuItem hideTabsCheckBox;

    @FXML private MenuItem menuOrderForm;

    /**
     * Mirrors TerminalConfig's order-confirmation flag through its selection listener.
     */
    @FXML private RadioMenuItem orderConfirmCheckBox;

    /**
     * Mirrors TerminalConfig's auto-close flag for the order form through its selection listener.
     */
    @FXML private RadioMenuItem autoCloseOrderFormCheckBox;

    /**
     * Controls the Sounds mute state through its selection listener.
     */
    @FXML private RadioMenuItem isNeedSoundCheckBox;

    /**
     * Caption of the clock; serverTimeLab holds the ticking value.
     */
    @FXML private Label serverTimeLabel;

    @FXML private Label portfolio;

    @FXML private Label portfolioSum;

    @FXML private Tab instrsTab;

    @FXML private Tab ordersTab;

    @FXML private Tab dealsTab;

    @FXML private Tab arcDealsTab;

    @FXML private Tab positionsTab;

    @FXML private Tab dayPositionsTab;

    /**
     * Captions re-labelled on locale change; the matching value labels are filled elsewhere.
     */
    @FXML private Label statusInfLbl;

    @FXML private Label userTitleLbl;

    @FXML private Label memberTitleLbl;

    @FXML private Label accTitleLbl;

    @FXML private Label cashTitleLbl;

    @FXML private MenuItem mnNews;

    @FXML private MenuItem mnMakeOrder;

    @FXML private MenuItem mnBlockApp;

    @FXML private MenuItem mnChangePass;

    @FXML private MenuItem mnOpenMessenger;

    @FXML private MenuItem mnMarkOrd;

    @FXML private MenuItem mnIceberg;

    @FXML private MenuItem mnInstrs;

    @FXML private MenuItem mnOrdes;

    @FXML private MenuItem mnDeals;

    @FXML private MenuItem mnArcDeals;

    @FXML private MenuItem mnPositions;

    @FXML private MenuItem mnDayPositions;

    @FXML private MenuItem mnQuotes;

    @FXML private MenuItem myIndiQuotes;

    @FXML
    private VBox mainMenuBar;

    @FXML
    private Menu menuHelp;

    @FXML
    private MenuItem mnAbout;

    @FXML
    private Menu menuReview;

    @FXML
    private Menu menuWindows;

    @FXML
    private Menu menuSettings;

    @FXML
    private Menu mnSortOrdersDeals;

    @FXML
    private RadioMenuItem sortSessionCheckBox;

    @FXML
    private RadioMenuItem sortDayCheckBox;

    @FXML
    private RadioMenuItem sortAllCheckBox;

    @FXML
    private Menu menuLang;

    @FXML
    private BorderPane borderMain;

    @FXML
    private Label userLab;

    @FXML
    private Label hostLab;

    @FXML
    private Label hostTitleLbl;

    @FXML
    private Label portTitleLbl;

    @FXML
    private Label portLab;

    @FXML
    private Label sslLab;

    @FXML
    private Label memberLab;

    @FXML
    private ComboBox<AccountHolder> accBox;

    @FXML
    private Label cashLab;

    @FXML
    private Label cashBlockedLab;

    @FXML
    private Label statusLab;

    @FXML
    private Label serverTimeLab;

    @FXML
    private MenuItem minimizedMenu;

    @FXML
    private MenuItem unMinimizedMenu;

    @FXML
    private MenuItem closeWindowsMenu;

    @FXML
    private Menu menuActions;

    /**
     * Controllers of the order and deal tables embedded in the tabs, injected by FXML;
     * updateTables drives them next to any open order and deal windows.
     */
    @FXML
    private OrderController orderTableController;

    @FXML
    private DealController dealTableController;

    @FXML
    private MenuItem mnBlockTime;

    /**
     * Static so that onChangeLocale can swap it for the whole class; sortByWeight and the status
     * texts read whichever bundle is current.
     */
    private static ResourceBundle bundle;
    private TradeClient tradeClient;
    private static final Logger log = Logger.getLogger(MainController.class);
    /**
     * Shared in-memory storage; updatePortfolio and the sort-period enum read instrument prices
     * and sessions from it by symbol.
     */
    Storage storage = InMemoryStorageImpl.getInstance();
    /**
     * Clock advanced one second per timeline cycle and reset from each parsed heartbeat.
     */
    private Calendar serverTime = Calendar.getInstance();
    /**
     * Created and started by initServerTime, stopped on LOGGED_OUT and played again on LOGGED_IN.
     */
    private Timeline timeline;
    private long arcDealsRef;
    /**
     * Whole numbers with grouping, e.g. 1234567.6 formats as "1,234,568" (DecimalFormat rounds
     * half-even; separators follow the default locale).
     */
    private static final NumberFormat NUMBER_FORMAT = new DecimalFormat("###,###,##0");
    private boolean allWindowsMinimized;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        log.info("MainController initializing");

        bundle = resourceBundle;
        tradeClient = TradeClient.getInstance();
        // From here on every bus event reaches onEvent, including events published from non-UI
        // threads.
        tradeClient.getEventBus().addListener(this);

        userLab.setText(tradeClient.getLogin());
        hostLab.setText(tradeClient.getHost());
        portLab.setText(tradeClient.getPort());
        // SSL flag is shown through the yes/no button texts of the current bundle.
        sslLab.setText(tradeClient.isUseSSL() ?
                resourceBundle.getString("button.yes") :
                resourceBundle.getString("button.no")
        );
        // Starts as online; FIX_SESSION_EVENT and disconnect notifications change it later.
        statusLab.setText(resourceBundle.getString("label.online"));

        initializeHotKeys();
        setDefaultMenuValues();

        // Each click creates a new MessageStackForm.
        messView.setOnMouseClicked(event -> {
            MessageStackForm ms = new MessageStackForm();
            ms.show();
        });
        // Repaints the counter only when the change notification holds at least one change step,
        // which next() advances to.
        MessageStore.getInstance().addMessageListener(c  -> {
            if (c.next()) {
                repaintMessLabel();
            }
        });
        // First paint, so messages stored before this controller existed are counted.
        repaintMessLabel();

        // The local sub-account dictionary item is added to Settings only when a broker ID is
        // known; its window is owned by the main stage.
        if (TradeClient.getInstance().getbrokerID() != null) {
            MenuItem menuItem = new MenuItem(bundle.getString("menu.openLocalDic"));
            menuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    SceneHelper.showWindowDict("/kz/peldarix/next/gui/tables/subaccdictionary.fxml",
                            "title.subaccdict", null, true, getMyStage());
                }
            });

            menuSettings.getItems().add(menuItem);
        }

        log.info("MainController initialized");
    }

    /**
     * Sets the initial menu state and attaches listeners that push option check boxes into
     * TerminalConfig and Sounds. ChangeListeners fire only on a real change, so later setSelected
     * calls with the current value have no effect on either.
     */
    private void setDefaultMenuValues() {
        // In MD mode the whole Actions menu is disabled.
        if (QuickFixClient.isMD()) {
            menuActions.setDisable(true);
        }

        // All-period is the initial sort choice, matching the table default set by sortAllPeriod.
        sortAllCheckBox.setSelected(true);
        // Clock starts before any heartbeat, so it first runs from the local time
        // Calendar.getInstance gave serverTime.
        initServerTime();

        // Selected before the listener is attached, so this default does not call hideTabsStyle;
        // deserialize applies that style itself.
        hideTabsCheckBox.setSelected(true);
        hideTabsCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                // Hidden: fill the screen and drop the tab pane. Shown: restore the tab pane as
                // center and let the stage be resized.
                if (hideTabsCheckBox.isSelected()) {
                    hideTabsStyle();

                } else {
                    getMyStage().setResizable(true);
                    borderMain.setCenter(tabPane);
                }
            }
        });

        // Each of the next listeners copies the item's new state straight into a singleton, so
        // restored values in deserialize reach TerminalConfig or Sounds only when they differ from
        // the default.
        orderConfirmCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                TerminalConfig.getInstance().setNeedOrderConfirm(orderConfirmCheckBox.isSelected());
            }
        });

        autoCloseOrderFormCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                TerminalConfig.getInstance().setAutoCloseOrderForm(autoCloseOrderFormCheckBox.isSelected());
            }
        });

        isNeedSoundCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                // Sound is muted while the item is not checked.
                Sounds.getInstance().setMute(!isNeedSoundCheckBox.isSelected());
            }
        });
    }

    /**
     * Menu equivalent of clicking the message icon.
     */
    @FXML
    private void showAllMessages() {
        MessageStackForm ms = new MessageStackForm();
        ms.show();
    }

    /**
     * Installs keyboard accelerators on menu items. Bare F11 blocks the application while Ctrl+F11
     * switches to English; they differ only by modifier.
     */
    private void initializeHotKeys() {
        mnBlockApp.setAccelerator(new KeyCodeCombination(KeyCode.F11, new KeyCombination.Modifier[] {}));
        mnMakeOrder.setAccelerator(new KeyCodeCombination(KeyCode.DIGIT1,
                new KeyCombination.Modifier[] {KeyCombination.CONTROL_DOWN}));
        mnExit.setAccelerator(new KeyCodeCombination(KeyCode.F4, KeyCombination.ALT_DOWN));
        mnInstrs.setAccelerator(new KeyCodeCombination(KeyCode.I,
                new KeyCombination.Modifier[] {KeyCombination.CONTROL_DOWN}));
        mnOrdes.setAccelerator(new KeyCodeCombination(KeyCode.O,
                new KeyCombination.Modifier[] {KeyCombination.CONTROL_DOWN}));
        mnDeals.setAccelerator(new KeyCodeCombination(KeyCode.D,
                new KeyCombination.Modifier[] {KeyCombination.CONTROL_DOWN}));
        mnPositions.setAccelerator(new KeyCodeCombination(KeyCode.P,
                new KeyCombination.Modifier[] {KeyCombination.CONTROL_DOWN}));
        mnDayPositions.setAccelerator(new KeyCodeCombination(KeyCode.U,
                new KeyCombination.Modifier[] {KeyCombination.CONTROL_DOWN}));
        mnNews.setAccelerator(new KeyCodeCombination(KeyCode.J,
                new KeyCombination.Modifier[] {KeyCombination.CONTROL_DOWN}));
        closeWindowsMenu.setAccelerator(new KeyCodeCombination(KeyCode.W, KeyCombination.ALT_DOWN));
        minimizedMenu.setAccelerator(new KeyCodeCombination(KeyCode.M,
                new KeyCombination.Modifier[] {KeyCombination.CONTROL_DOWN}));
        unMinimizedMenu.setAccelerator(new KeyCodeCombination(KeyCode.N,
                new KeyCombination.Modifier[] {KeyCombination.CONTROL_DOWN}));
        mnAbout.setAccelerator(new KeyCodeCombination(KeyCode.F1, KeyCombination.ALT_DOWN));

        rusCheckBox.setAccelerator(new KeyCodeCombination(KeyCode.F12,
                new KeyCombination.Modifier[] {KeyCombination.CONTROL_DOWN}));
        enCheckBox.setAccelerator(new KeyCodeCombination(KeyCode.F11,
                new KeyCombination.Modifier[] {KeyCombination.CONTROL_DOWN}));
    }

    /**
     * Sums the market value of the account's non-money positions into the portfolio label. Price
     * is last price when non-null and non-zero, else the last deal price before today, else the
     * position adds zero. Example: 100 units at last price 250.5 plus 10 units with no last price
     * and a before-today price of 30 give 25050 + 300, shown as "25,350". It sets the label
     * directly, so callers must be on the FX thread; both callers wrap it in runLater.
     */
    private void updatePortfolio(AccountHolder newAcc) {
        // The selection is empty for a moment while the accounts are re-sorted.
        if (newAcc == null) return;
        double ratSum = 0d;
        double vol;
        for (PositionHolder pos : newAcc.getPositions()) {
            vol = 0d;
            // Flat positions and money positions are skipped; money is shown by updateTab instead.
            if (pos.getCurrent() != 0d && pos.getType() != PositionHolder.PosType.MONEY) {
                // Instrument looked up by position symbol; an unknown symbol leaves vol at zero.
                InstrHolder instr = storage.get(InstrHolder.class, pos.getSymbol());
                if (instr != null) {
                    if (instr.getLastPx() != null && instr.getLastPx() != 0d) {
                        vol = pos.getCurrent() * instr.getLastPx();

                    } else if (instr.getLastDealBeforeTodayPrice() != null) {
                        vol = pos.getCurrent() * instr.getLastDealBeforeTodayPrice();
                    }
                }

                ratSum += vol;
            }
        }
        portfolioSum.setText(NUMBER_FORMAT.format(ratSum));
    }

    /**
     * Dispatches bus events by name. "FIX_EVENT" carries either a FixUpdate (email, position
     * report or user notification) or a bare Heartbeat, and "FIX_SESSION_EVENT" carries a login
     * state string. Each FixUpdate type is tested separately, with no else chain.
     */
    @Override
    public void onEvent(String eventName, Object data) {
        if ("FIX_EVENT".equals(eventName)) {
            if (data instanceof FixUpdate) {
                FixUpdate fu = (FixUpdate) data;
                // Email: the update's object is a MessageHolder, which is stored, counted and then
                // shown in a popup on the FX thread.
                if (fu.getMessage() instanceof Email) {
                    MessageHolder mes = (MessageHolder) fu.getObject();
                    addMessage(mes);
                    Platform.runLater(() -> {
                        SceneHelper.showMessageForm(mes);
                    });
                }

                if (fu.getMessage() instanceof PositionReport) {
                    // The account name comes from the FIX message, not from the holder that is
                    // merged.
                    String name = ((PositionReport) fu.getMessage()).getAccount();
                    // Blank account names and "N/A" are skipped, as in the order form.
                    if (name != null && !"".equals(name.trim()) && !"N/A".equals(name.trim())) {
                        addOrUpdateAcc((AccountHolder) fu.getObject());
                    }
                }

                // Every notification is stored as a message; two statuses also switch the online
                // label.
                if (fu.getMessage() instanceof UserNotification) {
                    MessageHolder mes = (MessageHolder) fu.getObject();
                    addMessage(mes);
                    UserNotification notification = (UserNotification) fu.getMessage();
                    // Technical disconnect shows the notification title and the offline style id.
                    if (notification.getStatus() == UserStatus.TECHNICAL_DISCONNECT.getValue()) {
                        Platform.runLater(() -> {
                            statusLab.setText(mes.getTitle());
                            statusLab.setId("val-label-offline");
                        });

                    } else if (notification.getStatus() == UserStatus.TECHNICAL_DISCONNECT_OVER.getValue()) {
                        // End of a technical disconnect restores the online text and style.
                        Platform.runLater(() -> {
                            statusLab.setText(bundle.getString("label.online"));
                            statusLab.setId("val-label-online");
                        });
                    }

                    // The popup is shown for every notification, whatever its status.
                    Platform.runLater(() -> {
                        SceneHelper.showMessageForm(mes);
                    });
                }
            }

            // Heartbeats arrive as the raw message, not wrapped in a FixUpdate.
            if (data instanceof Heartbeat) {
                Heartbeat heartbeat = (Heartbeat) data;
                // Parsing and the clock reset run on the publishing thread; only the label repaint
                // is deferred.
                updateServerTime(heartbeat);
            }
        } else if ("FIX_SESSION_EVENT".equals(eventName)) {
            // Session state strings: any value other than LOGGED_IN or LOGGED_OUT changes nothing.
            Platform.runLater(() -> {
                // Login re-enables ordering, refreshes the login name and restarts the clock.
                if ("LOGGED_IN".equals(data)) {
                    statusLab.setText(bundle.getString("label.online"));
                    statusLab.setId("val-label-online");
                    mnMakeOrder.setDisable(false);
                    if (tradeClient != null) {
                        userLab.setText(tradeClient.getLogin());
                    }
                    timeline.play();
                } else if ("LOGGED_OUT".equals(data)) {
                    // Logout disables ordering and freezes the clock.
                    mnMakeOrder.setDisable(true);
                    statusLab.setText(bundle.getString("label.offline"));
                    statusLab.setId("val-label-offline");
                    timeline.stop();
                }
            });
        }
    }

    /**
     * Stores the message and repaints the counter now and whenever the holder reports a change, so
     * marking a message read lowers the count.
     */
    private void addMessage(MessageHolder mess) {
        MessageStore.getInstance().addMessage(mess);
        mess.addListener((observable, oldValue, newValue) -> repaintMessLabel());
        repaintMessLabel();
    }

    /**
     * Can be called from any thread, since all label work is deferred to the FX thread. While
     * unread messages exist it shows one glyph and the count; otherwise it shows the other glyph
     * and hides the count.
     */
    private void repaintMessLabel() {
        Platform.runLater(() -> {
            if (MessageStore.getInstance().getNotReadMessQnt() > 0) {
                messView.setText("\uf0e0");
                if (!messQnt.isVisible()) {
                    messQnt.setVisible(true);
                }
                // Unread count read again here, e.g. 3 unread shows "3".
                messQnt.setText(Integer.toString(MessageStore.getInstance().getNotReadMessQnt()));
            } else {
                messView.setText("\uf003");
                messQnt.setVisible(false);
            }
        });

    }

    @FXML
    private void exit() {
        SceneHelper.exit();
    }

    /**
     * Merges an account from a position report into the combo box by name, on the FX thread. A new
     * name is added, the list is re-sorted and index 0 selected. A known name is updated in place,
     * and the labels refresh only if that account is the selected one.
     */
    private void addOrUpdateAcc(AccountHolder acc) {
        Platform.runLater(() -> {
            AccountHolder foundAcc = null;
            for (AccountHolder ac : accBox.getItems()) {
                if (ac.getName().equals(acc.getName())) {
                    foundAcc = ac;
                    break;
                }
            }

            if (foundAcc == null) {
                addAndSortAcc(acc);
                // The portfolio sum is computed from the account just added.
                updatePortfolio(acc);
            } else {
                foundAcc.update(acc);
                if (isAccountSelected(foundAcc)) {
                    updateTab(foundAcc);
                    updatePortfolio(foundAcc);
                }
            }

        });
    }

    /**
     * Names decide identity, not object references. Precondition: an item is selected.
     */
    private boolean isAccountSelected(AccountHolder acc) {
        return accBox.getSelectionModel().getSelectedItem().getName().equals(acc.getName());
    }

    /**
     * Sorting uses AccountHolder's natural order, then the first account after sorting becomes the
     * selection.
     */
    @SuppressWarnings("unchecked")
    private void addAndSortAcc(AccountHolder acc) {
        accBox.getItems().add(acc);
        sortAccounts();
        accBox.getSelectionModel().select(0);
    }

    private void sortAccounts() {
        Collections.sort(accBox.getItems());
    }

    /**
     * Builds the clock animation. The frame at 0 s shows serverTime and then adds one second; the
     * empty frame at 1 s only fixes the cycle length. Repeated forever, the label shows T, T+1s,
     * T+2s, and so on, until a heartbeat resets serverTime.
     */
    private void initServerTime() {
        timeline = new Timeline(
                new KeyFrame(Duration.seconds(0), event -> {
                    serverTimeLab.setText(SIMPLE_DATE_FORMAT.format(serverTime.getTime()));
                    serverTime.add(Calendar.SECOND, 1);
                }),
                new KeyFrame(Duration.seconds(1))
        );
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
    }

    /**
     * Resynchronises the clock from a heartbeat's sending time, converted to local time by
     * DateConverter and also published to TerminalConfig.
     */
    private void updateServerTime(Heartbeat heartbeat) {
        // Tag 52 is the FIX SendingTime header field, parsed with FIX_DATE_FORMAT. If it is missing
        // or parsing fails, the date stays null and neither the config nor the clock changes.
        Date date = null;
        try {
            date = FIX_DATE_FORMAT.parse(heartbeat.getHeader().getString(52));
        } catch (ParseException | FieldNotFound e) {
            e.printStackTrace();
        }

        if (date != null) {
            date = DateConverter.toLocal(date);
            // set server time
            TerminalConfig.setServerTime(date);
            // Calendar and label are touched only when the heartbeat time differs from the running
            // clock.
            if (!serverTime.getTime().equals(date)) {
                serverTime.setTime(date);
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        serverTimeLab.setText(SIMPLE_DATE_FORMAT.format(serverTime.getTime()));
                    }
                });
            }
        }
    }

    /**
     * Like the other show* methods, opens an FXML window by resource path and title key, and
     * passes the main stage as the last argument only while tabs are hidden.
     */
    @FXML
    public void showOrderLog() {
        SceneHelper.showWindow("/kz/peldarix/next/gui/forms/eventLogFrame.fxml",
                "title.ordersAndDealsLog", null, true,
                hideTabsCheckBox.isSelected()? getMyStage() : null);
    }

    /**
     * The "instruments-table-update" string is handed on to SceneHelper together with the window.
     */
    @FXML
    public void showInstrFrame() {
        SceneHelper.showWindow("/kz/peldarix/next/gui/tables/instruments.fxml",
                "title.instruments", "instruments-table-update", true,
                hideTabsCheckBox.isSelected()? getMyStage() : null);
    }

    /**
     * This overload takes no string key before the boolean.
     */
    @FXML
    public void showArcPosRequestForm() {
        SceneHelper.showWindow("/kz/peldarix/next/gui/forms/arcPosReqForm.fxml",
                "title.arcRequest", false,
                hideTabsCheckBox.isSelected()? getMyStage() : null);
    }

    @FXML
    public void showChangePassForm() {
        SceneHelper.showWindow("/kz/peldarix/next/gui/forms/changePass.fxml",
                "title.changePass", false,
                hideTabsCheckBox.isSelected()? getMyStage() : null);
    }

    /**
     * Order and deal windows opened here register with XmlSerializer, which updateTables relies
     * on.
     */
    @FXML
    public void showOrderFrame() {
        SceneHelper.showWindow("/kz/peldarix/next/gui/tables/orders.fxml",
                "title.orders", "orders-table-init", true,
                hideTabsCheckBox.isSelected()? getMyStage() : null);
    }

    @FXML
    public void showDealFrame() {
        SceneHelper.showWindow("/kz/peldarix/next/gui/tables/deals.fxml",
                "title.deals", "deals-table-init", true,
                hideTabsCheckBox.isSelected()? getMyStage() : null);
    }

    /**
     * Archive deals reuse the "deals-table-init" string of the deals window.
     */
    @FXML
    public void showArcDealFrame() {
        SceneHelper.showWindow("/kz/peldarix/next/gui/tables/arc-deals.fxml",
                "title.arcDeals", "deals-table-init", true,
                hideTabsCheckBox.isSelected()? getMyStage() : null);
    }

    /**
     * Positions window; the local size values are not passed on.
     */
    @FXML
    public void showPositionFrame() {
        int x = 0;
        int y = 0;
        int width = DEFAULT_SUBWIN_WIDTH;
        int height = DEFAULT_SUBWIN_HEIGHT;
        SceneHelper.showWindow("/kz/peldarix/next/gui/tables/positions.fxml",
                "title.positions", "positions-table-init", true,
                hideTabsCheckBox.isSelected()? getMyStage() : null);
    }

    @FXML
    public void showDayPositionFrame() {
        int x = 0;
        int y = 0;
        int width = DEFAULT_SUBWIN_WIDTH;
        int height = DEFAULT_SUBWIN_HEIGHT;
        SceneHelper.showWindow("/kz/peldarix/next/gui/tables/dayPositions.fxml",
                "title.dayPositions", "day_positions-table-init", true,
                hideTabsCheckBox.isSelected()? getMyStage() : null);
    }

    /**
     * Opens an empty limit order form; showMarketOrderForm does the same with a market type.
     */
    @FXML
    public void showOrderForm() {
        SceneHelper.showOrderForm(null, OrderType.LIMIT,
                hideTabsCheckBox.isSelected()? getMyStage() : null);
    }

    @FXML
    public void blockApp() {
        SceneHelper.blockAppWindows();
    }

    /**
     * Reads the jabber host, port, user and password from TerminalConfig and starts the messenger
     * in the current locale. Integer.parseInt throws NumberFormatException when the port setting
     * is missing or not numeric.
     */
    @FXML
    public void openMessenger() {
        String host = TerminalConfig.getInstance().get("jabber.host");
        int port = Integer.parseInt(TerminalConfig.getInstance().get("jabber.port"));
        String username = TerminalConfig.getInstance().get("jabber.user");
        String password = TerminalConfig.getInstance().get("jabber.pass");
        new GuiClient().startMessenger(host, port, username, password,
                TerminalConfig.getInstance().getBundle().getLocale());
    }

    @FXML
    public void showMarketOrderForm() {
        SceneHelper.showOrderForm(null, OrderType.MARKET,
                hideTabsCheckBox.isSelected()? getMyStage() : null);
    }

    /**
     * Fills the cash labels from the account's "KZT" money position. A field the position lacks
     * keeps its old text; no such position shows "0" for both. Example: current 1500000 shows
     * "1,500,000".
     */
    private void updateTab (AccountHolder acc) {
        if (acc == null) return;
        PositionHolder newPos = acc.getMoneyPosition("KZT");
        if (newPos != null) {
            if (newPos.hasCurrent()) {
                cashLab.setText(NUMBER_FORMAT.format(newPos.getCurrent()));
            }
            if (newPos.hasBlocked()) {
                cashBlockedLab.setText(NUMBER_FORMAT.format(newPos.getBlocked()));
            }

        } else {
            cashLab.setText("0");
            cashBlockedLab.setText("0");
        }
    }

    @FXML
    private void showAbout() {
        SceneHelper.showAbout(hideTabsCheckBox.isSelected()? getMyStage() : null);
    }

    @FXML
    private void showBlockTime() {
        SceneHelper.showWindow("/kz/peldarix/next/gui/forms/blockingTimeForm.fxml",
                "title.blockingTime", false,
                hideTabsCheckBox.isSelected()? getMyStage() : null);
    }

    /**
     * Valid only once borderMain is attached to a scene shown in a Stage.
     */
    public Stage getMyStage() {
        return (Stage) borderMain.getScene().getWindow();
    }

    @FXML
    public void showQuotesFrame() {
        SceneHelper.showQuotesForm(null,
                hideTabsCheckBox.isSelected() ? getMyStage() : null);
    }

    @FXML
    public void showMyIndiQuotesFrame() {
        SceneHelper.showWindow("/kz/peldarix/next/gui/forms/quotes/inputIndicativeQuotes.fxml",
                "menu.indicativeQuote", null, false,
                hideTabsCheckBox.isSelected() ? getMyStage() : null);
    }

    @FXML
    public void showNewsFrame() {
        SceneHelper.showNews(hideTabsCheckBox.isSelected() ? getMyStage() : null);
    }

    /**
     * Hide, show and close act on the window set SceneHelper tracks.
     */
    @FXML
    private void hideWindows() {
        SceneHelper.hideAllWindows();
    }

    @FXML
    private void showWindows() {
        SceneHelper.showAllWindows();
    }

    @FXML
    private void closeAllWindows() {
        SceneHelper.closeAllWindows();
    }

    /**
     * Tiles sortable windows in columns of three inside the main stage, below an 80 px top offset
     * and with 110 px of height held back. Above three windows the column count is count/3 rounded
     * up and the height is split in three; up to three windows share one full-width column.
     * Example: 7 windows on a 1200x800 stage give 3 columns of width 400 and height 230; windows
     * 1-3 go in the first column, 4-6 in the second, 7 in the third.
     */
    @FXML
    private void sortCompactWindowsOld() {
        List<Stage> allWins = XmlSerializer.getInstance().getStagesToSort(bundle);
        int winsCount = allWins.size();
        int winsMod = winsCount % 3;
        int winsDev = winsCount / 3;
        if (winsMod != 0 && winsCount > 3) {
            winsDev++;
        }

        Stage mainStage = getMyStage();
        double initWidth = mainStage.getWidth();
        double initHeight = mainStage.getHeight() - 110;
        if (winsCount > 3) {
            initWidth /= winsDev;
            initHeight /= 3;

        } else {
            initHeight /= winsCount;
        }

        double initX = mainStage.getX();
        double initY = mainStage.getY() + 80;
        int i = 1;
        for (Stage s : allWins) {
            s.setWidth(initWidth);
            s.setHeight(initHeight);
            s.setX(initX);
            s.setY(initY);
            // After every third window, start a new column to the right at the top offset.
            if (i % 3 == 0) {
                initX = s.getX() + initWidth;
                initY = mainStage.getY() + 80;

            } else {
                initY += initHeight;
            }
            i++;
        }
    }

    /**
     * Splits the usable desktop (AWT maximum window bounds, which exclude a taskbar) into two
     * columns below an 80 px strip, with windows in weight order.
     */
    @FXML
    private void sortTileVert() {
        Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        double MENUBAR_HEIGHT = 80;

        double screenWidth = winSize.getWidth();
        double screenHeight = winSize.getHeight() - MENUBAR_HEIGHT;

        List<Stage> sortedList = sortByWeight();

        tileVertically(MENUBAR_HEIGHT, screenWidth, screenHeight, sortedList);
    }

    /**
     * Same as sortTileVert but in two rows.
     */
    @FXML
    private void sortTileHoriz() {
        Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        double MENUBAR_HEIGHT = 80;

        double screenWidth = winSize.getWidth();
        double screenHeight = winSize.getHeight() - MENUBAR_HEIGHT;

        List<Stage> sortedList = sortByWeight();

        tileHorizontally(MENUBAR_HEIGHT, screenWidth, screenHeight, sortedList);
    }

    /**
     * Orders windows by which localized title each contains, in the fixed order instruments,
     * orders, deals, quotes, positions, day positions, news. Matching is by substring, so a window
     * whose title holds none of these is left out and one holding several is added once per match.
     */
    private List<Stage> sortByWeight() {
        List<String> weights = new ArrayList<>();
        weights.add(bundle.getString("title.instruments"));
        weights.add(bundle.getString("title.orders"));
        weights.add(bundle.getString("title.deals"));
        weights.add(bundle.getString("title.quotes"));
        weights.add(bundle.getString("title.positions"));
        weights.add(bundle.getString("title.dayPositions"));
        weights.add(bundle.getString("label.news"));

        List<Stage> allWins = XmlSerializer.getInstance().getStagesToSort(bundle);
        List<Stage> sortedList = new ArrayList<>();
        for (String w: weights) {
            List<Stage> res = allWins
                    .stream()
                    .filter(s -> s.getTitle().contains(w))
                    .collect(Collectors.toList());
            sortedList.addAll(res);
        }

        return sortedList;
    }

    /**
     * The left column takes num/2 windows, rounded down, and the right the rest, each column's
     * height split evenly. Example: 5 windows and a 900 px height give 2 left windows of 450 px
     * and 3 right ones of 300 px, all half the screen wide, with y = 80 + height x position in
     * column. A single window lands alone in the right half.
     */
    private void tileVertically(double MENUBAR_HEIGHT, double screenWidth, double screenHeight, List<Stage> sortedList) {
        int num = sortedList.size();
        int numLeft = num / 2;
        int numRight = num - numLeft;

        double winHeighL = screenHeight / numLeft;
        double winHeighR = screenHeight / numRight;
        double winWidth = screenWidth / 2;

        double x, y, width, height;
        int index = -1;
        for (Stage s : sortedList) {
            if (++index < numLeft) {
                height = winHeighL;
                x = 0;
                y = MENUBAR_HEIGHT + (height * index);

            } else {
                height = winHeighR;
                x = winWidth;
                y = MENUBAR_HEIGHT + (height * (index - numLeft));
            }

            s.setX(x);
            s.setY(y);
            s.setHeight(height);
            s.setWidth(winWidth);
        }
    }

    /**
     * The top row takes num/2 windows, rounded down, and the bottom row the rest, widths split
     * evenly and each row half the height. Example: 5 windows on a 1600 px width give 2 top
     * windows of 800 px and 3 bottom ones of about 533 px.
     */
    private void tileHorizontally(double MENUBAR_HEIGHT, double screenWidth, double screenHeight, List<Stage> sortedList) {
        int num = sortedList.size();
        int numUp = num / 2;
        int numDown = num - numUp;

        double winWidthUp = screenWidth / numUp;
        double winWidthDw = screenWidth / numDown;
        double winHeight = screenHeight / 2;

        double x, y, width, height;
        int index = -1;
        for (Stage s : sortedList) {
            if (++index < numUp) {
                width = winWidthUp;
                y = MENUBAR_HEIGHT;
                x = width * index;

            } else {
                width = winWidthDw;
                y = MENUBAR_HEIGHT + winHeight;
                x = width * (index - numUp);
            }

            s.setX(x);
            s.setY(y);
            s.setHeight(winHeight);
            s.setWidth(width);
        }
    }

    /**
     * Writes geometry as Double.toString strings and the four options as booleans, then adds child
     * elements for tables and toolbar panes. Returns null when the scene has no window.
     */
    @Override
    public Element serialize() {
        Stage stage = (Stage)borderMain.getScene().getWindow();
        if (stage != null) {
            String width = Double.toString(stage.getWidth());
            String height = Double.toString(stage.getHeight());
            String x = Double.toString(stage.getX());
            String y = Double.toString(stage.getY());

            Element el = new Element(XML_NAME);
            el.setAttribute(XML_X, x);
            el.setAttribute(XML_Y, y);
            el.setAttribute(XML_WIDTH, width);
            el.setAttribute(XML_HEIGHT, height);
            el.setAttribute(XML_HIDE_TABS, String.valueOf(hideTabsCheckBox.isSelected()));
            el.setAttribute(XML_ORDER_CONFIRM, String.valueOf(orderConfirmCheckBox.isSelected()));
            el.setAttribute(XML_AUTO_CLOSE_ORDER_FORM, String.valueOf(autoCloseOrderFormCheckBox.isSelected()));
            el.setAttribute(XML_NEED_SOUND, String.valueOf(isNeedSoundCheckBox.isSelected()));

            // Tab child elements are written only while tabs are shown, toolbar ones always.
            // deserialize removes every toolbar pane and tab whose child element is absent.
            if (!hideTabsCheckBox.isSelected()) {
                // Only tabs still in the tab pane are saved; serializeTab stores each table's
                // layout.
                if (tabPane.getTabs().contains(instrsTab)) {
                    el.addContent(serializeTab(instrsTab, XML_INSTRUMENTS_EL));
                }
                if (tabPane.getTabs().contains(ordersTab)) {
                    el.addContent(serializeTab(ordersTab, XML_ORDERS_EL));
                }

                if (tabPane.getTabs().contains(dealsTab)) {
                    el.addContent(serializeTab(dealsTab, XML_DEALS_EL));
                }

                if (tabPane.getTabs().contains(arcDealsTab)) {
                    el.addContent(serializeTab(arcDealsTab, XML_ARC_DEALS_EL));
                }

                if (tabPane.getTabs().contains(positionsTab)) {
                    el.addContent(serializeTab(positionsTab, XML_POSITIONS_EL));
                }

                if (tabPane.getTabs().contains(dayPositionsTab)) {
                    el.addContent(serializeTab(dayPositionsTab, XML_DAY_POSITION_EL));
                }
            }

            // Toolbar panes are saved as empty marker elements whenever still present.
            if (toolBar.getChildren().contains(accPane)) {
                el.addContent(serializeComponent(XML_ACC_EL));
            }

            if (toolBar.getChildren().contains(cashPane)) {
                el.addContent(serializeComponent(XML_CASH_EL));
            }

            if (toolBar.getChildren().contains(portfolioPane)) {
                el.addContent(serializeComponent(XML_PORTFOLIO_EL));
            }

            return el;
        }

        return null;
    }

    /**
     * Expects the parent of the main window's element. It restores toolbar panes first, then
     * options, then either the stage geometry and tabs or the full-screen hidden-tabs layout.
     * Missing geometry defaults to 0, 0, 900 and 75.
     */
    @Override
    public void deserialize(Element mainWindow) {
        if (mainWindow == null) return;

        Element el = mainWindow.getChild(XML_NAME);
        if (el != null) {
            Attribute xAtt = el.getAttribute(XML_X);
            Attribute yAtt = el.getAttribute(XML_Y);
            Attribute widthAtt = el.getAttribute(XML_WIDTH);
            Attribute heightAtt = el.getAttribute(XML_HEIGHT);

            String x = xAtt != null ? xAtt.getValue() : "0";
            String y = yAtt != null ? yAtt.getValue() : "0";
            String width = widthAtt != null ? widthAtt.getValue() : "900";
            String height = heightAtt != null ? heightAtt.getValue() : "75";

            Stage stage = (Stage)borderMain.getScene().getWindow();

            if (stage != null) {
                // Same element as el, fetched again.
                Element mainController = mainWindow.getChild(XML_NAME);
                Element accElement = mainController.getChild(XML_ACC_EL);
                Element portfolioElement = mainController.getChild(XML_PORTFOLIO_EL);
                Element cashElement = mainController.getChild(XML_CASH_EL);
                if (accElement == null) {
                    removeFromToolBar(accPane);

                } else {
                    // The account box gets its converter and selection listener only when the
                    // account pane is kept.
                    initAccBox();
                }

                if (portfolioElement == null) {
                    removeFromToolBar(portfolioPane);
                }
                if (cashElement == null) {
                    removeFromToolBar(cashPane);
                }

                // A missing order_confirm, auto_close_order_form or need_sound attribute means
                // false, so these options are off.
                boolean orderConfirm = el.getAttribute(XML_ORDER_CONFIRM) != null
                        && Boolean.parseBoolean(el.getAttribute(XML_ORDER_CONFIRM).getValue());
                orderConfirmCheckBox.setSelected(orderConfirm);

                boolean autoCloseOrderForm = el.getAttribute(XML_AUTO_CLOSE_ORDER_FORM) != null
                        && Boolean.parseBoolean(el.getAttribute(XML_AUTO_CLOSE_ORDER_FORM).getValue());
                autoCloseOrderFormCheckBox.setSelected(autoCloseOrderForm);

                boolean isNeedSound = el.getAttribute(XML_NEED_SOUND) != null
                        && Boolean.parseBoolean(el.getAttribute(XML_NEED_SOUND).getValue());
                isNeedSoundCheckBox.setSelected(isNeedSound);

                // A missing hide_tabs attribute means tabs stay hidden, the same as the default
                // set in setDefaultMenuValues.
                boolean hideTabs = (el.getAttribute(XML_HIDE_TABS) == null
                        || Boolean.parseBoolean(el.getAttribute(XML_HIDE_TABS).getValue()));
                hideTabsCheckBox.setSelected(hideTabs);

                // Saved geometry applies only to the tabs-shown layout, since the hidden one fills
                // the screen.
                if (!hideTabs) {
                    stage.setWidth(Double.parseDouble(width));
                    stage.setHeight(Double.parseDouble(height));
                    double xDbl = Double.parseDouble(x);
                    double yDbl = Double.parseDouble(y);

                    // Either coordinate negative resets both, e.g. (-8, 100) becomes (0, 0).
                    if (xDbl < 0 || yDbl < 0) {
                        xDbl = yDbl = 0;
                    }
                    stage.setX(xDbl);
                    stage.setY(yDbl);
                    Element instrElement = mainController.getChild(XML_INSTRUMENTS_EL);
                    Element ordersElement = mainController.getChild(XML_ORDERS_EL);
                    Element dealsElement = mainController.getChild(XML_DEALS_EL);
                    Element positionElement = mainController.getChild(XML_POSITIONS_EL);
                    Element arcDealElement = mainController.getChild(XML_ARC_DEALS_EL);
                    Element dayPosElement = mainController.getChild(XML_DAY_POSITION_EL);

                    // A tab whose element is present gets its table state back; a missing element
                    // removes the tab.
                    if (instrElement != null) {
                        deserializeTab(instrsTab, instrElement);
                    } else {
                        removeTab(instrsTab);

                    }
                    if (ordersElement != null) {
                        deserializeTab(ordersTab, ordersElement);

                    } else {
                        removeTab(ordersTab);
                    }

                    if (dealsElement != null) {
                        deserializeTab(dealsTab, dealsElement);

                    } else {
                        removeTab(dealsTab);
                    }

                    if (arcDealElement != null) {
                        deserializeTab(arcDealsTab, arcDealElement);

                    } else {
                        removeTab(arcDealsTab);
                    }

                    if (positionElement != null) {
                        deserializeTab(positionsTab, positionElement);

                    } else {
                        removeTab(positionsTab);
                    }

                    if (dayPosElement == null) {
                        removeTab(dayPositionsTab);
                    }
                } else {
                    // The item is normally already selected, so its listener does not fire and the
                    // full-screen style must be applied directly.
                    hideTabsCheckBox.setSelected(true);
                    hideTabsStyle();
                }
            }
        }
    }

    /**
     * Shows account names in the box and refreshes cash and portfolio whenever the selected
     * account changes, deferred to a later FX pulse.
     */
    private void initAccBox() {
        accBox.setConverter(new StringConverterAdapter<AccountHolder>() {
            @Override
            public String toString(AccountHolder accountHolder) {
                // The box asks for the text of an empty selection too.
                return accountHolder == null ? "" : accountHolder.getName();
            }
        });

        accBox.valueProperty().addListener(new ChangeListener<AccountHolder>() {
            @Override
            public void changed(ObservableValue<? extends AccountHolder> observableValue, AccountHolder acc, AccountHolder newAcc) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        updateTab(newAcc);
                        updatePortfolio(newAcc);
                    }
                });
            }
        });
    }

    /**
     * Fills the primary screen's visual bounds, which exclude a taskbar, and removes the center so
     * only menus and toolbar remain.
     */
    private void hideTabsStyle() {
        Stage stage = getMyStage();
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        stage.setX(primaryScreenBounds.getMinX());
        stage.setY(primaryScreenBounds.getMinY());
        stage.setWidth(primaryScreenBounds.getWidth());
        stage.setHeight(primaryScreenBounds.getHeight());
        stage.setResizable(true);
        borderMain.setCenter(null);
    }

    /**
     * Does nothing when the pane is already gone, so repeated calls are harmless.
     */
    private void removeFromToolBar(Pane pane) {
        if (toolBar.getChildren().contains(pane)) {
            toolBar.getChildren().remove(pane);
        }
    }

    /**
     * Empty element named elName, or null for a null name.
     */
    public Element serializeComponent(String elName) {
        if (elName != null) {
            return new Element(elName);
        }
        return null;
    }

    private void removeTab(Tab tab) {
        if (tabPane.getTabs().contains(tab)) {
            tabPane.getTabs().remove(tab);
        }
    }

    /**
     * Expects the tab content to be a BorderPane whose first child is the table. A TableView is
     * saved through XmlTableSerializer; another first child gives an empty element; no content
     * gives null.
     */
    @SuppressWarnings("unchecked")
    private Element serializeTab(Tab tab, String elName) {
        BorderPane border = (BorderPane)tab.getContent();
        if (border != null) {
            Node node = border.getChildren().get(0);
            if (node != null && node instanceof TableView) {
                TableView table = (TableView) node;
                return XmlTableSerializer.serializeTable(table, elName);

            } else {
                return new Element(elName);
            }
        }

        return null;
    }

    /**
     * Restores table layout, then replaces the sort order with the one XmlTableSerializer reports
     * straight after deserializeTable; an empty result keeps the table's own order. The header
     * context menu is rebuilt last.
     */
    @SuppressWarnings("unchecked")
    private void deserializeTab(Tab tab, Element el) {
        if (tab != null && el != null) {
            BorderPane border = (BorderPane)tab.getContent();
            if (border != null) {
                Node node = border.getChildren().get(0);
                if (node instanceof TableView) {
                    TableView table = (TableView)node;
                    XmlTableSerializer.deserializeTable(table, el);

                    ObservableList xmlSortOrder = XmlTableSerializer.getXmlSortOrder();
                    if (!xmlSortOrder.isEmpty()) {
                        table.getSortOrder().clear();
                        table.getSortOrder().addAll(xmlSortOrder);
                    }

                    HeaderContextMenu.createHeaderContextMenu(table);
                }
            }
        }
    }

    /**
     * Switches the application bundle to Russian when TerminalConfig provides one; the radio items
     * are updated either way so exactly one language is ticked.
     */
    @FXML
    private void changeRu() {
        ResourceBundle bundle = TerminalConfig.getInstance().changeBundle("ru");
        if (bundle != null) {
            SceneHelper.changeBundle(bundle);
        }

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                rusCheckBox.setSelected(true);
                enCheckBox.setSelected(false);
            }
        });
    }

    @FXML
    private void changeEn() {
        ResourceBundle bundle = TerminalConfig.getInstance().changeBundle("en");
        if (bundle != null) {
            SceneHelper.changeBundle(bundle);
        }

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                enCheckBox.setSelected(true);
                rusCheckBox.setSelected(false);
            }
        });
    }

    /**
     * Each period item refilters all order and deal tables, then ticks only itself.
     */
    @FXML
    private void sortCurrentSession() {
        updateTables(OrdersDealsSortTypes.CURRENT_SESSION);

        Platform.runLater(() -> {
            sortSessionCheckBox.setSelected(true);
            sortDayCheckBox.setSelected(false);
            sortAllCheckBox.setSelected(false);
        });
    }

    @FXML
    private void sortCurrentDay() {
        updateTables(OrdersDealsSortTypes.CURRENT_DAY);

        Platform.runLater(() -> {
            sortSessionCheckBox.setSelected(false);
            sortDayCheckBox.setSelected(true);
            sortAllCheckBox.setSelected(false);
        });
    }

    @FXML
    private void sortAllPeriod() {
        updateTables(OrdersDealsSortTypes.ALL_PERIOD);

        Platform.runLater(() -> {
            sortSessionCheckBox.setSelected(false);
            sortDayCheckBox.setSelected(false);
            sortAllCheckBox.setSelected(true);
        });
    }

    /**
     * Downloads the calendar and reloads it, then reports the result in an alert; a JDOM or I/O
     * error is printed and no alert is shown.
     */
    @FXML
    private void updateCalendar() {
        Updater updater = new Updater();
        updater.downloadCalendar();
        try {
            boolean res = NextCalendarXml.getInstance().updateCalendar();
            SceneHelper.calendarAlert(res);
        } catch (JDOMException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the period to every open order and deal window registered with XmlSerializer, then
     * to the two tables embedded in the tabs.
     */
    @SuppressWarnings("unchecked")
    private void updateTables(OrdersDealsSortTypes sortType) {
        Set<XmlSerializable> elementsToSerialize = XmlSerializer.getInstance().getElementsToSerialize();
        for (XmlSerializable so : elementsToSerialize) {
            if (so instanceof OrderController) {
                OrderController orderController = (OrderController) so;
                orderController.updateTable(sortType);
                orderController.updateToggle(sortType);

            } else if (so instanceof DealController) {
                DealController dealController = (DealController) so;
                dealController.updateTable(sortType);
                dealController.updateToggle(sortType);
            }
        }

        orderTableController.updateTable(sortType);
        orderTableController.updateToggle(sortType);
        dealTableController.updateTable(sortType);
        dealTableController.updateToggle(sortType);
    }

    /**
     * Swaps the static bundle and re-labels captions, tabs and menu items on the FX thread.
     */
    @Override
    public void onChangeLocale(final ResourceBundle bundle) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                MainController.bundle = bundle;
                statusInfLbl.setText(bundle.getString("label.status"));
                userTitleLbl.setText(bundle.getString("label.userTitle"));
                hostTitleLbl.setText(bundle.getString("label.host"));
                portTitleLbl.setText(bundle.getString("label.port"));
                sslLab.setText(tradeClient.isUseSSL() ?
                        bundle.getString("button.yes") :
                        bundle.getString("button.no")
                );

                accTitleLbl.setText(bundle.getString("label.accTitle"));
                cashTitleLbl.setText(bundle.getString("label.accCashTitle"));

                instrsTab.setText(bundle.getString("tab.instrs"));
                ordersTab.setText(bundle.getString("tab.orders"));
                dealsTab.setText(bundle.getString("tab.deals"));
                positionsTab.setText(bundle.getString("tab.positions"));
                dayPositionsTab.setText(bundle.getString("tab.dayPositions"));

                menuActions.setText(bundle.getString("menu.actions"));
                statusLab.setText(bundle.getString("label.online"));
                mnMakeOrder.setText(bundle.getString("menu.limitOrder"));
                mnExit.setText(bundle.getString("menu.exit"));
                mnInstrs.setText(bundle.getString("menu.instruments"));
                mnOrdes.setText(bundle.getString("menu.orders"));
                mnDeals.setText(bundle.getString("menu.deals"));
                mnBlockApp.setText(bundle.getString("menu.blockApp"));
                mnChangePass.setText(bundle.getString("menu.changePass"));
                mnArcDeals.setText(bundle.getString("menu.arcDeals"));
                mnPositions.setText(bundle.getString("menu.positions"));
                mnDayPositions.setText(bundle.getString("menu.dayPositions"));
                minimizedMenu.setText(bundle.getString("menu.minimizeAll"));
                unMinimizedMenu.setText(bundle.getString("menu.unMinimizeAll"));
                closeWindowsMenu.setText(bundle.getString("menu.closeAll"));

                menuHelp.setText(bundle.getString("menu.help"));
                mnAbout.setText(bundle.getString("menu.about"));

                menuReview.setText(bundle.getString("menu.review"));
                menuWindows.setText(bundle.getString("menu.windows"));
                menuSettings.setText(bundle.getString("menu.settings"));
                mnSortOrdersDeals.setText(bundle.getString("menu.sortOrdersDeals"));
                sortSessionCheckBox.setText(bundle.getString("menu.sort.currentSession"));
                sortDayCheckBox.setText(bundle.getString("menu.sort.currentDay"));
                sortAllCheckBox.setText(bundle.getString("menu.sort.allPeriod"));

                menuLang.setText(bundle.getString("menu.lang"));
                portfolio.setText(bundle.getString("label.portfolio"));
                serverTimeLabel.setText(bundle.getString("label.server_time"));
                mnNews.setText(bundle.getString("menu.news"));
                showAllMessages.setText(bundle.getString("menu.showAllMessages"));

                sortCompactVertMenu.setText(bundle.getString("menu.sortCompactVert"));
                sortCompactHorizMenu.setText(bundle.getString("menu.sortCompactHoriz"));
                menuOrderForm.setText(bundle.getString("menu.orderForm"));
                orderConfirmCheckBox.setText(bundle.getString("menu.orderConfirm"));
                autoCloseOrderFormCheckBox.setText(bundle.getString("menu.autoCloseOrderForm"));
                isNeedSoundCheckBox.setText(bundle.getString("menu.sound"));
                mnBlockTime.setText(bundle.getString("menu.blockingSettings"));
            }
        });
    }

    /**
     * Period filters for the order and deal tables.
     */
    public enum OrdersDealsSortTypes {
        CURRENT_SESSION, CURRENT_DAY, ALL_PERIOD;

        /**
         * Whether an order or a deal made at this time, in this trade session of its instrument,
         * belongs to the period: today's, or today's in the instrument's current session.
         */
        public boolean includes(Date time, Integer sessionId, String symbol) {
            // All-period accepts everything, even a null time.
            if (this == ALL_PERIOD) return true;
            // Today is judged in the system default time zone; a null time is never today.
            boolean today = time != null
                    && time.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate().equals(java.time.LocalDate.now());
            if (this == CURRENT_DAY) return today;
            // Current session also needs the instrument from storage and a session ID equal to its
            // current one; an unknown symbol or null session excludes the item. An order from
            // yesterday in the same session is still excluded.
            InstrHolder instr = InMemoryStorageImpl.getInstance().get(InstrHolder.class, symbol);
            return today && instr != null && sessionId != null && sessionId.equals(instr.getCurrSessionId());
        }
    }
}
