/*
 * Drives UserServiceClient against the ChatServerProcess's HTTP user service and checks each
 * change by trying an XMPP login with JabberClient. A separate in-process HttpServer supplies
 * replies the real endpoint never gives, to show that the client treats them as refusals.
 */
package kz.peldarix.next.openfire;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import com.sun.net.httpserver.HttpServer;

import kz.peldarix.next.jabber.ChatServerProcess;
import kz.peldarix.next.jabber.JabberClient;

import org.jivesoftware.smack.XMPPException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * UserServiceClient against the chat server's user service stand-in: the accounts it changes are
 * the ones the chat server logs in. Replies the stand-in never gives come from a server of the test.
 */
public class UserServiceClientTest {

    /**
     * Uses the port and secret of the process started in startServer, so its calls change the same
     * accounts the XMPP side checks at login.
     */
    private final UserServiceClient service =
            new UserServiceClient("127.0.0.1", ChatServerProcess.HTTP_PORT, ChatServerProcess.SECRET);

    @BeforeAll
    static void startServer() throws Exception {
        // Runs once for the class, so accounts created in one test remain on the server while the
        // others run.
        ChatServerProcess.start();
    }

    @Test
    void addedUserCanLogIn() throws Exception {
        // nanoTime keeps the name unique across tests and runs against a server whose accounts
        // persist.
        String name = "newbie" + System.nanoTime();
        assertFalse(canLogIn(name, "first-pass"));
        assertTrue(service.addUser(name, "first-pass"));
        assertTrue(canLogIn(name, "first-pass"));
    }

    @Test
    void disableEnableDeleteAndRefusals() throws Exception {
        String name = "member" + System.nanoTime();
        assertTrue(service.addUser(name, "pass"));
        assertFalse(service.addUser(name, "pass"), "already exists");
        // Only the secret differs, and the user is still present afterwards, as the disable and
        // enable steps below show.
        assertFalse(new UserServiceClient("127.0.0.1", ChatServerProcess.HTTP_PORT, "wrong").deleteUser(name),
                "wrong secret");

        assertTrue(service.disableUser(name));
        assertFalse(canLogIn(name, "pass"));
        assertTrue(service.enableUser(name));
        assertTrue(canLogIn(name, "pass"));

        assertTrue(service.deleteUser(name));
        assertFalse(canLogIn(name, "pass"));
        // After deletion, both delete and enable refuse the name.
        assertFalse(service.deleteUser(name), "no such user");
        assertFalse(service.enableUser(name), "no such user");
    }

    @Test
    void unknownRepliesAreRefusals() throws Exception {
        // a server whose answers carry an error name not in ResponseError, or no result or error
        Queue<String> replies = new LinkedList<String>(List.of("<error>UserServiceUnavailable</error>",
                "<html><body>Service Unavailable</body></html>"));
        // Port 0 lets the system pick a free port, which is read back with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request takes the next queued reply in order. With two replies, a third request
            // would find the queue empty.
            byte[] body = replies.remove().getBytes(StandardCharsets.UTF_8);
            // Both replies come with status 200, so the refusal has to come from the body: an
            // unknown error name, then a body with neither result nor error.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            UserServiceClient other = new UserServiceClient("127.0.0.1", server.getAddress().getPort(), "s");
            assertFalse(other.addUser("someone", "pass"));
            assertFalse(other.deleteUser("someone"));
        } finally {
            // Zero means the server stops without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Only XMPPException counts as a refused login. Any other exception from connect fails the
     * test.
     */
    private static boolean canLogIn(String name, String pass) {
        JabberClient client = new JabberClient();
        try {
            client.connect(ChatServerProcess.HOST, ChatServerProcess.XMPP_PORT, name, pass);
            client.disconnect();
            return true;
        } catch (XMPPException e) {
            return false;
        }
    }
}
