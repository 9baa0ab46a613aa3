package kz.peldarix.next.gui.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import javafx.scene.control.TableView;
import javafx.stage.Stage;

import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.messages.ExecutionReport;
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
 * Job 9: order status reports add a row per order serial and update it in place, status and
 * row style included.
 */
@ExtendWith(ApplicationExtension.class)
class OrdersTableTest {

    @Start
    void start(Stage stage) {
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
    }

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

        TablesFx.fire(robot, "FIX_EVENT", status("7_901", OrderStatus.NEW, 100));
        TablesFx.waitUntil(() -> table.getItems().size() == before + 1);
        OrderHolder row = table.getItems().stream().filter(o -> "7_901".equals(o.getSerial())).findFirst().get();
        int index = table.getItems().indexOf(row);
        TablesFx.waitUntil(() -> SceneHelper.RES_BUNDLE.getString("label.side.buy").equals(TablesFx.cellText(robot, table, index, "side")));

        TablesFx.fire(robot, "FIX_EVENT", status("7_901", OrderStatus.CANCELED, 0));
        TablesFx.waitUntil(() -> row.getStatus() == OrderStatus.CANCELED);
        assertEquals(before + 1, table.getItems().size());
        assertEquals(Long.valueOf(0), row.getLeavesQty());
        TablesFx.waitUntil(() -> SceneHelper.RES_BUNDLE.getString("label.order-status.canceled")
                .equals(TablesFx.cellText(robot, table, index, "status")));
        assertEquals("order-status-canceled", TablesFx.row(robot, table, row).getId());
    }
}
