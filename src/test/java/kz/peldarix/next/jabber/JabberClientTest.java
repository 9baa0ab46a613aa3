package kz.peldarix.next.jabber;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.junit.jupiter.api.Test;

/**
 * JabberClient.main against the chat server stand-in: it logs in as its fixed user with the
 * settings of ./jabber.properties and that user's contacts get its presence.
 */
public class JabberClientTest {

    @Test
    void mainConnectsAndSendsPresence() throws Exception {
        ChatServerProcess.start();
        JabberClient contact = new JabberClient();
        contact.connect(ChatServerProcess.HOST, ChatServerProcess.XMPP_PORT, "trader1", "trader1pass");
        BlockingQueue<String> statuses = new LinkedBlockingQueue<String>();
        contact.addListener(packet -> {
            Presence presence = (Presence) packet;
            // Smack's login announces the user without a status; main's own presence carries one
            if (presence.getFrom().startsWith("testy@localhost/") && presence.isAvailable()
                    && presence.getStatus() != null) {
                statuses.add(presence.getStatus());
            }
        }, new PacketTypeFilter(Presence.class));
        contact.sendPresence("watching");
        try {
            // answers about testy's sessions left online by earlier runs come first and are dropped
            Thread.sleep(1000);
            statuses.clear();
            JabberClient.main(new String[0]);
            assertEquals("I'm online!", statuses.poll(10, TimeUnit.SECONDS));
        } finally {
            contact.disconnect();
        }
    }
}
