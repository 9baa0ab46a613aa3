/*
 * Wraps one Smack XMPP connection and provides connect and login, roster reading, chats, presence,
 * and file transfer both ways. connect must succeed first: every instance method except the
 * getters works through the connection or file-transfer manager that it creates. The host, port
 * and username fields are only filled after login succeeds, so after a failed connect they stay
 * null or zero. sendFile also places a progress box into a chat tab's view.
 */
package kz.peldarix.next.jabber;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Properties;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import kz.peldarix.next.jabber.gui.MessageBarController;
import kz.peldarix.next.jabber.model.domain.User;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

public class JabberClient {

    private static final Logger log = Logger.getLogger(JabberClient.class);

    private Connection conn;
    private FileTransferManager manager;
    private String host;
    private int port;
    private String username;

    /**
     * Throws XMPPException if either connecting or login fails; in that case no state except conn
     * has been assigned.
     */
    public void connect(String host, int port, String username, String password) throws XMPPException {

        ConnectionConfiguration config = new ConnectionConfiguration(host, port);
        config.setCompressionEnabled(true);
        config.setSASLAuthenticationEnabled(true);
        conn = new XMPPConnection(config);

        log.info("Connecting to " + host + ":" + port);
        conn.connect();

        log.info("Authorizing as: " + username);
        conn.login(username, password);

        log.info("Authorized");

        this.host = host;
        this.port = port;
        this.username = username;

        // registers service discovery on the connection, needed for file transfer
        new ServiceDiscoveryManager(conn);
        FileTransferNegotiator.setServiceEnabled(conn, true);
        manager = new FileTransferManager(conn);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public void addListener(PacketListener pl, PacketFilter pf) {
        conn.addPacketListener(pl, pf);
    }

    public void addFileReceiverListener(FileTransferListener listener) {
        manager.addFileTransferListener(listener);
    }

    public void disconnect() {
        conn.disconnect();
    }

    public void sendPresence(String status) {
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus(status);
        conn.sendPacket(presence);
    }

    public Roster getRoster() {
        return conn.getRoster();
    }

    /**
     * Builds a new list with one User per roster entry, pairing the entry's name and address with
     * its current presence sender and type; an empty or null entry set gives an empty list.
     */
    public ObservableList<User> getUsers() {
        Roster roster = conn.getRoster();
        ObservableList<User> users = FXCollections.observableArrayList();
        Collection<RosterEntry> entries = roster.getEntries();
        if (entries != null && !entries.isEmpty()) {
            for (RosterEntry re : entries) {
                Presence presence = roster.getPresence(re.getUser());
                User user = new User(re.getName(), re.getUser(), presence.getFrom(), presence.getType());
                users.add(user);
            }
        }
        return users;
    }

    /**
     * A null name is rejected with an explicit NullPointerException before the chat manager is
     * touched.
     */
    public Chat createChat(String userName, MessageListener messageListener) {
        if (userName == null) {
            throw new NullPointerException("User name is null");
        }
        ChatManager chatmanager = conn.getChatManager();
        log.info("Created chat for " + userName);
        return chatmanager.createChat(userName, messageListener);
    }

    /**
     * A missing or unreadable file is only logged, and the properties object is left as it was, so
     * callers then see null for every key.
     */
    public static void loadProps(Properties properties, String fileName) {
        try {
            properties.load(new FileInputStream(fileName));
        } catch (IOException e) {
            log.error(e.getMessage());
        }
    }

    /**
     * The tab's content must be a ScrollPane whose content is a VBox; otherwise the casts throw
     * ClassCastException after the transfer has already started.
     */
    public void sendFile(String fileName, String destination, Tab tab) throws XMPPException {
        log.info("Sending file: " + fileName + " to: " + destination);
        OutgoingFileTransfer transfer = manager.createOutgoingFileTransfer(destination);
        try {
            transfer.sendFile(new File(fileName), "sending file from " + destination);
            Pane messageBox = MessageBarController.createFileOutgoingBox(getUsername(), transfer);
            ScrollPane scrollPane = (ScrollPane) tab.getContent();
            VBox vBox = (VBox) scrollPane.getContent();
            vBox.getChildren().add(messageBox);
        } catch (XMPPException e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Command-line check that connects with fixed credentials and sends presence. It reads the
     * keys jabber.host and jabber.port, not the host and port keys the GUI uses, and a missing
     * port key throws NumberFormatException here because there is no default.
     */
    public static void main(String[] args) throws XMPPException, InterruptedException {
        Properties props = new Properties();
        loadProps(props, "jabber.properties");

        String host = props.getProperty("jabber.host");
        int port = Integer.parseInt(props.getProperty("jabber.port"));
        String username = "testy";
        String password = "PASSWORD_PLACEHOLDER";
        String status = "I'm online!";

        JabberClient client = new JabberClient();
        client.connect(host, port, username, password);
        client.sendPresence(status);
    }
}
