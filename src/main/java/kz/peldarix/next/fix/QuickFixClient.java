/*
 * Runs the terminal's FIX initiator and routes what arrives. TradeClient builds it from the file
 * settings, then calls start, which creates the SocketInitiator; QuickFIX/J then drives the
 * callbacks on its own threads. toAdmin puts the login and password into every outgoing Logon.
 * fromAdmin handles Heartbeat, Logout and the Logon answer. fromApp sends application messages
 * through parseAndStore into the shared storage before firing them. The loggedOn flag set by
 * onLogon and cleared by onLogout lets fromAdmin tell a refused logon from a logout that ends a
 * session.
 */
package kz.peldarix.next.fix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kz.peldarix.fix.ExecType;
import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.TradeCondition;
import kz.peldarix.fix.UserStatus;
import kz.peldarix.fix.messages.CalendarResponse;
import kz.peldarix.fix.messages.ChartList;
import kz.peldarix.fix.messages.DayPositionReport;
import kz.peldarix.fix.messages.Email;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.fix.messages.Heartbeat;
import kz.peldarix.fix.messages.IndicativeQuoteList;
import kz.peldarix.fix.messages.Logout;
import kz.peldarix.fix.messages.MDFullSnapshotRefresh;
import kz.peldarix.fix.messages.MDIncRefresh;
import kz.peldarix.fix.messages.MMLiabilityList;
import kz.peldarix.fix.messages.MMStat;
import kz.peldarix.fix.messages.NextMessageFactory;
import kz.peldarix.fix.messages.PositionReport;
import kz.peldarix.fix.messages.SecurityList;
import kz.peldarix.fix.messages.SecurityStatus;
import kz.peldarix.fix.messages.UserNotification;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.FixUpdateImpl;
import kz.peldarix.next.model.domain.Holder;
import kz.peldarix.next.model.domain.IndicativeQuoteHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.MMLiabilityHolder;
import kz.peldarix.next.model.domain.MMStatHolder;
import kz.peldarix.next.model.domain.MessageHolder;
import kz.peldarix.next.model.domain.NextCalendar;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.domain.TradeSessionHolder;
import kz.peldarix.next.model.domain.UserStatusHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.utils.Sounds;

import org.apache.log4j.Logger;

import quickfix.Application;
import quickfix.ConfigError;
import quickfix.Dictionary;
import quickfix.FieldNotFound;
import quickfix.Group;
import quickfix.MemoryStoreFactory;
import quickfix.Message;
import quickfix.ScreenLogFactory;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.SocketInitiator;

/**
 * The FIX session of the terminal (a QuickFIX/J initiator). Every message received is parsed with
 * the parser of the gateway, what it gives is put into the storage, and the message is fired on
 * the client's event bus as "FIX_EVENT" twice: as it is, and as a FixUpdateImpl with the parsed
 * object. Session changes are fired as "FIX_SESSION_EVENT": "LOGGED_IN", "LOGGED_OUT", the Logout
 * message, and "Wrong password" before the Logout that refuses a logon for its password.
 */
public class QuickFixClient implements Application {

    private static final Logger log = Logger.getLogger(QuickFixClient.class);

    public static final String FIX_EVENT = "FIX_EVENT"; //NON-NLS
    public static final String FIX_SESSION_EVENT = "FIX_SESSION_EVENT"; //NON-NLS

    /**
     * Static and never reset, so references keep rising across clients and reconnects in one
     * process; the first nextRef gives 1.
     */
    private static final AtomicLong ref = new AtomicLong();

    /**
     * The same storage instance for every client, so data from an earlier login stays until
     * replaced or removed.
     */
    private final Storage storage = InMemoryStorageImpl.getInstance();
    private final TradeClient client;
    private final EventBus eventBus;
    private final SessionSettings settings;
    private final SessionID sessionID;
    private final String login;
    /**
     * Kept so that toAdmin can write it into every Logon, including the ones the initiator sends
     * when it reconnects.
     */
    private final String pass;
    private SocketInitiator initiator;
    /**
     * Volatile because QuickFIX/J threads write it in onLogon and onLogout and read it in
     * fromAdmin.
     */
    private volatile boolean loggedOn;

    /**
     * Takes the first session of the settings, with the login as its SenderCompID.
     */
    public QuickFixClient(TradeClient client, SessionSettings fileSettings, String login, String pass) throws ConfigError {
        this.client = client;
        this.eventBus = client.getEventBus();
        this.login = login;
        this.pass = pass;
        // Only the first session section of the file is used; any further sections are ignored.
        Iterator<SessionID> sessions = fileSettings.sectionIterator();
        if (!sessions.hasNext()) {
            throw new ConfigError("No session in " + TradeClient.CONFIG_PATH);
        }
        SessionID fileSessionID = sessions.next();
        // Rebuilds the id so its SenderCompID is the login, whatever the file says; send and
        // getSetting look the session up by this id.
        sessionID = new SessionID(fileSessionID.getBeginString(), login, fileSessionID.getTargetCompID());
        // false leaves the default section out of this copy; the defaults are carried over
        // separately below.
        Dictionary session = new Dictionary(null, fileSettings.getSessionProperties(fileSessionID, false));
        session.setString(SessionSettings.SENDERCOMPID, login);
        settings = new SessionSettings();
        // Copies the file's default section, so settings missing from the session section still
        // apply.
        settings.set(fileSettings.get());
        settings.set(sessionID, session);
    }

    /**
     * Next reference for a request; answers carry it back.
     */
    public static long nextRef() {
        // Atomic, so requests built on different threads never get the same reference.
        return ref.incrementAndGet();
    }

    /**
     * Whether the client is connected to a market-data gateway.
     */
    public static boolean isMD() {
        // Asks the current TradeClient singleton, not this instance's client, so after
        // TradeClient.make it reflects the newest client.
        return TradeClient.getInstance().getServerType() == TradeClient.FixServerType.MarketData;
    }

    /**
     * A setting of the session, or null when it has none.
     */
    public String getSetting(String key) {
        try {
            // Any failure to read the value also gives null, e.g. a missing SocketUseSSL makes
            // TradeClient treat SSL as off.
            return settings.isSetting(sessionID, key) ? settings.getString(sessionID, key) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public void start() throws ConfigError {
        // The message store lives in memory only, so nothing of it outlives this initiator.
        // NextMessageFactory gives the typed messages that fromAdmin and parseAndStore test with
        // instanceof.
        initiator = new SocketInitiator(this, new MemoryStoreFactory(), settings, new ScreenLogFactory(settings),
                new NextMessageFactory());
        initiator.start();
    }

    public void stop() {
        if (initiator != null) {
            // Clearing the field makes a second stop do nothing; a later start builds a new
            // initiator.
            initiator.stop();
            initiator = null;
        }
    }

    public boolean send(Message message) {
        // Null until the initiator has created the session, e.g. before start.
        Session session = Session.lookupSession(sessionID);
        if (session == null) {
            log.error("No FIX session, message not sent: " + message);
            return false;
        }
        // Returns QuickFIX/J's answer, so false also covers a message the session did not send.
        return session.send(message);
    }

    @Override
    public void onCreate(SessionID sessionID) {
    }

    @Override
    public void onLogon(SessionID sessionID) {
        // Set before firing, so listeners reacting to LOGGED_IN already see the session as logged
        // on.
        loggedOn = true;
        log.info("Logged in: " + sessionID);
        eventBus.fireOnEvent(FIX_SESSION_EVENT, "LOGGED_IN");
    }

    @Override
    public void onLogout(SessionID sessionID) {
        // Fires LOGGED_OUT only for a session that had logged on, and only once. A refused logon
        // ends without it; fromAdmin has already fired its Logout.
        if (loggedOn) {
            loggedOn = false;
            log.info("Logged out: " + sessionID);
            eventBus.fireOnEvent(FIX_SESSION_EVENT, "LOGGED_OUT");
        }
    }

    @Override
    public void toAdmin(Message message, SessionID sessionID) {
        // Only Logon messages (A) get the credentials; they are added to each Logon sent,
        // reconnects included.
        if ("A".equals(msgType(message))) {
            message.setString(553, login);
            message.setString(554, pass);
            // A Logout refusing the logon comes before the exchange's Logon names its default
            // application version; until then the session's own one is taken, or it can't be read.
            Session session = Session.lookupSession(sessionID);
            if (session != null && session.getTargetDefaultApplicationVersionID() == null) {
                session.setTargetDefaultApplicationVersionID(session.getSenderDefaultApplicationVersionID());
            }
        }
    }

    @Override
    public void fromAdmin(Message message, SessionID sessionID) {
        if (message instanceof Heartbeat) {
            // Heartbeats reach listeners as they are, neither parsed nor stored.
            eventBus.fireOnEvent(FIX_EVENT, message);
        } else if (message instanceof Logout) {
            String text = ((Logout) message).getText();
            // Not yet logged on means this Logout answers our Logon, so it is a refusal.
            if (!loggedOn) {
                log.warn("Logon refused: " + text);
                // The match ignores case, e.g. the text Invalid Password gives Wrong password and
                // then the Logout itself. A Logout with no text gives no Wrong password.
                if (text != null && text.toLowerCase().contains("password")) {
                    eventBus.fireOnEvent(FIX_SESSION_EVENT, "Wrong password");
                }
            } else {
                log.info("Logout: " + text);
            }
            // Fired for every Logout, refused or not, after any Wrong password event.
            eventBus.fireOnEvent(FIX_SESSION_EVENT, message);
        } else if ("A".equals(msgType(message))) {
            // Absent fields set null, clearing values a previous Logon answer left on the same
            // client.
            client.setBrokerID(message.isSetField(5031) ? string(message, 5031) : null);
            client.setMemberName(message.isSetField(5032) ? string(message, 5032) : null);
        }
    }

    @Override
    public void toApp(Message message, SessionID sessionID) {
    }

    @Override
    public void fromApp(Message message, SessionID sessionID) {
        // Stays null when parsing fails, so listeners still get both events, the second carrying
        // null.
        Object parsed = null;
        try {
            parsed = parseAndStore(message);
        } catch (RuntimeException e) {
            log.error("Can't handle " + msgType(message) + ": " + e, e);
        }
        try {
            eventBus.fireOnEvent(FIX_EVENT, message);
            // The raw message always goes first, then the update with the parsed result.
            eventBus.fireOnEvent(FIX_EVENT, new FixUpdateImpl<>(message, parsed));
        } catch (RuntimeException e) {
            // A listener's fault must not stop the session from taking the next message.
            log.error("Listener failed on " + msgType(message) + ": " + e, e);
        }
    }

    /**
     * Parses the message with the gateway's parser and keeps the result in the storage.
     *
     * @return what the parser gave (a holder or a collection of them), or null for a message the
     * parser does not take
     */
    private Object parseAndStore(Message message) {
        // Chosen for each message from the current connection's server type.
        FixParser parser = FixParserFactory.getInstance();
        if (message instanceof SecurityList) {
            Collection<InstrHolder> instrs = parser.parse((SecurityList) message);
            log.info("Security list: " + instrs.size() + " instruments");
            for (InstrHolder instr : instrs) {
                // Merging into the stored instance keeps the object other code already holds. The
                // returned collection is the parsed copies, not the stored ones.
                InstrHolder stored = storage.get(InstrHolder.class, instr.getSymbol());
                if (stored != null) {
                    stored.updateSecurity(instr);
                } else {
                    storage.put(instr);
                }
            }
            return instrs;
        } else if (message instanceof MDIncRefresh) {
            MDIncRefresh md = (MDIncRefresh) message;
            Collection<InstrHolder> instrs = parser.parse(md);
            // Instruments not yet stored are dropped here, not added, so updates for an unknown
            // symbol are lost.
            for (InstrHolder instr : instrs) {
                InstrHolder stored = storage.get(InstrHolder.class, instr.getSymbol());
                if (stored != null) {
                    stored.updateMarketData(instr);
                }
            }
            Collection<TradeSessionHolder> sessions = parser.parseTradeSession(md);
            if (sessions != null) {
                // put skips sessions with a null key.
                sessions.forEach(this::put);
            }
            return instrs;
        } else if (message instanceof MDFullSnapshotRefresh) {
            // Unlike an incremental update, a snapshot for an unknown symbol is stored as new.
            InstrHolder instr = parser.parse((MDFullSnapshotRefresh) message);
            if (instr != null) {
                InstrHolder stored = storage.get(InstrHolder.class, instr.getSymbol());
                if (stored != null) {
                    stored.updateMarketData(instr);
                } else {
                    storage.put(instr);
                }
            }
            return instr;
        } else if (message instanceof SecurityStatus) {
            InstrHolder instr = parser.parse((SecurityStatus) message);
            if (instr != null) {
                InstrHolder stored = storage.get(InstrHolder.class, instr.getSymbol());
                // The parser may hand back the stored object itself; the identity check avoids
                // updating it with itself.
                if (stored != null && stored != instr) {
                    stored.updateSecurityStatus(instr);
                }
                // The sound plays on every status message saying Opened, repeats included, whether
                // or not the instrument is stored.
                if (instr.getTradeCondition() == TradeCondition.Opened) {
                    Sounds.getInstance().play(Sounds.OPEN_TRADE);
                }
            }
            return instr;
        } else if (message instanceof ExecutionReport) {
            return execReport(parser, (ExecutionReport) message);
        } else if (message instanceof PositionReport) {
            PositionReport report = (PositionReport) message;
            String symbol = null;
            if (report.getSecurityId() != null) {
                // Finds the instrument whose Nin equals the report's security id by a search over
                // the stored instruments. The symbol stays null when the report has no id or no
                // instrument matches.
                InstrHolder instr = storage.findFirst(InstrHolder.class, i -> report.getSecurityId().equals(i.getNin()));
                symbol = instr != null ? instr.getSymbol() : null;
            }
            // The account is merged into the one stored under the same name; see putAccount.
            return putAccount(parser.parseAcc(report, symbol));
        } else if (message instanceof DayPositionReport) {
            return putAccount(parser.parseAcc((DayPositionReport) message));
        } else if (message instanceof MMLiabilityList) {
            // Each liability is stored under its own key, replacing any with the same key; none
            // are removed.
            List<MMLiabilityHolder> liabilities = parser.parse((MMLiabilityList) message);
            if (liabilities != null) {
                liabilities.forEach(this::put);
            }
            return liabilities;
        } else if (message instanceof MMStat) {
            MMStatHolder stat = parser.parse((MMStat) message);
            put(stat);
            return stat;
        } else if (message instanceof IndicativeQuoteList) {
            List<IndicativeQuoteHolder> quotes = parser.parse((IndicativeQuoteList) message);
            if (quotes != null) {
                // The list holds every quote there is: those no longer in it are dropped.
                List<Object> ids = new ArrayList<>();
                quotes.forEach(q -> ids.add(q.getId()));
                for (IndicativeQuoteHolder old : storage.findAll(IndicativeQuoteHolder.class)) {
                    if (!ids.contains(old.getId())) {
                        storage.remove(IndicativeQuoteHolder.class, old.getKey());
                    }
                }
                quotes.forEach(this::put);
            }
            return quotes;
        } else if (message instanceof ChartList) {
            // Charts are only passed to listeners, never stored.
            return parser.parse((ChartList) message);
        } else if (message instanceof CalendarResponse) {
            NextCalendar calendar = parser.parse((CalendarResponse) message);
            // put skips a null calendar or one with a null key.
            put(calendar);
            return calendar;
        } else if (message instanceof Email) {
            StringBuilder text = new StringBuilder();
            // Joins the text (58) of each line group (33) with newlines, e.g. lines a and b give a
            // then b on two lines. The subject comes from 147, and the email is returned, not
            // stored.
            for (Group line : message.getGroups(33)) {
                if (text.length() > 0) text.append('\n');
                text.append(string(line, 58));
            }
            return new MessageHolder(string(message, 147), text.toString());
        } else if (message instanceof UserNotification) {
            UserStatus status = UserStatus.valueOf(((UserNotification) message).getStatus());
            // A single user status is kept under key 0; it is created on the first notice and
            // updated in place after that.
            UserStatusHolder userStatus = storage.get(UserStatusHolder.class, 0);
            if (userStatus == null) {
                userStatus = new UserStatusHolder();
                storage.put(userStatus);
            }
            userStatus.setStatus(status);
            String text = message.isSetField(58) ? string(message, 58) : null;
            // Present text serves as both title and body; otherwise the status name fills both.
            return new MessageHolder(text != null ? text : status.name(), text != null ? text : status.name());
        }
        return null;
    }

    /**
     * An order report gives the order (kept by serial), a trade report the deal (kept by serial);
     * each plays its sound.
     */
    private Object execReport(FixParser parser, ExecutionReport report) {
        ExecType execType = report.getExecType();
        // Order reports update the order by serial; trade reports update the deal by key. Rejected
        // reports only play a sound, and other exec types return null.
        if (execType == ExecType.ORDER_STATUS) {
            OrderHolder order = parser.parseOrder(report);
            // An order with a null serial is not stored but is still returned for the event.
            if (order != null && order.getSerial() != null) {
                OrderHolder stored = storage.get(OrderHolder.class, order.getSerial());
                if (stored != null) {
                    stored.update(order);
                } else {
                    storage.put(order);
                }
            }
            // The sound follows the report's status and plays even when the parser gave no order.
            if (report.getOrderStatus() == OrderStatus.NEW) {
                Sounds.getInstance().play(report.getSide() == Side.SELL ? Sounds.SELL : Sounds.BUY);
            } else if (report.getOrderStatus() == OrderStatus.REJECTED) {
                Sounds.getInstance().play(Sounds.REJECT);
            }
            return order;
        } else if (execType == ExecType.TRADE) {
            DealHolder deal = parser.parseDeal(report);
            // Deals are matched by getKey, not by the order serial.
            if (deal != null && deal.getKey() != null) {
                DealHolder stored = storage.get(DealHolder.class, deal.getKey());
                if (stored != null) {
                    stored.update(deal);
                } else {
                    storage.put(deal);
                }
            }
            // Plays for every trade report, even one the parser could not turn into a deal.
            Sounds.getInstance().play(Sounds.DEAL);
            return deal;
        } else if (execType == ExecType.REJECTED) {
            // A rejected report plays a sound but gives no holder, so listeners get null as the
            // parsed object.
            Sounds.getInstance().play(Sounds.REJECT);
        }
        return null;
    }

    /**
     * Merges the account into the one kept under its name.
     */
    private AccountHolder putAccount(AccountHolder acc) {
        // A null account or one without a name is not stored, but it is still returned.
        if (acc != null && acc.getName() != null) {
            AccountHolder stored = storage.get(AccountHolder.class, acc.getName());
            if (stored != null) {
                // Updating the stored account keeps the instance other code already holds; the
                // parsed one is returned.
                stored.update(acc);
            } else {
                storage.put(acc);
            }
        }
        return acc;
    }

    private void put(Holder holder) {
        // A null holder or one with a null key is skipped instead of stored.
        if (holder != null && holder.getKey() != null) {
            storage.put(holder);
        }
    }

    private static String msgType(Message message) {
        // Null when the header has no 35; callers compare with A.equals, so null never matches.
        return string(message.getHeader(), 35);
    }

    private static String string(quickfix.FieldMap map, int tag) {
        try {
            return map.getString(tag);
        } catch (FieldNotFound e) {
            return null;
        }
    }
}
