/*
 * Checks, through a real JavaFX window, how the deals table reacts to trade reports fired on the
 * FIX_EVENT bus. The test seeds the shared in-memory storage with an instrument and with three
 * deals that share buy order serial 9_1, one swap and two legs. It opens the deals window and
 * fires a report for the swap deal only, then expects both stored legs to arrive with it, ordered
 * by row number with the swap first. It then fires one regular deal twice and a second deal once,
 * and waits for the second before counting, so the count covers both earlier events.
 */
package kz.peldarix.next.gui.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableView;
import javafx.stage.Stage;

import kz.peldarix.fix.Side;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.FixUpdateImpl;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * A trade report adds the deal; a swap deal brings its stored legs with it, swap first.
 */
@ExtendWith(ApplicationExtension.class)
class DealsTableTest {

    @Start
    void start(Stage stage) {
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
    }

    /**
     * Builds a deal whose id is the serial's hash code and whose sell order serial is the buy
     * order serial with an S prefix; deals given the same orderSerial share a buy order serial,
     * which is what the test filters on below.
     */
    static DealHolder deal(String serial, String type, String orderSerial, Date time) {
        DealHolder d = new DealHolder();
        d.setSerial(serial);
        d.setId(serial.hashCode());
        d.setDealType(type);
        d.setBuyOrderSerial(orderSerial);
        d.setSellOrderSerial("S" + orderSerial);
        d.setInstr("TBLDEAL");
        d.setAccName("ACC1");
        d.setBuyAcc("ACC1");
        d.setSellAcc("ACC2");
        d.setSide(Side.BUY);
        d.setPrice(5.5);
        d.setQty(5);
        d.setCashQty(27.5);
        d.setCreationTime(time);
        d.setSettlementDate(time);
        return d;
    }

    /**
     * Wraps the deal in an execution report with 'F' in field 150 (FIX ExecType Trade), which is
     * the trade report the test fires.
     */
    private static FixUpdateImpl<ExecutionReport, DealHolder> trade(DealHolder d) {
        ExecutionReport er = new ExecutionReport();
        er.setChar(150, 'F');
        return new FixUpdateImpl<>(er, d);
    }

    @Test
    void tradeReportsAddDealsWithSwapLegsGrouped(FxRobot robot) {
        InstrHolder instr = new InstrHolder();
        instr.setSymbol("TBLDEAL");
        instr.setNearLegSymbol("TBLDEAL_N");
        instr.setFarLegSymbol("TBLDEAL_F");
        InMemoryStorageImpl.getInstance().put(instr);
        DealController c = (DealController) TablesFx.open(robot, "deals.fxml", "title.deals", "deals-table-init");
        TableView<DealHolder> table = c.getTable();
        // The storage is a singleton shared by all tests, so counts are measured against the rows
        // already present rather than from zero.
        int before = table.getItems().size();

        Date now = new Date();
        DealHolder leg1 = deal("TD_L1", "SWAP_LEG_DEAL", "9_1", now);
        DealHolder swap = deal("TD_S1", "SWAP_DEAL", "9_1", now);
        DealHolder leg2 = deal("TD_L2", "SWAP_LEG_DEAL", "9_1", now);
        // Stored in leg, swap, leg order, yet the assertion below expects the swap first, so the
        // displayed order must not simply follow this storage order.
        for (DealHolder d : new DealHolder[] {leg1, swap, leg2}) {
            InMemoryStorageImpl.getInstance().put(d);
        }
        // Only the swap is reported; the two legs have to come from storage, which gives three new
        // rows.
        TablesFx.fire(robot, "FIX_EVENT", trade(swap));
        TablesFx.waitUntil(() -> table.getItems().size() == before + 3);
        // Keeps only the three 9_1 deals and sorts them by row number, so the list shows the order
        // in which the table numbered them.
        List<String> types = table.getItems().stream().filter(d -> "9_1".equals(d.getBuyOrderSerial()))
                .sorted((a, b) -> a.getNumber() - b.getNumber()).map(DealHolder::getDealType).collect(Collectors.toList());
        assertEquals(List.of("SWAP_DEAL", "SWAP_LEG_DEAL", "SWAP_LEG_DEAL"), types);

        // the same deal reported twice stays one row; a later deal shows the first two were handled
        DealHolder regular = deal("TD_R1", "REGULAR_DEAL", "9_2", now);
        DealHolder later = deal("TD_R2", "REGULAR_DEAL", "9_3", now);
        TablesFx.fire(robot, "FIX_EVENT", trade(regular));
        TablesFx.fire(robot, "FIX_EVENT", trade(regular));
        TablesFx.fire(robot, "FIX_EVENT", trade(later));
        TablesFx.waitUntil(() -> table.getItems().contains(later));
        // Five new rows: three from the swap group and one for each regular deal, so the repeated
        // report of regular added nothing.
        assertEquals(before + 5, table.getItems().size());
    }
}
