/*
 * Builds position rows that differ in account, type or code, then finds the row matching a new
 * report with List.indexOf, which relies on PositionHolder.equals. It merges the report into that
 * row and checks that update changes the current value but keeps the deal statistics. Finally it
 * checks that clearStatistics zeroes those statistics and still keeps the current value.
 */
package kz.peldarix.next.model.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The positions table finds the row of a new report by indexOf and merges it, keeping the deal
 * statistics it computed itself until a new session clears them.
 */
class PositionHolderTest {

    private static PositionHolder pos(String acc, PositionHolder.PosType type, String code, double current) {
        PositionHolder p = new PositionHolder();
        p.setType(type);
        p.setAccount(acc);
        p.setExtCode(code);
        p.setSymbol(code);
        p.setCurrent(current);
        return p;
    }

    @Test
    void aNewReportFindsItsRowAndKeepsTheStatistics() {
        List<PositionHolder> rows = new ArrayList<>();
        // This row holds blocked and statistics values that the incoming report does not carry.
        PositionHolder row = pos("ACC1", PositionHolder.PosType.INSTRUMENT, "KZ001", 10);
        row.setBlocked(2);
        row.setTotalBoth(30);
        row.setDealsQnt(4);
        row.setNet(5);
        // Each of these rows differs from the report in just one of account, type or code, so
        // equals must compare all three. That leaves index 3 as the only match.
        rows.add(pos("ACC2", PositionHolder.PosType.INSTRUMENT, "KZ001", 1));
        rows.add(pos("ACC1", PositionHolder.PosType.MONEY, "KZ001", 1));
        rows.add(pos("ACC1", PositionHolder.PosType.INSTRUMENT, "KZ002", 1));
        rows.add(row);

        PositionHolder report = pos("ACC1", PositionHolder.PosType.INSTRUMENT, "KZ001", 15);
        int idx = rows.indexOf(report);
        assertEquals(3, idx);
        rows.get(idx).update(report);

        assertEquals(15.0, row.getCurrent());
        assertEquals(2.0, row.getBlocked());
        assertEquals(30.0, row.getTotalBoth());
        assertEquals(4, row.getDealsQnt());
        // The row for another account with the same code is not equal to the report.
        assertNotEquals(rows.get(0), report);

        // Current stays 15 after this call, so it counts as position data rather than a statistic.
        row.clearStatistics();
        assertEquals(0.0, row.getTotalBoth());
        assertEquals(0, row.getDealsQnt());
        assertEquals(0L, row.getNet());
        assertEquals(15.0, row.getCurrent());
    }
}
