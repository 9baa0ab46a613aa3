/*
 * Covers the order tools beyond plain entry: auto-repo orders with their collateral, the replace
 * and cancel forms, the quotes book, the instrument info panel and the event log. Each tool is
 * opened through SceneHelper on the FX thread and driven with the robot. Orders are placed with
 * OrderFormTest's helpers, and their state at the exchange is awaited through TradingSession. The
 * session is logged in once for the class and its orders stay between tests, so the tests that
 * place orders use different prices to find their own.
 */
package kz.peldarix.next.gui.forms;

import static kz.peldarix.next.gui.forms.OrderFormTest.openForm;
import static kz.peldarix.next.gui.forms.OrderFormTest.status;
import static kz.peldarix.next.gui.forms.OrderFormTest.submit;
import static kz.peldarix.next.gui.forms.TradingSession.awaitOrder;
import static kz.peldarix.next.gui.forms.TradingSession.bundle;
import static kz.peldarix.next.gui.forms.TradingSession.instr;
import static kz.peldarix.next.gui.forms.TradingSession.node;
import static kz.peldarix.next.gui.forms.TradingSession.onFx;
import static kz.peldarix.next.gui.forms.TradingSession.price;
import static kz.peldarix.next.gui.forms.TradingSession.root;
import static kz.peldarix.next.gui.forms.TradingSession.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.Product;
import kz.peldarix.fix.Side;
import kz.peldarix.next.gui.custom.spinner.NextSpinner;
import kz.peldarix.next.gui.forms.orders.AutoRepoOrderFormController;
import kz.peldarix.next.gui.forms.quotes.QuotesFormController;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.domain.QuoteHolderF;
import kz.peldarix.next.utils.FormatUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Auto-repo, replace, cancel, quotes, instrument info and the event log,
 * each through its view and controller against the exchange stand-in.
 */
@ExtendWith(ApplicationExtension.class)
class OrderToolsTest {

    @BeforeAll
    static void login() throws Exception {
        TradingSession.start();
    }

    @Start
    void start(Stage stage) {
        // the forms open their own windows
    }

    @Test
    void autoRepoOrderGoesOutWithItsCollateral(FxRobot robot) {
        InstrHolder repo = instr("KZT_REPO_1D");
        double rate = price(5.00);
        onFx(() -> SceneHelper.showAutoRepoOrderForm(repo, OrderType.REPO, Side.BUY, rate, 2, null, null));
        WaitForAsyncUtils.waitForFxEvents();
        // The form's root is reached through a label that only the auto-repo form has, because the
        // return value of showAutoRepoOrderForm is not kept here.
        Parent form = root((Stage) ((Label) robot.lookup("#collateralPrcLabel").query()).getScene().getWindow());
        // 2 mln KZT of repo pledge a whole number of pieces of the first collateral
        assertNotEquals("0", ((Label) node(robot, form, "#collateralQtyLabel")).getText());
        // The expiry label must already hold a date when the form opens.
        assertFalse(((Label) node(robot, form, "#orderDateExpire")).getText().isEmpty());
        submit(robot, form);
        awaitOrder("KZT_REPO_1D", rate, OrderStatus.NEW);
        waitFor(() -> bundle().getString("message.order-status.new").equals(status(robot, form)));
    }

    @Test
    void autoRepoFormFollowsTheInstrumentChosenInItsBox(FxRobot robot) {
        double rate = price(5.50);
        // Unlike the test above, this one keeps the controller so its collateral box and spinners
        // can be read directly.
        AutoRepoOrderFormController form = onFx(() -> (AutoRepoOrderFormController)
                SceneHelper.showAutoRepoOrderForm(instr("KZT_REPO_1D"), OrderType.REPO, Side.BUY, rate, 2, null, null));
        WaitForAsyncUtils.waitForFxEvents();
        Parent root = root(form.getMyStage());

        // a stopped share: no collateral, no submit
        choose(robot, form, root, "GAMA", "85", "10");
        // For GAMA the collateral list must be empty, and the submit button must stay disabled
        // even after the confirmation is ticked.
        assertTrue(form.collateralBox.getItems().isEmpty());
        OrderFormTest.confirm(robot, root);
        assertTrue(OrderFormTest.submitButton(robot, root).isDisabled());

        // a share without collateral: its BUY does not go out and does not hold up the next
        choose(robot, form, root, "ALFA", "1500", "1");
        // Nothing is awaited for this submit. The later submits going out show that this one did
        // not block the form.
        submit(robot, root);

        // nor does an order without an account
        choose(robot, form, root, "KZT_REPO_1D", String.valueOf(rate), "2");
        ComboBox<AccountHolder> accounts = node(robot, root, "#accBox");
        AccountHolder account = accounts.getValue();
        // The account is cleared and then the same account is selected again. Only the second
        // submit may send an order, and that order is awaited at the repo rate.
        robot.interact(() -> accounts.getSelectionModel().clearSelection());
        submit(robot, root);
        robot.interact(() -> accounts.getSelectionModel().select(account));
        submit(robot, root);
        awaitOrder("KZT_REPO_1D", rate, OrderStatus.NEW);
    }

    /**
     * Switches the form to the symbol, then retypes price and quantity as text in that order, as a
     * user would.
     */
    private static void choose(FxRobot robot, AutoRepoOrderFormController form, Parent root, String symbol, String price, String qty) {
        OrderFormTest.chooseInstrument(robot, root, symbol);
        OrderFormTest.retype(robot, form.priceSpinner, price);
        OrderFormTest.retype(robot, form.qtySpinner, qty);
    }

    @Test
    void orderIsReplacedByPriceThenByQuantity(FxRobot robot) {
        double price = price(100.00);
        double newPrice = price(100.50);
        Parent form = openForm(robot, "BETA", OrderType.LIMIT, Side.BUY, price, 10);
        submit(robot, form);
        OrderHolder order = awaitOrder("BETA", price, OrderStatus.NEW);

        // openReplace returns the newest replace window, so the second replace below finds its own
        // form rather than this one.
        Parent replace = openReplace(robot, order);
        NextSpinner priceBox = (NextSpinner) ((HBox) node(robot, replace, "#priceBox")).getChildren().get(0);
        // Twelve backspaces clear the field for the short values used here before the new price is
        // typed.
        robot.clickOn(priceBox.getNumberField()).eraseText(12).write(String.valueOf(newPrice));
        confirmAndSubmit(robot, replace);
        OrderHolder repriced = awaitOrder("BETA", newPrice, OrderStatus.NEW);
        // A change of price alone must keep the remaining quantity of 10.
        assertEquals(10L, repriced.getLeavesQty().longValue());

        Parent replace2 = openReplace(robot, repriced);
        NextSpinner qty = (NextSpinner) ((HBox) node(robot, replace2, "#qtyBox")).getChildren().get(0);
        robot.clickOn(qty.getNumberField()).eraseText(12).write("30");
        confirmAndSubmit(robot, replace2);
        // The order is looked up again at its new price and polled until its leaves quantity reads
        // 30. order() can return null when no NEW order matches, hence the null check.
        waitFor(() -> {
            OrderHolder o = TradingSession.order("BETA", newPrice, OrderStatus.NEW);
            return o != null && o.getLeavesQty() == 30L;
        });
    }

    @Test
    void replaceFormShowsOnlyTheAnswerToItsOwnRequestAndStopsListeningWhenClosed(FxRobot robot) {
        double price = price(120.00);
        double newPrice = price(120.50);
        submit(robot, openForm(robot, "BETA", OrderType.LIMIT, Side.BUY, price, 10));
        OrderHolder order = awaitOrder("BETA", price, OrderStatus.NEW);
        Parent replace = openReplace(robot, order);

        // another order is rejected and two more fill each other: the form keeps its review
        Parent rejected = openForm(robot, "ALFA", OrderType.LIMIT, Side.BUY, 1500.00, 200000);
        submit(robot, rejected);
        waitFor(() -> bundle().getString("message.order-reject.INCORRECT_QUANTITY").equals(status(robot, rejected)));
        // #orderRequestStatusText appears only once the form shows an answer, so its absence means
        // the reject of another order was ignored.
        assertFalse(robot.from(replace).lookup("#orderRequestStatusText").tryQuery().isPresent());
        submit(robot, openForm(robot, "BETA", OrderType.LIMIT, Side.SELL, price(150.00), 10));
        submit(robot, openForm(robot, "BETA", OrderType.LIMIT, Side.BUY, price(150.00), 10));
        awaitOrder("BETA", price(150.00), OrderStatus.FILLED);
        assertFalse(robot.from(replace).lookup("#orderRequestStatusText").tryQuery().isPresent());

        // The forms opened since then cover the replace window, so it is brought to front before
        // it is clicked.
        robot.interact(() -> ((Stage) replace.getScene().getWindow()).toFront());
        NextSpinner priceBox = (NextSpinner) ((HBox) node(robot, replace, "#priceBox")).getChildren().get(0);
        robot.clickOn(priceBox.getNumberField()).eraseText(12).write(String.valueOf(newPrice));
        confirmAndSubmit(robot, replace);
        String replaced = bundle().getString("message.order-replace.new");
        waitFor(() -> robot.from(replace).lookup("#orderRequestStatusText").tryQuery()
                .filter(t -> replaced.equals(((Text) t).getText())).isPresent());
        // The Text node is kept so that its text can still be read after the window closes.
        Text status = node(robot, replace, "#orderRequestStatusText");

        // once closed, the fill of the replaced order no longer reaches the form
        robot.clickOn((Button) robot.from(replace).lookup(bundle().getString("button.close")).query());
        submit(robot, openForm(robot, "BETA", OrderType.LIMIT, Side.SELL, newPrice, 10));
        awaitOrder("BETA", newPrice, OrderStatus.FILLED);
        // After the fill of the replaced order, the status must still read the replace answer.
        assertEquals(replaced, status.getText());
    }

    private static Parent openReplace(FxRobot robot, OrderHolder order) {
        robot.interact(() -> SceneHelper.showOrderReplaceForm(instr(order.getInstr()), order, null));
        WaitForAsyncUtils.waitForFxEvents();
        // Of the windows whose root is mainPane and holds a #headerLbl, the last one listed is
        // taken as the newest replace form. get throws if no such form opened.
        return robot.listTargetWindows().stream().map(w -> ((Stage) w).getScene().getRoot())
                .filter(r -> "mainPane".equals(r.getId()) && r.lookup("#headerLbl") != null).reduce((a, b) -> b).get();
    }

    private static void confirmAndSubmit(FxRobot robot, Parent form) {
        OrderFormTest.confirm(robot, form);
        // On the replace form the submit button carries the replace text instead of buy or sell,
        // so submitButton cannot be used.
        Button submit = robot.from(form).lookup(bundle().getString("button.replace")).query();
        assertFalse(submit.isDisabled());
        robot.clickOn(submit);
    }

    @Test
    void ordersAreCancelledFromTheConfirmFormAndTheFrankfurtForm(FxRobot robot) {
        // Three different prices let each order be found, cancelled and checked on its own.
        double[] prices = {price(101.00), price(102.00), price(103.00)};
        for (double p : prices) {
            submit(robot, openForm(robot, "BETA", OrderType.LIMIT, Side.BUY, p, 10));
            awaitOrder("BETA", p, OrderStatus.NEW);
        }
        OrderHolder first = TradingSession.order("BETA", prices[0], OrderStatus.NEW);
        robot.interact(() -> SceneHelper.showOrderCancelForm(instr("BETA"), Arrays.asList(first)));
        // The single-order cancel form is answered by clicking the bundle's yes text.
        robot.clickOn(bundle().getString("button.yes"));
        awaitOrder("BETA", prices[0], OrderStatus.CANCELED);

        List<OrderHolder> two = Arrays.asList(TradingSession.order("BETA", prices[1], OrderStatus.NEW),
                TradingSession.order("BETA", prices[2], OrderStatus.NEW));
        robot.interact(() -> SceneHelper.showOrderCancelFormFrankfurt(instr("BETA"), two));
        WaitForAsyncUtils.waitForFxEvents();
        // The second form lists the two orders in #OrderTable. Selecting all rows and choosing the
        // menu item once must cancel both orders and empty the table.
        TableView<OrderHolder> table = robot.lookup("#OrderTable").query();
        assertEquals(2, table.getItems().size());
        robot.interact(() -> table.getSelectionModel().selectAll());
        robot.clickOn(bundle().getString("menu.cancelOrder"));
        awaitOrder("BETA", prices[1], OrderStatus.CANCELED);
        awaitOrder("BETA", prices[2], OrderStatus.CANCELED);
        assertTrue(table.getItems().isEmpty());
    }

    @Test
    void quotesShowTheBookWithOwnOrdersAndPlaceAnOrderFromARow(FxRobot robot) {
        double price = price(110.00);
        submit(robot, openForm(robot, "BETA", OrderType.LIMIT, Side.BUY, price, 20));
        awaitOrder("BETA", price, OrderStatus.NEW);
        QuotesFormController quotes = onFx(() -> (QuotesFormController)
                SceneHelper.showQuotesForm(instr("BETA"), null));
        Parent root = root(quotes.getMyStage());
        TableView<QuoteHolderF> book = node(robot, root, "#oldStyleQuotesTable");
        // The book row at the order's price must be flagged as the trader's own order. Prices are
        // doubles, so they are compared within 1e-9.
        waitFor(() -> book.getItems().stream().anyMatch(q -> Math.abs(q.getPrice() - price) < 1e-9 && q.isMyOrder()));

        // The window count is taken before the double click; exactly one new window, the order
        // form, must appear after it.
        int windows = robot.listTargetWindows().size();
        QuoteHolderF row = book.getItems().stream().filter(q -> Math.abs(q.getPrice() - price) < 1e-9).findFirst().get();
        robot.interact(() -> book.getSelectionModel().select(row));
        // nth picks the cell by the row's index in the items, so the row must be among the cells
        // the table has built.
        javafx.scene.Node rowNode = robot.from(book).lookup(".table-row-cell").nth(book.getItems().indexOf(row))
                .queryAs(javafx.scene.Node.class);
        robot.doubleClickOn(rowNode);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(windows + 1, robot.listTargetWindows().size());
        // the new order form reviews a sale at the row's price
        String shown = " " + FormatUtil.format(price, 2) + " ";
        waitFor(() -> robot.lookup("#orderReviewPriceTxt").queryAll().stream()
                .anyMatch(t -> shown.equals(((javafx.scene.text.Text) t).getText())));

        // the row's menu cancels the own orders at that price
        robot.interact(() -> quotes.getMyStage().toFront());
        robot.rightClickOn(rowNode);
        robot.clickOn(bundle().getString("menu.cancel-order"));
        awaitOrder("BETA", price, OrderStatus.CANCELED);
    }

    @Test
    void quotesRestoredFromTheLayoutTakeTheirInstrumentFromTheSecurityListOnTheFxThread(FxRobot robot) {
        QuotesFormController quotes = onFx(() -> (QuotesFormController) SceneHelper.showQuotesForm(null, null));
        TableView<QuoteHolderF> book = node(robot, root(quotes.getMyStage()), "#oldStyleQuotesTable");
        // For each change of the book's items, the listener records whether it ran on the FX
        // thread. The assertion below needs at least one change and no false entry.
        List<Boolean> onFxThread = new java.util.concurrent.CopyOnWriteArrayList<>();
        book.itemsProperty().addListener((javafx.beans.InvalidationListener) o -> onFxThread.add(javafx.application.Platform.isFxApplicationThread()));
        // The element has the shape of a saved layout: window, then quote_controller, then
        // instrument with a symbol attribute.
        org.jdom2.Element saved = new org.jdom2.Element("window").addContent(new org.jdom2.Element("quote_controller")
                .addContent(new org.jdom2.Element("instrument").setAttribute("symbol", "BETA")));
        robot.interact(() -> quotes.deserialize(saved));
        // the saved instrument is taken from the next security list, which comes on the FIX thread
        kz.peldarix.next.TradeClient.getInstance().sendSecurityRequest();
        // The test thread polls currentInstr until the security list requested above has been
        // applied.
        waitFor(() -> quotes.currentInstr != null && "BETA".equals(quotes.currentInstr.getSymbol()));
        assertFalse(onFxThread.isEmpty() || onFxThread.contains(false), "the book was set off the FX thread");
        robot.interact(() -> quotes.getMyStage().close());
    }

    @Test
    void instrumentInfoWindowAndOrderFormPanelsShowTheInstrument(FxRobot robot) {
        InstrHolder alfa = instr("ALFA");
        robot.interact(() -> SceneHelper.showInstrInfo(alfa));
        WaitForAsyncUtils.waitForFxEvents();
        // The info window is found by a node that shows the instrument's full name as its text.
        assertTrue(robot.lookup(alfa.getFullName()).tryQuery().isPresent());

        Parent form = openForm(robot, "ALFA", OrderType.LIMIT, Side.BUY, 1500.00, 1);
        // The two buttons fill the #right and #left boxes; both must have children before the
        // labels are checked.
        robot.clickOn((Button) node(robot, form, "#instrInfoBtn"));
        robot.clickOn((Button) node(robot, form, "#sessionInfoBtn"));
        waitFor(() -> !((HBox) node(robot, form, "#right")).getChildren().isEmpty()
                && !((HBox) node(robot, form, "#left")).getChildren().isEmpty());
        assertEquals(alfa.getFullName(), ((Label) node(robot, form, "#fullNameLbl")).getText());
        // The lot label must show a value, not the "-" placeholder.
        assertNotEquals("-", ((Label) node(robot, form, "#instrLotLbl")).getText());
    }

    @Test
    void instrumentInfoPanelKeepsNoValueOfTheInstrumentBefore(FxRobot robot) {
        // the panel as the order form loads it and moves it from one instrument to the next
        FXMLLoader loader = new FXMLLoader(SceneHelper.class.getResource("/kz/peldarix/next/gui/forms/instrInfo.fxml"), bundle());
        onFx(loader::load);
        InstrumentInfo info = loader.getController();
        info.setBundle(bundle());
        Function<String, String> text = id -> ((Label) loader.getNamespace().get(id)).getText();
        // A CORPORATE bond with a yield and a reference price gives yieldLbl a value first, so the
        // next instrument must set it back to "-".
        InstrHolder bond = new InstrHolder();
        bond.setSymbol("BOND");
        bond.setMarketType(Product.CORPORATE);
        bond.setPricePrecision(2);
        bond.setYield(5.25);
        bond.setTradeRefPrice(101.5);

        info.setInstrument(bond);
        WaitForAsyncUtils.waitForFxEvents();
        assertNotEquals("-", text.apply("yieldLbl"));
        // KZT_REPO_1D has BETA as its underlying and shows no yield or reference price. ALFA,
        // which comes after it, has no underlying, so both underlying labels must return to "-".
        info.setInstrument(instr("KZT_REPO_1D"));
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("-", text.apply("yieldLbl"));
        assertEquals("-", text.apply("tradeRefPriceLbl"));
        assertEquals("BETA", text.apply("underlyingSymbolLbl"));
        info.setInstrument(instr("ALFA"));
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("-", text.apply("underlyingSymbolLbl"));
        assertEquals("-", text.apply("underlyingPriceLbl"));
    }

    @Test
    void eventLogListsOrderReports(FxRobot robot) {
        robot.interact(() -> SceneHelper.showWindow("/kz/peldarix/next/gui/forms/eventLogFrame.fxml",
                "title.ordersAndDealsLog", null, true, null));
        WaitForAsyncUtils.waitForFxEvents();
        TextArea log = robot.lookup("#logArea").query();
        // The log window is opened before the order goes out, and the report line is then awaited
        // in its text area.
        submit(robot, openForm(robot, "USDKZT_TOM", OrderType.LIMIT, Side.BUY, price(400.00), 1000));
        awaitOrder("USDKZT_TOM", price(400.00), OrderStatus.NEW);
        waitFor(() -> log.getText().contains("Got order report."));
    }
}
