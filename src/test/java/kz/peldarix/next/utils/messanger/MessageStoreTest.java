/*
 * Adds two messages to the process-wide MessageStore and checks what its list listener hears. It
 * checks that the unread count rises with each message and falls only once when one message is
 * read twice. A listener on that message must fire once, matching one repaint.
 */
package kz.peldarix.next.utils.messanger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import kz.peldarix.next.model.domain.MessageHolder;

/**
 * The exchange's messages: the main window counts the unread ones and repaints when one is read;
 * the message list hears each new one.
 */
class MessageStoreTest {

    @Test
    void unreadCountFallsWhenAMessageIsRead() {
        // The store is a singleton shared with other tests, so counts are checked relative to the
        // value read here.
        MessageStore store = MessageStore.getInstance();
        int before = store.getNotReadMessQnt();
        List<MessageHolder> heard = new ArrayList<>();
        // The change may hold several steps, and next must be called before each getAddedSubList.
        store.addMessageListener(c -> {
            while (c.next()) {
                heard.addAll(c.getAddedSubList());
            }
        });

        MessageHolder first = new MessageHolder("Technical disconnect", "Trading is paused");
        MessageHolder second = new MessageHolder("Notice", "Text");
        AtomicInteger repaints = new AtomicInteger();
        // This listener counts changes to the message itself, which the main window uses to
        // repaint.
        first.addListener((obs, oldValue, newValue) -> repaints.incrementAndGet());
        store.addMessage(first);
        store.addMessage(second);

        assertTrue(store.hasMessages());
        assertEquals(before + 2, store.getNotReadMessQnt());
        assertEquals(List.of(first, second), heard);

        first.read();
        // The second read changes nothing: the count falls by one and the listener fires once.
        first.read();
        assertEquals(before + 1, store.getNotReadMessQnt());
        assertEquals(1, repaints.get());
        assertTrue(store.getAllMessages().contains(second));
    }
}
