/*
 * Acts as the acceptor-side QuickFIX/J application of an exchange: fromAdmin checks each Logon's
 * user and password against ExchangeData, refusing a mismatch with RejectLogon, and records the
 * login per session, after which onLogon sends the market-maker liabilities and indicative quotes.
 * fromApp dispatches each application message by MsgType while holding the market's monitor,
 * answers on the requesting session, and passes order operations to Market, which calls back
 * orderChanged and dealDone. Those callbacks send execution reports and collect the touched
 * symbols, accounts and new deals, which publish turns into book, statistics, position and
 * market-maker updates for the logged-in sessions before clearing them at the end of each fromApp
 * call.
 */
package kz.peldarix.stubs.exchange;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kz.peldarix.next.fix.FixParserTR;

import quickfix.Application;
import quickfix.FieldMap;
import quickfix.FieldNotFound;
import quickfix.Group;
import quickfix.Message;
import quickfix.MessageFactory;
import quickfix.RejectLogon;
import quickfix.Session;
import quickfix.SessionID;

/**
 * Stand-in for the exchange's FIX gateway: the acceptor's application. Checks the logon, answers each
 * request the terminal sends from {@link Market} and {@link ExchangeData}, and pushes order, deal,
 * position and market-data changes to the sessions concerned as they happen.
 */
public class ExchangeApp implements Application, Market.Listener {

    /** The text of the Logout that refuses a logon (the login form shows label.invalid.password). */
    public static final String INVALID_PASSWORD = "Invalid password";

    final ExchangeData data;
    final Market market;
    private final MessageFactory factory;
    /** Logged-in sessions and their logins. */
    final Map<SessionID, String> logins = new ConcurrentHashMap<>();
    /** What the operation in progress changed: symbols, accounts, deals; published when it ends. */
    private final Set<String> touchedSymbols = new LinkedHashSet<>();
    private final Set<String> touchedAccounts = new LinkedHashSet<>();
    private final List<Market.Deal> newDeals = new ArrayList<>();
    /** CompIDs of the market-data gateway: its subscriptions are answered with full snapshots. */
    final Set<String> marketDataCompIds = new LinkedHashSet<>();
    private long msgSeq;

    public ExchangeApp(ExchangeData data, MessageFactory factory) {
        this.data = data;
        this.factory = factory;
        this.market = new Market(data, this);
    }

    // ---------------------------------------------------------------- session

    @Override
    public void onCreate(SessionID sessionId) {
    }

    @Override
    public void onLogon(SessionID sessionId) {
        String login = logins.get(sessionId);
        System.out.println("Logged in: " + login + " (" + sessionId + ")");
        ExchangeData.User u = data.users.get(login);
        if (u != null && u.marketMaker) send(sessionId, mmLiabilityList(u));
        send(sessionId, indicativeQuoteList());
    }

    @Override
    public void onLogout(SessionID sessionId) {
        String login = logins.remove(sessionId);
        if (login != null) System.out.println("Logged out: " + login + " (" + sessionId + ")");
    }

    @Override
    public void toAdmin(Message message, SessionID sessionId) {
        String type = msgType(message);
        if (Tags.LOGOUT.equals(type)) {
            if (!message.isSetField(58)) message.setString(58, "Logged out");
            // A Logout refusing a logon comes before any Logon answer: it names its ApplVerID itself.
            message.getHeader().setString(1128, Tags.APPL_VER_ID);
        } else if (Tags.LOGON.equals(type)) {
            ExchangeData.User u = data.users.get(logins.get(sessionId));
            if (u != null) {
                message.setString(553, u.login);
                if (u.brokerId != null) message.setString(Tags.BROKER_ID, u.brokerId);
                message.setString(Tags.LOGON_MEMBER_NAME, u.member);
            }
        }
    }

    @Override
    public void fromAdmin(Message message, SessionID sessionId) throws RejectLogon {
        if (!Tags.LOGON.equals(msgType(message))) return;
        String login = str(message, 553);
        String pass = str(message, 554);
        ExchangeData.User u = login == null ? null : data.users.get(login);
        synchronized (market) {
            if (u == null || !u.password.equals(pass)) {
                System.out.println("Logon refused: " + login + " (" + sessionId + ")");
                throw new RejectLogon(INVALID_PASSWORD);
            }
        }
        logins.put(sessionId, login);
    }

    @Override
    public void toApp(Message message, SessionID sessionId) {
    }

    @Override
    public void fromApp(Message m, SessionID sid) {
        String login = logins.get(sid);
        if (login == null) return;
        String type = msgType(m);
        synchronized (market) {
            try {
                switch (type) {
                    case Tags.SECURITY_LIST_REQUEST:
                        send(sid, securityList(str(m, 320)));
                        // The market's present state follows the list, as the exchange feeds every session.
                        for (String symbol : data.instruments.keySet()) send(sid, incremental(symbol, null, true));
                        break;
                    case Tags.CALENDAR_REQUEST: send(sid, calendarResponse(m)); break;
                    case Tags.MARKET_DATA_REQUEST: marketData(m, sid); break;
                    case Tags.REQUEST_FOR_POSITIONS: sendPositions(login, sid); break;
                    case Tags.ORDER_MASS_STATUS_REQUEST: sendOrderStatus(login, sid); break;
                    case Tags.NEW_ORDER_SINGLE: newOrder(m, login); break;
                    case Tags.ORDER_CANCEL_REQUEST: market.cancel(str(m, 37), ref(m), login); break;
                    case Tags.ORDER_CANCEL_REPLACE_REQUEST:
                        market.replace(str(m, 37), ref(m), login, m.isSetField(44) ? m.getDouble(44) : null,
                                m.isSetField(38) ? (long) m.getDouble(38) : null);
                        break;
                    case Tags.TRADE_CAPTURE_REPORT_REQUEST: archive(m, login, sid); break;
                    case Tags.CHART_LIST_REQUEST: send(sid, chartList(m)); break;
                    case Tags.MM_STAT_REQUEST: sendMMStat(data.users.get(login), sid, null, str(m, Tags.MSG_REF)); break;
                    case Tags.INSERT_INDICATIVE_QUOTE: insertIndicative(m, login, sid); break;
                    case Tags.INDICATIVE_QUOTE_CANCEL: cancelIndicative(m, login, sid); break;
                    case Tags.USER_REQUEST: send(sid, userResponse(m, login)); break;
                    default: System.out.println("Not handled: " + type + " from " + login);
                }
            } catch (FieldNotFound e) {
                System.out.println("Field " + e.field + " missing in " + type + " from " + login);
            } catch (RuntimeException e) {
                System.out.println("Can't handle " + type + " from " + login + ": " + e);
            }
            publish();
        }
    }

    // ---------------------------------------------------------------- Market.Listener

    @Override
    public void orderChanged(Market.Order o, int rejectReason) {
        Message er = newMessage(Tags.EXECUTION_REPORT);
        orderFields(er, o);
        if (rejectReason >= 0) {
            er.setChar(150, Tags.EXEC_REJECTED);
            er.setChar(39, Market.REJECTED);
            er.setInt(103, rejectReason);
        }
        sendToUser(o.user, er);
        if (o.symbol != null && rejectReason < 0) {
            touchedSymbols.add(o.symbol);
            touchedAccounts.add(o.account);
        }
    }

    @Override
    public void dealDone(Market.Deal d) {
        sendToUser(d.buyUser, dealReport(d, true));
        if (d.sellUser != null && !d.sellUser.equals(d.buyUser)) sendToUser(d.sellUser, dealReport(d, false));
        newDeals.add(d);
        touchedSymbols.add(d.symbol);
        touchedAccounts.add(d.buyAcc);
        touchedAccounts.add(d.sellAcc);
    }

    /** Sends what the last operation changed: book and statistics, positions, market-maker statistics. */
    void publish() {
        for (String symbol : touchedSymbols) {
            market.checkObligations(symbol);
            Message x = incremental(symbol, null, false);
            for (SessionID sid : logins.keySet()) send(sid, copy(x));
            for (Map.Entry<SessionID, String> e : logins.entrySet()) {
                ExchangeData.User u = data.users.get(e.getValue());
                if (u != null && u.marketMaker) sendMMStat(u, e.getKey(), symbol, null);
            }
        }
        for (String account : touchedAccounts) {
            String owner = data.ownerOf(account);
            for (Map.Entry<SessionID, String> e : logins.entrySet()) {
                if (e.getValue().equals(owner)) sendAccount(account, e.getKey());
            }
        }
        touchedSymbols.clear();
        touchedAccounts.clear();
        newDeals.clear();
    }

    // ---------------------------------------------------------------- instruments, calendar

    private Message securityList(String reqId) {
        Message y = newMessage(Tags.SECURITY_LIST);
        if (reqId != null) y.setString(320, reqId);
        y.setString(322, String.valueOf(++msgSeq));
        y.setInt(560, Tags.VALID_REQUEST);
        y.setInt(393, data.instruments.size());
        for (ExchangeData.Instr i : data.instruments.values()) {
            Group g = new Group(146, 55);
            g.setString(55, i.symbol);
            g.setString(48, i.nin);
            g.setString(107, toHex(i.name));
            g.setString(15, i.currency);
            g.setInt(460, Tags.product(i.product));
            g.setInt(965, Tags.secStatus(i.stopped));
            g.setInt(561, i.lot);
            g.setInt(562, i.minQty);
            g.setInt(1140, i.maxQty);
            g.setDouble(969, i.priceStep);
            g.setInt(5037, i.depth);
            g.setString(58, i.sides);
            if (i.nominal > 0) g.setString(5033, String.valueOf(i.nominal));
            if (i.repoTerm > 0) g.setInt(226, i.repoTerm);
            Group attr = new Group(1312, 1210);
            attr.setInt(1210, FixParserTR.PRICE_PRECISION_TYPE);
            attr.setString(1211, String.valueOf(i.precision));
            g.addGroup(attr);
            for (String t : i.orderTypes) {
                Group ot = new Group(1237, 40);
                ot.setChar(40, Tags.orderType(t));
                g.addGroup(ot);
            }
            for (String t : i.timeInForces) {
                Group tif = new Group(1239, 59);
                tif.setChar(59, Tags.timeInForce(t));
                g.addGroup(tif);
            }
            Group ses = new Group(1309, 336);
            ses.setInt(336, i.session);
            ses.setString(625, Tags.tradeCondition(i.stopped));
            g.addGroup(ses);
            if (i.underlying != null) {
                for (String u : i.underlying.split(",")) {
                    Group ul = new Group(711, 311);
                    ul.setString(311, u.trim());
                    ul.setDouble(810, lastPrice(u.trim()));
                    g.addGroup(ul);
                }
            }
            y.addGroup(g);
        }
        return y;
    }

    private double lastPrice(String symbol) {
        Market.SessionStats st = market.stats(symbol);
        if (st.last > 0) return st.last;
        ExchangeData.Instr i = data.instruments.get(symbol);
        return i != null ? i.prevClose : 0;
    }

    private Message calendarResponse(Message req) {
        Message c = newMessage(Tags.CALENDAR_RESPONSE);
        copyRef(req, c, Tags.MSG_REF);
        for (Map.Entry<LocalDate, Map<String, String>> day : data.calendar.entrySet()) {
            Group g = new Group(5232, 5234);
            g.setString(5234, day.getKey().toString());
            for (Map.Entry<String, String> code : day.getValue().entrySet()) {
                Group cg = new Group(5235, 5237);
                cg.setString(5237, code.getKey());
                cg.setString(5238, code.getValue());
                g.addGroup(cg);
            }
            c.addGroup(g);
        }
        return c;
    }

    /** Changes an instrument's trading status and tells every session. */
    boolean setTradingStatus(String symbol, boolean stopped) {
        synchronized (market) {
            ExchangeData.Instr i = data.instruments.get(symbol);
            if (i == null) return false;
            i.stopped = stopped;
            Message f = newMessage(Tags.SECURITY_STATUS);
            f.setString(55, i.symbol);
            f.setString(48, i.nin);
            f.setString(336, String.valueOf(i.session));
            f.setString(625, Tags.tradeCondition(stopped));
            f.setInt(326, Tags.securityTradingStatus(stopped));
            for (SessionID sid : logins.keySet()) send(sid, copy(f));
            return true;
        }
    }

    // ---------------------------------------------------------------- market data

    private void marketData(Message req, SessionID sid) throws FieldNotFound {
        String reqId = str(req, 262);
        char subscription = req.isSetField(263) ? req.getChar(263) : '1';
        List<String> symbols = new ArrayList<>();
        for (Group g : req.getGroups(146)) if (g.isSetField(55)) symbols.add(g.getString(55));
        if (symbols.isEmpty() || symbols.contains("0")) symbols = new ArrayList<>(data.instruments.keySet());
        for (String symbol : symbols) {
            if (!data.instruments.containsKey(symbol)) continue;
            boolean md = subscription == '0' || marketDataCompIds.contains(sid.getSenderCompID());
            send(sid, md ? snapshot(symbol, reqId) : incremental(symbol, reqId, true));
        }
    }

    /**
     * MDIncRefresh of one symbol: the whole book when full (with a request id the client takes it as the
     * full book), else the levels changed since the last one. It ends with the session figures.
     */
    private Message incremental(String symbol, String reqId, boolean full) {
        Message x = newMessage(Tags.MD_INC_REFRESH);
        if (reqId != null) x.setString(262, reqId);
        Map<Double, Long>[] levels = full ? market.levels(symbol) : market.bookChanges(symbol);
        for (int s = 0; s < 2; s++) {
            for (Map.Entry<Double, Long> e : levels[s].entrySet()) {
                Group g = entry(symbol, s == 0 ? '0' : '1');
                g.setChar(279, e.getValue() == 0 ? '2' : '1');
                g.setDouble(270, e.getKey());
                g.setString(271, String.valueOf(e.getValue()));
                x.addGroup(g);
            }
        }
        if (!full) {
            for (Market.Deal d : newDeals) if (d.symbol.equals(symbol)) x.addGroup(dealEntry(d, '0'));
        }
        addStats(x, symbol, false);
        return x;
    }

    /** MDFullSnapshotRefresh of one symbol: book, today's deals, session figures; every entry with 336 and 625. */
    private Message snapshot(String symbol, String reqId) {
        ExchangeData.Instr i = data.instruments.get(symbol);
        Message w = newMessage(Tags.MD_FULL_SNAPSHOT);
        if (reqId != null) w.setString(262, reqId);
        w.setString(55, symbol);
        w.setString(48, i.nin);
        Map<Double, Long>[] levels = market.levels(symbol);
        for (int s = 0; s < 2; s++) {
            for (Map.Entry<Double, Long> e : levels[s].entrySet()) {
                Group g = entry(symbol, s == 0 ? '0' : '1');
                g.setDouble(270, e.getKey());
                g.setString(271, String.valueOf(e.getValue()));
                w.addGroup(g);
            }
        }
        for (Market.Deal d : market.deals) if (d.symbol.equals(symbol)) w.addGroup(dealEntry(d, (char) 0));
        addStats(w, symbol, true);
        for (Group g : w.getGroups(268)) {
            g.setInt(336, i.session);
            g.setString(625, Tags.tradeCondition(i.stopped));
        }
        return w;
    }

    /** A TRADE entry of one deal (the market-data gateway's deal list). */
    private static Group dealEntry(Market.Deal d, char action) {
        Group g = entry(d.symbol, '2');
        if (action != 0) g.setChar(279, action);
        g.setInt(336, d.session);
        g.setDouble(270, d.price);
        g.setString(271, String.valueOf(d.qty));
        g.setString(278, d.id);
        g.setUtcDateOnly(272, date(d.time));
        g.setUtcTimeOnly(273, date(d.time));
        return g;
    }

    private static Group entry(String symbol, char type) {
        Group g = new Group(268, 269);
        g.setChar(269, type);
        g.setString(55, symbol);
        return g;
    }

    /**
     * Open, high and low entries (when there were deals today), then (not in a snapshot, whose TRADE
     * entries are deals) one entry with the session figures.
     */
    private void addStats(Message m, String symbol, boolean snapshot) {
        ExchangeData.Instr i = data.instruments.get(symbol);
        Market.SessionStats st = market.stats(symbol);
        if (st.count > 0) {
            double[][] ohl = {{st.open, st.openQty}, {st.high, st.highQty}, {st.low, st.lowQty}};
            char[] types = {'4', '7', '8'};
            for (int k = 0; k < 3; k++) {
                Group g = entry(symbol, types[k]);
                if (!snapshot) g.setChar(279, '0');
                g.setInt(336, i.session);
                g.setDouble(270, ohl[k][0]);
                g.setString(271, String.valueOf((long) ohl[k][1]));
                m.addGroup(g);
            }
        }
        if (snapshot) return;
        Group g = entry(symbol, '2');
        g.setChar(279, '0');
        g.setInt(336, i.session);
        if (st.lastDeal != null) g.setUtcTimeStamp(5205, date(st.lastDeal.time));
        if (st.count > 0) {
            double prev = st.lastBeforeToday != null ? st.lastBeforeToday.price : i.prevClose;
            g.setDouble(31, st.last);
            g.setString(32, String.valueOf(st.lastQty));
            g.setDouble(451, round(st.last - prev));
            g.setDouble(811, round(st.last - prev));
            g.setDouble(5116, round(st.avg));
            g.setDouble(5201, round(st.avg));
        }
        g.setInt(5067, st.count);
        g.setDouble(5068, round(st.volume));
        g.setString(5069, String.valueOf(st.qtyTotal));
        g.setString(1020, String.valueOf(st.qtyTotal));
        g.setDouble(5202, round(st.prevAvg));
        g.setInt(346, st.orders);
        g.setInt(5118, st.orders);
        g.setInt(5119, st.membersDeals);
        g.setInt(5120, st.membersOrders);
        if (st.lastBeforeToday != null) {
            g.setDouble(5106, st.lastBeforeToday.price);
            g.setDouble(5107, st.lastBeforeToday.qty);
            g.setUtcDateOnly(5115, day(st.lastBeforeToday.time.toLocalDate()));
        }
        m.addGroup(g);
    }

    // ---------------------------------------------------------------- orders and deals

    private void newOrder(Message m, String login) throws FieldNotFound {
        Market.Order o = new Market.Order();
        o.ref = ref(m);
        o.user = login;
        o.account = str(m, 1);
        o.symbol = str(m, 55);
        o.side = m.isSetField(54) ? m.getChar(54) : ' ';
        o.type = Tags.orderTypeName(m.isSetField(40) ? m.getChar(40) : '2');
        o.price = m.isSetField(44) ? m.getDouble(44) : 0;
        o.qty = m.isSetField(38) ? (long) m.getDouble(38) : 0;
        if (m.isSetField(59)) o.tif = m.getChar(59);
        if (m.isSetField(Tags.EXPIRE_DATE)) {
            o.expire = m.getUtcDateOnly(Tags.EXPIRE_DATE).toInstant().atZone(ZoneId.of("UTC")).toLocalDate();
        }
        o.comment = str(m, 58);
        o.mm = Tags.MM_RESTRICTION.equals(str(m, Tags.ORDER_RESTRICTIONS));
        for (Group g : m.getGroups(711)) if (g.isSetField(311)) o.collateral = g.getString(311);
        if (m.isSetField(Tags.DOUBLE_ORDER) && m.getBoolean(Tags.DOUBLE_ORDER)) {
            double spread = m.isSetField(Tags.SPREAD) ? m.getDouble(Tags.SPREAD) : 0;
            int priceType = m.isSetField(Tags.PRICE_TYPE) ? m.getInt(Tags.PRICE_TYPE) : 3;
            market.newDoubleOrder(o, spread, priceType);
        } else {
            market.newOrder(o);
        }
    }

    private void orderFields(Message er, Market.Order o) {
        er.setString(37, o.id != null ? o.id : "0");
        er.setString(17, (o.id != null ? o.id : "0") + "-" + (++msgSeq));
        er.setString(Tags.REF, String.valueOf(o.ref));
        er.setChar(150, Tags.EXEC_ORDER_STATUS);
        er.setChar(39, o.status);
        if (o.symbol != null) er.setString(55, o.symbol);
        if (o.account != null) er.setString(1, o.account);
        if (o.side == Market.BUY || o.side == Market.SELL) er.setChar(54, o.side);
        er.setDouble(44, o.price);
        er.setString(38, String.valueOf(o.qty));
        er.setString(151, String.valueOf(o.leaves));
        er.setString(14, String.valueOf(o.qty - o.leaves));
        er.setDouble(152, round(o.price * o.qty));
        if (o.type != null) er.setChar(40, Tags.orderType(o.type));
        er.setChar(59, o.tif);
        if (o.expire != null) er.setUtcDateOnly(Tags.EXPIRE_DATE, day(o.expire));
        if (o.comment != null) er.setString(58, o.comment);
        if (o.user != null) er.setString(Tags.USER_NAME, o.user);
        if (o.created != null) er.setUtcTimeStamp(60, date(o.created));
        if (o.session > 0) er.setString(336, String.valueOf(o.session));
        er.setString(Tags.ORDER_RESTRICTIONS, o.mm ? Tags.MM_RESTRICTION : Tags.TRADER_RESTRICTION);
        if (o.whoRemoved != null) er.setString(Tags.WHO_REMOVED, o.whoRemoved);
        if (o.removed != null) er.setUtcTimeStamp(Tags.REMOVED_TIME, date(o.removed));
    }

    /** A TRADE report of the deal for its buyer (buy = true) or its seller. */
    private Message dealReport(Market.Deal d, boolean buy) {
        Message er = newMessage(Tags.EXECUTION_REPORT);
        Market.Order own = market.orders.get(buy ? d.buyOrder : d.sellOrder);
        er.setChar(150, Tags.EXEC_TRADE);
        er.setString(17, d.id);
        er.setString(37, d.buyOrder != null ? d.buyOrder : "0");
        if (d.sellOrder != null) er.setString(Tags.SELL_ORDER_SERIAL, d.sellOrder);
        long leaves = buy ? d.buyLeaves : d.sellLeaves;
        if (own != null) er.setString(Tags.REF, String.valueOf(own.ref));
        er.setChar(39, leaves == 0 ? Market.FILLED : Market.PARTIALLY_FILLED);
        er.setString(151, String.valueOf(leaves));
        er.setString(14, String.valueOf(own != null ? own.qty - leaves : d.qty));
        er.setString(55, d.symbol);
        er.setString(1, buy ? d.buyAcc : d.sellAcc);
        er.setChar(54, buy ? Market.BUY : Market.SELL);
        er.setDouble(44, d.price);
        er.setString(38, String.valueOf(d.qty));
        er.setDouble(152, round(d.price * d.qty));
        er.setUtcTimeStamp(60, date(d.time));
        er.setUtcDateOnly(64, day(d.settlDate));
        if (d.session > 0) er.setString(336, String.valueOf(d.session));
        if (d.buyUser != null) er.setString(Tags.USER_NAME, d.buyUser);
        if (d.sellUser != null) er.setString(Tags.SELL_USER_NAME, d.sellUser);
        er.setString(Tags.BUY_ACC, d.buyAcc);
        er.setString(Tags.SELL_ACC, d.sellAcc);
        er.setString(Tags.DEAL_TYPE, "REGULAR_DEAL");
        return er;
    }

    private void sendOrderStatus(String login, SessionID sid) {
        for (Market.Order o : market.openOrders(login)) {
            Message er = newMessage(Tags.EXECUTION_REPORT);
            orderFields(er, o);
            send(sid, er);
        }
        ExchangeData.User u = data.users.get(login);
        for (Market.Deal d : market.deals(login, null, null)) {
            if (u.accounts.containsKey(d.buyAcc)) send(sid, dealReport(d, true));
            else send(sid, dealReport(d, false));
        }
    }

    private void archive(Message m, String login, SessionID sid) throws FieldNotFound {
        // The request carries its period as two TradeDate (75) entries: from, then till (a whole day).
        List<Group> dates = m.getGroups(580);
        LocalDate from = dates.size() > 0 ? LocalDate.parse(dates.get(0).getString(75), DateTimeFormatter.BASIC_ISO_DATE)
                : LocalDate.MIN;
        LocalDate till = dates.size() > 1 ? LocalDate.parse(dates.get(1).getString(75), DateTimeFormatter.BASIC_ISO_DATE)
                : LocalDate.now();
        ExchangeData.User u = data.users.get(login);
        for (Market.Deal d : market.deals(login, from.atStartOfDay(), till.atTime(LocalTime.MAX))) {
            send(sid, dealReport(d, u.accounts.containsKey(d.buyAcc)));
        }
    }

    // ---------------------------------------------------------------- positions

    private void sendPositions(String login, SessionID sid) {
        for (String account : data.users.get(login).accounts.keySet()) sendAccount(account, sid);
    }

    /** PositionReports of every position of the account, then its DayPositionReport. */
    private void sendAccount(String account, SessionID sid) {
        if (account == null) return;
        for (String code : market.positionCodes(account)) {
            double[] p = market.position(account, code);
            Message ap = newMessage(Tags.POSITION_REPORT);
            ap.setString(721, String.valueOf(++msgSeq));
            ap.setString(1, account);
            ExchangeData.Instr i = data.instruments.get(code);
            if (i != null) {
                ap.setString(55, i.symbol);
                ap.setString(48, i.nin);
            } else {
                ap.setString(15, code);
            }
            addPos(ap, Tags.posType("CurrentPos"), p[0]);
            addPos(ap, Tags.posType("PlannedSell"), p[1]);
            addPos(ap, Tags.posType("PlannedBuy"), p[2]);
            send(sid, ap);
        }
        String owner = data.ownerOf(account);
        ExchangeData.User u = data.users.get(owner);
        Message dp = newMessage(Tags.DAY_POSITION_REPORT);
        dp.setString(1, account);
        dp.setInt(Tags.MARKET_TYPE, Tags.product(u.accounts.get(account)));
        dp.setString(Tags.MEMBER_NAME, u.member);
        for (Map.Entry<String, TreeMap<LocalDate, double[]>> cur : market.dayPositions(account).entrySet()) {
            for (Map.Entry<LocalDate, double[]> settl : cur.getValue().entrySet()) {
                double[] v = settl.getValue();
                Group g = new Group(5156, 5158);
                g.setString(5158, cur.getKey());
                g.setDouble(5148, round(v[0]));
                g.setDouble(5149, round(v[1]));
                g.setDouble(5150, round(v[2]));
                g.setDouble(5151, round(v[3]));
                g.setDouble(5152, round(v[4]));
                g.setUtcDateOnly(5155, day(settl.getKey()));
                dp.addGroup(g);
            }
        }
        send(sid, dp);
    }

    private static void addPos(Message ap, String type, double qty) {
        Group g = new Group(702, 703);
        g.setString(703, type);
        g.setDouble(704, round(qty));
        ap.addGroup(g);
    }

    // ---------------------------------------------------------------- charts, market makers, indicative quotes, users

    private Message chartList(Message req) {
        Message c = newMessage(Tags.CHART_LIST);
        copyRef(req, c, Tags.MSG_REF);
        String symbol = str(req, 55);
        if (symbol != null) c.setString(55, symbol);
        if (symbol != null && data.instruments.containsKey(symbol)) {
            for (Map.Entry<LocalDate, double[]> e : market.candles(symbol).entrySet()) {
                double[] v = e.getValue();
                Group g = new Group(5099, 5100);
                g.setUtcDateOnly(5100, day(e.getKey()));
                g.setDouble(5101, v[0]);
                g.setDouble(5102, v[1]);
                g.setDouble(5103, v[2]);
                g.setDouble(5104, v[3]);
                g.setDouble(5105, v[4]);
                c.addGroup(g);
            }
        }
        return c;
    }

    private Message mmLiabilityList(ExchangeData.User u) {
        Message l = newMessage(Tags.MM_LIABILITY_LIST);
        for (ExchangeData.Obligation ob : data.obligations) {
            if (!ob.member.equals(u.member)) continue;
            Group g = new Group(5129, 55);
            g.setString(55, ob.symbol);
            g.setDouble(5123, ob.maxSpread);
            g.setDouble(5124, ob.maxSpreadPercent);
            g.setInt(5125, ob.minQty);
            g.setDouble(5126, ob.minVol);
            g.setDouble(5127, ob.maxLastDayPricePercDev);
            l.addGroup(g);
        }
        return l;
    }

    /** One MMStat per obligation of the user's member (only the symbol's, when given). */
    private void sendMMStat(ExchangeData.User u, SessionID sid, String onlySymbol, String ref) {
        if (u == null || !u.marketMaker) return;
        for (ExchangeData.Obligation ob : data.obligations) {
            if (!ob.member.equals(u.member) || (onlySymbol != null && !onlySymbol.equals(ob.symbol))) continue;
            double[] q = market.mmQuotes(u.member, ob.symbol);
            Message s = newMessage(Tags.MM_STAT);
            s.setString(55, ob.symbol);
            if (ref != null) s.setString(Tags.MSG_REF, ref);
            if (q[0] > 0) {
                s.setDouble(Tags.MM_BUY_PRICE, q[0]);
                s.setString(Tags.MM_BUY_QTY, String.valueOf((long) q[1]));
                s.setDouble(Tags.MM_BUY_VOL, round(q[0] * q[1]));
            }
            if (q[2] > 0) {
                s.setDouble(Tags.MM_SELL_PRICE, q[2]);
                s.setString(Tags.MM_SELL_QTY, String.valueOf((long) q[3]));
                s.setDouble(Tags.MM_SELL_VOL, round(q[2] * q[3]));
            }
            if (q[0] > 0 && q[2] > 0) {
                s.setDouble(Tags.MM_SPREAD, round(q[2] - q[0]));
                s.setDouble(Tags.MM_SPREAD_PERC, round((q[2] - q[0]) / q[0] * 100));
            }
            for (Market.Warning w : market.warnings.getOrDefault(ob.member + "|" + ob.symbol, new ArrayList<>())) {
                Group g = new Group(5140, 55);
                g.setString(55, w.symbol);
                g.setUtcTimeStamp(5142, date(w.start));
                if (w.end != null) g.setUtcTimeStamp(5143, date(w.end));
                g.setString(5141, w.type);
                g.setBoolean(5144, w.end != null);
                s.addGroup(g);
            }
            send(sid, s);
        }
    }

    private Message indicativeQuoteList() {
        Message l = newMessage(Tags.INDICATIVE_QUOTE_LIST);
        for (Market.IndicativeQuote q : market.indicative.values()) {
            Group g = new Group(5160, Tags.IQ_ID);
            g.setString(Tags.IQ_ID, String.valueOf(q.id));
            g.setString(Tags.IQ_SYMBOL, q.symbol);
            g.setString(5163, q.member);
            g.setDouble(5164, q.buyPrice);
            g.setDouble(5165, q.sellPrice);
            g.setString(5166, String.valueOf(q.buyVol));
            g.setString(5167, String.valueOf(q.sellVol));
            g.setString(5168, q.status);
            g.setUtcTimeStamp(5169, date(q.time));
            if (q.comment != null) g.setString(5170, q.comment);
            l.addGroup(g);
        }
        return l;
    }

    private void insertIndicative(Message m, String login, SessionID sid) throws FieldNotFound {
        Market.IndicativeQuote q = new Market.IndicativeQuote();
        q.symbol = str(m, Tags.IQ_SYMBOL);
        q.member = data.users.get(login).member;
        q.buyPrice = m.isSetField(Tags.IQ_BUY_PRICE) ? m.getDouble(Tags.IQ_BUY_PRICE) : 0;
        q.sellPrice = m.isSetField(Tags.IQ_SELL_PRICE) ? m.getDouble(Tags.IQ_SELL_PRICE) : 0;
        q.buyVol = m.isSetField(Tags.IQ_BUY_VOL) ? (long) m.getDouble(Tags.IQ_BUY_VOL) : 0;
        q.sellVol = m.isSetField(Tags.IQ_SELL_VOL) ? (long) m.getDouble(Tags.IQ_SELL_VOL) : 0;
        q.comment = str(m, Tags.IQ_COMMENT);
        if (q.symbol == null || market.addIndicative(q) == null) {
            Message rej = newMessage(Tags.INSERT_INDICATIVE_QUOTE);
            copyRef(m, rej, Tags.MSG_REF);
            rej.setString(Tags.IQ_STATUS, Tags.IQ_REJECTED);
            send(sid, rej);
        } else {
            broadcastIndicative();
        }
    }

    private void cancelIndicative(Message m, String login, SessionID sid) throws FieldNotFound {
        long id = m.isSetField(Tags.IQ_ID) ? (long) m.getDouble(Tags.IQ_ID) : -1;
        if (!market.cancelIndicative(id, data.users.get(login).member)) {
            Message rej = newMessage(Tags.INDICATIVE_QUOTE_CANCEL);
            copyRef(m, rej, Tags.MSG_REF);
            rej.setString(Tags.IQ_STATUS, Tags.IQ_REJECTED);
            send(sid, rej);
        } else {
            broadcastIndicative();
        }
    }

    private void broadcastIndicative() {
        Message l = indicativeQuoteList();
        for (SessionID sid : logins.keySet()) send(sid, copy(l));
    }

    /** Password change: the old password must be the user's; the new one is checked at the next logon. */
    private Message userResponse(Message req, String login) throws FieldNotFound {
        Message r = newMessage(Tags.USER_RESPONSE);
        copyRef(req, r, Tags.USER_REQUEST_ID);
        r.setString(553, login);
        ExchangeData.User u = data.users.get(login);
        String user = str(req, 553);
        String newPass = str(req, 925);
        boolean ok = (user == null || user.equals(login)) && u.password.equals(str(req, 554))
                && newPass != null && !newPass.isEmpty();
        if (ok) u.password = newPass;
        r.setInt(926, ok ? Tags.userStatus("PASS_CHANGED") : Tags.userStatus("PASS_INCORRECT"));
        System.out.println("Password change of " + login + (ok ? ": done" : ": refused"));
        return r;
    }

    // ---------------------------------------------------------------- operator pushes

    /** Sends an Email to the user's sessions (every session for "*"); the number of sessions reached. */
    public int sendEmail(String login, String subject, String text) {
        Message c = newMessage(Tags.EMAIL);
        c.setString(164, String.valueOf(++msgSeq));
        c.setChar(94, '0');
        c.setString(147, subject);
        Group line = new Group(33, 58);
        line.setString(58, text);
        c.addGroup(line);
        return sendToUser(login, c);
    }

    /** Sends a UserNotification with the status to the user's sessions (every session for "*"). */
    public int sendNotification(String login, int status, String text) {
        Message cb = newMessage(Tags.USER_NOTIFICATION);
        cb.setInt(926, status);
        if (text != null && !text.isEmpty()) cb.setString(58, text);
        return sendToUser(login, cb);
    }

    // ---------------------------------------------------------------- helpers

    private int sendToUser(String login, Message m) {
        int n = 0;
        for (Map.Entry<SessionID, String> e : logins.entrySet()) {
            if ("*".equals(login) || e.getValue().equals(login)) {
                send(e.getKey(), copy(m));
                n++;
            }
        }
        return n;
    }

    private static void send(SessionID sid, Message m) {
        Session s = Session.lookupSession(sid);
        if (s != null) s.send(m);
    }

    private Message newMessage(String type) {
        Message m = factory.create(Tags.BEGIN_STRING, type);
        if (!m.getHeader().isSetField(35)) m.getHeader().setString(35, type);
        return m;
    }

    private Message copy(Message m) {
        Message c = newMessage(msgType(m));
        c.setFields(m);
        c.setGroups(m);
        return c;
    }

    private static void copyRef(Message from, Message to, int tag) {
        String ref = str(from, tag);
        if (ref != null) to.setString(tag, ref);
    }

    private static long ref(Message m) {
        String r = str(m, Tags.REF);
        try {
            return r == null ? 0 : Long.parseLong(r);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String msgType(Message m) {
        return str(m.getHeader(), 35);
    }

    static String str(FieldMap m, int tag) {
        try {
            return m.isSetField(tag) ? m.getString(tag) : null;
        } catch (FieldNotFound e) {
            return null;
        }
    }

    private static Date date(LocalDateTime t) {
        return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** A calendar day for a date-only field (written as UTC). */
    private static Date day(LocalDate d) {
        return Date.from(d.atStartOfDay(ZoneOffset.UTC).toInstant());
    }

    private static double round(double v) {
        return Math.rint(v * 10000) / 10000;
    }

    /** The instrument's full name as the security list carries it: lower-case hex of its UTF-8 bytes. */
    private static String toHex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(java.nio.charset.StandardCharsets.UTF_8)) b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    /** Logins of the sessions logged in now. */
    List<String> loggedIn() {
        List<String> r = new ArrayList<>();
        for (Map.Entry<SessionID, String> e : new LinkedHashMap<>(logins).entrySet()) r.add(e.getValue() + " " + e.getKey());
        return r;
    }
}
