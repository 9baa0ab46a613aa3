/*
 * Checks FixParserTR field by field on security lists, market data refreshes and snapshots, trade
 * sessions, security status, execution reports, position and day-position reports, market-maker
 * statistics and obligations, indicative quotes, charts and the calendar. Each test builds its
 * message with FixWire.group, passes it through receive and asserts on the holders the parser
 * returns, including entries it must skip or merge. Days are made at UTC midnight by utcDay so
 * they equal the UTC date-only fields read back.
 */
package kz.peldarix.next.fix;

import static kz.peldarix.next.fix.FixWire.group;
import static kz.peldarix.next.fix.FixWire.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kz.peldarix.fix.ExecType;
import kz.peldarix.fix.OrdRejReason;
import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.Product;
import kz.peldarix.fix.SecurityRequestResult;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.TimeInForce;
import kz.peldarix.fix.TradeCondition;
import kz.peldarix.fix.messages.CalendarResponse;
import kz.peldarix.fix.messages.ChartList;
import kz.peldarix.fix.messages.DayPositionReport;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.fix.messages.IndicativeQuoteList;
import kz.peldarix.fix.messages.MDFullSnapshotRefresh;
import kz.peldarix.fix.messages.MDIncRefresh;
import kz.peldarix.fix.messages.MMLiabilityList;
import kz.peldarix.fix.messages.MMStat;
import kz.peldarix.fix.messages.PositionReport;
import kz.peldarix.fix.messages.SecurityList;
import kz.peldarix.fix.messages.SecurityStatus;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.ChartHolder;
import kz.peldarix.next.model.domain.DayPositionHolder;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.IndicativeQuoteHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.MMLiabilityHolder;
import kz.peldarix.next.model.domain.MMStatHolder;
import kz.peldarix.next.model.domain.NextCalendar;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.domain.PositionHolder;
import kz.peldarix.next.model.domain.QuoteHolder;
import kz.peldarix.next.model.domain.TradeSessionHolder;

import quickfix.Group;

/**
 * What the trading gateway parser makes of messages received through the program's dictionary.
 */
class FixParserTRTest {

    /**
     * JUnit makes a new test instance per method, so each test gets its own parser.
     */
    private final FixParserTR parser = new FixParserTR();

    /**
     * Midnight UTC of the given day, the value a UTC date-only field holds, so comparisons do not
     * depend on the machine's time zone.
     */
    private static Date utcDay(int y, int m, int d) {
        return Date.from(LocalDate.of(y, m, d).atStartOfDay().toInstant(ZoneOffset.UTC));
    }

    @Test
    void securityListGivesInstrumentsWithTheirRules() throws Exception {
        SecurityList sent = new SecurityList();
        // 560 0 is expected back as VALID_REQUEST.
        sent.setInt(560, 0);
        // 460 5 is expected to give EQUITY, 561 10 the lot, 5033 1000 the nominal and 969 0.01 a
        // price precision of 2, the decimals in 0.01.
        sent.addGroup(group(146, 55, 55, "KZTO", 48, "KZ0001", 460, 5, 561, 10, 5033, 1000, 969, 0.01,
                107, "4b41", 1312, group(1312, 1210, 1210, 27, 1211, "2"),
                1237, group(1237, 40, 40, "2"), 1237, group(1237, 40, 40, "R"),
                1309, group(1309, 336, 336, 3, 625, "C"), 1239, group(1239, 59, 59, "0"),
                711, group(711, 311, 311, "BOND1", 810, 101.5, 435, 7.5),
                555, group(555, 600, 600, "KZTO_TOD"), 555, group(555, 600, 600, "KZTO_TOM"),
                5190, "Y", 5191, 50, 5192, 7))
        ;
        // The second entry has only a session group: 1 with O gives Opened, no 5190 leaves it not
        // a swap and no 711 leaves its underlying list empty.
        sent.addGroup(group(146, 55, 55, "USD_TOD", 48, "USD1", 1309, group(1309, 336, 336, 1, 625, "O")));

        SecurityList list = receive(sent);
        assertEquals(SecurityRequestResult.VALID_REQUEST, list.getSecRequestResult());
        // Instruments come back in entry order, so index 0 is KZTO.
        List<InstrHolder> instrs = new ArrayList<>(parser.parse(list));

        assertEquals(2, instrs.size());
        InstrHolder kzto = instrs.get(0);
        assertEquals("KZTO", kzto.getSymbol());
        assertEquals("KZ0001", kzto.getNin());
        assertEquals(Product.EQUITY, kzto.getMarketType());
        assertEquals(10, kzto.getLot());
        assertEquals(1000, kzto.getNominal());
        assertEquals(2, kzto.getPricePrecision());
        assertEquals("KA", kzto.getFullName());
        // The repeated 1237 groups keep their order: 2 then R give LIMIT then REPO, and the single
        // 1239 group with 59 0 gives DAY.
        assertEquals(Arrays.asList(OrderType.LIMIT, OrderType.REPO), kzto.getOrderTypes());
        assertEquals(Arrays.asList(TimeInForce.DAY), kzto.getTimeInForces());
        // From the 1309 group: session 3 with condition C.
        assertEquals(3, kzto.getCurrSessionId().intValue());
        // 625 carries the condition code, as SecurityStatus and market data do
        assertEquals(TradeCondition.Stopped, kzto.getTradeCondition());
        assertEquals(TradeCondition.Opened, instrs.get(1).getTradeCondition());
        // The 711 group gives one underlying, BOND1, with 435 7.5 as its coupon rate.
        assertEquals("BOND1", kzto.getUnderlyingInstrs().get(0).getSymbol());
        assertEquals(7.5, kzto.getUnderlyingInstrs().get(0).getCouponRate(), 1e-9);
        // 5190 Y marks a swap; the two 555 legs give near KZTO_TOD and far KZTO_TOM in the order
        // sent.
        assertTrue(kzto.isSwap());
        assertEquals("KZTO_TOD", kzto.getNearLegSymbol());
        assertEquals("KZTO_TOM", kzto.getFarLegSymbol());
        // 5191 50 gives the contract multiplier.
        assertEquals(50L, kzto.getContractMultiplier().longValue());
        assertFalse(instrs.get(1).isSwap());
        assertTrue(instrs.get(1).getUnderlyingInstrs().isEmpty());
    }

    @Test
    void incrementalRefreshMergesEntriesPerSymbol() throws Exception {
        Date start = new Date(1_700_000_000_000L);
        MDIncRefresh sent = new MDIncRefresh();
        // 262 42 sits on the message, not an entry, and is copied to the instrument's mdReqID.
        sent.setString(262, "42");
        // A buy quote at 100.5 for 30 with a complex event group: type 1, price 99.5 and the dates
        // group made by dates.
        sent.addGroup(group(268, 269, 269, "0", 55, "KZTO", 336, 2, 270, 100.5, 271, 30,
                1483, group(1483, 1484, 1484, 1, 1486, 99.5, 1491, dates(start))));
        // A sell quote with qty 0 is still kept, as the second quote.
        sent.addGroup(group(268, 269, 269, "1", 55, "KZTO", 336, 2, 270, 101, 271, 0));
        // Type 4 sets open price 98 and open volume 5; 32 7 gives the last volume and 1020 1500.0
        // the trade volume. The expected delta percent 2.5 equals 5, the 811 value, as a
        // percentage of 200, the 31 value.
        sent.addGroup(group(268, 269, 269, "4", 55, "KZTO", 336, 2, 270, 98, 271, 5, 31, 200, 811, 5, 32, 7, 1020, "1500.0"));
        sent.addGroup(group(268, 269, 269, "0", 270, 1, 271, 1)); // no symbol: skipped
        sent.addGroup(group(268, 269, 269, "1", 55, "USD_TOD", 336, 1, 270, 470.1, 271, 1000));
        sent.addGroup(group(268, 269, 269, "0", 279, "2", 55, "USD_TOD", 336, 1, 270, 470, 271, 500)); // delete

        MDIncRefresh md = receive(sent);
        Collection<InstrHolder> result = parser.parse(md);

        // Two instruments: the entry without a symbol made none of its own.
        assertEquals(2, result.size());
        InstrHolder kzto = result.stream().filter(i -> i.getSymbol().equals("KZTO")).findFirst().get();
        assertEquals(42L, kzto.getMdReqID().longValue());
        List<QuoteHolder> quotes = kzto.getQuotes();
        // Only the type 0 and 1 entries become quotes; type 4 feeds the open fields.
        assertEquals(2, quotes.size());
        assertEquals(QuoteHolder.Type.BUY, quotes.get(0).getType());
        assertEquals(100.5, quotes.get(0).getPrice(), 1e-9);
        assertEquals(30, quotes.get(0).getQty());
        assertEquals(QuoteHolder.Type.SELL, quotes.get(1).getType());
        assertEquals(0, quotes.get(1).getQty());
        assertEquals(98.0, kzto.getOpenPrice(), 1e-9);
        assertEquals(5.0, kzto.getOpenVolume(), 1e-9);
        assertEquals(2.5, kzto.getDeltaPricePercent(), 1e-9);
        assertEquals(7L, kzto.getLastVol().longValue());
        assertEquals(1500.0, kzto.getTradeVolume(), 1e-9);
        assertEquals(1, kzto.getComplexEventType().intValue());
        assertEquals(99.5, kzto.getComplexEventPrice(), 1e-9);
        assertEquals(start, kzto.getComplexEventStartdate());
        // a deleted quote comes with qty 0, which takes it out of the book
        InstrHolder usd = result.stream().filter(i -> i.getSymbol().equals("USD_TOD")).findFirst().get();
        // Index 1 is the deleted 470 entry, after the 470.1 sell quote sent before it.
        assertEquals(0, usd.getQuotes().get(1).getQty());
    }

    private static Group dates(Date start) {
        // Count tag 1491 with 1492 as the first field of each entry; 1493 is set one hour,
        // 3,600,000 ms, after the start.
        Group g = new Group(1491, 1492);
        g.setUtcTimeStamp(1492, start);
        g.setUtcTimeStamp(1493, new Date(start.getTime() + 3_600_000L));
        return g;
    }

    @Test
    void tradeSessionsAreKeptPerSymbolAndSession() throws Exception {
        MDIncRefresh sent = new MDIncRefresh();
        // Type 7 in session 1: high price 110 with volume 3, 5067 4 read as the deal qty and 5069
        // 12 as the deals total.
        sent.addGroup(group(268, 269, 269, "7", 55, "KZTO", 336, 1, 270, 110, 271, 3, 5067, 4, 5069, 12, 5068, 1300));
        // Type 8 in the same session sets its low price 90 on the same holder.
        sent.addGroup(group(268, 269, 269, "8", 55, "KZTO", 336, 1, 270, 90, 271, 2));
        // Session 2 gets its own holder: type 5 sets close 95, and 5069 sent as the text 1500.0
        // still reads as 1500.
        sent.addGroup(group(268, 269, 269, "5", 55, "KZTO", 336, 2, 270, 95, 271, 1, 5069, "1500.0"));
        sent.addGroup(group(268, 269, 269, "0", 55, "KZTO", 270, 95, 271, 1)); // no session: skipped

        List<TradeSessionHolder> sessions = new ArrayList<>(parser.parseTradeSession(receive(sent)));

        // Two holders, one per session number; the entry without 336 added none.
        assertEquals(2, sessions.size());
        TradeSessionHolder first = sessions.stream().filter(s -> s.getNumber() == 1L).findFirst().get();
        assertEquals(110.0, first.getHighPrice(), 1e-9);
        assertEquals(3L, first.getHighVolume().longValue());
        assertEquals(90.0, first.getLowPrice(), 1e-9);
        assertEquals(12L, first.getDealsQtyTotal().longValue());
        assertEquals(4, first.getDealQty().intValue());
        TradeSessionHolder second = sessions.stream().filter(s -> s.getNumber() == 2L).findFirst().get();
        assertEquals(95.0, second.getClosePrice(), 1e-9);
        assertEquals(1500L, second.getDealsQtyTotal().longValue());
    }

    @Test
    void snapshotGivesTheInstrumentAndStatusGivesItsCondition() throws Exception {
        MDFullSnapshotRefresh sent = new MDFullSnapshotRefresh();
        sent.setString(55, "KZTO");
        sent.addGroup(group(268, 269, 269, "0", 55, "KZTO", 270, 10, 271, 5));
        // Type 5 sets the close price 11 and is not a quote, leaving one quote.
        sent.addGroup(group(268, 269, 269, "5", 55, "KZTO", 270, 11, 271, 6));

        InstrHolder instr = parser.parse((MDFullSnapshotRefresh) receive(sent));

        assertNotNull(instr);
        assertEquals("KZTO", instr.getSymbol());
        assertEquals(1, instr.getQuotes().size());
        assertEquals(11.0, instr.getClosePrice(), 1e-9);

        SecurityStatus status = new SecurityStatus();
        status.setString(55, "KZTO");
        status.setString(336, "3");
        status.setString(625, "F");
        // Parsed after the snapshot of the same symbol: session 3 and F are expected back as
        // Frankfurt; a status with no symbol, below, gives null.
        InstrHolder changed = parser.parse((SecurityStatus) receive(status));
        assertEquals(3, changed.getCurrSessionId().intValue());
        assertEquals(TradeCondition.Frankfurt, changed.getTradeCondition());
        assertNull(parser.parse((SecurityStatus) receive(new SecurityStatus())));
    }

    @Test
    void executionReportsGiveOrdersDealsAndRejects() throws Exception {
        ExecutionReport status = new ExecutionReport();
        status.setString(11, "17");
        status.setString(150, "I");
        status.setString(39, "1");
        status.setString(37, "ORD1");
        status.setString(55, "KZTO");
        status.setString(1, "ACC1");
        status.setString(54, "2");
        status.setDouble(44, 101.25);
        status.setInt(38, 10);
        status.setInt(151, 4);
        // 59 6 is good-till-date, with its expire date in 432.
        status.setString(59, "6");
        status.setUtcDateOnly(432, utcDay(2026, 12, 31));
        status.setString(336, "2");
        // 529 5 makes isMMOrder true.
        status.setString(529, "5");

        ExecutionReport received = receive(status);
        // 11 17 comes back as the long ref 17.
        assertEquals(17L, received.getRef());
        OrderHolder order = parser.parseOrder(received);
        assertEquals("ORD1", order.getSerial());
        assertEquals(Side.SELL, order.getSide());
        assertEquals(OrderStatus.PARTIALLY_FILLED, order.getStatus());
        assertEquals(101.25, order.getPrice(), 1e-9);
        assertEquals(10L, order.getQty().longValue());
        assertEquals(4L, order.getLeavesQty().longValue());
        assertEquals(TimeInForce.GOOD_TILL_DATE, order.getTimeInForce());
        assertEquals(utcDay(2026, 12, 31), order.getExpireDate());
        assertEquals(2, order.getSessionId().intValue());
        assertTrue(order.isMMOrder());
        // A status report is not a trade, so no deal.
        assertNull(parser.parseDeal(received));

        // 150 F is a trade: 37 gives the buy order, 5052 the sell order, 5055 the sell account, 38
        // 6 the qty and 64 the settlement date.
        ExecutionReport trade = new ExecutionReport();
        trade.setString(150, "F");
        trade.setString(17, "DEAL9");
        trade.setString(37, "ORD1");
        trade.setString(5052, "ORD2");
        trade.setString(5054, "ACC1");
        trade.setString(5055, "ACC2");
        trade.setString(55, "KZTO");
        trade.setDouble(44, 101);
        trade.setInt(38, 6);
        trade.setUtcDateOnly(64, utcDay(2026, 12, 18));
        DealHolder deal = parser.parseDeal((ExecutionReport) receive(trade));
        assertEquals("DEAL9", deal.getSerial());
        assertEquals("ORD1", deal.getBuyOrderSerial());
        assertEquals("ORD2", deal.getSellOrderSerial());
        assertEquals("ACC2", deal.getSellAcc());
        assertEquals(6L, deal.getQty().longValue());
        assertEquals(utcDay(2026, 12, 18), deal.getSettlementDate());

        // A reject for ref 18: 103 1 reads as UNKNOWN_SYMBOL, and both parseOrder and parseDeal
        // give null for it.
        ExecutionReport reject = new ExecutionReport();
        reject.setString(11, "18");
        reject.setString(150, "8");
        reject.setString(39, "8");
        reject.setInt(103, 1);
        ExecutionReport rejected = receive(reject);
        assertEquals(ExecType.REJECTED, rejected.getExecType());
        assertEquals(OrderStatus.REJECTED, rejected.getOrderStatus());
        assertEquals(OrdRejReason.UNKNOWN_SYMBOL, rejected.getOrdRejReason());
        assertNull(parser.parseOrder(rejected));
        assertNull(parser.parseDeal(rejected));
    }

    @Test
    void positionReportsGiveInstrumentAndMoneyPositions() throws Exception {
        PositionReport instrReport = new PositionReport();
        instrReport.setString(1, "ACC1");
        instrReport.setString(48, "KZ0001");
        // The 703 codes map CUR to current 50, PLS to blocked 10, PLB to planned 5 and ALC to
        // guarantee 2; the XXX entry's 99 is asserted nowhere.
        instrReport.addGroup(group(702, 703, 703, "CUR", 704, 50));
        instrReport.addGroup(group(702, 703, 703, "PLS", 704, 10));
        instrReport.addGroup(group(702, 703, 703, "PLB", 704, 5));
        instrReport.addGroup(group(702, 703, 703, "ALC", 704, 2));
        instrReport.addGroup(group(702, 703, 703, "XXX", 704, 99));

        // The symbol is passed in: the position is filed under KZTO with KZ0001 from 48 as its
        // external code.
        AccountHolder acc = parser.parseAcc((PositionReport) receive(instrReport), "KZTO");
        assertEquals("ACC1", acc.getName());
        PositionHolder pos = acc.getPosition("KZTO");
        assertEquals(PositionHolder.PosType.INSTRUMENT, pos.getType());
        assertEquals("KZ0001", pos.getExtCode());
        assertEquals(50.0, pos.getCurrent(), 1e-9);
        assertEquals(10.0, pos.getBlocked(), 1e-9);
        assertEquals(5.0, pos.getPlanned(), 1e-9);
        assertEquals(2.0, pos.getGuarantee(), 1e-9);

        PositionReport moneyReport = new PositionReport();
        moneyReport.setString(1, "ACC1");
        moneyReport.setString(15, "KZT");
        moneyReport.addGroup(group(702, 703, 703, "CUR", 704, 1500000.5));
        // No 48 and a null symbol: the 15 currency KZT becomes the symbol of a MONEY position.
        PositionHolder money = parser.parsePositions((PositionReport) receive(moneyReport), null);
        assertEquals(PositionHolder.PosType.MONEY, money.getType());
        assertEquals("KZT", money.getSymbol());
        assertEquals(1500000.5, money.getCurrent(), 1e-9);
    }

    @Test
    void dayPositionReportMergesEntriesOfOneCurrencyAndDay() throws Exception {
        DayPositionReport sent = new DayPositionReport();
        sent.setString(1, "ACC1");
        // 460 4 gives the account CURRENCY as its market type.
        sent.setInt(460, 4);
        sent.setString(5056, "MEMBER");
        Group kzt = group(5156, 5158, 5158, "KZT", 5148, 100, 5149, 40, 5150, 60);
        kzt.setUtcDateOnly(5155, utcDay(2026, 12, 18));
        // Same currency and day as kzt, so it merges into that day position and adds buy blocked
        // 7; with USD on another day that makes two positions.
        Group kztAgain = group(5156, 5158, 5158, "KZT", 5151, 7);
        kztAgain.setUtcDateOnly(5155, utcDay(2026, 12, 18));
        Group usd = group(5156, 5158, 5158, "USD", 5149, 3);
        usd.setUtcDateOnly(5155, utcDay(2026, 12, 19));
        sent.addGroup(kzt);
        sent.addGroup(kztAgain);
        sent.addGroup(usd);

        AccountHolder acc = parser.parseAcc((DayPositionReport) receive(sent));

        assertEquals(Product.CURRENCY, acc.getMarketType());
        assertEquals(2, acc.getDayPositions().size());
        // Looked up by account, currency and day; 5148 100 is the buy position and 5150 60 the net
        // one.
        DayPositionHolder day = acc.getDayPosition("ACC1", "KZT", utcDay(2026, 12, 18));
        assertEquals("MEMBER", day.getMemberName());
        assertEquals(100.0, day.getBuyPos(), 1e-9);
        assertEquals(60.0, day.getNetPos(), 1e-9);
        assertEquals(7.0, day.getBuyBlockedPos(), 1e-9);
        assertNotNull(acc.getDayPosition("ACC1", "USD", utcDay(2026, 12, 19)));
    }

    @Test
    void marketMakerMessagesGiveStatisticsFoulsAndObligations() throws Exception {
        Date start = new Date(1_700_000_000_000L);
        MMStat sent = new MMStat();
        sent.setString(55, "KZTO");
        // 5131 99 is expected as the buy price, 5134 101 as the sell price and 5138 2.02 as the
        // spread percent.
        sent.setDouble(5131, 99);
        sent.setInt(5132, 10);
        sent.setDouble(5134, 101);
        sent.setDouble(5137, 2);
        sent.setDouble(5138, 2.02);
        // A foul entry: 5141 gives its type, 5142 its start time, and 5144 Y makes isClose true.
        Group foul = group(5140, 55, 55, "KZTO", 5141, "SPREAD", 5144, "Y");
        foul.setUtcTimeStamp(5142, start);
        sent.addGroup(foul);

        MMStatHolder stat = parser.parse((MMStat) receive(sent));
        assertEquals("KZTO", stat.getInstrSymbol());
        assertEquals(99.0, stat.getBuyPrice(), 1e-9);
        assertEquals(101.0, stat.getSellPrice(), 1e-9);
        assertEquals(2.02, stat.getSpreadPerc(), 1e-9);
        assertEquals(1, stat.getMmWarnings().size());
        assertEquals("SPREAD", stat.getMmWarnings().get(0).getType());
        assertEquals(start, stat.getMmWarnings().get(0).getStartTime());
        assertTrue(stat.getMmWarnings().get(0).isClose());
        // A null message gives null instead of throwing.
        assertNull(parser.parse((MMStat) null));

        MMLiabilityList obligations = new MMLiabilityList();
        // 5123 1.5 is expected as the max spread and 5125 100 as the min qty.
        obligations.addGroup(group(5129, 55, 55, "KZTO", 5123, 1.5, 5125, 100, 5126, 5000));
        List<MMLiabilityHolder> list = parser.parse((MMLiabilityList) receive(obligations));
        assertEquals(1, list.size());
        assertEquals(1.5, list.get(0).getMaxSpread(), 1e-9);
        assertEquals(100, list.get(0).getMinQty().intValue());
    }

    @Test
    void indicativeQuoteListGivesOneQuotePerEntry() throws Exception {
        IndicativeQuoteList sent = new IndicativeQuoteList();
        // 3000000001 is above the int maximum 2147483647, so the id must be kept as a long.
        sent.addGroup(group(5160, 5162, 5162, 3000000001L, 5161, "KZTO", 5163, "MEMBER", 5164, 99.5,
                5165, 100.5, 5166, 10, 5167, 20, 5168, "ACTIVE_QUOTE"));
        // An entry with only an id and a symbol still gives a quote.
        sent.addGroup(group(5160, 5162, 5162, 2, 5161, "USD_TOD"));

        List<IndicativeQuoteHolder> quotes = parser.parse((IndicativeQuoteList) receive(sent));

        assertEquals(2, quotes.size());
        IndicativeQuoteHolder q = quotes.get(0);
        assertEquals(3000000001L, q.getId().longValue());
        assertEquals("MEMBER", q.getMemberName());
        assertEquals(100.5, q.getSellPrice(), 1e-9);
        assertEquals(20L, q.getSellVolume().longValue());
        assertEquals("ACTIVE_QUOTE", q.getStatus());
        assertEquals("USD_TOD", quotes.get(1).getInstrSymbol());
    }

    @Test
    void chartListGivesOneCandlePerDay() throws Exception {
        ChartList sent = new ChartList();
        // 5109 77 is read back as ref 77.
        sent.setString(5109, "77");
        sent.setString(55, "KZTO");
        // Count tag 5099 with the date 5100 as each entry's first field, set just below; 5102 12
        // gives the max price, 5103 9 the min and 5105 1500 the volume.
        Group day = group(5099, 5100, 5101, 10, 5102, 12, 5103, 9, 5104, 11, 5105, 1500);
        day.setUtcDateOnly(5100, utcDay(2026, 12, 16));
        sent.addGroup(day);

        ChartList received = receive(sent);
        List<ChartHolder> candles = parser.parse(received);

        assertEquals(77L, received.getRef().longValue());
        assertEquals(1, candles.size());
        ChartHolder c = candles.get(0);
        assertEquals("KZTO", c.getSymbol());
        assertEquals(utcDay(2026, 12, 16), c.getDate());
        assertEquals(12.0, c.getMaxPrice(), 1e-9);
        assertEquals(9.0, c.getMinPrice(), 1e-9);
        assertEquals(1500.0, c.getVolume(), 1e-9);
    }

    @Test
    void calendarResponseMarksHolidaysPerCode() throws Exception {
        // Days are relative to today, so the test holds on any run day.
        LocalDate today = LocalDate.now();
        CalendarResponse sent = new CalendarResponse();
        // Tomorrow is a KZT holiday, H, and a USD workday, W; the day after tomorrow is a KZT
        // workday.
        sent.addGroup(group(5232, 5234, 5234, today.plusDays(1).toString(),
                5235, group(5235, 5237, 5237, "KZT", 5238, "H"), 5235, group(5235, 5237, 5237, "USD", 5238, "W")));
        sent.addGroup(group(5232, 5234, 5234, today.plusDays(2).toString(),
                5235, group(5235, 5237, 5237, "KZT", 5238, "W")));

        NextCalendar calendar = parser.parse((CalendarResponse) receive(sent));

        // a one-day repo opened today closes on the first KZT workday after tomorrow's holiday
        assertEquals(2, calendar.getRepoDaysLength(1));
        // With USD on both legs only USD days count, and tomorrow is a USD workday, giving 1.
        assertEquals(1, calendar.getSwapDaysLength(1, "USD", "USD"));
    }
}
