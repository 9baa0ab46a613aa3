/*
 * Runs the whole GUI terminal against an exchange started on loopback and drives it as a user
 * would. Setup copies the regular files of the current folder into a temporary one, adjusts the
 * window layout and terminal.properties there, points user.dir at it, starts the exchange and the
 * application, then waits for the login form. The numbered tests share one running terminal and
 * one TradeClient singleton, so each one depends on what the earlier ones left: a logged-in
 * session, Russian labels, and the Positions tab removed by the layout test. Helpers find windows
 * by their root id or title, walk the menus by text, and poll conditions for up to 15 s. Teardown
 * stops the client and the exchange and restores user.dir.
 */
package kz.peldarix.next.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.Labeled;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.scene.layout.VBox;

import kz.peldarix.fix.messages.Heartbeat;
import kz.peldarix.next.LocalExchange;
import kz.peldarix.next.NextTerminal;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.gui.forms.MainController;
import kz.peldarix.next.gui.xml.XmlSerializer;

import org.apache.log4j.xml.DOMConfigurator;
import org.jdom2.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import quickfix.SocketAcceptor;

/**
 * The GUI terminal from its start (NextTerminal) against the exchange stand-in on loopback: login
 * form, main window, language switch, layout, About and exit. The tests run in order on one
 * terminal, as a user would: the refused login comes before the good one. The program's working
 * folder is a copy of run/, so the files it writes (terminal.properties, the window layout) stay
 * out of run/.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NextTerminalTest extends FxRobot {

    /**
     * The login both logins use; the refused login keeps this user and only changes the password.
     */
    private static final String USER = "trader1";
    private static final String PASS = "Trader1pass!";

    /**
     * Kept so stop() can put user.dir back for later tests in the same JVM.
     */
    private static String oldUserDir;
    /**
     * Started in startTerminal and stopped in stop, after the client has been stopped.
     */
    private static SocketAcceptor exchange;

    @BeforeAll
    static void startTerminal() throws Exception {
        // The folder the test starts in is where the copied files come from.
        Path run = Paths.get(System.getProperty("user.dir"));
        Path dir = Files.createTempDirectory("next-run");
        try (Stream<Path> files = Files.list(run)) {
            // Only regular files are copied; subfolders are left behind.
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Files.copy(f, dir.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The shipped layout (tabs, the account, cash and portfolio panes) with the archive deals
        // tab too, not one that an earlier test left behind.
        String layout = new String(Files.readAllBytes(Paths.get(System.getProperty("basedir"), "run",
                "next-window-settings.xml")), StandardCharsets.UTF_8);
        // Every "<deal_controller />" in the layout gains an archive deals controller after it,
        // which is why the main window later shows 6 tabs. If the marker is missing, the layout is
        // written unchanged.
        Files.write(dir.resolve("next-window-settings.xml"), layout.replace("<deal_controller />",
                "<deal_controller />\n      <arc_deal_controller />").getBytes(StandardCharsets.UTF_8));
        // Logging is configured from the copied log4j.xml, so that file must be among those
        // copied.
        DOMConfigurator.configure(dir.resolve("log4j.xml").toString());
        oldUserDir = System.getProperty("user.dir");
        // Set after the copy and before the application starts, so the terminal sees the temporary
        // folder as user.dir.
        System.setProperty("user.dir", dir.toString());

        // the exchange on a free port, so a stand-in started by hand on the usual one stays apart;
        // the gateways of the login form's choice go there too
        exchange = LocalExchange.start();
        Path props = dir.resolve("terminal.properties");
        // Every occurrence of 9880 in the copied properties becomes the exchange's actual port;
        // the main window test then expects that port in #portLab.
        Files.write(props, new String(Files.readAllBytes(props), StandardCharsets.UTF_8).replace("9880", String.valueOf(LocalExchange.port))
                .getBytes(StandardCharsets.UTF_8));
        // a lock time of 0 minutes, which the lock-time form lets the user save
        Files.write(props, "\nblock.delay.granularity.min=0\n".getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);

        // The primary stage is registered before the application is set up, and the wait makes
        // sure the login form exists before the first test looks for it.
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(NextTerminal.class);
        waitFor(() -> loginStage().isPresent());
    }

    @AfterAll
    static void stop() {
        // The client session ends first, so the exchange is not stopped under a live connection.
        TradeClient.getInstance().stopClient();
        exchange.stop();
        System.setProperty("user.dir", oldUserDir);
    }

    @Test
    @Order(1)
    void loginFormTogglesLogAndShowsRefusal() throws Exception {
        // The login stage is present here because startTerminal waited for it.
        Node form = loginStage().get().getScene().getRoot();
        TextArea log = from(form).lookup("#logArea").queryAs(TextArea.class);
        // The log area starts hidden, and two clicks on the toggle bring it back to hidden.
        assertFalse(log.isVisible());
        clickOn(from(form).lookup("#toggleButton").queryButton());
        assertTrue(log.isVisible());
        clickOn(from(form).lookup("#toggleButton").queryButton());
        assertFalse(log.isVisible());

        logIn(form, "wrong-pass");
        Label status = from(form).lookup("#statusLabel").queryAs(Label.class);
        // The refusal shows a Russian status text, while the log carries the server's own reason.
        waitFor(() -> "Неверный логин или пароль".equals(status.getText()));
        waitFor(() -> log.getText().contains("Invalid password"));
        // The submit button is enabled again after the refusal, so the user can retry.
        assertFalse(from(form).lookup("#submitButton").queryButton().isDisabled());
    }

    @Test
    @Order(2)
    void goodLoginOpensMainWindowWithStatusStrip() throws Exception {
        Node form = loginStage().get().getScene().getRoot();
        TextField login = from(form).lookup("#loginField").queryAs(TextField.class);
        PasswordField passField = from(form).lookup("#passField").queryAs(PasswordField.class);
        // Enter in the login field, then again in the password field while that login runs,
        // as the desktop delivers it: pressed, then typed ("\r")
        TradeClient[] first = new TradeClient[1];
        // Everything runs in one FX task, so the second Enter arrives while the login started by
        // the first is still running.
        interact(() -> {
            login.setText(USER);
            passField.setText(PASS);
            login.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            login.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "\r", "", KeyCode.UNDEFINED, false, false, false, false));
            first[0] = TradeClient.getInstance();
            passField.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        // The same client instance before and after the second Enter shows that the repeated Enter
        // did not start a second login.
        assertSame(first[0], TradeClient.getInstance());
        // A good login both shows the main window and closes the login form.
        waitFor(() -> mainRoot() != null && !loginStage().isPresent());

        // the saved layout of the test: 1200 wide, tabs
        BorderPane main = mainRoot();
        // The width comes from the saved layout, with a tolerance of 1 pixel; the 6 tabs include
        // the archive deals tab added at setup.
        assertEquals(1200, mainStage().getWidth(), 1);
        assertEquals(6, ((TabPane) main.getCenter()).getTabs().size());
        assertEquals(USER, label(main, "#userLab"));
        assertEquals("127.0.0.1", label(main, "#hostLab"));
        assertEquals(String.valueOf(LocalExchange.port), label(main, "#portLab"));
        // The expected texts are in Russian, the language the terminal runs in until the language
        // test.
        assertEquals("Нет", label(main, "#sslLab"));
        assertEquals("В сети", label(main, "#val-label-online"));
    }

    @Test
    @Order(3)
    void heartbeatSetsServerClock() {
        Heartbeat hb = new Heartbeat();
        // 30 December 2024 falls in the first week of 2025
        hb.getHeader().setString(52, "20241230-12:00:00.000");
        // The heartbeat goes straight onto the client's event bus under "FIX_EVENT", with only its
        // SendingTime (tag 52) set.
        TradeClient.getInstance().getEventBus().fireOnEvent("FIX_EVENT", hb);
        waitFor(() -> label(mainRoot(), "#serverTimeLab").startsWith("30 "));
        // Expecting 2024 rather than 2025 shows that the label uses the calendar year, not the
        // week-based year.
        assertTrue(label(mainRoot(), "#serverTimeLab").contains(" 2024 "));
    }

    @Test
    @Order(4)
    void positionReportsFillAccountCashAndPortfolio() {
        BorderPane main = mainRoot();
        @SuppressWarnings("unchecked")
        ComboBox<Object> accBox = from(main).lookup("#accBox").queryComboBox();
        // Polls until the exchange's data has arrived: three accounts in the box and a non-empty
        // cash label.
        waitFor(() -> accBox.getItems().size() == 3 && !label(main, "#cashLab").isEmpty());
        assertEquals(0, accBox.getSelectionModel().getSelectedIndex());
        // The skin's display node is the text the closed box actually shows; it must match the
        // converter's text for the selected first account, so the selection does not look blank.
        Labeled shown = (Labeled) ((ComboBoxListViewSkin<?>) accBox.getSkin()).getDisplayNode();
        assertEquals(accBox.getConverter().toString(accBox.getItems().get(0)), shown.getText());
        assertFalse(shown.getText().isEmpty());
        assertFalse(label(main, "#portfolioSum").isEmpty());
    }

    @Test
    @Order(5)
    void hideTabsSwitchesToMenuStripAndBack() {
        BorderPane main = mainRoot();
        TabPane tabs = (TabPane) main.getCenter();
        pick("Настройки", "Скрыть вкладки");
        // Hiding the tabs empties the centre, and showing them again puts back the same TabPane
        // instance.
        waitFor(() -> main.getCenter() == null);
        pick("Настройки", "Скрыть вкладки");
        waitFor(() -> main.getCenter() == tabs);
    }

    @Test
    @Order(6)
    void windowsMenuMinimizesRestoresTilesAndClosesAll() {
        pick("Просмотр", "Инструменты");
        pick("Просмотр", "Позиции");
        // Each lookup waits up to 15 s for a showing window whose title starts with the text.
        Stage instr = stageTitled("Инструменты");
        Stage pos = stageTitled("Позиции");

        pick("Окна", "Свернуть все окна");
        waitFor(() -> instr.isIconified() && pos.isIconified());
        // with no window manager under Xvfb the system may iconify the window again at once, so
        // the restore is seen in the change it makes
        List<Boolean> restored = new CopyOnWriteArrayList<>();
        // The listener is added only after the minimize, so it records only the changes that the
        // restore and later events cause.
        instr.iconifiedProperty().addListener((o, was, now) -> restored.add(now));
        pick("Окна", "Развернуть все окна");
        waitFor(() -> restored.contains(false));

        pick("Окна", "Расположить по вертикали");
        // Tiling places the first window at x 0 and the second to its right, both with the same
        // width.
        waitFor(() -> instr.getX() == 0 && pos.getX() > 0 && instr.getWidth() == pos.getWidth());

        pick("Окна", "Закрыть все окна");
        waitFor(() -> !instr.isShowing() && !pos.isShowing());
        // Closing all windows leaves the main window open.
        assertTrue(mainStage().isShowing());
    }

    @Test
    @Order(7)
    void hotKeysOpenWindows() {
        // The click gives the main window focus, so the key presses reach its shortcuts.
        clickOn(from(mainRoot()).lookup("#userLab").queryLabeled());
        press(KeyCode.CONTROL, KeyCode.O).release(KeyCode.O, KeyCode.CONTROL);
        Stage orders = stageTitled("Заявки");
        // Ctrl+W closes the window as its close button does, so it leaves the saved layout too
        press(KeyCode.CONTROL, KeyCode.W).release(KeyCode.W, KeyCode.CONTROL);
        waitFor(() -> !orders.isShowing());
        // The serializer no longer lists the closed window.
        assertFalse(XmlSerializer.getInstance().getAllStages().contains(orders));

        clickOn(from(mainRoot()).lookup("#userLab").queryLabeled());
        press(KeyCode.CONTROL, KeyCode.O).release(KeyCode.O, KeyCode.CONTROL);
        Stage again = stageTitled("Заявки");
        // Alt+W closes a window as Ctrl+W does.
        press(KeyCode.ALT, KeyCode.W).release(KeyCode.W, KeyCode.ALT);
        waitFor(() -> !again.isShowing());
    }

    @Test
    @Order(8)
    void languageSwitchRelabelsOpenWindows() {
        pick("Просмотр", "Инструменты");
        Stage instr = stageTitled("Инструменты");
        @SuppressWarnings("unchecked")
        TableView<Object> table = from(instr.getScene().getRoot()).lookup("#table").queryTableView();
        // The Russian header is taken before the switch, so the check below can see it change.
        String ruHeader = table.getColumns().get(1).getText();

        pick("Настройки", "Язык", "English");
        BorderPane main = mainRoot();
        // Menu 3 of the bar is the one labelled Settings.
        waitFor(() -> "Settings".equals(menu(main, 3).getText()));
        assertEquals("Online", label(main, "#val-label-online"));
        assertEquals("Instruments", ((TabPane) main.getCenter()).getTabs().get(0).getText());
        // A window that was already open is relabelled as well, not only new ones.
        waitFor(() -> !ruHeader.equals(table.getColumns().get(1).getText()));

        pick("Settings", "Language", "Русский");
        waitFor(() -> "Настройки".equals(menu(main, 3).getText()));
        // The tools window is closed so later tests start without it.
        interact(instr::close);
    }

    @Test
    @Order(9)
    void layoutIsSavedAndRestored() {
        MainController mc = mainController();
        BorderPane main = mainRoot();
        TabPane tabs = (TabPane) main.getCenter();
        Tab positions = tabs.getTabs().stream().filter(t -> "Позиции".equals(t.getText())).findFirst().get();
        int count = tabs.getTabs().size();
        interact(() -> {
            // The tab is removed and the width changed before serializing; after this test the tab
            // stays removed.
            tabs.getTabs().remove(positions);
            mainStage().setWidth(1111);
        });
        // what the exit writes for the main window, read back as the next login reads it
        Element window = new Element(XmlSerializer.XML_WINDOW_EL);
        window.addContent(mc.serialize());
        interact(() -> {
            tabs.getTabs().add(positions);
            mainStage().setWidth(900);
            // The state is changed back (tab re-added, width 900) before deserializing, so the
            // asserts prove that deserialize restores width 1111 and drops a tab that is missing
            // from the saved layout.
            mc.deserialize(window);
        });
        assertEquals(1111, mainStage().getWidth(), 1);
        assertEquals(count - 1, tabs.getTabs().size());
        assertFalse(tabs.getTabs().contains(positions));

        // the default hidden-tabs mode keeps the account, cash and portfolio panes too
        pick("Настройки", "Скрыть вкладки");
        waitFor(() -> main.getCenter() == null);
        Element hidden = new Element(XmlSerializer.XML_WINDOW_EL);
        hidden.addContent(mc.serialize());
        // Serializing and restoring in hidden-tabs mode must still keep the account box, cash
        // label and portfolio sum in the window.
        interact(() -> mc.deserialize(hidden));
        for (String id : new String[] {"#accBox", "#cashLab", "#portfolioSum"}) {
            assertTrue(from(main).lookup(id).tryQuery().isPresent(), id);
        }
        pick("Настройки", "Скрыть вкладки");
        waitFor(() -> main.getCenter() == tabs);
    }

    @Test
    @Order(10)
    void aboutShowsThisBuild() {
        press(KeyCode.ALT, KeyCode.F1).release(KeyCode.F1, KeyCode.ALT);
        Stage about = stageTitled("О программе");
        // The About window must contain a node matching the query "сборка 1".
        assertTrue(from(about.getScene().getRoot()).lookup("сборка 1").tryQuery().isPresent());
        interact(about::close);
    }

    @Test
    @Order(11)
    void exitAsksForConfirmation() {
        pick("Действия", "Выход");
        Stage confirm = stageTitled("Выйти из программы?");
        Node root = confirm.getScene().getRoot();
        // The confirmation offers a "do not show again" check box; answering "Нет" closes only the
        // dialog.
        assertTrue(from(root).lookup(".check-box").queryAs(CheckBox.class).getText().contains("Больше не показывать"));
        clickOn(from(root).lookup("Нет").queryButton());
        waitFor(() -> !confirm.isShowing());
        assertTrue(mainStage().isShowing());
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Picks an item of the main window's menus by the texts on the way to it, as a click does: a
     * radio item is ticked (or, outside a group, toggled), then the item's action runs.
     */
    private void pick(String... path) {
        BorderPane main = mainRoot();
        interact(() -> {
            // The menu bar is the first child of the VBox at the top of the main window.
            List<MenuItem> items = new ArrayList<>(((MenuBar) ((VBox) main.getTop()).getChildren().get(0)).getMenus());
            MenuItem found = null;
            for (String text : path) {
                found = items.stream().filter(m -> text.equals(m.getText())).findFirst()
                        .orElseThrow(() -> new AssertionError("no menu item " + text));
                // An item that is not a Menu ends the path, so any further text fails with "no
                // menu item".
                items = found instanceof Menu ? ((Menu) found).getItems() : new ArrayList<>();
            }
            if (found instanceof RadioMenuItem) {
                RadioMenuItem radio = (RadioMenuItem) found;
                // A radio item in a toggle group is always selected, while a lone radio item flips
                // its state.
                radio.setSelected(radio.getToggleGroup() != null || !radio.isSelected());
            }
            found.fire();
        });
        // Lets the handlers started by the action finish before the caller checks the result.
        WaitForAsyncUtils.waitForFxEvents();
    }

    private void logIn(Node form, String pass) {
        TextField login = from(form).lookup("#loginField").queryAs(TextField.class);
        PasswordField passField = from(form).lookup("#passField").queryAs(PasswordField.class);
        interact(() -> {
            login.setText(USER);
            passField.setText(pass);
        });
        clickOn(from(form).lookup("#submitButton").queryButton());
    }

    private static Optional<Stage> loginStage() {
        // The login form is recognised by its root id mainPane.
        return stages().filter(s -> s.getScene() != null && "mainPane".equals(s.getScene().getRoot().getId()))
                .findFirst();
    }

    private static Stream<Stage> stages() {
        return Window.getWindows().stream().filter(w -> w instanceof Stage).map(w -> (Stage) w);
    }

    private static Stage mainStage() {
        // The main window is recognised by its root id borderMain; the result is null while it is
        // not shown.
        return stages().filter(s -> s.getScene() != null && "borderMain".equals(s.getScene().getRoot().getId()))
                .findFirst().orElse(null);
    }

    private static BorderPane mainRoot() {
        Stage s = mainStage();
        return s == null ? null : (BorderPane) s.getScene().getRoot();
    }

    private static MainController mainController() {
        // The controller is taken from the objects the serializer saves, and the call fails if
        // none of them is a MainController.
        return (MainController) XmlSerializer.getInstance().getElementsToSerialize().stream()
                .filter(x -> x instanceof MainController).findFirst().get();
    }

    private Stage stageTitled(String title) {
        // Hidden windows and the main window are skipped; matching on the title's prefix accepts
        // titles with extra text after it.
        Predicate<Stage> titled = s -> s.isShowing() && s != mainStage() && s.getTitle() != null
                && s.getTitle().startsWith(title);
        waitFor(() -> stages().anyMatch(titled));
        return stages().filter(titled).findFirst().get();
    }

    private String label(Node root, String id) {
        String t = from(root).lookup(id).queryLabeled().getText();
        // A null text becomes "", so callers can use isEmpty and startsWith without null checks.
        return t == null ? "" : t;
    }

    private static Menu menu(BorderPane main, int i) {
        // This follows the same path to the menu bar that pick uses; i is the menu's position in
        // the bar.
        MenuBar bar = (MenuBar) ((javafx.scene.layout.VBox) main.getTop()).getChildren().get(0);
        return bar.getMenus().get(i);
    }

    private static void waitFor(Callable<Boolean> condition) {
        try {
            // Polls the condition for up to 15 s, then drains pending FX events; a timeout or an
            // exception from the condition becomes an AssertionError.
            WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition);
            WaitForAsyncUtils.waitForFxEvents();
        } catch (Exception e) {
            throw new AssertionError("condition not met in 15 s", e);
        }
    }
}
