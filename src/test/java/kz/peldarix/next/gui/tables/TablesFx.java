package kz.peldarix.next.gui.tables;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import javafx.scene.Node;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import kz.peldarix.next.TradeClient;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.xml.XmlSerializable;

import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Opens table windows the way the main window does and feeds them events the way the trading
 * client does.
 */
public final class TablesFx {

    private TablesFx() {
    }

    static XmlSerializable open(FxRobot robot, String fxml, String titleKey, String event) {
        return onFx(() -> SceneHelper.showWindow("/kz/peldarix/next/gui/tables/" + fxml, titleKey, event, true, null));
    }

    /**
     * Runs the call on the FX thread and returns its result.
     */
    static <T> T onFx(java.util.concurrent.Callable<T> call) {
        T result = WaitForAsyncUtils.waitFor(WaitForAsyncUtils.asyncFx(call));
        WaitForAsyncUtils.waitForFxEvents();
        return result;
    }

    static void fire(FxRobot robot, String event, Object data) {
        robot.interact(() -> TradeClient.getInstance().getEventBus().fireOnEvent(event, data));
    }

    static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, () -> "");
    }

    static void waitUntil(BooleanSupplier condition, java.util.function.Supplier<String> state) {
        try {
            WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, condition::getAsBoolean);
        } catch (TimeoutException e) {
            throw new AssertionError("condition not reached in 5 s " + state.get(), e);
        }
        WaitForAsyncUtils.waitForFxEvents();
    }

    @SuppressWarnings("unchecked")
    static <S> TableView<S> table(Stage stage, String id) {
        Node node = stage.getScene().lookup("#" + id);
        return (TableView<S>) node;
    }

    /**
     * Text shown by the cell of the given row and column, read from the cell itself.
     */
    static String cellText(FxRobot robot, TableView<?> table, int row, String columnId) {
        return robot.from(table).lookup(".table-cell").queryAll().stream()
                .map(n -> (javafx.scene.control.TableCell<?, ?>) n)
                .filter(c -> c.getIndex() == row && c.getTableColumn() != null && columnId.equals(c.getTableColumn().getId()))
                .map(javafx.scene.control.Labeled::getText)
                .findFirst().orElse(null);
    }

    /**
     * The row node showing the given item.
     */
    public static Node row(FxRobot robot, TableView<?> table, Object item) {
        return robot.from(table).lookup(".table-row-cell")
                .match(n -> ((javafx.scene.control.TableRow<?>) n).getItem() == item).query();
    }

    /**
     * Clicks the item with this text in the context menu that is showing.
     */
    public static void clickMenuItem(FxRobot robot, String text) {
        Node item = robot.lookup(".context-menu").lookup((Node n) -> n instanceof javafx.scene.control.Labeled
                && text.equals(((javafx.scene.control.Labeled) n).getText())).query();
        robot.clickOn(item);
    }

    /** The worker threads (non-daemon pool threads) started since {@code before} was taken. */
    static Set<Thread> poolThreadsSince(Set<Thread> before) {
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        started.removeIf(t -> t.isDaemon() || !t.getName().startsWith("pool-"));
        return started;
    }
}
