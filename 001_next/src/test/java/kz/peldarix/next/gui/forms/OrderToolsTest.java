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

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.Side;
import kz.peldarix.next.gui.custom.spinner.NextSpinner;
import kz.peldarix.next.gui.forms.quotes.QuotesFormController;
import kz.peldarix.next.gui.helpers.SceneHelper;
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
 * Auto-repo, replace, cancel, quotes, instrument info and the event log (jobs 17 to 20, 24, 25),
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
        Parent form = root((Stage) ((Label) robot.lookup("#collateralPrcLabel").query()).getScene().getWindow());
        // 2 mln KZT of repo pledge a whole number of pieces of the first collateral
        assertNotEquals("0", ((Label) node(robot, form, "#collateralQtyLabel")).getText());
        assertFalse(((Label) node(robot, form, "#orderDateExpire")).getText().isEmpty());
        submit(robot, form);
        awaitOrder("KZT_REPO_1D", rate, OrderStatus.NEW);
        waitFor(() -> bundle().getString("message.order-status.new").equals(status(robot, form)));
    }

    @Test
    void orderIsReplacedByPriceThenByQuantity(FxRobot robot) {
        double price = price(100.00);
        double newPrice = price(100.50);
        Parent form = openForm(robot, "BETA", OrderType.LIMIT, Side.BUY, price, 10);
        submit(robot, form);
        OrderHolder order = awaitOrder("BETA", price, OrderStatus.NEW);

        Parent replace = openReplace(robot, order);
        NextSpinner priceBox = (NextSpinner) ((HBox) node(robot, replace, "#priceBox")).getChildren().get(0);
        robot.clickOn(priceBox.getNumberField()).eraseText(12).write(String.valueOf(newPrice));
        confirmAndSubmit(robot, replace);
        OrderHolder repriced = awaitOrder("BETA", newPrice, OrderStatus.NEW);
        assertEquals(10L, repriced.getLeavesQty().longValue());

        Parent replace2 = openReplace(robot, repriced);
        NextSpinner qty = (NextSpinner) ((HBox) node(robot, replace2, "#qtyBox")).getChildren().get(0);
        robot.clickOn(qty.getNumberField()).eraseText(12).write("30");
        confirmAndSubmit(robot, replace2);
        waitFor(() -> {
            OrderHolder o = TradingSession.order("BETA", newPrice, OrderStatus.NEW);
            return o != null && o.getLeavesQty() == 30L;
        });
    }

    private static Parent openReplace(FxRobot robot, OrderHolder order) {
        robot.interact(() -> SceneHelper.showOrderReplaceForm(instr(order.getInstr()), order, null));
        WaitForAsyncUtils.waitForFxEvents();
        return robot.listTargetWindows().stream().map(w -> ((Stage) w).getScene().getRoot())
                .filter(r -> "mainPane".equals(r.getId()) && r.lookup("#headerLbl") != null).reduce((a, b) -> b).get();
    }

    private static void confirmAndSubmit(FxRobot robot, Parent form) {
        OrderFormTest.confirm(robot, form);
        Button submit = robot.from(form).lookup(bundle().getString("button.replace")).query();
        assertFalse(submit.isDisabled());
        robot.clickOn(submit);
    }

    @Test
    void ordersAreCancelledFromTheConfirmFormAndTheFrankfurtForm(FxRobot robot) {
        double[] prices = {price(101.00), price(102.00), price(103.00)};
        for (double p : prices) {
            submit(robot, openForm(robot, "BETA", OrderType.LIMIT, Side.BUY, p, 10));
            awaitOrder("BETA", p, OrderStatus.NEW);
        }
        OrderHolder first = TradingSession.order("BETA", prices[0], OrderStatus.NEW);
        robot.interact(() -> SceneHelper.showOrderCancelForm(instr("BETA"), Arrays.asList(first)));
        robot.clickOn(bundle().getString("button.yes"));
        awaitOrder("BETA", prices[0], OrderStatus.CANCELED);

        List<OrderHolder> two = Arrays.asList(TradingSession.order("BETA", prices[1], OrderStatus.NEW),
                TradingSession.order("BETA", prices[2], OrderStatus.NEW));
        robot.interact(() -> SceneHelper.showOrderCancelFormFrankfurt(instr("BETA"), two));
        WaitForAsyncUtils.waitForFxEvents();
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
        waitFor(() -> book.getItems().stream().anyMatch(q -> Math.abs(q.getPrice() - price) < 1e-9 && q.isMyOrder()));

        int windows = robot.listTargetWindows().size();
        QuoteHolderF row = book.getItems().stream().filter(q -> Math.abs(q.getPrice() - price) < 1e-9).findFirst().get();
        robot.interact(() -> book.getSelectionModel().select(row));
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
        List<Boolean> onFxThread = new java.util.concurrent.CopyOnWriteArrayList<>();
        book.itemsProperty().addListener((javafx.beans.InvalidationListener) o -> onFxThread.add(javafx.application.Platform.isFxApplicationThread()));
        org.jdom2.Element saved = new org.jdom2.Element("window").addContent(new org.jdom2.Element("quote_controller")
                .addContent(new org.jdom2.Element("instrument").setAttribute("symbol", "BETA")));
        robot.interact(() -> quotes.deserialize(saved));
        // the saved instrument is taken from the next security list, which comes on the FIX thread
        kz.peldarix.next.TradeClient.getInstance().sendSecurityRequest();
        waitFor(() -> quotes.currentInstr != null && "BETA".equals(quotes.currentInstr.getSymbol()));
        assertFalse(onFxThread.isEmpty() || onFxThread.contains(false), "the book was set off the FX thread");
        robot.interact(() -> quotes.getMyStage().close());
    }

    @Test
    void instrumentInfoWindowAndOrderFormPanelsShowTheInstrument(FxRobot robot) {
        InstrHolder alfa = instr("ALFA");
        robot.interact(() -> SceneHelper.showInstrInfo(alfa));
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(robot.lookup(alfa.getFullName()).tryQuery().isPresent());

        Parent form = openForm(robot, "ALFA", OrderType.LIMIT, Side.BUY, 1500.00, 1);
        robot.clickOn((Button) node(robot, form, "#instrInfoBtn"));
        robot.clickOn((Button) node(robot, form, "#sessionInfoBtn"));
        waitFor(() -> !((HBox) node(robot, form, "#right")).getChildren().isEmpty()
                && !((HBox) node(robot, form, "#left")).getChildren().isEmpty());
        assertEquals(alfa.getFullName(), ((Label) node(robot, form, "#fullNameLbl")).getText());
        assertNotEquals("-", ((Label) node(robot, form, "#instrLotLbl")).getText());
    }

    @Test
    void eventLogListsOrderReports(FxRobot robot) {
        robot.interact(() -> SceneHelper.showWindow("/kz/peldarix/next/gui/forms/eventLogFrame.fxml",
                "title.ordersAndDealsLog", null, true, null));
        WaitForAsyncUtils.waitForFxEvents();
        TextArea log = robot.lookup("#logArea").query();
        submit(robot, openForm(robot, "USDKZT_TOM", OrderType.LIMIT, Side.BUY, price(400.00), 1000));
        awaitOrder("USDKZT_TOM", price(400.00), OrderStatus.NEW);
        waitFor(() -> log.getText().contains("Got order report."));
    }
}
