/*
 * Builds FIX position and day-position reports by hand, parses them with FixParserTR.parseAcc into
 * AccountHolder objects, and checks what AccountHolder.update keeps when later reports arrive. The
 * helpers set raw tag numbers, so the tests depend on which tags the parser reads. The last test
 * also round-trips day positions through DumpUtil's export and load, using the shared in-memory
 * storage.
 */
package kz.peldarix.next.model.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.peldarix.fix.PositionType;
import kz.peldarix.fix.messages.DayPositionReport;
import kz.peldarix.fix.messages.PositionReport;
import kz.peldarix.next.fix.FixParserTR;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.utils.DumpUtil;
import quickfix.Group;

/**
 * Each position report is parsed into a new AccountHolder with what it carries; the held account
 * merges it, so tables and the status strip keep one row per position.
 */
class AccountHolderTest {
    /**
     * JUnit creates a new test instance per method by default, so each test gets its own parser.
     */
    private final FixParserTR parser = new FixParserTR();

    /**
     * A PositionReport of a money position (currency set) or, with secId, of an instrument; each
     * amount is a 702 group of type (703) and quantity (704).
     */
    private static PositionReport positionReport(String acc, String currency, String secId, Object... amounts) {
        // Tag 1 carries the account, then either tag 48 for an instrument or tag 15 for a
        // currency, never both.
        PositionReport r = new PositionReport();
        r.setString(1, acc);
        if (secId != null) {
            r.setString(48, secId);
        } else {
            r.setString(15, currency);
        }
        // amounts alternates type and quantity: (CurrentPos, 1000.0, PlannedSell, 200.0) makes two
        // groups; an odd count throws ArrayIndexOutOfBoundsException, a wrongly typed entry
        // ClassCastException.
        for (int i = 0; i < amounts.length; i += 2) {
            Group g = new Group(702, 703);
            g.setString(703, ((PositionType) amounts[i]).getValue());
            g.setDouble(704, (Double) amounts[i + 1]);
            r.addGroup(g);
        }
        return r;
    }

    /**
     * Midnight UTC of the given day of a fixed month, so equal day numbers give equal Dates for
     * the day-position lookups.
     */
    private static Date utcDay(int day) {
        return Date.from(LocalDate.of(2026, 12, day).atStartOfDay(ZoneOffset.UTC).toInstant());
    }

    /**
     * A 5156 group of a DayPositionReport: currency (5158), settlement day (5155), and the buy
     * (5148) and net (5150) amounts when given.
     */
    private static Group dayGroup(String currency, int day, Double buy, Double net) {
        // 5156 is the group count tag and 5158, the currency, is its first field.
        Group g = new Group(5156, 5158);
        g.setString(5158, currency);
        // A null amount leaves its tag unset, so the parser sees that amount as absent rather than
        // zero.
        if (buy != null) g.setDouble(5148, buy);
        if (net != null) g.setDouble(5150, net);
        g.setUtcDateOnly(5155, utcDay(day));
        return g;
    }

    @Test
    void positionReportsMergeIntoTheHeldPositionsInPlace() {
        // The second argument of parseAcc is null for money positions and, for an instrument, the
        // key later passed to getPosition.
        AccountHolder held = parser.parseAcc(positionReport("ACC1", "KZT", null,
                PositionType.CurrentPos, 1000.0, PositionType.PlannedSell, 200.0), null);
        held.update(parser.parseAcc(positionReport("ACC1", null, "KZ001", PositionType.CurrentPos, 10.0), "KZTO"));
        PositionHolder kzt = held.getMoneyPosition("KZT");
        // References are kept so assertSame can show later reports update these same objects
        // instead of replacing them.
        PositionHolder kzto = held.getPosition("KZTO");

        // Later reports: KZT current only, a new USD money position, the same instrument.
        held.update(parser.parseAcc(positionReport("ACC1", "KZT", null, PositionType.CurrentPos, 1500.0), null));
        held.update(parser.parseAcc(positionReport("ACC1", "USD", null, PositionType.CurrentPos, 7.0), null));
        held.update(parser.parseAcc(positionReport("ACC1", null, "KZ001", PositionType.CurrentPos, 25.0), "KZTO"));

        // KZT and USD give two money positions; the instrument reported twice stays one.
        assertEquals(2, held.getMoneyPositions().size());
        assertEquals(1, held.getPositions().size());
        assertSame(kzt, held.getMoneyPosition("KZT"));
        // The current amount is replaced, not added: 1500, not 1000 + 1500.
        assertEquals(1500.0, kzt.getCurrent());
        // Blocked was not in the later report and stays.
        assertEquals(200.0, kzt.getBlocked());
        assertSame(kzto, held.getPosition("KZTO"));
        assertEquals(25.0, kzto.getCurrent());
        assertEquals(7.0, held.getMoneyPosition("USD").getCurrent());
        assertNull(held.getMoneyPosition("EUR"));
    }

    @Test
    void dayPositionsMergeByAccountCurrencyAndSettlementDay() {
        DayPositionReport first = new DayPositionReport();
        first.setString(1, "ACC1");
        // The two KZT day-17 groups each carry one amount: buy here, net in the next.
        first.addGroup(dayGroup("KZT", 17, 100.0, null));
        // The same currency and day twice in one report make one position.
        first.addGroup(dayGroup("KZT", 17, null, 100.0));
        AccountHolder held = parser.parseAcc(first);
        assertEquals(1, held.getDayPositions().size());

        DayPositionReport next = new DayPositionReport();
        next.setString(1, "ACC1");
        next.addGroup(dayGroup("KZT", 17, null, -50.0));
        next.addGroup(dayGroup("KZT", 18, 5.0, null));
        next.addGroup(dayGroup("USD", 17, 1.0, null));
        held.update(parser.parseAcc(next));

        assertEquals(3, held.getDayPositions().size());
        DayPositionHolder day17 = held.getDayPosition("ACC1", "KZT", utcDay(17));
        // Buy 100 survives because the later KZT day-17 group had no buy tag, while its net of -50
        // replaced 100.
        assertEquals(100.0, day17.getBuyPos());
        assertEquals(-50.0, day17.getNetPos());
        // No group in either report set a sell amount.
        assertFalse(day17.hasSellPos());
        assertNull(held.getDayPosition("ACC2", "KZT", utcDay(17)));
    }

    @Test
    void dayPositionsComeBackFromADump(@TempDir Path dir) throws Exception {
        DayPositionReport report = new DayPositionReport();
        report.setString(1, "DUMPACC");
        report.addGroup(dayGroup("KZT", 17, 100.0, null));
        report.addGroup(dayGroup("KZT", 18, 5.0, -5.0));
        // The storage is one shared instance, so this test uses its own account key, DUMPACC.
        Storage storage = InMemoryStorageImpl.getInstance();
        storage.put(parser.parseAcc(report));
        String file = dir.resolve("dump").toString();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // The object exportDump returns is closed inside the try, before fos itself closes.
            DumpUtil.exportDump(storage, fos).close();
        }
        // Removing the account makes the later get return only what loadDump read back from the
        // file.
        storage.remove(AccountHolder.class, "DUMPACC");

        DumpUtil.loadDump(file);

        AccountHolder back = storage.get(AccountHolder.class, "DUMPACC");
        assertEquals(2, back.getDayPositions().size());
        assertEquals(100.0, back.getDayPosition("DUMPACC", "KZT", utcDay(17)).getBuyPos());
        assertEquals(-5.0, back.getDayPosition("DUMPACC", "KZT", utcDay(18)).getNetPos());
    }
}
