/*
 * Builds, shows and tracks the terminal's JavaFX windows. Most show methods load an FXML layout or
 * create a form object, put it in a Stage with the shared stylesheet and logo, and hand stage and
 * loader to the XmlSerializer. Handing them over also adds the hot-key handler and the mouse
 * filter to the stage's scene. Close handlers undo that registration by removing the controller
 * from the EventBus and the serialize queue. Static state is shared by all calls: the main stage
 * set by showMainFrame, the current resource bundle, and the time of the last key or mouse press,
 * which a scheduled task checks before hiding every registered window behind an unblocking form.
 */
package kz.peldarix.next.gui.helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.Side;
import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.gui.forms.AboutFrame;
import kz.peldarix.next.gui.forms.BlockingTimeFrame;
import kz.peldarix.next.gui.forms.ExitConfirmForm;
import kz.peldarix.next.gui.forms.InstrInfoFrame;
import kz.peldarix.next.gui.forms.InstrumentInfo;
import kz.peldarix.next.gui.forms.LoadingForm;
import kz.peldarix.next.gui.forms.MainController;
import kz.peldarix.next.gui.forms.MarketMakerFormController;
import kz.peldarix.next.gui.forms.MessageForm;
import kz.peldarix.next.gui.forms.NewsPanel;
import kz.peldarix.next.gui.forms.NextInfoAlert;
import kz.peldarix.next.gui.forms.chart.ChartPanelHelper;
import kz.peldarix.next.gui.forms.dialogs.CompleteDialog;
import kz.peldarix.next.gui.forms.dialogs.DialogController;
import kz.peldarix.next.gui.forms.dialogs.DownloadDialogController;
import kz.peldarix.next.gui.forms.dialogs.OrderCancelFormFrankfurt;
import kz.peldarix.next.gui.forms.orders.AbstractOrderFormController;
import kz.peldarix.next.gui.forms.orders.AutoRepoOrderFormController;
import kz.peldarix.next.gui.forms.orders.OrderCancelForm;
import kz.peldarix.next.gui.forms.orders.OrderFormController;
import kz.peldarix.next.gui.forms.orders.OrderReplaceController;
import kz.peldarix.next.gui.forms.quotes.IndicativeQuotesFormController;
import kz.peldarix.next.gui.forms.quotes.QuotesFormController;
import kz.peldarix.next.gui.styles.Style;
import kz.peldarix.next.gui.tables.DayPositionDynamicController;
import kz.peldarix.next.gui.tables.SubAccDictController;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.gui.xml.XmlSerializer;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.MessageHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.utils.config.GwSettings;
import kz.peldarix.next.utils.config.ServerSelector;
import kz.peldarix.next.utils.updater.Updater;

import org.apache.log4j.Logger;

/**
 * Every field and method of this class is static, so the main stage, bundle and idle time are one
 * set per JVM.
 */
public class SceneHelper {
    /**
     * Initial scene size for the order and auto-repo forms; sizeToScene then fits the stage around
     * that scene.
     */
    public static final int ORDER_FORM_WIDTH = 450;
    public static final int ORDER_FORM_HEIGHT = 670;
    public static final int INSTR_PARAMS_FORM_WIDTH = 400;
    /**
     * Minimum stage size used by the main stage and by the showWindow overloads that pass it; the
     * general showWindow sets a minimum only when both values are non-zero.
     */
    public static final int MIN_FORM_WIDTH = 400;
    public static final int MIN_FORM_HEIGHT = 25;
    public static final int QUOTE_FORM_MIN_WIDTH = 340;
    public static final int MARKET_MAKER_FORM_WIDTH = 450;
    public static final int MARKET_MAKER_FORM_HEIGHT = 480;
    public static final int MARKET_MAKER_FORM_MAX_HEIGHT = 620;

    private static final Logger log = Logger.getLogger(SceneHelper.class);

    /**
     * Read once when the class initialises; showMainFrame asks Style for the path again instead of
     * using this value.
     */
    public static final String CSS = Style.getInstance().getStyleSheetsPath();
    public static final String LOGO_ICON = "/kz/peldarix/next/gui/styles/icons/logo.png";
    /**
     * Loaded once at class initialisation and added to the icon list of most stages built here.
     */
    public static final Image LOGO = new Image(SceneHelper.class.getResourceAsStream(LOGO_ICON));
    /**
     * Root node id by which isUnblockingWindowOpen finds the unblocking window among all showing
     * windows.
     */
    public static final String UNBLOCKING_STAGE_PANE = "unblockPane";
    /**
     * Not final: changeBundle swaps it, and windows built afterwards load their FXML and titles
     * from the new bundle.
     */
    public static ResourceBundle RES_BUNDLE = TerminalConfig.getInstance().getBundle();
    /**
     * Fallback blocking period in minutes, used when the configured delay is zero or negative.
     */
    public static final int BLOCKING_DELAY_GRANULARITY_MIN_VALUE = 15;

    public static final KeyCodeCombination KEY_FIND = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);

    /**
     * Null until showMainFrame runs; the hot keys, hideOpenedStages, showOpenedStages,
     * showAllWindows and the Frankfurt cancel form use it without a null check, so showMainFrame
     * must come first.
     */
    private static Stage mainStage = null;
    private static List<Stage> stageList = new CopyOnWriteArrayList<>();
    /**
     * Starts at class-load time, so idle time is counted from then until the first press; written
     * by event handlers on the JavaFX thread and read by the blocker's scheduler thread.
     */
    private static long lastKeyMouseEventTimeMillis = System.currentTimeMillis();


    /**
     * Hot keys matched in initializeHotKeys; the combinations are built in the static block below.
     */
    private static final KeyCombination makeOrderKey;
    private static final KeyCombination exitKey;
    private static final KeyCombination instrsKey;
    private static final KeyCombination ordersKey;
    private static final KeyCombination dealsKey;
    private static final KeyCombination positionsKey;
    private static final KeyCombination dayPositionsKey;
    private static final KeyCombination newsKey;
    private static final KeyCombination closeWindowsKey;
    private static final KeyCombination minimizedKey;
    private static final KeyCombination unMinimizedKey;
    private static final KeyCombination aboutKey;
    private static final KeyCombination closeActiveWindowKey;
    private static final KeyCombination blockAllWindowsKey;

    private static final KeyCombination enLanguage;
    private static final KeyCombination ruLanguage;
    /**
     * One thread runs every blocker schedule, so the checks added by repeated
     * startScheduledTerminalBlocker calls run one after another.
     */
    private static final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
    private static final String MESSAGE_FXML = "/kz/peldarix/next/gui/forms/messageForm.fxml";
    private static final String UNBLOCKING_FXML = "/kz/peldarix/next/gui/forms/unblockingForm.fxml";

    static {
        makeOrderKey = new KeyCodeCombination(KeyCode.DIGIT1, KeyCombination.CONTROL_DOWN);
        exitKey = new KeyCodeCombination(KeyCode.F4, KeyCombination.ALT_DOWN);
        instrsKey = new KeyCodeCombination(KeyCode.I, KeyCombination.CONTROL_DOWN);
        ordersKey = new KeyCodeCombination(KeyCode.O, KeyCombination.CONTROL_DOWN);
        dealsKey = new KeyCodeCombination(KeyCode.D, KeyCombination.CONTROL_DOWN);
        positionsKey = new KeyCodeCombination(KeyCode.P, KeyCombination.CONTROL_DOWN);
        dayPositionsKey = new KeyCodeCombination(KeyCode.U, KeyCombination.CONTROL_DOWN);
        newsKey = new KeyCodeCombination(KeyCode.J, KeyCombination.CONTROL_DOWN);
        closeWindowsKey = new KeyCodeCombination(KeyCode.W, KeyCombination.ALT_DOWN);
        minimizedKey = new KeyCodeCombination(KeyCode.M, KeyCombination.CONTROL_DOWN);
        unMinimizedKey = new KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN);
        aboutKey = new KeyCodeCombination(KeyCode.F1, KeyCombination.ALT_DOWN);
        closeActiveWindowKey = new KeyCodeCombination(KeyCode.W, KeyCombination.CONTROL_DOWN);
        // Plain F11 without modifiers. A KeyCodeCombination matches only when its unlisted
        // modifiers are up, so Ctrl+F11 reaches enLanguage and not this key.
        blockAllWindowsKey = new KeyCodeCombination(KeyCode.F11);
        enLanguage = new KeyCodeCombination(KeyCode.F11, KeyCombination.CONTROL_DOWN);
        ruLanguage = new KeyCodeCombination(KeyCode.F12, KeyCombination.CONTROL_DOWN);
    }

    /**
     * Shortest overload: no side and no account, and the next overload adds a zero price and
     * quantity.
     */
    public static XmlSerializable showOrderForm(InstrHolder instr, OrderType type, Stage mainStage) {
       return showOrderForm(instr, type, null, null, mainStage);
    }

    /**
     * Passes price 0 and quantity 0, so the form opens with no price and quantity given by the
     * caller.
     */
    public static XmlSerializable showOrderForm(InstrHolder instr, OrderType type, Side side, String accName, Stage mainStage) {
        return showOrderForm(instr, type, side, 0, 0, accName, mainStage);
    }

    /**
     * getOrderStage builds the styled, non-resizable stage and its close handler; this method adds
     * the Escape key, the owner and the registration, then initialises the controller.
     */
    public static XmlSerializable showOrderForm(InstrHolder instr, OrderType type, Side side, double price, long qty, String accName, Stage mainStage) {
        FXMLLoader fxmlLoader = new FXMLLoader(SceneHelper.class.getResource("/kz/peldarix/next/gui/forms/orders/order.fxml"), RES_BUNDLE);
        Pane pane = getPane(fxmlLoader);
        Stage stage = getOrderStage(pane, fxmlLoader);

        setSerializeOnClose(fxmlLoader, stage);
        setButtonOnClose(stage, KeyCode.ESCAPE);

        // initOwner must come before show, because JavaFX rejects initOwner on a stage that has
        // already been shown.
        stage.initOwner(mainStage);
        stage.show();
        OrderFormController controller = fxmlLoader.getController();
        // The scene already exists here, so the hot-key handler and mouse filter can attach before
        // the stage is queued for serialization.
        addToXmlController(stage, fxmlLoader);

        controller.instrPopupHide();
        // initOrderController takes the controller from the loader itself; the null last argument
        // is not used.
        initOrderController(instr, type, side, price, qty, fxmlLoader, accName, null);

        return controller;
    }

    /**
     * Same flow as showOrderForm with another layout. initOrderController treats the loader's
     * controller as an AbstractOrderFormController, so the controller of auto-repo.fxml has to be
     * one.
     */
    public static XmlSerializable showAutoRepoOrderForm(InstrHolder instr, OrderType type, Side side, double price, long qty, String accName, Stage mainStage) {
        FXMLLoader fxmlLoader = new FXMLLoader(SceneHelper.class.getResource("/kz/peldarix/next/gui/forms/orders/auto-repo.fxml"), RES_BUNDLE);
        Pane pane = getPane(fxmlLoader);
        Stage stage = getOrderStage(pane, fxmlLoader);

        setSerializeOnClose(fxmlLoader, stage);
        setButtonOnClose(stage, KeyCode.ESCAPE);

        stage.initOwner(mainStage);
        stage.show();
        AutoRepoOrderFormController controller = fxmlLoader.getController();
        addToXmlController(stage, fxmlLoader);

        controller.instrPopupHide();
        initOrderController(instr, type, side, price, qty, fxmlLoader, accName, null);

        return controller;
    }

    /**
     * An event filter runs in the capture phase, before controls in the stage handle the key, so
     * Escape closes the window even when a focused control would use it. The close request goes
     * through the stage's onCloseRequest handler, so the same unregistering runs as for the
     * title-bar close button. The event is not consumed.
     */
    private static void setButtonOnClose(Stage stage, KeyCode keyCode) {
        stage.addEventFilter(KeyEvent.KEY_PRESSED, evt -> {
            if(evt.getCode()== keyCode) {
                stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            }
        });
    }

    /**
     * On an IOException the stack trace is printed and null is returned, and callers continue with
     * that result.
     */
    private static Pane getPane(FXMLLoader fxmlLoader) {
        Pane pane = null;
        try {
            pane = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pane;
    }

    /**
     * The message window has no owner and is not queued for serialization, so it gets no hot keys,
     * no idle-time tracking and no cleanup on close. It returns quietly when the layout fails to
     * load.
     */
    public static void showMessageForm(MessageHolder mes) {
        FXMLLoader fxmlLoader = new FXMLLoader(SceneHelper.class.getResource(MESSAGE_FXML), TerminalConfig.getInstance().getBundle());
        Parent parent = null;
        try {
            parent = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(parent == null) {
            return;
        }
        MessageForm ms = fxmlLoader.getController();
        ms.setMassage(mes);
        Stage stage = new Stage();
        stage.setTitle(mes.getTitle());

        Scene scene = new Scene(parent);
        scene.getStylesheets().add(CSS);

        stage.setResizable(false);
        stage.setScene(scene);
        stage.sizeToScene();
        stage.show();
    }

    /**
     * Closing this window ends the whole application through setExitOnClosing. The root of
     * unblockingForm.fxml must carry the UNBLOCKING_STAGE_PANE id for blockAppWindows to detect
     * it. It is not queued for serialization, so hideOpenedStages and the window-wide hot keys do
     * not touch it.
     */
    public static void showUnblockingForm(Stage mainStage) {
        FXMLLoader fxmlLoader = new FXMLLoader(SceneHelper.class.getResource(UNBLOCKING_FXML), TerminalConfig.getInstance().getBundle());
        Parent parent = null;
        try {
            parent = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(parent == null) {
            return;
        }

        Stage stage = new Stage();
        Scene scene = new Scene(parent);
        scene.getStylesheets().add(CSS);

        stage.setResizable(false);
        stage.setScene(scene);
        stage.sizeToScene();
        stage.initOwner(mainStage);
        stage.getIcons().add(LOGO);
        stage.setTitle(RES_BUNDLE.getString("label.terminal"));
        setExitOnClosing(stage);
        stage.show();
    }

    /**
     * The scene starts at 450 by 480. The controller is initialised and the title set only for a
     * non-null instrument, and registration happens before the stage is shown.
     */
    public static XmlSerializable showMarketMakerForm(InstrHolder instr) {
        FXMLLoader fxmlLoader = new FXMLLoader(SceneHelper.class.getResource("/kz/peldarix/next/gui/forms/marketMaker.fxml"), RES_BUNDLE);
        Pane pane = getPane(fxmlLoader);
        Stage stage = new Stage();
        Scene scene = new Scene(pane, MARKET_MAKER_FORM_WIDTH, MARKET_MAKER_FORM_HEIGHT);

        scene.getStylesheets().add(CSS);
        stage.setScene(scene);
        stage.sizeToScene();
        setSerializeOnClose(fxmlLoader, stage);
        // The stage height is set again after sizeToScene. Stage height includes the window
        // decorations, so the scene area ends up slightly shorter than 480.
        stage.setHeight(MARKET_MAKER_FORM_HEIGHT);
        stage.getIcons().add(LOGO);
        MarketMakerFormController controller = fxmlLoader.getController();
        if (instr != null) {
            stage.setTitle(RES_BUNDLE.getString("menu.marketMaker") + ". " + instr.getSymbol());
            controller.init(instr);
        }
        stage.setResizable(false);
        addToXmlController(stage, fxmlLoader);
        stage.show();

        return controller;
    }

    /**
     * The controller is initialised before the scene is set and only for a non-null instrument;
     * without one the window keeps an empty title.
     */
    public static XmlSerializable showIndicativeQuotesForm(InstrHolder instr) {
        FXMLLoader fxmlLoader = new FXMLLoader(SceneHelper.class.getResource("/kz/peldarix/next/gui/forms/quotes/indicativeQuotes.fxml"), RES_BUNDLE);
        Parent parent = null;
        try {
            parent = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Stage stage = new Stage();
        IndicativeQuotesFormController controller = fxmlLoader.getController();
        if (instr != null) {
            stage.setTitle(RES_BUNDLE.getString("menu.indicativeQuote") + ". " + instr.getSymbol());
            controller.init(instr);
        }
        Scene scene = new Scene(parent);
        scene.getStylesheets().add(CSS);
        stage.setScene(scene);
        stage.setMinWidth(MIN_FORM_WIDTH);
        stage.setMinHeight(MIN_FORM_HEIGHT);
        setSerializeOnClose(fxmlLoader, stage);
        addToXmlController(stage, fxmlLoader);
        stage.getIcons().add(LOGO);
        stage.setResizable(true);
        stage.sizeToScene();
        stage.show();

        return controller;
    }


    /**
     * A null bundle changes nothing. Otherwise later windows use the new bundle, and the
     * serializer is asked to relabel the windows it tracks.
     */
    public static void changeBundle(ResourceBundle bundle) {
        if (bundle != null) {
            RES_BUNDLE = bundle;
            XmlSerializer.getInstance().changeLocalizationElements(bundle);
        }
    }

    /**
     * Both installers skip a stage that has no scene yet, so the scene must be set before this
     * call for hot keys and idle tracking to work on that window.
     */
    private static void addToXmlController(Stage stage, FXMLLoader fxmlLoader) {
        initializeHotKeys(stage);
        initializeMouseCapturing(stage);
        XmlSerializer.getInstance().addToSerializeQueue(stage, fxmlLoader);
    }

    /**
     * obj is cast to Stage, so it has to be the stage itself, as for the about, blocking-time and
     * news frames that extend Stage.
     */
    public static void addToXmlController(Object obj, XmlSerializer.StageObject stageObject) {
        Stage stage = (Stage) obj;
        initializeHotKeys(stage);
        initializeMouseCapturing(stage);
        XmlSerializer.getInstance().addToSerializeQueue(obj, stageObject);
    }

    private static void addToXmlController(Object obj) {
        XmlSerializer.getInstance().addToSerializeQueue(obj, null);
    }

    /**
     * Added as a filter, so presses update the idle time even when a control consumes them. Each
     * call adds one more filter, so calling it twice for one scene updates the time twice per
     * press.
     */
    public static void initializeMouseCapturing(Stage stage) {
        if (stage.getScene() == null) {
            return;
        }
        stage.getScene().addEventFilter(MouseEvent.MOUSE_PRESSED, mouseEvent -> onAnyMouseKeyPressed());
    }

    /**
     * Added as a handler, not a filter, so a key event consumed by a control in the scene neither
     * resets the idle time nor triggers a hot key. The else-if chain runs at most one action per
     * key press. Each window opened here is a new one owned by the main stage, even if a window of
     * that kind is already open.
     */
    public static void initializeHotKeys(Stage stage) {
        if (stage.getScene() != null) {
            stage.getScene().addEventHandler(KeyEvent.KEY_PRESSED, event -> {
                onAnyKeyPressed();
                if (makeOrderKey.match(event)) {
                    // Ctrl+1 opens an empty LIMIT order form with no instrument, side or account.
                    showOrderForm(null, OrderType.LIMIT, mainStage);
                } else if (exitKey.match(event)) {
                    exit();
                } else if (instrsKey.match(event)) {
                    // This overload looks titleId up in the bundle, sets the 400 by 25 minimum and
                    // fires the named event once the table window is showing.
                    showWindow("/kz/peldarix/next/gui/tables/instruments.fxml", "title.instruments", "instruments-table-update", true, mainStage);
                } else if (ordersKey.match(event)) {
                    showWindow("/kz/peldarix/next/gui/tables/orders.fxml", "title.orders", "orders-table-init", true, mainStage);
                } else if (dealsKey.match(event)) {
                    showWindow("/kz/peldarix/next/gui/tables/deals.fxml", "title.deals", "deals-table-init", true, mainStage);
                } else if (positionsKey.match(event)) {
                    showWindow("/kz/peldarix/next/gui/tables/positions.fxml", "title.positions", "positions-table-init", true, mainStage);
                } else if (dayPositionsKey.match(event)) {
                    showWindow("/kz/peldarix/next/gui/tables/dayPositions.fxml", "title.dayPositions", "day_positions-table-init", true, mainStage);
                } else if (newsKey.match(event)) {
                    showNews(mainStage);
                } else if (aboutKey.match(event)) {
                    showAbout(mainStage);
                } else if (closeWindowsKey.match(event)) {
                    closeAllWindows();
                } else if (minimizedKey.match(event)) {
                    hideAllWindows();
                } else if (unMinimizedKey.match(event)) {
                    showAllWindows();
                } else if (closeActiveWindowKey.match(event)) {
                    // Closes only the stage this handler was installed on, through its close
                    // handler as setButtonOnClose does.
                    stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
                } else if (blockAllWindowsKey.match(event)) {
                    blockAppWindows();
                } else if (enLanguage.match(event)) {
                    // TerminalConfig supplies the bundle for the language code, and changeBundle
                    // ignores a null result.
                    changeBundle(TerminalConfig.getInstance().changeBundle("en"));
                } else if (ruLanguage.match(event)) {
                    changeBundle(TerminalConfig.getInstance().changeBundle("ru"));
                }
            });
        }
    }

    /**
     * Every key press that reaches a hot-key handler resets the idle clock that the blocker reads,
     * and is logged at info level.
     */
    private static void onAnyKeyPressed() {
        lastKeyMouseEventTimeMillis = System.currentTimeMillis();
        log.info("onAnyKeyPressed: " + lastKeyMouseEventTimeMillis + " = " + new Date(lastKeyMouseEventTimeMillis));
    }

    /**
     * Same as onAnyKeyPressed, for mouse presses caught by the scene filters.
     */
    private static void onAnyMouseKeyPressed() {
        lastKeyMouseEventTimeMillis = System.currentTimeMillis();
        log.info("onAnyMouseKeyPressed: " + lastKeyMouseEventTimeMillis + " = " + new Date(lastKeyMouseEventTimeMillis));
    }

    /**
     * The value is used as minutes, both for the check period and for the idle
     * threshold. For example, 15 gives a check every 15 minutes that blocks once more than 900,000
     * ms have passed since the last key or mouse press. Because checks run at a fixed rate,
     * blocking comes one to two periods after the last input: input just after the check at minute
     * 0 is first blocked at minute 30. Each call adds another schedule on the same single thread.
     */
    public static void startScheduledTerminalBlocker(long delaySetting) {
        // A period below one minute can't be scheduled; the default is used instead.
        long blockingDelayMin = delaySetting > 0 ? delaySetting : BLOCKING_DELAY_GRANULARITY_MIN_VALUE;
        // ScheduledExecutorService stops all later runs of a task once a run throws, so an
        // exception here ends idle checking for this schedule.
        service.scheduleAtFixedRate(() -> {
            log.info("startScheduledTerminalBlocker: " + lastKeyMouseEventTimeMillis + " = " + new Date(lastKeyMouseEventTimeMillis) + " : Delay = " + blockingDelayMin);
            // The product is computed in long because blockingDelayMin is a long: 30 gives
            // 1,800,000 ms, for example.
            if (System.currentTimeMillis() - lastKeyMouseEventTimeMillis > blockingDelayMin * 60 * 1000) {
                log.info("blocked");
                // Called from the scheduler thread; blockAppWindows moves the showing and hiding
                // onto the JavaFX thread.
                blockAppWindows();
            }
        }, blockingDelayMin, blockingDelayMin, TimeUnit.MINUTES);
    }

    /**
     * Reached both from the F11 hot key on the JavaFX thread and from the scheduler. An unblocking
     * window that is already open stops a second one from being made.
     */
    public static void blockAppWindows() {
        log.info("block Application Windows");
        if(isUnblockingWindowOpen()) {
            return;
        }
        // Hiding only queues work with runLater, so the hide steps are queued before the
        // unblocking form and run ahead of it.
        hideOpenedStages();
        Platform.runLater(() -> showUnblockingForm(mainStage));
    }

    public static boolean isUnblockingWindowOpen() {
        log.info("isUnblockingWindowOpen checking");
        // Window.getWindows() lists every showing window; only stages are looked at. The
        // unblocking window is recognised only by its scene root id equalling
        // UNBLOCKING_STAGE_PANE, so that id and the root of unblockingForm.fxml must match.
        Optional op = Window.getWindows().stream().filter(w -> w instanceof Stage)
                .filter(s -> SceneHelper.UNBLOCKING_STAGE_PANE.equals(s.getScene().getRoot().getId()))
                .findFirst();
        log.info("isUnblockingWindowOpen checked = " + op.isPresent());
        return op.isPresent();
    }

    /**
     * Works on a snapshot of the serializer's stages. The main stage is not hidden; its root's
     * children are disabled instead, and every other registered stage is hidden on the JavaFX
     * thread. Hidden stages stay registered, so showOpenedStages can bring them back.
     */
    public static void hideOpenedStages() {
        log.info("Hide Opened Stages");
        List<Stage> stages = getAllStages();
        log.info("Hide Opened Stages: " + stages.size());
        Platform.runLater(() -> mainStage.getScene().getRoot().getChildrenUnmodifiable().forEach(n -> n.setDisable(true)));
        stages.forEach(s -> {
            if(!mainStage.equals(s)) {
                Platform.runLater(s::hide);
            }
        });
    }

    /**
     * The main stage's children are enabled on the calling thread, so this has to run on the
     * JavaFX thread. Every registered stage except the main one is shown, not only those that
     * hideOpenedStages hid.
     */
    public static void showOpenedStages() {
        List<Stage> stages = getAllStages();
        mainStage.getScene().getRoot().getChildrenUnmodifiable().forEach(n -> n.setDisable(false));
        stages.forEach(s -> {
            if (!mainStage.equals(s)) {
                Platform.runLater(s::show);
            }
        });
    }

    /**
     * Logs each stage's title and root id, then copies the list, so callers iterate a list that
     * later serializer changes do not affect.
     */
    private static List<Stage> getAllStages() {
        List<Stage> allStages = XmlSerializer.getInstance().getAllStages();
        allStages.forEach(s -> log.info(s.getTitle() + " = " + s.getScene().getRoot().getId()));
        List<Stage> stages = new CopyOnWriteArrayList<>();
        stages.addAll(allStages);
        return stages;
    }

    /**
     * Returns the stage neither shown nor owned; the caller sets the owner and shows it. The close
     * handler set here unregisters the form's controller.
     */
    private static Stage getOrderStage(Pane pane, FXMLLoader fxmlLoader) {
        Stage stage = new Stage();
        Scene scene = new Scene(pane, ORDER_FORM_WIDTH, ORDER_FORM_HEIGHT);
        scene.getStylesheets().add(CSS);
        stage.setScene(scene);
        stage.sizeToScene();
        stage.setResizable(false);
        setSerializeOnClose(fxmlLoader, stage);
        stage.setTitle(RES_BUNDLE.getString("order.form.title"));
        stage.getIcons().add(LOGO);
        return stage;
    }

    /**
     * The controller argument is replaced by the loader's controller before use. The shorter
     * showOrderForm overloads end up passing price 0 and quantity 0 to init.
     */
    private static void initOrderController(InstrHolder instr, OrderType type, Side side, double price, long qty, FXMLLoader fxmlLoader, String accName, AbstractOrderFormController controller) {
        controller = fxmlLoader.getController();
        controller.init(instr, type, side, price, qty, accName);
    }

    /**
     * The chart is registered for serialization with its stage but without a loader, so its
     * window gets no hot keys or mouse capture. A null instr gives an untitled chart of the default panel.
     */
    public static XmlSerializable showChart(InstrHolder instr) {
        String title = null;
        ChartPanelHelper chrtMaker;
        if (instr == null) {
            chrtMaker = new ChartPanelHelper();
        } else {
            chrtMaker = new ChartPanelHelper(instr.getSymbol());
            log.info("Request for chart of instrument " + instr.getSymbol() + " frame");
            String titleTmpl = RES_BUNDLE.getString("chart.title");
            title = String.format(titleTmpl, instr.getSymbol());
        }
        Stage stage = new Stage();
        BorderPane borderPane = new BorderPane();
        Scene scene = new Scene(borderPane);
        if (title != null) {
            stage.setTitle(title);
        }
        // The stage starts at 600 by 400, while the minimum set further below is 718 by 700.
        stage.setWidth(600);
        stage.setHeight(400);
        scene.getStylesheets().add(CSS);
        stage.getIcons().add(SceneHelper.LOGO);
        setOnCloseAction(chrtMaker, stage);
        // The helper, not a controller, is registered and unregistered for this window, so it must
        // be an XmlSerializable and an EventBus.Listener.
        XmlSerializer.getInstance().addToSerializeQueue(chrtMaker, new XmlSerializer.StageObject(stage, null));
        // getChartsPanel has to return a VBox for this cast.
        VBox mainPanel = (VBox) chrtMaker.getChartsPanel();
        borderPane.setCenter(mainPanel);
        stage.setScene(scene);
        stage.setResizable(false);
        stage.setMinWidth(718);
        stage.setMinHeight(700);
        stage.show();

        return chrtMaker;
    }

    /**
     * Title looked up from the bundle. No event is fired, and width and height 0 leave no minimum
     * size.
     */
    public static XmlSerializable showWindow(String fxml, String titleId, boolean resizable, Stage mainStage) {
        return showWindow(fxml, RES_BUNDLE.getString(titleId), null, 0, 0, resizable, mainStage);
    }

    /**
     * Unlike the overload above, titleId is used here as the window title itself, with no bundle
     * lookup.
     */
    public static XmlSerializable showWindow(String fxml, String titleId, int with, int height, boolean resizable, Stage mainStage) {
        return showWindow(fxml, titleId, null, with, height, resizable, mainStage);
    }

    /**
     * The day-position window built without FXML (DayPositionDynamicController), as the layout
     * restore opens it.
     */
    public static XmlSerializable showWindow(int with, int height, boolean resizable, Stage mainStage, String event) {
        return DayPositionDynamicController.showWindow(with, height, resizable, mainStage, event);
    }

    /**
     * Dictionary variant: title looked up from the bundle and the 400 by 25 minimum applied.
     */
    public static XmlSerializable showWindowDict(String fxml, String titleId, String event, boolean resizable, Stage mainStage) {
        return showWindowDict(fxml, RES_BUNDLE.getString(titleId), event, MIN_FORM_WIDTH, MIN_FORM_HEIGHT, resizable, mainStage);
    }

    /**
     * Title looked up from the bundle, the 400 by 25 minimum applied, and the optional event fired
     * after showing.
     */
    public static XmlSerializable showWindow(String fxml, String titleId, String event, boolean resizable, Stage mainStage) {
        return showWindow(fxml, RES_BUNDLE.getString(titleId), event, MIN_FORM_WIDTH, MIN_FORM_HEIGHT, resizable, mainStage);
    }
    /**
     * The two strings are joined as given with no bundle lookup: titleId "Orders" and titlePlus "
     * 2" give the title "Orders 2".
     */
    public static XmlSerializable showWindow(String fxml, String titleId, String titlePlus, String event, boolean resizable, Stage mainStage) {
        return showWindow(fxml, titleId + titlePlus, event, MIN_FORM_WIDTH, MIN_FORM_HEIGHT, resizable, mainStage);
    }

    /**
     * A minimum size is set only when with and height are both non-zero: 400 and 25 set it, while
     * 400 and 0 set none. The stage is registered before it is shown, and the event goes out on
     * the shared EventBus with a null payload after showing. A controller that is not
     * XmlSerializable yields null, but the window stays open and registered.
     */
    public static XmlSerializable showWindow(String fxml, String title, String event, int with, int height, boolean resizable, Stage mainStage) {
        FXMLLoader fxmlLoader = new FXMLLoader(SceneHelper.class.getResource(fxml), RES_BUNDLE);
        Parent parent = null;
        try {
            parent = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Stage stage = new Stage();
        stage.setTitle(title);
        Scene scene = new Scene(parent);
        scene.getStylesheets().add(CSS);

        stage.setScene(scene);

        if (with != 0 && height != 0) {
            stage.setMinWidth(with);
            stage.setMinHeight(height);

        }

        setSerializeOnClose(fxmlLoader, stage);
        addToXmlController(stage, fxmlLoader);

        stage.getIcons().add(SceneHelper.LOGO);
        stage.setResizable(resizable);
        stage.sizeToScene();
        stage.initOwner(mainStage);
        stage.show();

        if (event != null) {
            TradeClient.getInstance().getEventBus().fireOnEvent(event, null);
        }
        Object ob = fxmlLoader.getController();
        if (ob instanceof XmlSerializable) {
            return (XmlSerializable) ob;
        } else {
            return null;
        }
    }

    /**
     * Built like showWindow, but the loader's controller must be a SubAccDictController.
     */
    public static XmlSerializable showWindowDict(String fxml, String title, String event, int with, int height, boolean resizable, Stage mainStage) {
        FXMLLoader fxmlLoader = new FXMLLoader(SceneHelper.class.getResource(fxml), RES_BUNDLE);
        Parent parent = null;
        try {
            parent = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Stage stage = new Stage();
        stage.setTitle(title);
        Scene scene = new Scene(parent);
        scene.getStylesheets().add(CSS);

        stage.setScene(scene);

        if (with != 0 && height != 0) {
            stage.setMinWidth(with);
            stage.setMinHeight(height);

        }

        setSerializeOnClose(fxmlLoader, stage);
        addToXmlController(stage, fxmlLoader);

        stage.getIcons().add(SceneHelper.LOGO);
        stage.setResizable(resizable);
        stage.sizeToScene();
        stage.initOwner(mainStage);
        stage.show();
        SubAccDictController controller = fxmlLoader.getController();

        // Replaces the serialize-on-close handler set above, so what happens on close is up to the
        // controller's handler.
        stage.setOnCloseRequest(controller.getCloseEventHandler());

        if (event != null) {
            TradeClient.getInstance().getEventBus().fireOnEvent(event, null);
        }
        Object ob = fxmlLoader.getController();

        if (ob instanceof XmlSerializable) {
            return (XmlSerializable) ob;
        } else {
            return null;
        }
    }

    /**
     * Fills the "message.current.last.ver" template with currentVersion first and lastVersion
     * second, so the template's placeholders must follow that order. The dialog is modal to
     * parentStage.
     */
    public static void showAskForUpdateDialog(int lastVersion, int currentVersion, Stage parentStage, Updater updater) {
        String currentVerMess = RES_BUNDLE.getString("message.current.last.ver");

        // Показываем окно диалога
        FXMLLoader loader = new FXMLLoader(DownloadDialogController.class.getResource("download-dialog.fxml"), RES_BUNDLE);
        Stage modalFrame = getModalStage(parentStage, loader);

        DownloadDialogController dc = loader.getController();
        dc.setType(DownloadDialogController.Type.YES_NO_IGNORE);
        dc.init(RES_BUNDLE.getString("title.update"), String.format(currentVerMess, currentVersion, lastVersion), new UpdateDialogListener(modalFrame, parentStage, updater, lastVersion));
        modalFrame.show();
    }

    /**
     * Carries the dialog stage, its parent, the updater and the offered version, so each button
     * can close the dialog and act on them.
     */
    private static class UpdateDialogListener implements DownloadDialogController.DialogListener {

        private final Stage modalFrame;
        private final Stage parentStage;
        private final Updater updater;
        private final int lastVersion;

        public UpdateDialogListener(Stage modalFrame, Stage parentStage, Updater updater, int lastVersion) {
            this.modalFrame = modalFrame;
            this.parentStage = parentStage;
            this.updater = updater;
            this.lastVersion = lastVersion;
        }


        /**
         * The download runs synchronously on the calling thread between showing and closing the
         * loading form. The initial status is replaced by update()'s result before use, and the
         * completion dialog is shown through runLater.
         */
        @Override
        public void yes() {
            int status = 1;
            modalFrame.close();
            LoadingForm loadingForm = new LoadingForm();
            loadingForm.showMe();

            /* Скачать новую версию (здесь можно добавить небольшое окно с информацией */
            status = updater.update();
            loadingForm.closeMe();

            /* Показать окно с информацией об окончании загрузки новой версии */
            Stage doneFrame = makeUpdateCompleteDialog(lastVersion, parentStage, status);
            Platform.runLater(doneFrame::show);
        }

        @Override
        public void no() {
            modalFrame.close();
        }

        /**
         * Records the offered version under "ignore.version" and saves the properties without
         * downloading.
         */
        @Override
        public void ignore() {
            updater.setProperty("ignore.version", String.valueOf(lastVersion));
            updater.saveProps();
            modalFrame.close();
        }
    }

    /**
     * headerText is a bundle key, not display text, so an unknown key makes
     * ResourceBundle.getString throw MissingResourceException; contentText is shown as given.
     */
    public static void showErrorDialog(Stage parentStage, String headerText, String contentText) {
        FXMLLoader loader = new FXMLLoader(DialogController.class.getResource("dialog.fxml"), RES_BUNDLE);
        Stage modalFrame = getModalStage(parentStage, loader);

        DialogController dc = loader.getController();
        dc.init(RES_BUNDLE.getString("alert.critical.error"), RES_BUNDLE.getString(headerText), contentText);
        modalFrame.show();
    }

    /**
     * Returns the stage unshown. WINDOW_MODAL blocks input only to parentStage and its owners, not
     * to other top-level windows.
     */
    private static Stage getModalStage(Stage parentStage, FXMLLoader loader) {
        Parent mf = null;
        try {
            mf = loader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Scene modalScene = new Scene(mf);
        modalScene.getStylesheets().add(CSS);
        Stage modalFrame = new Stage();
        modalFrame.setScene(modalScene);
        modalFrame.setResizable(false);
        modalFrame.initModality(Modality.WINDOW_MODAL);
        modalFrame.initOwner(parentStage);
        return modalFrame;
    }

    /**
     * Same modality and owner setup as getModalStage, for a dialog that is already a Stage; it
     * must not have been shown yet.
     */
    private static void setModalStage(Stage parentStage, Stage child) {
        child.setResizable(false);
        child.initModality(Modality.WINDOW_MODAL);
        child.initOwner(parentStage);
    }

    /**
     * Status picks the message key: 0 updated, 1 bad old data, 2 cannot download, 3 cannot
     * replace. Any other value leaves the message empty. For status 2, the "message.cant.download"
     * text is formatted with lastVersion before being shown.
     */
    public static Stage makeUpdateCompleteDialog(int lastVersion, Stage parentStage, int status) {
        CompleteDialog dc = new CompleteDialog(RES_BUNDLE);
        setModalStage(parentStage, dc);
        dc.setType("yes");

        String appUpdatedMess = "";
        switch (status) {
            case 0:
                appUpdatedMess = RES_BUNDLE.getString("message.terminal.updated");
                break;
            case 1:
                appUpdatedMess = RES_BUNDLE.getString("message.bad.old.data");
                break;
            case 2:
                appUpdatedMess = RES_BUNDLE.getString("message.cant.download");
                break;
            case 3:
                appUpdatedMess = RES_BUNDLE.getString("message.cant.replace");
                break;
        }
        appUpdatedMess = String.format(appUpdatedMess, lastVersion);
        dc.init(RES_BUNDLE.getString("title.update"), appUpdatedMess);
        return dc;
    }

    /**
     * The frame is its own stage and its own serializable and listener, so it serves both as the
     * stage object and as the thing removed on close.
     */
    public static void showAbout(Stage mainStage) {
        AboutFrame aboutFrame = new AboutFrame(RES_BUNDLE);
        aboutFrame.setTitle(RES_BUNDLE.getString("menu.about"));
        XmlSerializer.StageObject stageObject=new XmlSerializer.StageObject(aboutFrame, null);
        addToXmlController(aboutFrame, stageObject);
        setOnCloseAction(aboutFrame, aboutFrame);
        aboutFrame.initOwner(mainStage);
        aboutFrame.show();
    }

    /**
     * Same registration and close wiring as showAbout, for the blocking-time setting frame.
     */
    public static void showBlockingTime(Stage mainStage){
        BlockingTimeFrame frame = new BlockingTimeFrame(RES_BUNDLE);
        frame.setTitle(RES_BUNDLE.getString("label.blocking.time"));
        XmlSerializer.StageObject stageObject=new XmlSerializer.StageObject(frame, null);
        addToXmlController(frame, stageObject);
        setOnCloseAction(frame, frame);
        frame.initOwner(mainStage);
        frame.show();

    }

    /**
     * With the confirmation enabled, this only shows ExitConfirmForm and returns. Otherwise
     * System.exit also ends the blocker's scheduler thread, which is not a daemon thread and would
     * not be stopped by Platform.exit alone.
     */
    public static void exit() {
        if(TerminalConfig.getInstance().isShowExitForm()) {
            ExitConfirmForm exitConfirmForm = new ExitConfirmForm(RES_BUNDLE);
            exitConfirmForm.setTitle(RES_BUNDLE.getString("label.exit"));
            exitConfirmForm.show();
        } else {
            Platform.exit();
            System.exit(0);
        }
    }

    /**
     * APPLICATION_MODAL blocks input to every window of the application until the alert closes.
     */
    public static void calendarAlert(boolean isOk) {
        String title;
        String text;
        if(isOk) {
            title = RES_BUNDLE.getString("label.ready");
            text = RES_BUNDLE.getString("label.cal.updated");
        } else {
            title = RES_BUNDLE.getString("label.error");
            text = RES_BUNDLE.getString("label.cal.error");
        }
        NextInfoAlert info = new NextInfoAlert(title, text);
        info.initModality(Modality.APPLICATION_MODAL);
        info.setResizable(false);
        info.show();
    }

    /**
     * The window is not queued for serialization and has no close handler of its own, so Escape
     * and the close button just close it. It gets no hot keys and no idle tracking.
     */
    public static void showOrderReplaceForm(InstrHolder instr, OrderHolder order, Stage mainStage) {
        FXMLLoader fxmlLoader = new FXMLLoader(SceneHelper.class.getResource("/kz/peldarix/next/gui/forms/orders/orderReplace.fxml"), RES_BUNDLE);
        Pane pane = getPane(fxmlLoader);
        Stage stage = new Stage();
        Scene scene = new Scene(pane);
        scene.getStylesheets().add(CSS);
        stage.setScene(scene);
        stage.sizeToScene();
        stage.getIcons().add(LOGO);
        stage.setTitle(RES_BUNDLE.getString("title.orderReplace"));

        setButtonOnClose(stage, KeyCode.ESCAPE);

        stage.initOwner(mainStage);
        stage.setResizable(false);
        stage.show();
        OrderReplaceController controller = fxmlLoader.getController();
        controller.init(instr, order);
    }

    /**
     * The owner is the static mainStage field, not a parameter. Escape closes the window, and it
     * is not queued for serialization.
     */
    public static void showOrderCancelFormFrankfurt(InstrHolder instr, List<OrderHolder> orders) {
        FXMLLoader fxmlLoader = new FXMLLoader(SceneHelper.class.getResource("/kz/peldarix/next/gui/forms/dialogs/OrderCancelFrankfurt.fxml"), RES_BUNDLE);
        Pane pane = getPane(fxmlLoader);
        Stage stage = new Stage();
        Scene scene = new Scene(pane);
        scene.getStylesheets().add(CSS);
        stage.setScene(scene);
        stage.sizeToScene();
        stage.getIcons().add(LOGO);
        stage.setTitle(RES_BUNDLE.getString("orders.title"));


        setButtonOnClose(stage, KeyCode.ESCAPE);

        stage.initOwner(mainStage);
        stage.setResizable(false);
        stage.show();
        OrderCancelFormFrankfurt controller = fxmlLoader.getController();
        controller.init(instr, orders);
    }

    /**
     * The form is a Stage built with the bundle and data. It has no owner and is not registered,
     * so it gets no hot keys and no unregistering on close.
     */
    public static void showOrderCancelForm(InstrHolder instr, List<OrderHolder> orders) {
        OrderCancelForm orderCancelForm = new OrderCancelForm(RES_BUNDLE, instr, orders);
        orderCancelForm.setTitle(RES_BUNDLE.getString("menu.cancelOrder"));
        orderCancelForm.show();
    }

    public static XmlSerializable showNews(Stage mainStage) {
        NewsPanel newsPanel = new NewsPanel(LOGO, RES_BUNDLE);
        // The feeds are read off the JavaFX thread.
        CompletableFuture.runAsync(newsPanel::loadNews);
        // The panel is shown and registered while its feeds may still be loading on the other
        // thread.
        XmlSerializer.StageObject stageObject=new XmlSerializer.StageObject(newsPanel, null);
        addToXmlController(newsPanel, stageObject);
        setOnCloseAction(newsPanel, newsPanel);
        newsPanel.initOwner(mainStage);
        newsPanel.show();
        return newsPanel;
    }

    /**
     * The frame is shown with the stylesheet path but is not queued for serialization here.
     */
    public static XmlSerializable showInstrInfo(InstrHolder instr) {
        InstrInfoFrame frame = new InstrInfoFrame(instr, RES_BUNDLE, CSS);
        frame.show();
        return frame;
    }

    /**
     * The controller is set up only after the stage is showing: first the instrument box, then the
     * instrument, then the scroll to the best prices.
     */
    public static XmlSerializable showQuotesForm(InstrHolder instr, Stage mainStage) {
        FXMLLoader fxmlLoader = new FXMLLoader(SceneHelper.class.getResource("/kz/peldarix/next/gui/forms/quotes/quotes.fxml"), RES_BUNDLE);
        Pane pane = getPane(fxmlLoader);
        Stage stage = new Stage();
        Scene scene = new Scene(pane);
        scene.getStylesheets().add(CSS);
        stage.setScene(scene);
        stage.sizeToScene();

        setSerializeOnClose(fxmlLoader, stage);

        stage.setMinWidth(QUOTE_FORM_MIN_WIDTH);
        stage.setTitle(RES_BUNDLE.getString("title.quotes"));
        stage.getIcons().add(SceneHelper.LOGO);
        QuotesFormController controller = fxmlLoader.getController();
        addToXmlController(stage, fxmlLoader);
        stage.initOwner(mainStage);
        stage.show();
        controller.initInstrBox();
        controller.init(instr);
        controller.setScrollToBestPrices();

        return controller;
    }

    /**
     * instr must be non-null because its symbol goes into the title. The bundle is given to the
     * controller before showing, and the instrument after showing.
     */
    public static void showInstrParams(InstrHolder instr) {
        FXMLLoader fxmlLoader = new FXMLLoader(SceneHelper.class.getResource("/kz/peldarix/next/gui/forms/instrInfo.fxml"), RES_BUNDLE);
        Pane pane = getPane(fxmlLoader);
        Stage stage = new Stage();
        Scene scene = new Scene(pane);
        scene.getStylesheets().add(CSS);
        stage.setScene(scene);
        stage.sizeToScene();
        setSerializeOnClose(fxmlLoader, stage);
        stage.setMinWidth(INSTR_PARAMS_FORM_WIDTH);
        stage.setResizable(true);
        stage.setTitle(String.format(RES_BUNDLE.getString("title.instrInfo"), instr.getSymbol()));
        stage.getIcons().add(SceneHelper.LOGO);
        InstrumentInfo controller = fxmlLoader.getController();
        controller.setBundle(RES_BUNDLE);
        stage.show();
        controller.setInstrument(instr);
        // Posted with runLater, the resize happens after this method returns, once setInstrument
        // has filled the form.
        Platform.runLater(stage::sizeToScene);
    }

    /**
     * mainStage is set first, because the hot keys and hiding helpers read it. Unlike the other
     * forms, a failure to load main.fxml is fatal here.
     */
    public static XmlSerializable showMainFrame(Stage stage) {
        mainStage = stage;
        FXMLLoader fxmlLoader = new FXMLLoader(MainController.class.getResource("main.fxml"), TerminalConfig.getInstance().getBundle());
        Parent parent;
        try {
            parent = fxmlLoader.load();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        GwSettings gw = ServerSelector.getCurrentGwSettings();
        String server = ServerSelector.getTranslatedGatewayName(gw, RES_BUNDLE);

        mainStage.setTitle(RES_BUNDLE.getString("label.next.terminal") + ". " + server);
        // Consuming the request keeps the window open, so exit() decides whether to close at once
        // or ask first.
        mainStage.setOnCloseRequest(windowEvent -> {
            windowEvent.consume();
            exit();
        });
        // Registration comes before the scene below is set, and both installers check for a scene
        // at the moment they run.
        addToXmlController(mainStage, fxmlLoader);
        mainStage.setMinWidth(MIN_FORM_WIDTH);
        mainStage.setMinHeight(MIN_FORM_HEIGHT);
        Scene scene = new Scene(parent);
        scene.getStylesheets().add(Style.getInstance().getStyleSheetsPath());
        mainStage.setScene(scene);
        mainStage.getIcons().add(LOGO);
        mainStage.show();
        // The scene now exists, so mouse presses in the main window reset the idle clock.
        initializeMouseCapturing(mainStage);
        return fxmlLoader.getController();
    }

    /**
     * Looks up "server." plus the upper-cased target comp id in the bundle. Any exception,
     * including a missing key, falls back to the raw id.
     */
    @Deprecated
    private static String getTradeGwName(TradeClient client) {
        String server;
        try {
            server = RES_BUNDLE.getString("server." + client.getTargetCompId().toUpperCase());
        } catch (Exception e) {
            server = client.getTargetCompId();
        }
        return server;
    }


    /**
     * Returns null when the dialog is cancelled. ".xlsx" is appended whenever the path does not
     * already end with it, whatever the filter: "report" becomes "report.xlsx", "Report.XLSX" is
     * kept, and "data.csv" becomes "data.csv.xlsx".
     */
    public static File saveAsWindow(String title, FileChooser.ExtensionFilter ext, Stage stage) {
        FileChooser fileChooser = new FileChooser();

        if (ext != null) {
            fileChooser.getExtensionFilters().add(ext);
        }

        fileChooser.setTitle(title);
        File file = fileChooser.showSaveDialog(stage);
        if (file != null && !file.getPath().toLowerCase().endsWith(".xlsx")) {
            file = new File(file.getPath() + ".xlsx");
        }

        return file;
    }

    /**
     * The controller is cast to both EventBus.Listener and XmlSerializable on close, so a
     * controller lacking either makes the close throw ClassCastException after the stage has
     * closed. Each call replaces any earlier onCloseRequest handler.
     */
    private static void setSerializeOnClose(FXMLLoader fxmlLoader, Stage stage) {
        stage.setOnCloseRequest(windowEvent -> {
            stage.close();
            Object ob=fxmlLoader.getController();
            TradeClient.getInstance().getEventBus().removeListener((EventBus.Listener)ob);
            XmlSerializer.getInstance().removeFromSerializeQueue((XmlSerializable)ob);
        });
    }

    /**
     * Same cleanup as setSerializeOnClose, for an object given directly rather than taken from a
     * loader; ob must be both a listener and an XmlSerializable.
     */
    public static void setOnCloseAction(Object ob, Stage stage) {
        stage.setOnCloseRequest(windowEvent -> {
            stage.close();
            TradeClient.getInstance().getEventBus().removeListener((EventBus.Listener)ob);
            XmlSerializer.getInstance().removeFromSerializeQueue((XmlSerializable)ob);
        });
    }

    /**
     * Iconifies only stages the serializer tracks, leaving the main stage as it is; unregistered
     * windows such as message forms stay where they are.
     */
    public static void hideAllWindows() {
        List<Stage> allWins= XmlSerializer.getInstance().getAllStages();
        for(Stage s:allWins){
            if(!s.equals(SceneHelper.mainStage)) {
                s.setIconified(true);
            }
        }
    }

    /**
     * Deiconifies the tracked stages, then brings the main stage to the front.
     */
    public static void showAllWindows() {
        List<Stage> allWins= XmlSerializer.getInstance().getAllStages();
        for(Stage s:allWins){
            if(!s.equals(SceneHelper.mainStage)) {
                s.setIconified(false);
            }
        }
        SceneHelper.mainStage.toFront();
    }

    /**
     * Removing from the serializer changes the set being iterated, so targets are collected first
     * and closed in a second pass. Stage.close() does not fire WINDOW_CLOSE_REQUEST, so the
     * unregistering the close handlers would do is done here directly. An element registered
     * without a stage is left as it is; every other one must be an EventBus.Listener.
     */
    public static void closeAllWindows() {
        Set<XmlSerializable> allWins= XmlSerializer.getInstance().getElementsToSerialize();
        List<XmlSerializable> windowsToClose = new ArrayList<>();
        for(XmlSerializable xmlWind:allWins){
            Stage stage = XmlSerializer.getInstance().getSerializableStage(xmlWind);
            if(stage != null && !stage.equals(SceneHelper.mainStage)) {
                windowsToClose.add(xmlWind);
            }
        }
        for(XmlSerializable xmlWind:windowsToClose){
            Stage stage = XmlSerializer.getInstance().getSerializableStage(xmlWind);
            XmlSerializer.getInstance().removeFromSerializeQueue(xmlWind);
            TradeClient.getInstance().getEventBus().removeListener((EventBus.Listener)xmlWind);
            stage.close();
        }

    }

    /**
     * Replaces any earlier close handler. The request is not consumed, and the JVM ends without
     * the exit confirmation that exit() may show.
     */
    public static void setExitOnClosing(Stage stage){
        stage.setOnCloseRequest(windowEvent -> {
            System.out.println("Client is closing, bye bye.");
            Platform.exit();
            System.exit(0);
        });
    }
}
