package kz.peldarix.next.jabber.model.domain;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;

/**
 * An open chat with one roster user: the user and the Smack chat its messages go through.
 */
public class UserSession {

    private static final Logger log = Logger.getLogger(UserSession.class);

    private final User user;
    private final Chat chat;

    public UserSession(User user, Chat chat) {
        this.user = user;
        this.chat = chat;
    }

    public User getUser() {
        return user;
    }

    /**
     * Sends the text to the user. A send failure is only logged.
     */
    public void sendMessage(String text) {
        try {
            chat.sendMessage(text);
        } catch (XMPPException e) {
            log.error(e.getMessage());
        }
    }
}
