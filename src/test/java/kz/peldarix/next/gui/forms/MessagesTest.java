/*
 * Drives one logged-in session through the main frame and checks how messages pushed by the
 * exchange show up. A resting BETA buy order is placed first so that the orders table has a row
 * for the replace and cancel attempts later on. An email and then a technical-disconnect
 * notification are sent from the exchange side, and their effects are checked in the unread
 * counter, the popups, the status label, the row menu and the message stack window. The helpers
 * find windows only by scanning the JavaFX window list by title or node lookups. The finally block
 * closes the windows this test opened and drops closed stages from the serializer's saved layout.
 */
package kz.peldarix.next.gui.forms;

import static kz.peldarix.next.gui.forms.TradingSession.onFx;
import static kz.peldarix.next.gui.forms.TradingSession.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.UserStatus;
import kz.peldarix.next.LocalExchange;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.tables.OrderController;
import kz.peldarix.next.gui.tables.TablesFx;
import kz.peldarix.next.gui.xml.XmlSerializer;
import kz.peldarix.next.model.domain.OrderHolder;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/**
 * An Email and a UserNotification that the exchange pushes pop up, are counted while unread
 * and listed in the message window; a technical disconnect shows in the status strip and blocks
 * cancel and replace in the orders table until it is over.
 */
class MessagesTest extends FxRobot {

    @Test
    void exchangeMessagesPopUpCountAndList() throws Exception {
        TradingSession.start();
        double price = TradingSession.price(90.00);
        // The order must be resting before the disconnect, because the row menu is exercised on it
        // while the disconnect is on and again after it ends.
        OrderFormTest.submit(this, OrderFormTest.openForm(this, "BETA", OrderType.LIMIT, Side.BUY, price, 10));
        OrderHolder live = TradingSession.awaitOrder("BETA", price, OrderStatus.NEW);
        // The main frame is shown in a new Stage created on the FX thread, and that Stage is
        // returned so the counter and status label can be read from its scene.
        Stage main = onFx(() -> {
            Stage s = new Stage();
            SceneHelper.showMainFrame(s);
            return s;
        });
        try {
            Label count = from(main.getScene().getRoot()).lookup("#messQnt").query();
            List<String> counted = new CopyOnWriteArrayList<>();
            // Every text the counter takes is recorded. The count can read "1" and then be hidden
            // before any poll sees it, so the wait below checks this history rather than the
            // current text.
            count.textProperty().addListener((o, was, now) -> counted.add(now));
            // the status label's id swaps between val-label-online and val-label-offline
            Label status = (Label) main.getScene().getRoot().lookupAll(".label").stream()
                    .filter(n -> "val-label-online".equals(n.getId())).findFirst().get();

            // nanoTime makes the subject unique, so popup() cannot match a window with the same
            // title left from an earlier message.
            String subject = "Mail subject " + System.nanoTime();
            LocalExchange.app.sendEmail("trader1", subject, "Mail text");
            // A popup is recognised by a showing Stage whose title equals the subject.
            waitFor(() -> popup(subject) != null);
            assertEquals("Mail text", ((TextArea) from(popup(subject).getScene().getRoot()).lookup("#messageText").query()).getText());
            // counted unread on arrival, read once it has popped up
            waitFor(() -> counted.contains("1") && !count.isVisible());

            String breakText = "Technical break " + System.nanoTime();
            // The notification's text is expected both as a popup title and as the status label's
            // text, and the wait checks both together.
            LocalExchange.app.sendNotification("trader1", UserStatus.TECHNICAL_DISCONNECT.getValue(), breakText);
            waitFor(() -> popup(breakText) != null && breakText.equals(status.getText()));
            Stage orders = onFx(() -> ((OrderController) SceneHelper.showWindow("/kz/peldarix/next/gui/tables/orders.fxml",
                    "title.orders", "orders-table-init", true, null)).getMyStage());
            // While the disconnect is on, choosing replace must open no window, so the number of
            // showing stages must be the same before and after the click.
            long stages = showingStages();
            chooseFromRowMenu(orders, live, "menu.replace-order");
            assertEquals(stages, showingStages(), "the replace form opened during the disconnect");

            interact(() -> new MessageStackForm().show());
            waitFor(() -> titles().containsAll(List.of(subject, breakText)));

            // The end-of-disconnect notice carries no text. The status label going back to the
            // online text from the bundle is the signal to continue, and the cancel that follows
            // must then reach the exchange.
            LocalExchange.app.sendNotification("trader1", UserStatus.TECHNICAL_DISCONNECT_OVER.getValue(), null);
            waitFor(() -> TradingSession.bundle().getString("label.online").equals(status.getText()));
            chooseFromRowMenu(orders, live, "menu.cancel-order");
            TradingSession.awaitOrder("BETA", price, OrderStatus.CANCELED);
        } finally {
            // The windows are collected into a new list before any is closed, because closing a
            // Stage changes Window.getWindows() while it is being streamed. Only the main frame,
            // message popups and the stack window are closed.
            interact(() -> Window.getWindows().stream().filter(w -> w instanceof Stage).map(w -> (Stage) w)
                    .collect(Collectors.toList()).forEach(s -> {
                        if (s == main || s.getScene().getRoot().lookup("#messageText") != null || isStack(s)) s.close();
                    }));
            interact(() -> {
                // the closed windows of this test leave the saved layout
                XmlSerializer.getInstance().getElementsToSerialize().removeIf(x -> {
                    // An element is removed only when the serializer maps it to a stage that is no
                    // longer showing; elements with no stage are kept.
                    Stage s = XmlSerializer.getInstance().getSerializableStage(x);
                    return s != null && !s.isShowing();
                });
            });
        }
    }

    /** Chooses the item from the menu of the order's row in the orders table. */
    private void chooseFromRowMenu(Stage orders, OrderHolder order, String key) {
        TableView<OrderHolder> table = from(orders.getScene().getRoot()).lookup("#table").query();
        // The order can reach the table after the window opens, so the row is awaited before
        // scrolling to it.
        waitFor(() -> table.getItems().contains(order));
        interact(() -> {
            // Bringing the window to front and scrolling to the row keep the right click from
            // landing on another window or on an off-screen row.
            orders.toFront();
            table.scrollTo(order);
        });
        rightClickOn(TablesFx.row(this, table, order));
        TablesFx.clickMenuItem(this, TradingSession.bundle().getString(key));
        // Flushing the events of the menu click lets callers count windows or check state straight
        // afterwards.
        WaitForAsyncUtils.waitForFxEvents();
    }

    private static long showingStages() {
        // Counts every showing Stage, popups and forms included; it is only used to compare before
        // and after.
        return Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()).count();
    }

    private static Stage popup(String title) {
        // Returns the first showing Stage whose title equals the given text, or null. Calling
        // equals on the text keeps stages with a null title from failing.
        return Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()).map(w -> (Stage) w)
                .filter(s -> title.equals(s.getTitle())).findFirst().orElse(null);
    }

    private static boolean isStack(Stage s) {
        // The stack window has no title, no #messageText area and a scroll pane. Popups carry
        // #messageText, so they never match.
        return s.getTitle() == null && s.getScene().getRoot().lookup("#messageText") == null
                && s.getScene().getRoot().lookup(".scroll-pane") != null;
    }

    private List<String> titles() {
        // Gathers the text of every label in each stack window. Other labels are mixed in with the
        // titles, so callers test with containsAll.
        return Window.getWindows().stream().filter(w -> w instanceof Stage && isStack((Stage) w))
                .flatMap(w -> w.getScene().getRoot().lookupAll(".label").stream())
                .map(n -> ((Label) n).getText()).collect(Collectors.toList());
    }
}
