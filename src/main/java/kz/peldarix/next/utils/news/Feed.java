package kz.peldarix.next.utils.news;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one channel, in the order the feed lists them.
 */
public class Feed {
    private final List<FeedMessage> messages = new ArrayList<>();

    public List<FeedMessage> getMessages() {
        return messages;
    }
}
