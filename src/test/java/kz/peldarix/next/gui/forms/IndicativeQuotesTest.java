/*
 * Tests the two indicative-quote windows together: the input window where the member edits and
 * sends its own quotes, and the per-instrument view that lists the quotes coming back from the
 * exchange. The first test edits a buy price and sends the row, then checks that the row gets an
 * id and its button turns to cancel. It sees the quote active in the view, cancels it and sees it
 * inactive. The second opens a view without an instrument, checks that the table editors leave
 * values alone when their text is emptied, and that no exception reaches the FX thread's handler
 * while a quote is sent and cancelled.
 */
package kz.peldarix.next.gui.forms;

import static kz.peldarix.next.gui.forms.TradingSession.STORAGE;
import static kz.peldarix.next.gui.forms.TradingSession.bundle;
import static kz.peldarix.next.gui.forms.TradingSession.node;
import static kz.peldarix.next.gui.forms.TradingSession.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

import kz.peldarix.fix.OrderType;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.model.domain.IndicativeQuoteHolder;
import kz.peldarix.next.model.domain.InstrHolder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * Indicative quotes: a quote put in from "my indicative quotes" goes to the exchange
 * stand-in, comes back in its quote list, shows in the instrument's indicative quotes window and
 * is cancelled.
 */
@ExtendWith(ApplicationExtension.class)
class IndicativeQuotesTest {

    @BeforeAll
    static void login() throws Exception {
        TradingSession.start();
    }

    @Start
    void start(Stage stage) {
        // the forms open their own windows
    }

    /**
     * First row for the symbol, or null; matching by symbol assumes one row per instrument.
     */
    private static IndicativeQuoteHolder row(TableView<IndicativeQuoteHolder> table, String symbol) {
        return table.getItems().stream().filter(q -> symbol.equals(q.getInstrSymbol())).findFirst().orElse(null);
    }

    /** The add / cancel button of the symbol's row. */
    private static Button action(FxRobot robot, Parent form, String symbol) {
        // Buttons share one style class across rows, so each is matched through the item of its
        // parent TableCell; buttons outside a cell or in an empty cell are skipped, and no match
        // throws AssertionError.
        return robot.from(form).lookup(".indicative-btn").queryAllAs(Button.class).stream()
                .filter(b -> b.getParent() instanceof TableCell && ((TableCell<?, ?>) b.getParent()).getItem() != null
                        && symbol.equals(((IndicativeQuoteHolder) ((TableCell<?, ?>) b.getParent()).getItem()).getInstrSymbol()))
                .findFirst().orElseThrow(() -> new AssertionError("no button for " + symbol));
    }

    @Test
    void myQuoteIsInsertedShownAndCancelled(FxRobot robot) {
        // Only instruments whose order types include INDICATIVE qualify, and the first one is
        // used.
        List<InstrHolder> indicative = STORAGE.findAll(InstrHolder.class, i -> i.getOrderTypes().contains(OrderType.INDICATIVE));
        assertFalse(indicative == null || indicative.isEmpty(), "no instrument of the stand-in takes indicative quotes");
        String symbol = indicative.get(0).getSymbol();
        // The logon supplies the member name, which the sent quote must carry.
        String member = TradeClient.getInstance().getMemberName();
        assertNotNull(member, "the logon gives the member name");

        robot.interact(() -> SceneHelper.showWindow("/kz/peldarix/next/gui/forms/quotes/inputIndicativeQuotes.fxml",
                "menu.indicativeQuote", null, false, null));
        // The input window's root is reached through the scene of its insertAll button.
        Parent mine = ((Stage) robot.lookup("#insertAll").query().getScene().getWindow()).getScene().getRoot();
        TableView<IndicativeQuoteHolder> input = node(robot, mine, "#table");
        // An unsent row has no id; an id appears once the exchange has taken the quote.
        assertEquals(null, row(input, symbol).getId(), "a new row is not sent yet");

        // the buy price typed in the row is the one sent
        TableCell<?, ?> buyPrice = robot.from(mine).lookup((TableCell<?, ?> c) -> "buyPrice".equals(c.getTableColumn().getId())
                && c.getItem() != null && c.getTableRow() != null && row(input, symbol) == c.getTableRow().getItem()).query();
        // Double click starts editing, Ctrl+A selects the old text so the typed value replaces it,
        // and Enter commits; the wait ends when the holder holds 5.25.
        robot.doubleClickOn(buyPrice).push(KeyCode.CONTROL, KeyCode.A).write("5.25").push(KeyCode.ENTER);
        waitFor(() -> row(input, symbol).getBuyPrice() == 5.25);

        // Clicking the row's action button sends it.
        robot.clickOn(action(robot, mine, symbol));
        // The row is looked up again on every poll rather than held, until it has an id.
        waitFor(() -> row(input, symbol) != null && row(input, symbol).getId() != null);
        IndicativeQuoteHolder sent = row(input, symbol);
        assertEquals(member, sent.getMemberName());
        assertEquals(5.25, sent.getBuyPrice());
        // After sending, the same button shows the cancel label.
        waitFor(() -> bundle().getString("button.cancelIndiQuote").equals(action(robot, mine, symbol).getText()));

        InstrHolder instr = STORAGE.get(InstrHolder.class, symbol);
        robot.interact(() -> SceneHelper.showIndicativeQuotesForm(instr));
        // The view's title is the menu label, a dot and the symbol; for ALFA it ends in ". ALFA".
        String title = bundle().getString("menu.indicativeQuote") + ". " + symbol;
        Parent view = robot.listWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
                .findFirst().orElseThrow(AssertionError::new).getScene().getRoot();
        TableView<IndicativeQuoteHolder> shown = node(robot, view, "#table");
        // The view lists the quote under the id the input window got, for this member and with
        // ACTIVE_QUOTE status.
        waitFor(() -> shown.getItems().stream().anyMatch(q -> sent.getId().equals(q.getId())
                && member.equals(q.getMemberName()) && "ACTIVE_QUOTE".equals(q.getStatus())));

        // The view opened on top; the input window is brought forward so the click reaches its
        // button.
        robot.interact(() -> ((Stage) mine.getScene().getWindow()).toFront());
        robot.clickOn(action(robot, mine, symbol));
        // Cancelling clears the row's id, and the view keeps the quote but as NON_ACTIVE_QUOTE.
        waitFor(() -> row(input, symbol).getId() == null);
        waitFor(() -> shown.getItems().stream().anyMatch(q -> sent.getId().equals(q.getId())
                && "NON_ACTIVE_QUOTE".equals(q.getStatus())));
    }

    /**
     * Cell of the given column id in the symbol's row; query throws when no such cell is shown.
     */
    private static TableCell<?, ?> cell(FxRobot robot, Parent form, TableView<IndicativeQuoteHolder> table, String symbol, String column) {
        return robot.from(form).lookup((TableCell<?, ?> c) -> column.equals(c.getTableColumn().getId())
                && c.getItem() != null && c.getTableRow() != null && row(table, symbol) == c.getTableRow().getItem()).query();
    }

    @Test
    void editorsTakeDeletionAndDropTextThatIsNoNumberWhileAWindowWithoutInstrumentTakesTheList(FxRobot robot) {
        List<InstrHolder> indicative = STORAGE.findAll(InstrHolder.class, i -> i.getOrderTypes().contains(OrderType.INDICATIVE));
        String symbol = indicative.get(0).getSymbol();
        // Windows open before the test, so the ones it opens can be told apart and closed at the
        // end.
        Set<Window> before = new HashSet<>(robot.listWindows());
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        // One-slot array, so the FX-thread lambda can keep the old handler for the later restore.
        Thread.UncaughtExceptionHandler[] fxHandler = new Thread.UncaughtExceptionHandler[1];
        robot.interact(() -> {
            // Exceptions escaping FX event handling go to this handler, so they are collected in
            // failures instead of only logged.
            fxHandler[0] = Thread.currentThread().getUncaughtExceptionHandler();
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> failures.add(e));
            // as the layout restore opens it: no instrument until its deserialize runs
            SceneHelper.showIndicativeQuotesForm(null);
            SceneHelper.showWindow("/kz/peldarix/next/gui/forms/quotes/inputIndicativeQuotes.fxml", "menu.indicativeQuote", null, false, null);
        });
        // The input window is the new window holding an insertAll node.
        Parent mine = robot.listWindows().stream().filter(w -> !before.contains(w) && w.getScene().lookup("#insertAll") != null)
                .findFirst().orElseThrow(AssertionError::new).getScene().getRoot();
        robot.interact(() -> ((Stage) mine.getScene().getWindow()).toFront());
        TableView<IndicativeQuoteHolder> input = node(robot, mine, "#table");
        IndicativeQuoteHolder unsent = row(input, symbol);

        // an emptied price is no number: Enter drops it and keeps the price
        TableCell<?, ?> price = cell(robot, mine, input, symbol, "buyPrice");
        // After Ctrl+A and Backspace the editor is empty; Enter must neither throw nor change the
        // price, which stays 5.5.
        robot.doubleClickOn(price).push(KeyCode.CONTROL, KeyCode.A).push(KeyCode.BACK_SPACE).push(KeyCode.ENTER);
        assertTrue(failures.isEmpty(), "the price editor failed: " + failures);
        assertEquals(5.5, unsent.getBuyPrice());

        // digits of the volume are deleted one by one; an emptied volume is dropped
        TableCell<?, ?> volume = cell(robot, mine, input, symbol, "buyVolume");
        // END then two Backspaces delete the last two digits before committing; the committed
        // volume must then be 1500000.
        robot.doubleClickOn(volume).push(KeyCode.END).push(KeyCode.BACK_SPACE).push(KeyCode.BACK_SPACE).push(KeyCode.ENTER);
        waitFor(() -> unsent.getBuyVolume() == 1500000L);
        // Emptying the volume completely and pressing Enter leaves 1500000 in place.
        robot.doubleClickOn(volume).push(KeyCode.CONTROL, KeyCode.A).push(KeyCode.BACK_SPACE).push(KeyCode.ENTER);
        assertEquals(1500000L, unsent.getBuyVolume());

        // the quote list of an insert and of its cancel reaches the window without an instrument too
        robot.clickOn(action(robot, mine, symbol));
        // Send and cancel make both quote lists reach the view without an instrument, and any
        // exception it throws lands in failures.
        waitFor(() -> row(input, symbol) != null && row(input, symbol).getId() != null);
        robot.clickOn(action(robot, mine, symbol));
        waitFor(() -> row(input, symbol).getId() == null);
        robot.interact(() -> {
            // The old handler is put back on the FX thread, where it was replaced, before the new
            // windows are closed.
            Thread.currentThread().setUncaughtExceptionHandler(fxHandler[0]);
            robot.listWindows().stream().filter(w -> !before.contains(w)).forEach(w -> ((Stage) w).close());
        });
        // Any exception collected on the FX thread during the test fails it here.
        assertTrue(failures.isEmpty(), "failed on the FX thread: " + failures);
    }
}
