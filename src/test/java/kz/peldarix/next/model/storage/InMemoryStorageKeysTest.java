package kz.peldarix.next.model.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kz.peldarix.fix.OrderStatus;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.NextCalendar;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.domain.TradeSessionHolder;
import kz.peldarix.next.model.storage.predicate.AccByNamePrdct;
import kz.peldarix.next.model.storage.predicate.ActiveOrderByInstrSymbol;
import kz.peldarix.next.model.storage.predicate.TradeSessionBySymbol;

/**
 * Holders go into the storage under their own keys and the screens find them there by key and
 * by the predicates they use.
 */
class InMemoryStorageKeysTest {
    private final Storage storage = InMemoryStorageImpl.getInstance();

    /**
     * The storage is one per process: take out what this test put in.
     */
    @AfterEach
    void cleanUp() {
        storage.remove(AccountHolder.class, "KEYTEST-ACC");
        for (String serial : new String[] {"KT-1", "KT-2", "KT-3", "KT-4"}) {
            storage.remove(OrderHolder.class, serial);
        }
        for (String key : new String[] {"KEYTEST:3", "KEYTEST:13", "KEYTEST1:3"}) {
            storage.remove(TradeSessionHolder.class, key);
        }
        storage.remove(NextCalendar.class, NextCalendar.KEY);
    }

    private static OrderHolder order(String serial, String instr, OrderStatus status) {
        OrderHolder o = new OrderHolder();
        o.setSerial(serial);
        o.setInstr(instr);
        o.setStatus(status);
        return o;
    }

    private static TradeSessionHolder session(String symbol, long number) {
        TradeSessionHolder s = new TradeSessionHolder();
        s.setInstrSymbol(symbol);
        s.setNumber(number);
        return s;
    }

    @Test
    void holdersAreFoundByKeyAndByTheScreensPredicates() {
        AccountHolder acc = new AccountHolder();
        acc.setName("KEYTEST-ACC");
        storage.put(acc);
        assertSame(acc, storage.findFirst(AccountHolder.class, new AccByNamePrdct("KEYTEST-ACC")));

        storage.put(order("KT-1", "KEYTEST", OrderStatus.NEW));
        storage.put(order("KT-2", "KEYTEST", OrderStatus.FILLED));
        storage.put(order("KT-3", "KEYTEST", OrderStatus.PARTIALLY_FILLED));
        storage.put(order("KT-4", "OTHER", OrderStatus.NEW));
        List<OrderHolder> active = storage.findAll(OrderHolder.class, new ActiveOrderByInstrSymbol("KEYTEST"));
        assertEquals(2, active.size());

        // Sessions 3 and 13 of one symbol, and session 3 of another, are kept apart.
        storage.put(session("KEYTEST", 3));
        storage.put(session("KEYTEST", 13));
        storage.put(session("KEYTEST1", 3));
        assertEquals(2, storage.findAll(TradeSessionHolder.class, new TradeSessionBySymbol("KEYTEST")).size());

        // No calendar from the exchange yet: an empty list, which the order form takes to mean
        // "use the XML calendar".
        assertTrue(storage.findAll(NextCalendar.class).isEmpty());
        // A newer calendar takes the place of the older one.
        storage.put(new NextCalendar());
        NextCalendar newer = new NextCalendar();
        storage.put(newer);
        assertEquals(1, storage.findAll(NextCalendar.class).size());
        assertSame(newer, storage.findAll(NextCalendar.class).get(0));
    }
}
