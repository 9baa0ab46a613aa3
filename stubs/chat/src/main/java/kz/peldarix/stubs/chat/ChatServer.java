package kz.peldarix.stubs.chat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.sun.net.httpserver.HttpServer;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.AskSubscriptionType;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;

/**
 * Stand-in for the chat's XMPP server (an Openfire server with its User Service plugin).
 * An Apache Vysper server for the domain given (it must equal the host the clients connect to,
 * as Smack 3 takes the host for the service name), with the accounts and named rosters
 * (subscription "both") of the data file chat/users.txt (or the file of -Dchat.data), and the
 * user-service HTTP endpoint on loopback, acting on the same accounts.
 * Arguments: [domain [xmppPort [httpPort]]], by default localhost 5222 9090.
 */
public class ChatServer {

    public static void main(String[] args) throws Exception {
        // Vysper 0.7's MINA TLS filter predates TLS 1.3
        System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
        String domain = args.length > 0 ? args[0] : "localhost";
        int xmppPort = args.length > 1 ? Integer.parseInt(args[1]) : 5222;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 9090;

        ChatUserStore users = new ChatUserStore(domain);
        MemoryRosterManager rosters = new MemoryRosterManager();
        String secret = loadData(users, rosters);

        OpenStorageProviderRegistry registry = new OpenStorageProviderRegistry();
        registry.add(users);
        registry.add(rosters);
        registry.add(new MemoryOfflineStorageProvider());

        XMPPServer server = new XMPPServer(domain);
        TCPEndpoint endpoint = new TCPEndpoint();
        endpoint.setPort(xmppPort);
        server.addEndpoint(endpoint);
        server.setStorageProviderRegistry(registry);
        String storePass = UUID.randomUUID().toString();
        server.setTLSCertificateInfo(makeKeyStore(domain, storePass), storePass);
        server.start();
        // Vysper 0.7 hands each incoming stanza to a thread pool, so two stanzas of one session can
        // be answered at once; the answer to <starttls/> may then go out as a second stream opening
        // ("<?xml ...?><proceed ...>" with no end) after the stream's features, which Smack cannot
        // parse. The stanzas of a session are handled in turn on its own I/O thread instead.
        Field processorField = DefaultServerRuntimeContext.class.getDeclaredField("stanzaProcessor");
        processorField.setAccessible(true);
        processorField.set(server.getServerRuntimeContext(), new ProtocolWorker());
        // the endpoint keeps the filter chain of its sessions in its acceptor
        Field acceptorField = TCPEndpoint.class.getDeclaredField("acceptor");
        acceptorField.setAccessible(true);
        SocketAcceptor acceptor = (SocketAcceptor) acceptorField.get(endpoint);
        ((DefaultIoFilterChainBuilder) acceptor.getFilterChainBuilder())
                .addLast("presenceFrom", new PresenceFromFilter(server.getServerRuntimeContext()));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext(UserServiceHandler.PATH, new UserServiceHandler(users, secret));
        http.start();

        System.out.println("Chat server stand-in: XMPP domain " + domain + " on port " + xmppPort
                + ", user service http://127.0.0.1:" + httpPort + UserServiceHandler.PATH);
    }

    /** Reads the data file into the accounts and rosters and returns the user-service secret. */
    private static String loadData(ChatUserStore users, MemoryRosterManager rosters) throws Exception {
        String file = System.getProperty("chat.data");
        InputStream in = file != null ? new FileInputStream(file) : ChatServer.class.getResourceAsStream("/chat/users.txt");
        String secret = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts[0].equals("secret") && parts.length > 1) {
                    secret = parts[1];
                } else if (parts[0].equals("user") && parts.length > 2) {
                    Entity user = users.toJid(parts[1]);
                    if (!users.verifyAccountExists(user)) {
                        users.addUser(user, parts[2]);
                    }
                    if (parts.length > 3) {
                        for (String contact : parts[3].split(",")) {
                            addBoth(rosters, user, users.toJid(contact.trim()));
                        }
                    }
                }
            }
        }
        return secret;
    }

    /** Puts each of the two users into the other's roster, named by its user name. */
    private static void addBoth(MemoryRosterManager rosters, Entity a, Entity b) throws Exception {
        rosters.addContact(a, new RosterItem(b, b.getNode(), SubscriptionType.BOTH, AskSubscriptionType.NOT_SET));
        rosters.addContact(b, new RosterItem(a, a.getNode(), SubscriptionType.BOTH, AskSubscriptionType.NOT_SET));
    }

    /** A self-signed key for STARTTLS, made afresh with keytool on each start. */
    private static File makeKeyStore(String domain, String storePass) throws IOException, InterruptedException {
        File store = File.createTempFile("chat-tls", ".jks");
        store.delete();
        store.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "chat", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=" + domain, "-validity", "3650", "-storetype", "JKS", "-keystore", store.getPath(),
                "-storepass", storePass, "-keypass", storePass)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        return store;
    }
}
