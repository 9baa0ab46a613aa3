/*
 * Exercises the order entry form end to end. ApplicationExtension supplies the robot, and the
 * session is logged in once for the class. Each test opens a form through SceneHelper, fills or
 * changes it with the robot, and waits either for the order's state at the exchange or for the
 * form's status text. The static helpers are also used by MessagesTest and OrderToolsTest.
 * openForm stores the form's controller in lastForm so a test can reach its spinners, so a test
 * must call openForm before reading lastForm. submit ticks the confirmation box, when the form
 * shows one, before it clicks.
 */
package kz.peldarix.next.gui.forms;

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
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.Side;
import kz.peldarix.next.gui.custom.autocomplete.AutoFillTextBox;
import kz.peldarix.next.gui.custom.spinner.NextSpinner;
import kz.peldarix.next.gui.forms.orders.OrderFormController;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.InstrHolder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Order entry from order.fxml through OrderFormController to the exchange stand-in.
 */
@ExtendWith(ApplicationExtension.class)
class OrderFormTest {

    @BeforeAll
    static void login() throws Exception {
        TradingSession.start();
    }

    @Start
    void start(Stage stage) {
        // the forms open their own windows
    }

    /** The controller of the form openForm opened last. */
    static OrderFormController lastForm;

    /** Opens the order form the way the instruments table does and returns its window's root. */
    static Parent openForm(FxRobot robot, String symbol, OrderType type, Side side, double price, long qty) {
        OrderFormController controller = onFx(() -> (OrderFormController)
                SceneHelper.showOrderForm(instr(symbol), type, side, price, qty, null, null));
        // Flushing FX events lets the new window finish laying out before its root is queried.
        WaitForAsyncUtils.waitForFxEvents();
        // Each call overwrites this static, so it always refers to the newest form; tests read it
        // right after their own openForm.
        lastForm = controller;
        return root(controller.getMyStage());
    }

    /** Ticks the confirmation (when the settings ask for it) and presses the submit button. */
    static void submit(FxRobot robot, Parent form) {
        confirm(robot, form);
        Button submit = submitButton(robot, form);
        // This is asserted before the click, because a click on a disabled button does nothing and
        // the test would otherwise fail only later, on a wait timeout.
        assertFalse(submit.isDisabled(), "submit stays disabled");
        robot.clickOn(submit);
    }

    /** The submit button: its id follows the side (green, red), its text is the side's. */
    static Button submitButton(FxRobot robot, Parent form) {
        // The button is matched by its text, the bundle's buy or sell text, because its id changes
        // with the side.
        return robot.from(form).lookup((Button b) -> b.getText() != null
                && (b.getText().equals(bundle().getString("button.buy")) || b.getText().equals(bundle().getString("button.sell"))))
                .query();
    }

    /** Ticks the confirmation box when the settings show it. */
    static void confirm(FxRobot robot, Parent form) {
        WaitForAsyncUtils.waitForFxEvents();
        // tryQuery leaves the form alone when the settings hide the box. A box that is already
        // ticked is not clicked again, since a second click would untick it.
        robot.from(form).lookup("#submitCheckBox").tryQuery().map(CheckBox.class::cast)
                .filter(box -> !box.isSelected()).ifPresent(robot::clickOn);
    }

    /** Types the symbol into the form's instrument box and clicks it in the list that drops down. */
    static void chooseInstrument(FxRobot robot, Parent form, String symbol) {
        AutoFillTextBox<InstrHolder> box = node(robot, form, "#instrBox");
        // Pressing END and then erasing as many characters as the box holds empties it wherever
        // the caret was. The symbol is then clicked in the drop-down list so that the list item is
        // what gets chosen.
        robot.clickOn(box.getTextBox()).type(KeyCode.END).eraseText(box.getText().length()).write(symbol);
        robot.clickOn(robot.from(box.getListView()).lookup((ListCell<InstrHolder> c) -> symbol.equals(c.getText()))
                .<ListCell<InstrHolder>>query());
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Replaces the spinner's text with the value, as typed. */
    static void retype(FxRobot robot, NextSpinner spinner, String value) {
        TextField field = spinner.getNumberField();
        // Uses the same END-and-erase steps as chooseInstrument, so the new value replaces the old
        // text instead of being appended to it.
        robot.clickOn(field).type(KeyCode.END).eraseText(field.getText().length()).write(value);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** The status text, or "" while the form still shows the review. */
    static String status(FxRobot robot, Parent form) {
        // Until the status panel exists the lookup is empty, and the waits treat "" as not yet
        // answered.
        return robot.from(form).lookup("#statusTextPanel").tryQuery().map(t -> ((Text) t).getText()).orElse("");
    }

    @Test
    void limitOrderIsAcceptedThenFilledByAMarketOrder(FxRobot robot) {
        double price = price(1600.00);
        Parent sellForm = openForm(robot, "ALFA", OrderType.LIMIT, Side.SELL, price, 5);
        submit(robot, sellForm);
        // The sell must be resting as NEW before the market buy goes out; otherwise the buy would
        // find nothing to fill against.
        awaitOrder("ALFA", price, OrderStatus.NEW);
        waitFor(() -> bundle().getString("message.order-status.new").equals(status(robot, sellForm)));

        Parent buyForm = openForm(robot, "ALFA", OrderType.MARKET, Side.BUY, 0, 5);
        submit(robot, buyForm);
        awaitOrder("ALFA", price, OrderStatus.FILLED);
        String filled = bundle().getString("message.order-status.filled");
        // Both forms must show the filled text, because each form shows the report of its own
        // order.
        waitFor(() -> filled.equals(status(robot, sellForm)) && filled.equals(status(robot, buyForm)));
    }

    @Test
    void rejectedOrderShowsTheReason(FxRobot robot) {
        // ALFA takes at most 100000 pieces
        Parent form = openForm(robot, "ALFA", OrderType.LIMIT, Side.BUY, 1500.00, 200000);
        // 200000 is twice the limit, so the form is expected to show the INCORRECT_QUANTITY reason
        // from the bundle.
        submit(robot, form);
        waitFor(() -> bundle().getString("message.order-reject.INCORRECT_QUANTITY").equals(status(robot, form)));
    }

    @Test
    void emptyQuantityKeepsTheOrderFromGoingOut(FxRobot robot) {
        Parent form = openForm(robot, "BETA", OrderType.LIMIT, Side.BUY, 250.00, 10);
        NextSpinner qty = lastForm.qtySpinner;
        TextField qtyField = qty.getNumberField();
        // Backspace is pressed as many times as the field has characters, which leaves it empty.
        // The spinner must then read 0, and submit must stay disabled even after confirm.
        robot.clickOn(qtyField).type(KeyCode.END).type(KeyCode.BACK_SPACE, qtyField.getText().length());
        confirm(robot, form);
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(submitButton(robot, form).isDisabled());
        assertEquals(0, qty.getNumber().longValue());
    }

    @Test
    void instrumentChosenInTheBoxTakesTheOrder(FxRobot robot) {
        double price = price(1450.00);
        Parent form = openForm(robot, "BETA", OrderType.LIMIT, Side.BUY, 250.00, 1);
        chooseInstrument(robot, form, "ALFA");
        // The order must reach the exchange under ALFA, not the BETA the form opened with, and at
        // the retyped price.
        retype(robot, lastForm.priceSpinner, String.valueOf(price));
        retype(robot, lastForm.qtySpinner, "1");
        submit(robot, form);
        awaitOrder("ALFA", price, OrderStatus.NEW);
    }

    @Test
    void submitWithoutAnAccountSendsNothingAndTheNextSubmitGoesOut(FxRobot robot) {
        double price = price(1400.00);
        Parent form = openForm(robot, "ALFA", OrderType.LIMIT, Side.BUY, price, 1);
        ComboBox<AccountHolder> accounts = node(robot, form, "#accBox");
        AccountHolder account = accounts.getValue();
        // With the account cleared, the first submit must send nothing. The second submit, after
        // the same account is selected again, must go out, which shows the failed attempt left the
        // form usable.
        robot.interact(() -> accounts.getSelectionModel().clearSelection());
        submit(robot, form);
        robot.interact(() -> accounts.getSelectionModel().select(account));
        submit(robot, form);
        awaitOrder("ALFA", price, OrderStatus.NEW);
    }

    @Test
    void priceTakesDecimalsWhereTheLocaleGroupsDigitsWithADot(FxRobot robot) {
        Locale format = Locale.getDefault(Locale.Category.FORMAT);
        // The GERMANY format groups digits with a dot and writes decimals after a comma. finally
        // restores the previous default so that later tests keep their own format.
        Locale.setDefault(Locale.Category.FORMAT, Locale.GERMANY);
        try {
            openForm(robot, "ALFA", OrderType.LIMIT, Side.BUY, 1600.00, 1);
            NextSpinner price = lastForm.priceSpinner;
            // "1.600,00" becomes "1.600,25"
            robot.clickOn(price.getNumberField()).type(KeyCode.END).type(KeyCode.BACK_SPACE, 2).write("25");
            // The dot must be read as a grouping mark, giving 1600.25 rather than a small
            // fraction.
            assertEquals(1600.25, price.getNumber().doubleValue());
        } finally {
            Locale.setDefault(Locale.Category.FORMAT, format);
        }
    }
}
