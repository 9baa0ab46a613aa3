package kz.peldarix.next.model.domain;

import java.util.Date;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;

/**
 * A message from the exchange (Email or UserNotification): a title, a text and a read flag.
 * Listeners added with addListener hear the flag change, once, when read() is first called.
 */
public class MessageHolder {
    private final String title;
    private final String text;
    private final Date time;
    private final BooleanProperty read = new SimpleBooleanProperty(false);

    public MessageHolder(String title, String text) {
        this.title = title;
        this.text = text;
        this.time = new Date();
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    /**
     * When the message came in.
     */
    public Date getTime() {
        return time;
    }

    public boolean isRead() {
        return read.get();
    }

    /**
     * Marks the message read. Calling it again changes nothing and notifies no one.
     */
    public void read() {
        read.set(true);
    }

    public void addListener(ChangeListener<? super Boolean> listener) {
        read.addListener(listener);
    }

    @Override
    public String toString() {
        return title;
    }
}
