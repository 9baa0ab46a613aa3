package kz.peldarix.next;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import kz.peldarix.fix.ExecType;
import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.TimeInForce;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.fix.messages.Logout;
import kz.peldarix.fix.messages.NewOrderSingle;
import kz.peldarix.fix.messages.SecurityList;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.model.domain.FixUpdate;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

import quickfix.SocketAcceptor;

/**
 * TradeClient against the exchange stand-in on loopback, started here in the test.
 */
class TradeClientTest {

    /**
     * Limits the whole wait of one await, not each poll inside it.
     */
    private static final long WAIT_SECONDS = 20;

    private static SocketAcceptor exchange;
    private static byte[] config;

    /**
     * Filled by the listener added in login with name and data pairs; a blocking queue lets await
     * wait with a timeout for the next event.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private TradeClient client;

    /**
     * Starts the exchange on a free port and points the client's settings at it, as the login
     * form's gateway choice does.
     */
    @BeforeAll
    static void startExchange() throws Exception {
        config = Files.readAllBytes(Paths.get(TradeClient.CONFIG_PATH));
        exchange = LocalExchange.start();
    }

    @AfterAll
    static void stopExchange() throws Exception {
        // The null checks keep this from throwing when startExchange failed before setting these
        // fields.
        if (config != null) {
            Files.write(Paths.get(TradeClient.CONFIG_PATH), config);
        }
        if (exchange != null) {
            exchange.stop();
        }
    }

    @AfterEach
    void stopClient() {
        // Every test calls login first, which sets client; stopping it here ends this test's
        // client before the next test makes a new one.
        client.stopClient();
    }

    private void login(String user, String pass) {
        client = TradeClient.make();
        // The listener is added before start so no event fired during logon is missed.
        client.getEventBus().addListener((name, data) -> events.add(new Object[]{name, data}));
        client.start(user, pass);
    }

    /**
     * Waits for an event with the name whose data matches; fails after WAIT_SECONDS.
     */
    private Object await(String name, Predicate<Object> matches) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(WAIT_SECONDS);
        while (System.currentTimeMillis() < end) {
            // Polls for the time left; an event that does not match is taken off the queue and
            // dropped, so a later await never sees it. A null from a timed-out poll lets the loop
            // reach the deadline and throw.
            Object[] e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (e != null && name.equals(e[0]) && matches.test(e[1])) {
                return e[1];
            }
        }
        throw new AssertionError("No " + name + " event in " + WAIT_SECONDS + " s");
    }

    @Test
    @SuppressWarnings("unchecked")
    void logsOnGetsSecurityListIntoStorageAndOrderAnsweredByExecutionReport() throws Exception {
        Storage storage = InMemoryStorageImpl.getInstance();
        login("trader1", "Trader1pass!");
        await("FIX_SESSION_EVENT", "LOGGED_IN"::equals);
        // getPass holds a BCrypt hash, not the plain password, so it is checked with checkpw.
        assertTrue(BCrypt.checkpw("Trader1pass!", client.getPass()));

        client.sendSecurityRequest();
        FixUpdate<?, ?> list = (FixUpdate<?, ?>) await("FIX_EVENT",
                d -> d instanceof FixUpdate && ((FixUpdate<?, ?>) d).getMessage() instanceof SecurityList);
        Collection<InstrHolder> instrs = (Collection<InstrHolder>) list.getObject();
        assertFalse(instrs.isEmpty());
        for (InstrHolder instr : instrs) {
            // assertSame: each listed instrument must be the very object stored under its symbol.
            assertSame(instr, storage.get(InstrHolder.class, instr.getSymbol()));
        }
        assertNotNull(storage.get(InstrHolder.class, "ALFA"));

        // The ref ties the order to its reports: the awaited ExecutionReport is picked by getRef
        // equal to it.
        long ref = QuickFixClient.nextRef();
        client.sendMessage(new NewOrderSingle().setRef(ref).setSymbol("ALFA").setAccount("F_T1-EQ")
                .setOrderType(OrderType.LIMIT).setPrice(1000.00).setQty(3).setSide(Side.BUY)
                .setTimeInForce(TimeInForce.DAY));
        ExecutionReport report = (ExecutionReport) await("FIX_EVENT",
                d -> d instanceof ExecutionReport && ((ExecutionReport) d).getRef() == ref);
        assertEquals(ExecType.ORDER_STATUS, report.getExecType());
        assertEquals(OrderStatus.NEW, report.getOrderStatus());
        // Matched by identity with the report above, so the FixUpdate must be fired after the raw
        // report; fired before it, the first await would have dropped it.
        FixUpdate<?, ?> update = (FixUpdate<?, ?>) await("FIX_EVENT",
                d -> d instanceof FixUpdate && ((FixUpdate<?, ?>) d).getMessage() == report);
        OrderHolder order = (OrderHolder) update.getObject();
        assertEquals("ALFA", order.getInstr());
        assertEquals(3L, order.getQty());
        assertSame(order, storage.get(OrderHolder.class, order.getSerial()));
    }

    @Test
    void refusedLogonFiresWrongPasswordAndTheLogout() throws Exception {
        login("trader1", "not-the-password");
        await("FIX_SESSION_EVENT", "Wrong password"::equals);
        // The Logout's text becomes a bundle key by lower-casing it and replacing spaces with
        // dots, so a text "Invalid password" would give label.invalid.password; getString throws
        // for a key the bundle lacks, which fails the test.
        Logout logout = (Logout) await("FIX_SESSION_EVENT", d -> d instanceof Logout);
        // the login form shows the Logout's text through the bundle key it makes of it
        assertEquals(TerminalConfig.getInstance().getBundle().getString("label.invalid.password"),
                TerminalConfig.getInstance().getBundle().getString("label." + logout.getText().toLowerCase().replace(' ', '.')));
        // Looks only at the events still queued after the Logout, since await took the earlier
        // ones off.
        assertTrue(events.stream().noneMatch(e -> "LOGGED_IN".equals(e[1])));
    }
}
