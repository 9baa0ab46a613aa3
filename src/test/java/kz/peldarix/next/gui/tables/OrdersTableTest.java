/*
 * Tests the orders window against order status reports fired on the FIX_EVENT bus and against the
 * shared in-memory storage. One test follows a single order serial from NEW to CANCELED and
 * expects the same row object to be updated, with its status cell text and row id changing too.
 * Another stores orders from yesterday and from two sessions, then switches the period filter
 * through the controller. Two more check that Replace with no row selected opens nothing, and that
 * the window's worker thread keeps running through hide and show but ends on a close request. The
 * last test checks the serial comparator on its own, without opening a window.
 */
package kz.peldarix.next.gui.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.next.gui.forms.MainController.OrdersDealsSortTypes;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.model.domain.FixUpdateImpl;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * Order status reports add a row per order serial and update it in place, status and
 * row style included.
 */
@ExtendWith(ApplicationExtension.class)
class OrdersTableTest {

    @Start
    void start(Stage stage) {
    }

    @AfterEach
    void closeWindows() throws Exception {
        // closed as the program closes them, so no table of an earlier test stays on the bus
        FxToolkit.setupFixture(SceneHelper::closeAllWindows);
        FxToolkit.cleanupStages();
    }

    /**
     * Builds a BUY order for 100 at 10.25 with the given status and leaves quantity, inside an
     * execution report with 'I' in field 150; calls with the same serial stand for successive
     * reports on one order.
     */
    private static FixUpdateImpl<ExecutionReport, OrderHolder> status(String serial, OrderStatus status, long leaves) {
        ExecutionReport er = new ExecutionReport();
        er.setChar(150, 'I');
        OrderHolder o = new OrderHolder();
        o.setSerial(serial);
        o.setInstr("TBLORD");
        o.setAcc("ACC1");
        o.setSide(Side.BUY);
        o.setPrice(10.25);
        o.setQty(100);
        o.setLeavesQty(leaves);
        o.setStatus(status);
        o.setCreationTime(new Date());
        return new FixUpdateImpl<>(er, o);
    }

    @Test
    void liveOrderRowFollowsItsReports(FxRobot robot) {
        InstrHolder instr = new InstrHolder();
        instr.setSymbol("TBLORD");
        InMemoryStorageImpl.getInstance().put(instr);
        OrderController c = (OrderController) TablesFx.open(robot, "orders.fxml", "title.orders", "orders-table-init");
        Stage stage = c.getMyStage();
        TableView<OrderHolder> table = TablesFx.table(stage, "table");
        int before = table.getItems().size();
        AtomicBoolean offFx = new AtomicBoolean();
        // compareAndSet from false records the first change made off the FX thread, and once set,
        // later changes on the FX thread cannot clear it.
        table.getItems().addListener((ListChangeListener<OrderHolder>) ch -> offFx.compareAndSet(false, !Platform.isFxApplicationThread()));

        TablesFx.fire(robot, "FIX_EVENT", status("7_901", OrderStatus.NEW, 100));
        TablesFx.waitUntil(() -> table.getItems().size() == before + 1);
        assertFalse(offFx.get(), "rows changed off the FX thread");
        // Keeps the row object itself; the cancel is checked on this same object below, which
        // shows the row is updated in place rather than replaced.
        OrderHolder row = table.getItems().stream().filter(o -> "7_901".equals(o.getSerial())).findFirst().get();
        int index = table.getItems().indexOf(row);
        // The side cell shows the localized label, not the enum name.
        TablesFx.waitUntil(() -> SceneHelper.RES_BUNDLE.getString("label.side.buy").equals(TablesFx.cellText(robot, table, index, "side")));

        TablesFx.fire(robot, "FIX_EVENT", status("7_901", OrderStatus.CANCELED, 0));
        TablesFx.waitUntil(() -> row.getStatus() == OrderStatus.CANCELED);
        // Still only one added row, so the cancel report for 7_901 did not add a second row.
        assertEquals(before + 1, table.getItems().size());
        assertEquals(Long.valueOf(0), row.getLeavesQty());
        TablesFx.waitUntil(() -> SceneHelper.RES_BUNDLE.getString("label.order-status.canceled")
                .equals(TablesFx.cellText(robot, table, index, "status")));
        // The row style follows the status through the row node's id.
        assertEquals("order-status-canceled", TablesFx.row(robot, table, row).getId());
    }

    @Test
    void periodSortKeepsTodaysAndTheCurrentSessionsOrders(FxRobot robot) {
        InstrHolder instr = new InstrHolder();
        instr.setSymbol("TBLORD");
        // With current session 2, firstSession (session 1) is from today but not from this
        // session, so CURRENT_DAY keeps it and CURRENT_SESSION drops it.
        instr.setCurrSessionId(2);
        InMemoryStorageImpl.getInstance().put(instr);
        OrderHolder yesterday = status("7_911", OrderStatus.NEW, 100).getObject();
        // Exactly 24 hours back, so this order falls outside the current day but inside
        // ALL_PERIOD.
        yesterday.setCreationTime(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        OrderHolder firstSession = status("7_912", OrderStatus.NEW, 100).getObject();
        firstSession.setSessionId(1);
        OrderHolder currentSession = status("7_913", OrderStatus.NEW, 100).getObject();
        currentSession.setSessionId(2);
        for (OrderHolder o : new OrderHolder[]{yesterday, firstSession, currentSession}) InMemoryStorageImpl.getInstance().put(o);
        OrderController c = (OrderController) TablesFx.open(robot, "orders.fxml", "title.orders", "orders-table-init");
        TableView<OrderHolder> table = TablesFx.table(c.getMyStage(), "table");

        // Each period is checked by first waiting for the orders it must show and then asserting
        // the orders it must leave out.
        robot.interact(() -> c.updateTable(OrdersDealsSortTypes.CURRENT_DAY));
        TablesFx.waitUntil(() -> table.getItems().contains(firstSession) && table.getItems().contains(currentSession));
        assertFalse(table.getItems().contains(yesterday));
        robot.interact(() -> c.updateTable(OrdersDealsSortTypes.CURRENT_SESSION));
        TablesFx.waitUntil(() -> table.getItems().contains(currentSession) && !table.getItems().contains(firstSession));
        assertFalse(table.getItems().contains(yesterday));
        robot.interact(() -> c.updateTable(OrdersDealsSortTypes.ALL_PERIOD));
        TablesFx.waitUntil(() -> table.getItems().contains(yesterday) && table.getItems().contains(firstSession));
    }

    @Test
    void replaceWithNoRowSelectedOpensNothing(FxRobot robot) {
        OrderController c = (OrderController) TablesFx.open(robot, "orders.fxml", "title.orders", "orders-table-init");
        TableView<OrderHolder> table = TablesFx.table(c.getMyStage(), "table");
        String replace = SceneHelper.RES_BUNDLE.getString("menu.replace-order");
        // The menu item is found by its localized text.
        MenuItem item = table.getContextMenu().getItems().stream().filter(i -> replace.equals(i.getText())).findFirst().get();
        // There is no assertion here: the test passes when firing Replace with the selection
        // cleared completes without failure.
        robot.interact(() -> {
            table.getSelectionModel().clearSelection();
            item.fire();
        });
    }

    @Test
    void closingTheWindowEndsItsWorkerThread(FxRobot robot) {
        OrderController c = (OrderController) TablesFx.open(robot, "orders.fxml", "title.orders", "orders-table-init");
        Stage stage = c.getMyStage();
        TableView<OrderHolder> table = TablesFx.table(stage, "table");
        // Takes a snapshot of the live threads before the first report, so that threads started to
        // handle it can be picked out afterwards.
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        TablesFx.fire(robot, "FIX_EVENT", status("7_921", OrderStatus.NEW, 100));
        TablesFx.waitUntil(() -> table.getItems().stream().anyMatch(o -> "7_921".equals(o.getSerial())));
        // The threads new since the snapshot, as picked out by poolThreadsSince; at least one must
        // exist for the close check to mean anything.
        Set<Thread> worker = TablesFx.poolThreadsSince(started);
        assertFalse(worker.isEmpty());
        // the lock only hides the window, and the table goes on following reports
        robot.interact(stage::hide);
        robot.interact(stage::show);
        TablesFx.fire(robot, "FIX_EVENT", status("7_922", OrderStatus.NEW, 100));
        TablesFx.waitUntil(() -> table.getItems().stream().anyMatch(o -> "7_922".equals(o.getSerial())));

        // Unlike hide, a close request must stop every worker found above; the wait fails if any
        // of them stays alive.
        robot.interact(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        TablesFx.waitUntil(() -> worker.stream().noneMatch(Thread::isAlive));
    }

    @Test
    void serialColumnSortsMixedSerialsConsistently() {
        // The serial column's order: numbers by value, then non-numeric serials as text, either way round.
        SerialComparator c = new SerialComparator();
        List<String> serials = new ArrayList<>(List.of("7_H2", "7_10", "7_H1", "7_9"));
        serials.sort(c);
        // "7_9" comes before "7_10", the reverse of what a plain string sort gives.
        assertEquals(List.of("7_9", "7_10", "7_H1", "7_H2"), serials);
        // Swapping the arguments must give exactly the negated result, so numeric and text serials
        // compare the same way in either order.
        assertEquals(-c.compare("7_H1", "7_5"), c.compare("7_5", "7_H1"));
    }
}
