/*
 * Tests the positions window against position reports fired on the FIX_EVENT bus. Each report
 * carries one account with an instrument position and a money position, so the first report adds
 * two rows. A later report for the same account updates those rows in place, which the test shows
 * by watching the row object it found first. A second test stores an account before opening the
 * window and checks that its money position is listed under its currency code. A third checks that
 * the worker thread survives hide and show but ends on a close request.
 */
package kz.peldarix.next.gui.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import kz.peldarix.fix.messages.PositionReport;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.FixUpdateImpl;
import kz.peldarix.next.model.domain.PositionHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * Position reports add a row per account position (instrument and money) and update it
 * in place.
 */
@ExtendWith(ApplicationExtension.class)
class PositionsTableTest {

    @Start
    void start(Stage stage) {
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
    }

    /**
     * Sets the symbol equal to the external code, so both instrument and money positions can be
     * found by symbol in the table.
     */
    private static PositionHolder pos(PositionHolder.PosType type, String code, double current) {
        PositionHolder p = new PositionHolder();
        p.setType(type);
        p.setAccount("TBLACC");
        p.setExtCode(code);
        p.setSymbol(code);
        p.setCurrent(current);
        return p;
    }

    /**
     * Each call builds new account and position objects for TBLACC, so when a second report adds
     * no rows, the table has matched it to its existing rows rather than by object identity.
     */
    private static FixUpdateImpl<PositionReport, AccountHolder> report(double instrQty, double money) {
        AccountHolder acc = new AccountHolder();
        acc.setName("TBLACC");
        acc.addPosition(pos(PositionHolder.PosType.INSTRUMENT, "TBLPOS", instrQty));
        acc.addMoneyPosition(pos(PositionHolder.PosType.MONEY, "KZT", money));
        return new FixUpdateImpl<>(new PositionReport(), acc);
    }

    @Test
    void positionReportsAddAndUpdateRows(FxRobot robot) {
        PositionController c = (PositionController) TablesFx.open(robot, "positions.fxml", "title.positions", "positions-table-init");
        Stage stage = c.getMyStage();
        TableView<PositionHolder> table = TablesFx.table(stage, "table");
        int before = table.getItems().size();
        AtomicBoolean offFx = new AtomicBoolean();
        // compareAndSet from false records the first change made off the FX thread and keeps that
        // flag once it is set.
        table.getItems().addListener((ListChangeListener<PositionHolder>) ch -> offFx.compareAndSet(false, !Platform.isFxApplicationThread()));

        TablesFx.fire(robot, "FIX_EVENT", report(50, 1000));
        // Two rows per report: the TBLPOS instrument position and the KZT money position.
        TablesFx.waitUntil(() -> table.getItems().size() == before + 2);
        assertFalse(offFx.get(), "rows changed off the FX thread");
        PositionHolder instrRow = table.getItems().stream().filter(p -> "TBLPOS".equals(p.getSymbol())).findFirst().get();

        TablesFx.fire(robot, "FIX_EVENT", report(60, 900));
        // Waits on the row object held from the first report, so seeing 60 here means that row was
        // updated in place.
        TablesFx.waitUntil(() -> instrRow.getCurrent() == 60.0);
        // The second report left the row count unchanged.
        assertEquals(before + 2, table.getItems().size());
        int row = table.getItems().indexOf(instrRow);
        // Only the leading digits are checked, so the test does not depend on how many decimals
        // the cell shows for 60.
        TablesFx.waitUntil(() -> TablesFx.cellText(robot, table, row, "current") != null
                && TablesFx.cellText(robot, table, row, "current").startsWith("60"));
        // The window title ends with ": " and the row count, here the two added rows on top of the
        // existing ones.
        TablesFx.waitUntil(() -> stage.getTitle().endsWith(": " + (before + 2)));
    }

    @Test
    void storedMoneyPositionShowsItsCode(FxRobot robot) {
        AccountHolder acc = new AccountHolder();
        acc.setName("TBLSTORED");
        PositionHolder money = new PositionHolder();
        money.setType(PositionHolder.PosType.MONEY);
        money.setAccount("TBLSTORED");
        money.setExtCode("USD");
        // Unlike pos(), no symbol is set here, so the symbol the table lists must come from the
        // external code USD.
        money.setCurrent(70);
        acc.addMoneyPosition(money);
        InMemoryStorageImpl.getInstance().put(acc);

        PositionController c = (PositionController) TablesFx.open(robot, "positions.fxml", "title.positions", "positions-table-init");
        TableView<PositionHolder> table = TablesFx.table(c.getMyStage(), "table");
        // The window is opened after storing and no report is fired, so this row comes from the
        // table's initial load.
        assertEquals("USD", table.getItems().stream().filter(p -> "TBLSTORED".equals(p.getAccount())).findFirst().get().getSymbol());
    }

    @Test
    void closingTheWindowEndsItsWorkerThread(FxRobot robot) {
        PositionController c = (PositionController) TablesFx.open(robot, "positions.fxml", "title.positions", "positions-table-init");
        Stage stage = c.getMyStage();
        TableView<PositionHolder> table = TablesFx.table(stage, "table");
        // Takes a snapshot of the live threads before the first report, so that threads started to
        // handle it can be picked out afterwards.
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        TablesFx.fire(robot, "FIX_EVENT", report(80, 500));
        TablesFx.waitUntil(() -> table.getItems().stream().anyMatch(p -> p.getCurrent() == 80.0));
        Set<Thread> worker = TablesFx.poolThreadsSince(started);
        assertFalse(worker.isEmpty());
        // the lock only hides the window, and the table goes on following reports
        robot.interact(stage::hide);
        robot.interact(stage::show);
        // 81 differs from 80, so the wait can pass only once this report, sent after hide and
        // show, has been applied.
        TablesFx.fire(robot, "FIX_EVENT", report(81, 500));
        TablesFx.waitUntil(() -> table.getItems().stream().anyMatch(p -> p.getCurrent() == 81.0));

        // Unlike hide, a close request must stop every worker found above; the wait fails if any
        // of them stays alive.
        robot.interact(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        TablesFx.waitUntil(() -> worker.stream().noneMatch(Thread::isAlive));
    }
}
