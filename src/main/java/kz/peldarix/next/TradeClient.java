package kz.peldarix.next;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.utils.config.GwSettings;

import org.apache.log4j.Logger;
import org.mindrot.jbcrypt.BCrypt;

import quickfix.ConfigError;
import quickfix.Group;
import quickfix.Message;
import quickfix.SessionSettings;

/**
 * The terminal's connection to the exchange: one FIX session (QuickFixClient) set up from
 * fix-client-config.cfg in the working directory, the event bus its messages are fired on, and the
 * requests the terminal sends after login.
 */
public class TradeClient {

    private static final Logger log = Logger.getLogger(TradeClient.class);

    /**
     * QuickFIX/J session settings; the login form's gateway choice rewrites its connection lines.
     */
    public static final String CONFIG_PATH = System.getProperty("user.dir") + "/fix-client-config.cfg"; //NON-NLS

    /**
     * Market of a gateway entry (gw.N in terminal.properties) that is a market-data gateway.
     */
    public static final String MARKET_DATA_GW = "marketdata"; //NON-NLS

    /**
     * Kind of gateway the session is connected to: a trading gateway or a market-data one.
     */
    public enum FixServerType {
        Trade, MarketData
    }

    private static TradeClient instance;

    private final EventBus eventBus = new EventBus();
    /**
     * Ids of the market-data requests sent; an update answering one of them is a full book.
     */
    private final Collection<Long> mdReqV = new CopyOnWriteArrayList<>();
    private QuickFixClient fixClient;
    private FixServerType serverType = FixServerType.Trade;
    private String login;
    private String passHash;
    private String host;
    private String port;
    private boolean useSSL;
    private String targetCompId;
    private String brokerID;
    private String memberName;

    private TradeClient() {
    }

    /**
     * A new client for a login attempt; the one made before, if any, is stopped.
     */
    public static synchronized TradeClient make() {
        if (instance != null) {
            instance.stopClient();
        }
        instance = new TradeClient();
        return instance;
    }

    /**
     * The current client, made on first use.
     */
    public static synchronized TradeClient getInstance() {
        if (instance == null) {
            instance = new TradeClient();
        }
        return instance;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Starts the FIX session as startFixApp does; a failure to start is logged.
     */
    public void start(String login, String pass) {
        try {
            startFixApp(login, pass);
        } catch (Exception e) {
            log.error("FIX client not started: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the session settings, then connects and logs on with the login and password. The
     * session's SenderCompID is the login. Session events come as "FIX_SESSION_EVENT".
     */
    public void startFixApp(String login, String pass) throws ConfigError {
        this.login = login;
        this.passHash = BCrypt.hashpw(pass, BCrypt.gensalt());
        SessionSettings settings = new SessionSettings(CONFIG_PATH);
        fixClient = new QuickFixClient(this, settings, login, pass);
        targetCompId = fixClient.getSetting("TargetCompID");
        host = fixClient.getSetting("SocketConnectHost");
        port = fixClient.getSetting("SocketConnectPort");
        useSSL = "Y".equalsIgnoreCase(fixClient.getSetting("SocketUseSSL"));
        serverType = FixServerType.Trade;
        for (GwSettings gw : TerminalConfig.getInstance().getGwSettings()) {
            if (gw.getTargetComId().equals(targetCompId) && MARKET_DATA_GW.equals(gw.getMarket())) {
                serverType = FixServerType.MarketData;
            }
        }
        log.info("Connecting to " + host + ":" + port + " (" + targetCompId + ", " + serverType + ") as " + login);
        fixClient.start();
    }

    public void stopClient() {
        if (fixClient != null) {
            fixClient.stop();
        }
    }

    /**
     * Sends the message on the session; false when there is no session to send it on.
     */
    public boolean sendMessage(Message message) {
        if (fixClient == null) {
            log.error("Not connected, message not sent: " + message);
            return false;
        }
        return fixClient.send(message);
    }

    /**
     * SecurityListRequest (x) for all instruments; answered with a SecurityList.
     */
    public void sendSecurityRequest() {
        Message m = newMessage("x");
        m.setString(320, String.valueOf(QuickFixClient.nextRef()));
        m.setInt(559, 4);
        sendMessage(m);
    }

    /**
     * CalendarRequest (U1); answered with a CalendarResponse.
     */
    public void sendCalendarRequest() {
        Message m = newMessage("U1");
        m.setString(5109, String.valueOf(QuickFixClient.nextRef()));
        sendMessage(m);
    }

    /**
     * RequestForPositions (AN) for all accounts of the user; answered with PositionReports and
     * DayPositionReports.
     */
    public void sendPositionRequest() {
        Message m = newMessage("AN");
        m.setString(710, String.valueOf(QuickFixClient.nextRef()));
        m.setInt(724, 0);
        m.setUtcTimeStamp(60, new Date());
        sendMessage(m);
    }

    /**
     * OrderMassStatusRequest (AF) for all orders; answered with an ExecutionReport per live order
     * and per deal of the day.
     */
    public void sendOrderStatusRequest() {
        Message m = newMessage("AF");
        m.setString(584, String.valueOf(QuickFixClient.nextRef()));
        m.setInt(585, 7);
        sendMessage(m);
    }

    /**
     * Subscribes to the market data of all instruments; the first answer to it is the full book.
     */
    public void sendAfterReconnectMarDataReq() {
        sendMessage(marketDataRequest('1'));
    }

    /**
     * Asks for the full market data of all instruments, as snapshot and updates when subscribe is
     * set, as a snapshot only otherwise.
     */
    public void sendFullSnapReq(boolean subscribe) {
        sendMessage(marketDataRequest(subscribe ? '1' : '0'));
    }

    private Message marketDataRequest(char subscription) {
        long ref = QuickFixClient.nextRef();
        mdReqV.add(ref);
        Message m = newMessage("V");
        m.setString(262, String.valueOf(ref));
        m.setChar(263, subscription);
        m.setInt(264, 0);
        m.setInt(265, 0);
        for (char type : new char[]{'0', '1', '2'}) {
            Group entryType = new Group(267, 269);
            entryType.setChar(269, type);
            m.addGroup(entryType);
        }
        Group symbol = new Group(146, 55);
        symbol.setString(55, "0");
        m.addGroup(symbol);
        return m;
    }

    private static Message newMessage(String msgType) {
        Message m = new Message();
        m.getHeader().setString(35, msgType);
        return m;
    }

    public FixServerType getServerType() {
        return serverType;
    }

    public Collection<Long> getMdReqV() {
        return mdReqV;
    }

    public String getLogin() {
        return login;
    }

    /**
     * The password as a BCrypt hash, for checking a password typed in later.
     */
    public String getPass() {
        return passHash;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public String getTargetCompId() {
        return targetCompId;
    }

    /**
     * Broker id from the exchange's Logon answer; null for a user who is not a broker.
     */
    public String getbrokerID() {
        return brokerID;
    }

    public void setBrokerID(String brokerID) {
        this.brokerID = brokerID;
    }

    /**
     * Member (firm) name from the exchange's Logon answer.
     */
    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }
}
