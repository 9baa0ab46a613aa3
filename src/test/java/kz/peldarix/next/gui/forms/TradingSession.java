package kz.peldarix.next.gui.forms;

import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.stage.Stage;

import kz.peldarix.fix.OrderStatus;
import kz.peldarix.next.LocalExchange;
import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.utils.Sounds;

import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;


/**
 * The exchange stand-in on loopback plus the terminal's own client logged in as trader1 and
 * loaded the way the login form loads it; started once for all the form tests of this JVM.
 */
final class TradingSession {

    static final Storage STORAGE = InMemoryStorageImpl.getInstance();
    /** Shifts the test prices per run, so orders left in a stand-in started by hand don't match. */
    private static final long RUN = System.currentTimeMillis() / 1000 % 200;
    private static boolean started;

    private TradingSession() {
    }

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        FxToolkit.registerPrimaryStage();
        // the exchange on a free port, where the terminal's settings (in the tests' copy of run/)
        // then point it
        LocalExchange.start();

        // no sound device here: the sound setting is off
        Sounds.getInstance().setMute(true);
        // as the login form does
        TradeClient client = TradeClient.make();
        TerminalConfig.getInstance().addMeAsListener();
        CountDownLatch loggedIn = new CountDownLatch(1);
        client.getEventBus().addListener((event, data) -> {
            if ("FIX_SESSION_EVENT".equals(event) && "LOGGED_IN".equals(data)) {
                loggedIn.countDown();
            }
        });
        client.start("trader1", "Trader1pass!");
        if (!loggedIn.await(20, TimeUnit.SECONDS)) {
            throw new IllegalStateException("no logon");
        }
        // the requests the login form sends once logged in
        client.sendSecurityRequest();
        client.sendCalendarRequest();
        if (client.getServerType() == TradeClient.FixServerType.MarketData) {
            client.sendFullSnapReq(true);
        } else {
            client.sendPositionRequest();
            client.sendOrderStatusRequest();
            client.sendAfterReconnectMarDataReq();
        }
        waitFor(() -> STORAGE.get(InstrHolder.class, "KZT_REPO_1D") != null
                && STORAGE.findAll(AccountHolder.class).size() >= 3);
        started = true;
    }

    /** The price plus this run's shift (a multiple of 0.05). */
    static double price(double base) {
        return Math.round(base * 100 + RUN * 5) / 100.0;
    }

    static ResourceBundle bundle() {
        return TerminalConfig.getInstance().getBundle();
    }

    static InstrHolder instr(String symbol) {
        return STORAGE.get(InstrHolder.class, symbol);
    }

    /** The order of this instrument at this price and status, or null. */
    static OrderHolder order(String symbol, double price, OrderStatus status) {
        List<OrderHolder> orders = STORAGE.findAll(OrderHolder.class, o -> symbol.equals(o.getInstr())
                && Math.abs(o.getPrice() - price) < 1e-9 && o.getStatus() == status);
        return orders == null || orders.isEmpty() ? null : orders.get(orders.size() - 1);
    }

    static OrderHolder awaitOrder(String symbol, double price, OrderStatus status) {
        waitFor(() -> order(symbol, price, status) != null);
        return order(symbol, price, status);
    }

    static void waitFor(Callable<Boolean> condition) {
        try {
            WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition);
        } catch (Exception e) {
            throw new AssertionError("condition not met in 15 s", e);
        }
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** The node with this id in the window that holds root. */
    static <T extends Node> T node(FxRobot robot, Parent root, String id) {
        return robot.from(root).lookup(id).query();
    }

    /** Runs the call on the FX thread and returns its result. */
    static <T> T onFx(Callable<T> call) {
        try {
            return WaitForAsyncUtils.asyncFx(call).get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Parent root(Stage stage) {
        return stage.getScene().getRoot();
    }
}
