/*
 * Checks FixParserMD on messages built with FixWire.group and passed through receive, asserting
 * the instrument fields, quotes and incoming-deal events it produces. The incremental refresh test
 * listens on the shared TradeClient event bus and removes its listener afterwards. The status test
 * expects null for a symbol with no stored instrument.
 */
package kz.peldarix.next.fix;

import static kz.peldarix.next.fix.FixWire.group;
import static kz.peldarix.next.fix.FixWire.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

import kz.peldarix.fix.TradeCondition;
import kz.peldarix.fix.messages.MDFullSnapshotRefresh;
import kz.peldarix.fix.messages.MDIncRefresh;
import kz.peldarix.fix.messages.SecurityList;
import kz.peldarix.fix.messages.SecurityStatus;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.QuoteHolder;

/**
 * What the market data gateway parser makes of messages received through the program's
 * dictionary.
 */
class FixParserMDTest {

    /**
     * JUnit makes a new test instance for each method, so each test gets its own parser.
     */
    private final FixParserMD parser = new FixParserMD();

    @Test
    void securityListSplitsCompositeSecurityIds() throws Exception {
        SecurityList sent = new SecurityList();
        // The 48 value lists prefixed ids: the nin part is taken and upper-cased, kz1 giving KZ1,
        // while the next entry's plain id usd1 is kept as it is.
        sent.addGroup(group(146, 55, 55, "KZTO", 48, "nin:kz1,isin_regs:us2", 461, "ESXXXX", 15, "KZT"));
        sent.addGroup(group(146, 55, 55, "USD_TOD", 48, "usd1"));

        List<InstrHolder> instrs = new ArrayList<>(parser.parse((SecurityList) receive(sent)));

        assertEquals("KZ1", instrs.get(0).getNin());
        assertEquals("ESXXXX", instrs.get(0).getCfi());
        assertEquals("KZT", instrs.get(0).getQuotingCurrency());
        assertEquals("usd1", instrs.get(1).getNin());
    }

    @Test
    void incrementalRefreshTranslatesSessionsConditionsAndPublishesNewDeals() throws Exception {
        List<Object> published = new ArrayList<>();
        EventBus.Listener listener = (event, data) -> {
            if ("incoming-deal".equals(event)) {
                published.add(data);
            }
        };
        // The bus belongs to the shared TradeClient instance, so the listener is removed in
        // finally to keep it from other tests.
        TradeClient.getInstance().getEventBus().addListener(listener);
        try {
            MDIncRefresh sent = new MDIncRefresh();
            // 279 0 adds a buy quote at 10 for 5; session 3 and condition c are expected back as
            // session 1 and Stopped.
            sent.addGroup(group(268, 269, 269, "0", 279, "0", 55, "KZTO", 336, 3, 625, "c", 270, 10, 271, 5));
            sent.addGroup(group(268, 269, 269, "1", 55, "KZTO", 270, 11, 271, 5)); // no 279: no quote
            // Entries of type 2 are deals: 9001 here and 9002 below give the two incoming-deal
            // events.
            sent.addGroup(group(268, 269, 269, "2", 55, "KZTO", 278, 9001, 270, 10, 271, 2));
            // Session 5 and condition F are expected back as session 3 and Frankfurt.
            sent.addGroup(group(268, 269, 269, "2", 55, "USD_TOD", 336, 5, 277, "F", 278, 9002, 270, 470, 271, 1));
            sent.addGroup(group(268, 269, 269, "1", 279, "2", 55, "USD_TOD", 270, 471, 271, 3)); // delete
            MDIncRefresh md = receive(sent);

            Collection<InstrHolder> result = parser.parse(md);
            InstrHolder kzto = result.stream().filter(i -> i.getSymbol().equals("KZTO")).findFirst().get();
            InstrHolder usd = result.stream().filter(i -> i.getSymbol().equals("USD_TOD")).findFirst().get();

            assertEquals(1, kzto.getCurrSessionId().intValue());
            assertEquals(TradeCondition.Stopped, kzto.getTradeCondition());
            assertEquals(1, kzto.getQuotes().size());
            assertEquals(QuoteHolder.Type.BUY, kzto.getQuotes().get(0).getType());
            assertEquals(3, usd.getCurrSessionId().intValue());
            assertEquals(TradeCondition.Frankfurt, usd.getTradeCondition());
            // a deleted quote comes with qty 0, which takes it out of the book
            assertEquals(0, usd.getQuotes().get(0).getQty());
            // One event per new deal in message order, so index 0 is 9001 with qty 2.
            assertEquals(2, published.size());
            assertEquals("9001", ((DealHolder) published.get(0)).getSerial());
            assertEquals(2L, ((DealHolder) published.get(0)).getQty().longValue());

            // the same deals again are neither stored nor published twice
            parser.parse(md);
            assertEquals(2, published.size());
        } finally {
            TradeClient.getInstance().getEventBus().removeListener(listener);
        }
    }

    @Test
    void snapshotTakesSessionAndConditionFromTheEntriesThatCarryThem() throws Exception {
        MDFullSnapshotRefresh sent = new MDFullSnapshotRefresh();
        sent.setString(55, "KZTO");
        sent.setString(48, "KZ1");
        sent.addGroup(group(268, 269, 269, "0", 270, 10, 271, 3));
        // Only this entry carries session and condition: session 1 is expected back as 2 and O as
        // Opened, set on the whole instrument.
        sent.addGroup(group(268, 269, 269, "1", 336, 1, 625, "O", 270, 12, 271, 4));
        // Type 7 gives the high price 13 and is not a quote, so two quotes remain.
        sent.addGroup(group(268, 269, 269, "7", 270, 13));

        InstrHolder instr = parser.parse((MDFullSnapshotRefresh) receive(sent));

        assertNotNull(instr);
        assertEquals("KZ1", instr.getNin());
        assertEquals(2, instr.getCurrSessionId().intValue());
        assertEquals(TradeCondition.Opened, instr.getTradeCondition());
        assertEquals(2, instr.getQuotes().size());
        assertEquals(13.0, instr.getHighPrice(), 1e-9);
    }

    @Test
    void statusOfASymbolNotYetStoredGivesNothing() throws Exception {
        SecurityStatus status = new SecurityStatus();
        status.setString(55, "NOT_LISTED");
        status.setString(336, "3");
        status.setString(625, "O");

        // No stored instrument has the symbol NOT_LISTED, so nothing is updated and null comes
        // back.
        assertNull(parser.parse((SecurityStatus) receive(status)));
    }
}
