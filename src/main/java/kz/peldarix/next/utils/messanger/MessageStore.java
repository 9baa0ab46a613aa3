package kz.peldarix.next.utils.messanger;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import kz.peldarix.next.model.domain.MessageHolder;

/**
 * Process-wide list of the exchange's messages in arrival order. List listeners hear each added
 * message, on the thread that adds it.
 */
public class MessageStore {
    private static final MessageStore INSTANCE = new MessageStore();

    private final ObservableList<MessageHolder> messages = FXCollections.observableArrayList();

    private MessageStore() {
    }

    public static MessageStore getInstance() {
        return INSTANCE;
    }

    public synchronized void addMessage(MessageHolder message) {
        messages.add(message);
    }

    public synchronized boolean hasMessages() {
        return !messages.isEmpty();
    }

    /**
     * A copy, so the caller may iterate while messages come in.
     */
    public synchronized List<MessageHolder> getAllMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized int getNotReadMessQnt() {
        int count = 0;
        for (MessageHolder m : messages) {
            if (!m.isRead()) {
                count++;
            }
        }
        return count;
    }

    public synchronized void addMessageListener(ListChangeListener<MessageHolder> listener) {
        messages.addListener(listener);
    }
}
