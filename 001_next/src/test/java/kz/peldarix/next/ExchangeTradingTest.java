package kz.peldarix.next;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import kz.peldarix.fix.ExecType;
import kz.peldarix.fix.OrdRejReason;
import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.TimeInForce;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.fix.messages.NewOrderSingle;
import kz.peldarix.fix.messages.OrderCancelReplaceRequest;
import kz.peldarix.fix.messages.OrderCancelRequest;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.FixUpdate;
import kz.peldarix.next.model.domain.Holder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.domain.TradeSessionHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import quickfix.Message;
import quickfix.SocketAcceptor;

/**
 * Order entry, replace, cancel and positions through the terminal's FIX session (TradeClient) and
 * its parser, against the exchange stand-in started here (users and starting positions from the
 * stand-in's data files).
 */
class ExchangeTradingTest {

    private static SocketAcceptor exchange;
    private static byte[] config;

    /** FixUpdates received by the current client. */
    private final List<FixUpdate<?, ?>> updates = new CopyOnWriteArrayList<>();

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
        TradeClient.getInstance().stopClient();
        Files.write(Paths.get(TradeClient.CONFIG_PATH), config);
        exchange.stop(true);
        // The storage is process-wide: leave it as the next test class expects to find it.
        Storage storage = InMemoryStorageImpl.getInstance();
        for (Class<?> type : new Class<?>[] {InstrHolder.class, OrderHolder.class, DealHolder.class, AccountHolder.class,
                TradeSessionHolder.class}) {
            for (Object h : storage.findAll(type)) storage.remove(type, ((Holder) h).getKey());
        }
    }

    @Test
    void orderIsMatchedByPriceThenTimeAndPositionsFollow() throws Exception {
        login("trader2", "Trader2pass!");
        String worse = accepted(order("ALFA", "F_T2-EQ", Side.SELL, 1545, 10));
        String first = accepted(order("ALFA", "F_T2-EQ", Side.SELL, 1544, 10));
        String second = accepted(order("ALFA", "F_T2-EQ", Side.SELL, 1544, 10));

        login("trader1", "Trader1pass!");
        long ref = send(order("ALFA", "F_T1-EQ", Side.BUY, 1546, 15));

        DealHolder deal1 = await(DealHolder.class, d -> first.equals(d.getSellOrderSerial()));
        DealHolder deal2 = await(DealHolder.class, d -> second.equals(d.getSellOrderSerial()));
        assertEquals(1544.0, deal1.getPrice());
        assertEquals(10L, deal1.getQty());
        assertEquals(1544.0, deal2.getPrice());
        assertEquals(5L, deal2.getQty());
        assertEquals(OrderStatus.FILLED, report(ref, r -> r.getOrderStatus() == OrderStatus.FILLED).getOrderStatus());

        // Starting positions of F_T1-EQ: 1000 ALFA, 50 000 000 KZT.
        AccountHolder acc = await(AccountHolder.class, a -> a.getPosition("ALFA") != null && a.getPosition("ALFA").getCurrent() == 1015);
        assertEquals("F_T1-EQ", acc.getName());
        AccountHolder money = await(AccountHolder.class, a -> a.getMoneyPosition("KZT") != null && "F_T1-EQ".equals(a.getName()));
        assertEquals(50_000_000 - 15 * 1544.0, money.getMoneyPosition("KZT").getCurrent(), 1e-6);

        // The worse-priced order is still in the book, untouched.
        login("trader2", "Trader2pass!");
        TradeClient.getInstance().sendOrderStatusRequest();
        OrderHolder rest = await(OrderHolder.class, o -> worse.equals(o.getSerial()));
        assertEquals(10L, rest.getLeavesQty());
    }

    @Test
    void replaceAndCancelChangeTheOrderTheBookHolds() throws Exception {
        login("trader1", "Trader1pass!");
        String serial = accepted(order("BETA", "F_T1-EQ", Side.BUY, 240, 100));

        long ref = send(new OrderCancelReplaceRequest().setRef(QuickFixClient.nextRef()).setOrderID(serial).setPrice(241.5));
        ExecutionReport replaced = report(ref, r -> r.getExecType() == ExecType.ORDER_STATUS);
        assertEquals(OrderStatus.NEW, replaced.getOrderStatus());
        assertEquals(241.5, replaced.getPrice());
        assertEquals(serial, replaced.getOrderId());

        ref = send(new OrderCancelReplaceRequest().setRef(QuickFixClient.nextRef()).setOrderID(serial).setQty(60));
        assertEquals(60L, report(ref, r -> r.getExecType() == ExecType.ORDER_STATUS).getLeavesQty());

        ref = send(new OrderCancelRequest().setRef(QuickFixClient.nextRef()).setOrderSerial(serial));
        assertEquals(OrderStatus.CANCELED, report(ref, r -> true).getOrderStatus());
        OrderHolder order = await(OrderHolder.class, o -> serial.equals(o.getSerial()) && o.getStatus() == OrderStatus.CANCELED);
        assertNotNull(order);

        // A cancelled order can be neither cancelled nor replaced again.
        ref = send(new OrderCancelRequest().setRef(QuickFixClient.nextRef()).setOrderSerial(serial));
        ExecutionReport again = report(ref, r -> true);
        assertEquals(ExecType.REJECTED, again.getExecType());
        assertEquals(OrdRejReason.UNKNOWN_ORDER, again.getOrdRejReason());
    }

    @Test
    void rejectedOrdersCarryTheirReason() throws Exception {
        login("trader1", "Trader1pass!");
        assertRejected(order("NOSUCH", "F_T1-EQ", Side.BUY, 10, 1), OrdRejReason.UNKNOWN_SYMBOL);
        assertRejected(order("GAMA", "F_T1-EQ", Side.BUY, 85, 10), OrdRejReason.EXCHANGE_CLOSED);
        assertRejected(order("USDKZT_TOM", "F_T1-FX", Side.BUY, 450, 1500), OrdRejReason.INCORRECT_QUANTITY);
        assertRejected(order("BETA", "F_T2-EQ", Side.BUY, 240, 10), OrdRejReason.UNKNOWN_ACCOUNT);
        // F_T1-EQ holds 5000 BETA at the start.
        assertRejected(order("BETA", "F_T1-EQ", Side.SELL, 240, 5001), OrdRejReason.ORDER_EXCEEDS_LIMIT);
    }

    private void assertRejected(NewOrderSingle order, OrdRejReason reason) throws Exception {
        ExecutionReport r = report(send(order), x -> true);
        assertEquals(ExecType.REJECTED, r.getExecType());
        assertEquals(OrderStatus.REJECTED, r.getOrderStatus());
        assertEquals(reason, r.getOrdRejReason());
    }

    private void login(String user, String pass) throws Exception {
        TradeClient client = TradeClient.make();
        updates.clear();
        List<Object> session = new CopyOnWriteArrayList<>();
        client.getEventBus().addListener((event, data) -> {
            if ("FIX_EVENT".equals(event) && data instanceof FixUpdate) updates.add((FixUpdate<?, ?>) data);
            if ("FIX_SESSION_EVENT".equals(event)) session.add(data);
        });
        client.startFixApp(user, pass);
        poll(() -> session.contains("LOGGED_IN") ? Boolean.TRUE : null);
        client.sendSecurityRequest();
        client.sendPositionRequest();
    }

    private static NewOrderSingle order(String symbol, String account, Side side, double price, long qty) {
        return new NewOrderSingle().setRef(QuickFixClient.nextRef()).setSymbol(symbol).setAccount(account)
                .setOrderType(OrderType.LIMIT).setPrice(price).setQty(qty).setSide(side).setTimeInForce(TimeInForce.DAY);
    }

    private static long send(Message m) throws Exception {
        TradeClient.getInstance().sendMessage(m);
        return Long.parseLong(m.getString(m instanceof NewOrderSingle || m instanceof OrderCancelRequest
                || m instanceof OrderCancelReplaceRequest ? 11 : 5109));
    }

    /** Sends the order and returns its serial once the exchange has taken it. */
    private String accepted(NewOrderSingle order) throws Exception {
        ExecutionReport r = report(send(order), x -> x.getOrderStatus() == OrderStatus.NEW);
        return r.getOrderId();
    }

    private ExecutionReport report(long ref, Predicate<ExecutionReport> p) throws Exception {
        return poll(() -> {
            for (FixUpdate<?, ?> u : updates) {
                if (u.getMessage() instanceof ExecutionReport) {
                    ExecutionReport r = (ExecutionReport) u.getMessage();
                    if (r.getRef() == ref && r.getExecType() != ExecType.TRADE && p.test(r)) return r;
                }
            }
            return null;
        });
    }

    private <T> T await(Class<T> type, Predicate<T> p) throws Exception {
        return poll(() -> {
            for (FixUpdate<?, ?> u : updates) {
                if (type.isInstance(u.getObject()) && p.test(type.cast(u.getObject()))) return type.cast(u.getObject());
            }
            return null;
        });
    }

    private static <T> T poll(java.util.concurrent.Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            T t = check.call();
            if (t != null) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("Nothing came from the exchange in 10 s");
    }
}
