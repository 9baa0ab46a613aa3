package kz.peldarix.stubs.exchange;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kz.peldarix.fix.messages.NextMessageFactory;

import quickfix.MemoryStoreFactory;
import quickfix.MessageFactory;
import quickfix.ScreenLogFactory;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;
import quickfix.mina.acceptor.DynamicAcceptorSessionProvider;

/**
 * Stand-in for the exchange's FIX gateway: starts the acceptor on 127.0.0.1 (settings in
 * exchange/exchange.cfg) and reads operator commands from the console for what the exchange pushes
 * by itself. Run in the folder run/: {@code mvn -q compile exec:exec -Dmain=kz.peldarix.stubs.exchange.ExchangeStub}.
 */
public class ExchangeStub {

    static final String HELP = "Commands:\n"
            + "  email <login|*> <subject> | <text>        send an Email message\n"
            + "  notify <login|*> <status> [text]           send a UserNotification (status: TECHNICAL_DISCONNECT,\n"
            + "                                             TECHNICAL_DISCONNECT_OVER, or a number)\n"
            + "  status <symbol> open|stop                  change an instrument's trading status\n"
            + "  users                                      list the sessions logged in\n"
            + "  help                                       this list\n"
            + "  quit                                       stop the exchange";

    /** Setting: the CompID(s) under which the exchange is the market-data gateway. */
    static final String MD_COMP_ID = "MarketDataCompID";

    public static void main(String[] args) throws Exception {
        SessionSettings settings = settings();
        ExchangeApp app = new ExchangeApp(ExchangeData.load(), new NextMessageFactory());
        SocketAcceptor acceptor = start(app, settings);
        ExchangeData data = app.data;
        System.out.println("Exchange stand-in listening on " + settings.getString("SocketAcceptAddress") + ":"
                + settings.getString("SocketAcceptPort") + ", users: " + data.users.keySet());
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit")) break;
            if (!line.isEmpty()) System.out.println(command(app, line));
        }
        if (line == null) {
            // No console (e.g. started in the background): keep serving until killed.
            Thread.currentThread().join();
        }
        acceptor.stop();
        System.exit(0);
    }

    /** The acceptor settings: run/exchange/exchange.cfg when it exists, else the copy on the class path. */
    public static SessionSettings settings() throws Exception {
        Path local = Paths.get("exchange", "exchange.cfg");
        try (InputStream in = Files.exists(local) ? Files.newInputStream(local)
                : ExchangeStub.class.getResourceAsStream("/exchange/exchange.cfg")) {
            return new SessionSettings(in);
        }
    }

    /** Starts an acceptor for the application; any SenderCompID/TargetCompID pair gets a session from the template. */
    public static SocketAcceptor start(ExchangeApp app, SessionSettings settings) throws Exception {
        if (settings.isSetting(MD_COMP_ID)) {
            for (String id : settings.getString(MD_COMP_ID).split(",")) app.marketDataCompIds.add(id.trim());
        }
        MessageFactory factory = new NextMessageFactory();
        MemoryStoreFactory stores = new MemoryStoreFactory();
        ScreenLogFactory logs = new ScreenLogFactory(settings);
        SocketAcceptor acceptor = new SocketAcceptor(app, stores, settings, logs, factory);
        SessionID template = new SessionID(Tags.BEGIN_STRING, "*", "*");
        acceptor.setSessionProvider(new InetSocketAddress(settings.getString("SocketAcceptAddress"),
                        (int) settings.getLong("SocketAcceptPort")),
                new DynamicAcceptorSessionProvider(settings, template, app, stores, logs, factory));
        acceptor.start();
        return acceptor;
    }

    /** Runs one operator command and returns what to print. */
    static String command(ExchangeApp app, String line) {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "email": {
                if (w.length < 3 || !w[2].contains("|")) return "usage: email <login|*> <subject> | <text>";
                String[] st = w[2].split("\\|", 2);
                return "Email sent to " + app.sendEmail(w[1], st[0].trim(), st[1].trim()) + " session(s)";
            }
            case "notify": {
                if (w.length < 3) return "usage: notify <login|*> <status> [text]";
                String[] st = w[2].split("\\s+", 2);
                int status;
                try {
                    status = Integer.parseInt(st[0]);
                } catch (NumberFormatException e) {
                    status = Tags.userStatus(st[0].toUpperCase());
                }
                return "UserNotification " + status + " sent to "
                        + app.sendNotification(w[1], status, st.length > 1 ? st[1] : null) + " session(s)";
            }
            case "status": {
                if (w.length < 3 || !(w[2].equals("open") || w[2].equals("stop"))) return "usage: status <symbol> open|stop";
                return app.setTradingStatus(w[1], w[2].equals("stop")) ? w[1] + " is now " + (w[2].equals("stop") ? "Stopped" : "Opened")
                        : "Unknown symbol " + w[1];
            }
            case "users":
                return app.loggedIn().isEmpty() ? "Nobody is logged in" : String.join("\n", app.loggedIn());
            default:
                return HELP;
        }
    }
}
