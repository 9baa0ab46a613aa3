/*
 * Tests the market maker window on a TradeClient made here and logged in as a market maker, which
 * requests securities, positions, orders and market data after logon. The first test checks the
 * member's obligations shown for BETA and sends a double order that is rejected for lack of a
 * reference price. It then sends one around a hand-set centre and follows it into the statistics
 * labels, the quotes table, a rebuild after a security list and the myOrder style of table cells.
 * The second restores a form for an unlisted symbol and opens the order panel for an instrument
 * without order sides, checking that no exception reaches the FX thread's handler. Reports arrive
 * on the FIX thread, so the checks poll.
 */
package kz.peldarix.next.gui.forms;

import static kz.peldarix.next.gui.forms.TradingSession.STORAGE;
import static kz.peldarix.next.gui.forms.TradingSession.bundle;
import static kz.peldarix.next.gui.forms.TradingSession.instr;
import static kz.peldarix.next.gui.forms.TradingSession.node;
import static kz.peldarix.next.gui.forms.TradingSession.onFx;
import static kz.peldarix.next.gui.forms.TradingSession.root;
import static kz.peldarix.next.gui.forms.TradingSession.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.messages.SecurityList;
import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.gui.custom.spinner.NextSpinner;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.MMLiabilityHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.domain.QuoteHolder;
import kz.peldarix.next.utils.FormatUtil;

import org.jdom2.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Market maker window from marketMaker.fxml through MarketMakerFormController and its
 * order and quotes panels, logged in to the exchange stand-in as the market maker mm1.
 */
@ExtendWith(ApplicationExtension.class)
class MarketMakerFormTest {

    @BeforeAll
    static void loginAsMarketMaker() throws Exception {
        // The shared session starts first; login then makes and starts a client for the market
        // maker.
        TradingSession.start();
        login("mm1", "Maker1pass!");
        // Logon alone is not enough: the test waits until BETA's liability and the maker's account
        // have reached STORAGE from the requests sent in login.
        waitFor(() -> STORAGE.get(MMLiabilityHolder.class, "BETA") != null
                && STORAGE.get(AccountHolder.class, "F_MM1-EQ") != null);
    }

    private static void login(String user, String pass) throws Exception {
        TradeClient client = TradeClient.make();
        TerminalConfig.getInstance().addMeAsListener();
        CountDownLatch loggedIn = new CountDownLatch(1);
        // The listener is added before start, so the LOGGED_IN event cannot be missed.
        client.getEventBus().addListener((event, data) -> {
            if ("FIX_SESSION_EVENT".equals(event) && "LOGGED_IN".equals(data)) {
                loggedIn.countDown();
            }
        });
        client.start(user, pass);
        // Fails the whole class after 20 seconds without logon.
        assertTrue(loggedIn.await(20, TimeUnit.SECONDS), "no logon of " + user);
        // These answers fill STORAGE asynchronously; no answer is awaited here.
        client.sendSecurityRequest();
        client.sendPositionRequest();
        client.sendOrderStatusRequest();
        client.sendAfterReconnectMarDataReq();
    }

    @Start
    void start(Stage stage) {
        // the form opens its own window
    }

    /**
     * Text of the Label with this id; another node type gives a ClassCastException.
     */
    private static String text(FxRobot robot, Parent form, String id) {
        return ((Label) node(robot, form, id)).getText();
    }

    @Test
    void doubleOrderFromTheOrderPanelShowsInStatisticsAndBook(FxRobot robot) throws Exception {
        robot.interact(() -> SceneHelper.showMarketMakerForm(instr("BETA")));
        WaitForAsyncUtils.waitForFxEvents();
        // The form's root is reached through the window of its open-order button.
        Parent form = root((Stage) robot.lookup("#openMMOrderBut").query().getScene().getWindow());

        // obligations of mm.txt for the member GAMMA on BETA
        assertEquals(FormatUtil.format(5.0), text(robot, form, "#maxSpread"));
        assertEquals(FormatUtil.format(2.5), text(robot, form, "#maxSpreadPer"));
        assertEquals(FormatUtil.format(20000.0), text(robot, form, "#minVolume"));
        assertEquals(FormatUtil.format(100), text(robot, form, "#minQuantity"));

        // Opens the order panel inside the form.
        robot.clickOn((Button) node(robot, form, "#openMMOrderBut"));
        // the submit button loses its id to the order type's style, so it is found by its text
        String send = bundle().getString("menu.order");
        // The panel is built after the click, so the test polls for the submit button.
        waitFor(() -> robot.from(form).lookup((Button b) -> send.equals(b.getText())).tryQuery().isPresent());
        ComboBox<?> priceType = node(robot, form, "#priceTypeBox");
        // the reports come on the FIX thread; the status text may change only on the FX thread
        List<Boolean> statusOnFx = new CopyOnWriteArrayList<>();
        ((Text) node(robot, form, "#orderRequestStatusText")).textProperty()
                .addListener((o, was, is) -> statusOnFx.add(Platform.isFxApplicationThread()));

        // BETA has no deal today, so a double order around the last deal's price has no centre:
        // both legs are rejected and the form shows it
        robot.interact(() -> {
            priceType.getSelectionModel().select(0); // the last deal's price
            // Row 3 is the spread and row 8 the quantity: spread 4, quantity 100.
            spinner(robot, form, 3).setNumber(new BigDecimal("4"));
            spinner(robot, form, 8).setNumber(new BigDecimal("100"));
        });
        robot.clickOn(robot.from(form).lookup((Button b) -> send.equals(b.getText())).queryButton());
        String rejected = bundle().getString("message.order-reject.OTHER");
        // The rejection shows the reason OTHER in the status text.
        waitFor(() -> rejected.equals(((Text) node(robot, form, "#orderRequestStatusText")).getText()));
        // Neither leg may exist as a market-maker order on BETA after the reject.
        assertTrue(STORAGE.findAll(OrderHolder.class, o -> "BETA".equals(o.getInstr()) && o.isMMOrder()).isEmpty(),
                "a leg with no reference price was placed");

        // a whole price (the panel's spinners hold whole numbers), shifted per run like the others
        double centre = 300 + Math.round(TradingSession.price(0) * 20);
        // The centre is shifted per run: a price(0) of 0.4 gives 300 + round(8.0) = 308, so the
        // legs go to 306 and 310.
        robot.interact(() -> {
            priceType.getSelectionModel().select(2); // the price set by hand
            // Row 5 takes the hand-set centre.
            spinner(robot, form, 5).setNumber(BigDecimal.valueOf(centre));
            spinner(robot, form, 3).setNumber(new BigDecimal("4"));
            spinner(robot, form, 8).setNumber(new BigDecimal("100"));
        });
        robot.clickOn(robot.from(form).lookup((Button b) -> send.equals(b.getText())).queryButton());

        // one double order: a buy and a sell market-maker order 4 apart around 300
        waitFor(() -> mmOrder(centre - 2) != null && mmOrder(centre + 2) != null);
        String accepted = bundle().getString("message.order-status.new");
        waitFor(() -> accepted.equals(((Text) node(robot, form, "#orderRequestStatusText")).getText()));
        // Every recorded status change must have run on the FX thread; in the wait below the bid
        // volume is price times quantity, 306 × 100 = 30600 for a centre of 308.
        assertFalse(statusOnFx.contains(false), "the status text was changed off the FX thread");

        // statistics of the member's own quotes, as the exchange computes them
        waitFor(() -> FormatUtil.format(centre - 2).equals(text(robot, form, "#bidPrice"))
                && FormatUtil.format(centre + 2).equals(text(robot, form, "#offerPrice"))
                && FormatUtil.format(4.0).equals(text(robot, form, "#spread"))
                && FormatUtil.format((centre - 2) * 100).equals(text(robot, form, "#bidVol")));

        // The quotes table is built after the click, hence the wait for its id.
        robot.clickOn((Button) node(robot, form, "#openQuotesBut"));
        waitFor(() -> robot.from(form).lookup("#oldStyleQuotesTable").tryQuery().isPresent());
        TableView<QuoteHolder> book = node(robot, form, "#oldStyleQuotesTable");
        // Prices are doubles, so they are compared within 1e-9.
        waitFor(() -> book.getItems().stream().anyMatch(q -> Math.abs(q.getPrice() - (centre - 2)) < 1e-9)
                && book.getItems().stream().anyMatch(q -> Math.abs(q.getPrice() - (centre + 2)) < 1e-9));

        // a security list comes on the FIX thread; the book is rebuilt on the FX thread
        List<Boolean> bookOnFx = new CopyOnWriteArrayList<>();
        // Records, for each change of the book's items, whether it ran on the FX thread.
        book.getItems().addListener((ListChangeListener<QuoteHolder>) c -> bookOnFx.add(Platform.isFxApplicationThread()));
        CountDownLatch listed = new CountDownLatch(1);
        EventBus.Listener afterBook = (event, data) -> {
            // The count-down goes through runLater, so it runs on the FX thread after the tasks
            // queued before it.
            if (data instanceof SecurityList) Platform.runLater(listed::countDown);
        };
        TradeClient.getInstance().getEventBus().addListener(afterBook);
        TradeClient.getInstance().sendSecurityRequest();
        try {
            assertTrue(listed.await(15, TimeUnit.SECONDS), "no security list");
        } finally {
            // The listener is removed even when no list came.
            TradeClient.getInstance().getEventBus().removeListener(afterBook);
        }
        WaitForAsyncUtils.waitForFxEvents();
        // The book must have changed at least once, and only on the FX thread.
        assertFalse(bookOnFx.isEmpty() || bookOnFx.contains(false), "the book was not rebuilt on the FX thread");

        // a second double order 1 higher moves the rows down: a reused cell is marked as an own
        // order once, and only while its quote is one
        robot.interact(() -> {
            // Centre one higher: the legs go to centre - 1 and centre + 3, which shifts the rows.
            spinner(robot, form, 5).setNumber(BigDecimal.valueOf(centre + 1));
            spinner(robot, form, 3).setNumber(new BigDecimal("4"));
            spinner(robot, form, 8).setNumber(new BigDecimal("100"));
        });
        robot.clickOn(robot.from(form).lookup((Button b) -> send.equals(b.getText())).queryButton());
        // The new sell leg at centre + 3 must be marked as the member's own order.
        waitFor(() -> book.getItems().stream().anyMatch(q -> Math.abs(q.getPrice() - (centre + 3)) < 1e-9 && q.isMyOrder()));
        // Runs on the FX thread through onFx; each cell in use, index 0 or more, must hold exactly
        // one myOrder class when its row's quote is own and none otherwise, so a reused cell
        // neither keeps a stale mark nor gets a doubled one.
        waitFor(() -> onFx(() -> book.lookupAll(".table-cell").stream().filter(n -> ((TableCell<?, ?>) n).getIndex() >= 0).allMatch(n -> {
            TableRow<?> row = ((TableCell<?, ?>) n).getTableRow();
            QuoteHolder q = row == null || row.isEmpty() ? null : (QuoteHolder) row.getItem();
            return n.getStyleClass().stream().filter("myOrder"::equals).count() == (q != null && q.isMyOrder() ? 1 : 0);
        })));
    }

    @Test
    void restoredFormWithAGoneSymbolIsPlacedAndTheOrderPanelTakesAnInstrumentWithoutSides(FxRobot robot) {
        // a saved layout whose instrument is no longer listed still places the window
        Element saved = new Element("window").addContent(new Element("mm_controller").setAttribute("x", "40.0")
                .setAttribute("y", "50.0").setAttribute("height", "480.0")
                .addContent(new Element("instrument").setAttribute("instrSymbol", "GONE")));
        // Opened without an instrument, as a layout restore does, then filled by deserialize on
        // the FX thread.
        MarketMakerFormController restored = onFx(() -> (MarketMakerFormController) SceneHelper.showMarketMakerForm(null));
        robot.interact(() -> restored.deserialize(saved));
        WaitForAsyncUtils.waitForFxEvents();
        // The saved position must survive although the symbol GONE is not listed.
        Element placed = onFx(restored::serialize);
        assertEquals("40.0", placed.getAttributeValue("x"));
        assertEquals("50.0", placed.getAttributeValue("y"));
        // The restored window is found and closed by its position, 40 and 50.
        robot.interact(() -> robot.listWindows().stream().filter(w -> w.getX() == 40.0 && w.getY() == 50.0)
                .forEach(w -> ((Stage) w).close()));

        // an instrument that lists no order sides
        InstrHolder noSides = new InstrHolder();
        // The instrument has a symbol and ALFA's trade condition, but its order sides are left
        // unset.
        noSides.setSymbol("ALFA");
        noSides.setTradeCondition(instr("ALFA").getTradeCondition());
        robot.interact(() -> SceneHelper.showMarketMakerForm(noSides));
        // The title is the menu label, a dot and the symbol.
        String title = bundle().getString("menu.marketMaker") + ". ALFA";
        Stage stage = (Stage) robot.listWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
                .findFirst().orElseThrow(AssertionError::new);
        Parent form = root(stage);
        robot.clickOn((Button) node(robot, form, "#openMMOrderBut"));
        waitFor(() -> robot.from(form).lookup("#priceTypeBox").tryQuery().isPresent());
        ComboBox<?> orderType = node(robot, form, "#orderTypeBox");
        ComboBox<?> priceType = node(robot, form, "#priceTypeBox");
        // Filled on the FX thread and read on the test thread after interact returns.
        List<Throwable> failures = new ArrayList<>();
        robot.interact(() -> {
            Thread fx = Thread.currentThread();
            Thread.UncaughtExceptionHandler before = fx.getUncaughtExceptionHandler();
            // Exceptions thrown while the selections are handled go to failures, and the old
            // handler is restored in finally.
            fx.setUncaughtExceptionHandler((t, e) -> failures.add(e));
            try {
                priceType.getSelectionModel().select(2); // the price set by hand
                orderType.getSelectionModel().select(1); // limit
                orderType.getSelectionModel().select(0); // double again
            } finally {
                fx.setUncaughtExceptionHandler(before);
            }
        });
        assertTrue(failures.isEmpty(), "choosing the limit order failed: " + failures);
        // Back on the double order with a hand-set price, the price spinner in row 5 must accept
        // input.
        assertFalse(spinner(robot, form, 5).isDisabled(), "the price set by hand can't be entered");
        robot.interact(stage::close);
    }

    /** The spinner in this row of the order panel: spread 3, price 5, quantity 8. */
    private static NextSpinner spinner(FxRobot robot, Parent form, int row) {
        // Matches the NextSpinner whose GridPane row index equals row; a spinner without a row
        // index never matches.
        return robot.from(form).lookup((NextSpinner n) -> Integer.valueOf(row).equals(GridPane.getRowIndex(n))).query();
    }

    /**
     * First NEW market-maker order on BETA at this price within 1e-9, or null.
     */
    private static OrderHolder mmOrder(double price) {
        List<OrderHolder> orders = STORAGE.findAll(OrderHolder.class, o -> "BETA".equals(o.getInstr())
                && Math.abs(o.getPrice() - price) < 1e-9 && o.isMMOrder() && o.getStatus() == OrderStatus.NEW);
        // A null and an empty result from findAll both give null.
        return orders == null || orders.isEmpty() ? null : orders.get(0);
    }
}
