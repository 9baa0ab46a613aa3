package kz.peldarix.next.gui.forms;

import static kz.peldarix.next.gui.forms.TradingSession.STORAGE;
import static kz.peldarix.next.gui.forms.TradingSession.onFx;
import static kz.peldarix.next.gui.forms.TradingSession.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import kz.peldarix.fix.UserStatus;
import kz.peldarix.fix.messages.Email;
import kz.peldarix.fix.messages.UserNotification;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.xml.XmlSerializer;
import kz.peldarix.next.model.domain.MessageHolder;
import kz.peldarix.next.model.domain.UserStatusHolder;
import kz.peldarix.next.utils.messanger.MessageStore;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import quickfix.Group;
import quickfix.Message;

/**
 * Job 28: an Email and a UserNotification from the exchange pop up, are counted while unread and
 * listed in the message window; a technical disconnect shows in the status strip and sets the
 * user status that blocks cancel and replace until it is over.
 */
class MessagesTest extends FxRobot {

    @Test
    void exchangeMessagesPopUpCountAndList() throws Exception {
        TradingSession.start();
        Stage main = onFx(() -> {
            Stage s = new Stage();
            SceneHelper.showMainFrame(s);
            return s;
        });
        try {
            Label count = from(main.getScene().getRoot()).lookup("#messQnt").query();
            // the status label's id swaps between val-label-online and val-label-offline
            Label status = (Label) main.getScene().getRoot().lookupAll(".label").stream()
                    .filter(n -> "val-label-online".equals(n.getId())).findFirst().get();
            int before = MessageStore.getInstance().getNotReadMessQnt();

            String subject = "Mail subject " + System.nanoTime();
            Email mail = new Email();
            mail.setString(147, subject);
            Group line = new Group(33, 58);
            line.setString(58, "Mail text");
            mail.addGroup(line);
            receive(mail);
            waitFor(() -> popup(subject) != null);
            assertEquals("Mail text", ((TextArea) from(popup(subject).getScene().getRoot()).lookup("#messageText").query()).getText());

            MessageHolder unread = new MessageHolder("Unread " + System.nanoTime(), "text");
            interact(() -> MessageStore.getInstance().addMessage(unread));
            waitFor(() -> count.isVisible() && String.valueOf(before + 1).equals(count.getText()));

            String breakText = "Technical break " + System.nanoTime();
            receive(notification(UserStatus.TECHNICAL_DISCONNECT, breakText));
            waitFor(() -> popup(breakText) != null && breakText.equals(status.getText()));
            assertEquals(UserStatus.TECHNICAL_DISCONNECT, STORAGE.get(UserStatusHolder.class, 0).getStatus());

            interact(() -> new MessageStackForm().show());
            waitFor(() -> titles().containsAll(List.of(subject, unread.getTitle(), breakText)));

            receive(notification(UserStatus.TECHNICAL_DISCONNECT_OVER, null));
            waitFor(() -> TradingSession.bundle().getString("label.online").equals(status.getText()));
            assertEquals(UserStatus.TECHNICAL_DISCONNECT_OVER, STORAGE.get(UserStatusHolder.class, 0).getStatus());
        } finally {
            interact(() -> Window.getWindows().stream().filter(w -> w instanceof Stage).map(w -> (Stage) w)
                    .collect(Collectors.toList()).forEach(s -> {
                        if (s == main || s.getScene().getRoot().lookup("#messageText") != null || isStack(s)) s.close();
                    }));
            interact(() -> {
                // the closed windows of this test leave the saved layout
                XmlSerializer.getInstance().getElementsToSerialize().removeIf(x -> {
                    Stage s = XmlSerializer.getInstance().getSerializableStage(x);
                    return s != null && !s.isShowing();
                });
            });
        }
    }

    private static UserNotification notification(UserStatus status, String text) {
        UserNotification n = new UserNotification();
        n.setInt(926, status.getValue());
        if (text != null) n.setString(58, text);
        return n;
    }

    /** As the session hands an application message to the terminal's FIX client. */
    private static void receive(Message m) throws Exception {
        Field f = TradeClient.class.getDeclaredField("fixClient");
        f.setAccessible(true);
        ((QuickFixClient) f.get(TradeClient.getInstance())).fromApp(m, null);
    }

    private static Stage popup(String title) {
        return Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()).map(w -> (Stage) w)
                .filter(s -> title.equals(s.getTitle())).findFirst().orElse(null);
    }

    private static boolean isStack(Stage s) {
        return s.getTitle() == null && s.getScene().getRoot().lookup("#messageText") == null
                && s.getScene().getRoot().lookup(".scroll-pane") != null;
    }

    private List<String> titles() {
        return Window.getWindows().stream().filter(w -> w instanceof Stage && isStack((Stage) w))
                .flatMap(w -> w.getScene().getRoot().lookupAll(".label").stream())
                .map(n -> ((Label) n).getText()).collect(Collectors.toList());
    }
}
