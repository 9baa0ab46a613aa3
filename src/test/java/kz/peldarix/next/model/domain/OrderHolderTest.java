/*
 * Builds FIX execution reports for one order and turns each into an OrderHolder with a
 * FixParserTR. The first report makes the table row, and later reports are merged into it with
 * update. The tests check which fields a later report overwrites and which it leaves alone. The
 * second test checks that the row's filter text contains the status and side labels from a
 * resource bundle.
 */
package kz.peldarix.next.model.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import kz.peldarix.fix.ExecType;
import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.next.fix.FixParserTR;

/**
 * Execution reports of one order are merged into the row the orders table shows.
 */
class OrderHolderTest {

    /**
     * JUnit 5 makes a new test instance for each test method by default, so each test gets its own
     * parser.
     */
    private final FixParserTR parser = new FixParserTR();

    /**
     * An order-status execution report (150=I) of order 100.
     */
    private static ExecutionReport report(OrderStatus status, long leaves) {
        // Sets the standard FIX tags ExecType (150), OrderID (37), OrdStatus (39) and LeavesQty
        // (151). Every report in this file shares OrderID "100", so all of them describe one
        // order.
        ExecutionReport r = new ExecutionReport();
        r.setChar(150, ExecType.ORDER_STATUS.getValue());
        r.setString(37, "100");
        r.setChar(39, status.getValue());
        // The cast to int cuts off values above Integer.MAX_VALUE, which is harmless for the small
        // quantities used here.
        r.setInt(151, (int) leaves);
        return r;
    }

    private static OrderHolder newOrder() {
        OrderHolder o = new OrderHolder();
        o.setSerial("100");
        o.setInstr("KZTO");
        o.setAcc("ACC1");
        o.setSide(Side.BUY);
        o.setPrice(250.5);
        o.setQty(10);
        o.setLeavesQty(10);
        o.setStatus(OrderStatus.NEW);
        o.setCreationTime(new Date(1000));
        o.setIsMMOrder(true);
        return o;
    }

    @Test
    void laterReportsChangeOnlyWhatTheyCarry() {
        // The first report carries the whole order: Symbol 55, Account 1, Side 54, Price 44,
        // OrderQty 38, TransactTime 60, and tag 529 holding the market-maker type.
        ExecutionReport accepted = report(OrderStatus.NEW, 10);
        accepted.setString(55, "KZTO");
        accepted.setString(1, "ACC1");
        accepted.setChar(54, Side.BUY.getValue());
        accepted.setDouble(44, 250.5);
        accepted.setInt(38, 10);
        accepted.setUtcTimeStamp(60, new Date(1000));
        accepted.setString(529, FixParserTR.TYPE_MM);
        OrderHolder row = parser.parseOrder(accepted);
        // The row number is never carried by a report, so the asserts below show that update
        // leaves fields that only the table sets untouched.
        row.setNumber(3);

        // This fill carries only status, leaves 4 and a later time, so every other field must
        // survive the merge.
        ExecutionReport fill = report(OrderStatus.PARTIALLY_FILLED, 4);
        fill.setUtcTimeStamp(60, new Date(5000));
        row.update(parser.parseOrder(fill));

        assertEquals(OrderStatus.PARTIALLY_FILLED, row.getStatus());
        assertEquals(4L, row.getLeavesQty());
        assertEquals(10L, row.getQty());
        assertEquals(250.5, row.getPrice());
        assertEquals("ACC1", row.getAcc());
        assertEquals("KZTO", row.getInstr());
        assertEquals(Side.BUY, row.getSide());
        assertEquals(3, row.getNumber());
        assertTrue(row.isMMOrder());
        // The row keeps the time the order was first reported.
        assertEquals(new Date(1000), row.getCreationTime());

        // The replacement report carries a new price, a new quantity and the trader type in 529.
        // Because that field is present this time, it overwrites the earlier market-maker flag.
        ExecutionReport replaced = report(OrderStatus.NEW, 20);
        replaced.setDouble(44, 251.0);
        replaced.setInt(38, 20);
        replaced.setString(529, FixParserTR.TYPE_TRADER);
        row.update(parser.parseOrder(replaced));
        assertEquals(251.0, row.getPrice());
        assertEquals(20L, row.getQty());
        assertFalse(row.isMMOrder());
        assertEquals(OrderStatus.NEW, row.getStatus());
    }

    @Test
    void filterTextHoldsTheStatusInTheBundleLanguage() {
        // Holds only the labels for NEW and BUY, the status and side that newOrder sets.
        ResourceBundle bundle = new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][] {{"label.order-status.new", "Новая"}, {"label.side.buy", "Покупка"}};
            }
        };
        // Lower-casing the text lets the contains checks ignore case in both the Cyrillic labels
        // and the codes.
        String text = newOrder().getString(bundle).toLowerCase();
        assertTrue(text.contains("новая"));
        assertTrue(text.contains("покупка"));
        assertTrue(text.contains("kzto"));
        assertTrue(text.contains("acc1"));
    }
}
