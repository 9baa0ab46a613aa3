package kz.peldarix.stubs.exchange;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kz.peldarix.fix.OrdRejReason;
import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.Side;

/**
 * Stand-in for the exchange's FIX gateway: its trading core, with no FIX in it. Holds one order book
 * per instrument, matches orders by price and then time, keeps today's deals, and computes positions,
 * day positions, session statistics, candles, market-maker statistics and indicative quotes from the
 * starting data and what was traded. Every change is told to the {@link Listener}.
 */
public class Market {

    /** Order status (39) values. */
    public static final char NEW = OrderStatus.NEW.getValue(), PARTIALLY_FILLED = OrderStatus.PARTIALLY_FILLED.getValue(),
            FILLED = OrderStatus.FILLED.getValue(), CANCELED = OrderStatus.CANCELED.getValue(),
            REJECTED = OrderStatus.REJECTED.getValue();
    /** Reject reason (103) values. */
    public static final int UNKNOWN_SYMBOL = OrdRejReason.UNKNOWN_SYMBOL.getValue(),
            EXCHANGE_CLOSED = OrdRejReason.EXCHANGE_CLOSED.getValue(),
            ORDER_EXCEEDS_LIMIT = OrdRejReason.ORDER_EXCEEDS_LIMIT.getValue(),
            UNKNOWN_ORDER = OrdRejReason.UNKNOWN_ORDER.getValue(),
            INCORRECT_QUANTITY = OrdRejReason.INCORRECT_QUANTITY.getValue(),
            UNKNOWN_ACCOUNT = OrdRejReason.UNKNOWN_ACCOUNT.getValue(), OTHER = OrdRejReason.OTHER.getValue();
    public static final char BUY = Side.BUY.getValue(), SELL = Side.SELL.getValue();

    /** Who gets told of each change. */
    public interface Listener {
        /** An order was accepted, changed, filled, cancelled, or (reason >= 0) rejected. */
        void orderChanged(Order order, int rejectReason);

        /** A deal was made. */
        void dealDone(Deal deal);
    }

    /** An order, live or done. */
    public static class Order {
        String id;
        long ref;
        String user;
        String account;
        String symbol;
        char side;
        String type;
        double price;
        long qty;
        long leaves;
        char tif = '0';
        LocalDate expire;
        String comment;
        boolean mm;
        String collateral;
        long seq;
        LocalDateTime created;
        char status = NEW;
        String whoRemoved;
        LocalDateTime removed;
        int session;

        boolean isLive() {
            return status == NEW || status == PARTIALLY_FILLED;
        }
    }

    /** A deal between two orders (or, for the starting history, two accounts). */
    public static class Deal {
        String id;
        String symbol;
        double price;
        long qty;
        String buyOrder;
        String sellOrder;
        String buyUser;
        String sellUser;
        String buyAcc;
        String sellAcc;
        LocalDateTime time;
        LocalDate settlDate;
        int session;
        /** Leaves qty of the buy and the sell order right after the deal. */
        long buyLeaves;
        long sellLeaves;
    }

    /** An indicative (non-binding) quote of a member. */
    public static class IndicativeQuote {
        long id;
        String symbol;
        String member;
        double buyPrice;
        double sellPrice;
        long buyVol;
        long sellVol;
        String status;
        LocalDateTime time;
        String comment;
    }

    /** A market-maker obligation breach, open until its condition ends. */
    public static class Warning {
        String symbol;
        String type;
        LocalDateTime start;
        LocalDateTime end;
    }

    final ExchangeData data;
    private final Listener listener;
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<Deal> deals = new ArrayList<>();
    final Map<Long, IndicativeQuote> indicative = new LinkedHashMap<>();
    /** member + "|" + symbol -> warnings, open and closed. */
    final Map<String, List<Warning>> warnings = new LinkedHashMap<>();
    /** Book levels last published per symbol: price -> qty, bids and offers. */
    private final Map<String, Map<Double, Long>[]> published = new LinkedHashMap<>();
    private long orderSeq;
    private long dealSeq;
    private long quoteSeq;

    public Market(ExchangeData data, Listener listener) {
        this.data = data;
        this.listener = listener;
        long now = System.currentTimeMillis() / 1000 % 100000;
        orderSeq = now * 1000;
        dealSeq = now * 1000;
        for (String symbol : data.instruments.keySet()) checkObligations(symbol);
    }

    // ---------------------------------------------------------------- orders

    /** Checks the order, books it and matches it. */
    public synchronized void newOrder(Order o) {
        o.id = String.valueOf(++orderSeq);
        o.created = LocalDateTime.now();
        o.leaves = o.qty;
        ExchangeData.Instr instr = data.instruments.get(o.symbol);
        ExchangeData.User user = data.users.get(o.user);
        if (instr != null) o.session = instr.session;
        int reason = instr == null ? UNKNOWN_SYMBOL
                : user == null || !user.accounts.containsKey(o.account) ? UNKNOWN_ACCOUNT
                : instr.stopped ? EXCHANGE_CLOSED
                : !instr.orderTypes.contains(o.type) && !("AUTO_REPO".equals(o.type) && instr.orderTypes.contains("REPO"))
                        ? OTHER
                : o.mm && !isMarketMaker(user, o.symbol) ? OTHER
                : o.qty <= 0 || o.qty < instr.minQty || o.qty > instr.maxQty || o.qty % Math.max(1, instr.lot) != 0
                        ? INCORRECT_QUANTITY
                : !"MARKET".equals(o.type) && (o.price <= 0 || !onStep(o.price, instr.priceStep)) ? OTHER
                : !covered(o, instr) ? ORDER_EXCEEDS_LIMIT : -1;
        if (reason >= 0) {
            o.status = REJECTED;
            o.leaves = 0;
            listener.orderChanged(o, reason);
            return;
        }
        o.seq = orderSeq;
        orders.put(o.id, o);
        listener.orderChanged(o, -1);
        match(o, instr);
    }

    /**
     * A market maker's double order: a buy and a sell around the centre price, spread apart. The centre is
     * today's last deal price (price type 1), today's average price (2) or the order's price (3); with no
     * deal today there is no such centre, and both legs are rejected by their price of 0.
     */
    public synchronized void newDoubleOrder(Order o, double spread, int priceType) {
        double centre = o.price;
        SessionStats st = stats(o.symbol);
        if (priceType == 1) centre = st.last;
        if (priceType == 2) centre = st.avg;
        ExchangeData.Instr instr = data.instruments.get(o.symbol);
        double step = instr != null && instr.priceStep > 0 ? instr.priceStep : 0.01;
        double half = Math.round(spread / 2 / step) * step;
        Order sell = copy(o);
        o.side = BUY;
        o.price = centre > 0 ? round(centre - half, step) : 0;
        sell.side = SELL;
        sell.price = centre > 0 ? round(centre + half, step) : 0;
        newOrder(o);
        newOrder(sell);
    }

    /** Cancels a live order of the user; an unknown or done order is rejected. */
    public synchronized void cancel(String orderId, long ref, String user) {
        Order o = orders.get(orderId);
        if (o == null || !o.isLive() || !canTouch(user, o)) {
            listener.orderChanged(unknown(orderId, ref, user, o), UNKNOWN_ORDER);
            return;
        }
        o.ref = ref;
        o.status = CANCELED;
        o.whoRemoved = user;
        o.removed = LocalDateTime.now();
        listener.orderChanged(o, -1);
    }

    /** Changes the price or the quantity of a live order; a new price or a larger quantity loses its time priority. */
    public synchronized void replace(String orderId, long ref, String user, Double price, Long qty) {
        Order o = orders.get(orderId);
        ExchangeData.Instr instr = o == null ? null : data.instruments.get(o.symbol);
        if (o == null || !o.isLive() || !canTouch(user, o)) {
            listener.orderChanged(unknown(orderId, ref, user, o), UNKNOWN_ORDER);
            return;
        }
        long filled = o.qty - o.leaves;
        Order probe = copy(o);
        if (price != null) probe.price = price;
        if (qty != null) {
            probe.qty = qty;
            probe.leaves = qty - filled;
        }
        int reason = instr.stopped ? EXCHANGE_CLOSED
                : probe.leaves <= 0 || probe.qty < instr.minQty || probe.qty > instr.maxQty
                        || probe.qty % Math.max(1, instr.lot) != 0 ? INCORRECT_QUANTITY
                : probe.price <= 0 || !onStep(probe.price, instr.priceStep) ? OTHER
                : !covered(probe, instr, o) ? ORDER_EXCEEDS_LIMIT : -1;
        if (reason >= 0) {
            Order rej = copy(o);
            rej.ref = ref;
            rej.status = REJECTED;
            listener.orderChanged(rej, reason);
            return;
        }
        boolean losesPriority = probe.price != o.price || probe.leaves > o.leaves;
        o.ref = ref;
        o.price = probe.price;
        o.qty = probe.qty;
        o.leaves = probe.leaves;
        o.status = filled > 0 ? PARTIALLY_FILLED : NEW;
        if (losesPriority) o.seq = ++orderSeq;
        listener.orderChanged(o, -1);
        match(o, instr);
    }

    private void match(Order o, ExchangeData.Instr instr) {
        while (o.leaves > 0) {
            Order best = best(o.symbol, o.side == BUY ? SELL : BUY);
            if (best == null) break;
            boolean market = "MARKET".equals(o.type);
            if (!market && (o.side == BUY ? best.price > o.price + 1e-9 : best.price < o.price - 1e-9)) break;
            long q = Math.min(o.leaves, best.leaves);
            o.leaves -= q;
            best.leaves -= q;
            best.status = best.leaves == 0 ? FILLED : PARTIALLY_FILLED;
            o.status = o.leaves == 0 ? FILLED : PARTIALLY_FILLED;
            Order buy = o.side == BUY ? o : best;
            Order sell = o.side == BUY ? best : o;
            Deal d = new Deal();
            d.id = String.valueOf(++dealSeq);
            d.symbol = o.symbol;
            d.price = best.price;
            d.qty = q;
            d.buyOrder = buy.id;
            d.sellOrder = sell.id;
            d.buyUser = buy.user;
            d.sellUser = sell.user;
            d.buyAcc = buy.account;
            d.sellAcc = sell.account;
            d.time = LocalDateTime.now();
            d.session = instr.session;
            d.settlDate = data.addWorkDays(d.time.toLocalDate(), instr.settleDays, instr.currency);
            d.buyLeaves = buy.leaves;
            d.sellLeaves = sell.leaves;
            deals.add(d);
            listener.dealDone(d);
            listener.orderChanged(best, -1);
            listener.orderChanged(o, -1);
        }
        if (o.leaves > 0 && "MARKET".equals(o.type)) {
            o.status = CANCELED;
            o.whoRemoved = "SYSTEM";
            o.removed = LocalDateTime.now();
            listener.orderChanged(o, -1);
        }
    }

    private Order best(String symbol, char side) {
        Order best = null;
        for (Order o : orders.values()) {
            if (!o.isLive() || o.side != side || !o.symbol.equals(symbol) || "MARKET".equals(o.type)) continue;
            if (best == null || (side == BUY ? o.price > best.price : o.price < best.price)
                    || (o.price == best.price && o.seq < best.seq)) {
                best = o;
            }
        }
        return best;
    }

    /** Whether the account holds the money (buy) or the securities (sell) for this order and its other live orders. */
    private boolean covered(Order o, ExchangeData.Instr instr) {
        return covered(o, instr, null);
    }

    private boolean covered(Order o, ExchangeData.Instr instr, Order replaced) {
        if (o.mm || isRepo(instr) || "MARKET".equals(o.type)) return true;
        double[] pos = position(o.account, o.side == BUY ? instr.currency : o.symbol, replaced);
        double free = pos[0] - (o.side == BUY ? pos[2] : pos[1]);
        double need = o.side == BUY ? o.price * o.leaves : o.leaves;
        return need <= free + 1e-6;
    }

    private boolean isMarketMaker(ExchangeData.User user, String symbol) {
        if (!user.marketMaker) return false;
        for (ExchangeData.Obligation ob : data.obligations) {
            if (ob.member.equals(user.member) && ob.symbol.equals(symbol)) return true;
        }
        return false;
    }

    private boolean canTouch(String user, Order o) {
        ExchangeData.User u = data.users.get(user);
        return u != null && u.accounts.containsKey(o.account);
    }

    /** The reject, for the user who asked, of a cancel or replace of an order that is gone or not theirs. */
    private Order unknown(String orderId, long ref, String user, Order known) {
        Order o = known != null && canTouch(user, known) ? copy(known) : new Order();
        o.id = orderId;
        o.ref = ref;
        o.user = user;
        o.status = REJECTED;
        return o;
    }

    private static Order copy(Order o) {
        Order c = new Order();
        c.id = o.id; c.ref = o.ref; c.user = o.user; c.account = o.account; c.symbol = o.symbol; c.side = o.side;
        c.type = o.type; c.price = o.price; c.qty = o.qty; c.leaves = o.leaves; c.tif = o.tif; c.expire = o.expire;
        c.comment = o.comment; c.mm = o.mm; c.collateral = o.collateral; c.seq = o.seq; c.created = o.created;
        c.status = o.status; c.session = o.session;
        return c;
    }

    private static boolean onStep(double price, double step) {
        if (step <= 0) return true;
        double k = price / step;
        return Math.abs(k - Math.rint(k)) < 1e-6;
    }

    private static double round(double price, double step) {
        return Math.rint(price / step) * step;
    }

    static boolean isRepo(ExchangeData.Instr instr) {
        return instr.orderTypes.contains("REPO");
    }

    // ---------------------------------------------------------------- what a user sees

    /** Live orders of the user's accounts. */
    public synchronized List<Order> openOrders(String user) {
        List<Order> r = new ArrayList<>();
        for (Order o : orders.values()) if (o.isLive() && canTouch(user, o)) r.add(o);
        return r;
    }

    /** Today's deals and, when from is given, the starting history in [from, till], of the user's accounts. */
    public synchronized List<Deal> deals(String user, LocalDateTime from, LocalDateTime till) {
        ExchangeData.User u = data.users.get(user);
        List<Deal> all = new ArrayList<>();
        if (from != null) all.addAll(data.history);
        all.addAll(deals);
        List<Deal> r = new ArrayList<>();
        for (Deal d : all) {
            if (u == null || !(u.accounts.containsKey(d.buyAcc) || u.accounts.containsKey(d.sellAcc))) continue;
            if (from != null && (d.time.isBefore(from) || d.time.isAfter(till))) continue;
            r.add(d);
        }
        return r;
    }

    /** Codes (symbols and currencies) the account has or had a position in today. */
    public synchronized List<String> positionCodes(String account) {
        List<String> codes = new ArrayList<>(data.startPositions.getOrDefault(account, new LinkedHashMap<>()).keySet());
        for (Order o : orders.values()) {
            if (!o.account.equals(account)) continue;
            ExchangeData.Instr instr = data.instruments.get(o.symbol);
            if (isRepo(instr)) continue;
            if (!codes.contains(o.symbol)) codes.add(o.symbol);
            if (!codes.contains(instr.currency)) codes.add(instr.currency);
        }
        return codes;
    }

    /** {current, planned sell (blocked), planned buy} of the account in a symbol or a currency. */
    public synchronized double[] position(String account, String code) {
        return position(account, code, null);
    }

    private double[] position(String account, String code, Order skip) {
        double current = data.startPositions.getOrDefault(account, new LinkedHashMap<>()).getOrDefault(code, 0d);
        boolean money = !data.instruments.containsKey(code);
        for (Deal d : deals) {
            ExchangeData.Instr instr = data.instruments.get(d.symbol);
            if (isRepo(instr)) continue;
            double amount = money ? (instr.currency.equals(code) ? d.price * d.qty : 0) : (d.symbol.equals(code) ? d.qty : 0);
            if (account.equals(d.buyAcc)) current += money ? -amount : amount;
            if (account.equals(d.sellAcc)) current += money ? amount : -amount;
        }
        double sell = 0, buy = 0;
        for (Order o : orders.values()) {
            if (o == skip || !o.isLive() || !o.account.equals(account) || o.mm) continue;
            ExchangeData.Instr instr = data.instruments.get(o.symbol);
            if (isRepo(instr) || "MARKET".equals(o.type)) continue;
            if (money && instr.currency.equals(code) && o.side == BUY) buy += o.price * o.leaves;
            if (!money && o.symbol.equals(code)) {
                if (o.side == SELL) sell += o.leaves;
                else buy += o.leaves;
            }
        }
        return new double[] {current, sell, buy};
    }

    /**
     * Day positions of the account: currency -> settlement date -> {buy, sell, net, buy blocked, sell blocked},
     * amounts of money bought and sold today and held by live orders.
     */
    public synchronized Map<String, TreeMap<LocalDate, double[]>> dayPositions(String account) {
        Map<String, TreeMap<LocalDate, double[]>> r = new LinkedHashMap<>();
        for (Deal d : deals) {
            ExchangeData.Instr instr = data.instruments.get(d.symbol);
            double[] p = null;
            if (account.equals(d.buyAcc) || account.equals(d.sellAcc)) {
                p = r.computeIfAbsent(instr.currency, k -> new TreeMap<>()).computeIfAbsent(d.settlDate, k -> new double[5]);
            }
            if (account.equals(d.buyAcc)) p[0] += d.price * d.qty;
            if (account.equals(d.sellAcc)) p[1] += d.price * d.qty;
        }
        for (Order o : orders.values()) {
            if (!o.isLive() || !o.account.equals(account) || "MARKET".equals(o.type)) continue;
            ExchangeData.Instr instr = data.instruments.get(o.symbol);
            LocalDate settl = data.addWorkDays(LocalDate.now(), instr.settleDays, instr.currency);
            double[] p = r.computeIfAbsent(instr.currency, k -> new TreeMap<>()).computeIfAbsent(settl, k -> new double[5]);
            p[o.side == BUY ? 3 : 4] += o.price * o.leaves;
        }
        for (TreeMap<LocalDate, double[]> byDate : r.values()) {
            for (double[] p : byDate.values()) p[2] = p[1] - p[0];
        }
        return r;
    }

    // ---------------------------------------------------------------- market data

    /** Today's trading figures of one instrument. */
    public static class SessionStats {
        int count;
        long qtyTotal;
        double volume;
        double last;
        long lastQty;
        double open, high, low;
        long openQty, highQty, lowQty;
        double avg;
        double prevAvg;
        Deal lastDeal;
        Deal lastBeforeToday;
        int orders;
        int membersDeals;
        int membersOrders;
    }

    public synchronized SessionStats stats(String symbol) {
        SessionStats s = new SessionStats();
        List<String> dealMembers = new ArrayList<>();
        for (Deal d : deals) {
            if (!d.symbol.equals(symbol)) continue;
            if (s.count == 0) {
                s.open = d.price; s.openQty = d.qty; s.high = d.price; s.highQty = d.qty; s.low = d.price; s.lowQty = d.qty;
            }
            if (d.price > s.high) { s.high = d.price; s.highQty = d.qty; }
            if (d.price < s.low) { s.low = d.price; s.lowQty = d.qty; }
            s.count++;
            s.qtyTotal += d.qty;
            s.volume += d.price * d.qty;
            s.last = d.price;
            s.lastQty = d.qty;
            s.lastDeal = d;
            for (String u : new String[] {d.buyUser, d.sellUser}) if (u != null && !dealMembers.contains(u)) dealMembers.add(u);
        }
        s.avg = s.qtyTotal > 0 ? s.volume / s.qtyTotal : 0;
        s.membersDeals = dealMembers.size();
        List<String> orderMembers = new ArrayList<>();
        for (Order o : orders.values()) {
            if (!o.symbol.equals(symbol) || !o.isLive()) continue;
            s.orders++;
            if (!orderMembers.contains(o.user)) orderMembers.add(o.user);
        }
        s.membersOrders = orderMembers.size();
        double v = 0;
        long q = 0;
        LocalDate lastDay = null;
        for (Deal d : data.history) {
            if (!d.symbol.equals(symbol)) continue;
            if (s.lastBeforeToday == null || !d.time.isBefore(s.lastBeforeToday.time)) s.lastBeforeToday = d;
        }
        if (s.lastBeforeToday != null) lastDay = s.lastBeforeToday.time.toLocalDate();
        for (Deal d : data.history) {
            if (d.symbol.equals(symbol) && d.time.toLocalDate().equals(lastDay)) {
                v += d.price * d.qty;
                q += d.qty;
            }
        }
        s.prevAvg = q > 0 ? v / q : data.instruments.get(symbol).prevClose;
        return s;
    }

    /** Aggregated book: {bids price -> qty, offers price -> qty}. */
    @SuppressWarnings("unchecked")
    public synchronized Map<Double, Long>[] levels(String symbol) {
        Map<Double, Long>[] r = new Map[] {new TreeMap<Double, Long>(Comparator.reverseOrder()), new TreeMap<Double, Long>()};
        for (Order o : orders.values()) {
            if (!o.isLive() || !o.symbol.equals(symbol) || "MARKET".equals(o.type)) continue;
            r[o.side == BUY ? 0 : 1].merge(o.price, o.leaves, Long::sum);
        }
        return r;
    }

    /** Levels changed since the last call for the symbol (qty 0 = level gone); marks them published. */
    @SuppressWarnings("unchecked")
    public synchronized Map<Double, Long>[] bookChanges(String symbol) {
        Map<Double, Long>[] now = levels(symbol);
        Map<Double, Long>[] before = published.getOrDefault(symbol, new Map[] {new TreeMap<>(), new TreeMap<>()});
        Map<Double, Long>[] diff = new Map[] {new TreeMap<Double, Long>(Comparator.reverseOrder()), new TreeMap<Double, Long>()};
        for (int s = 0; s < 2; s++) {
            for (Map.Entry<Double, Long> e : now[s].entrySet()) {
                if (!e.getValue().equals(before[s].get(e.getKey()))) diff[s].put(e.getKey(), e.getValue());
            }
            for (Double p : before[s].keySet()) if (!now[s].containsKey(p)) diff[s].put(p, 0L);
        }
        published.put(symbol, now);
        return diff;
    }

    /** Daily candles {open, max, min, close, volume} from the starting history and today's deals. */
    public synchronized TreeMap<LocalDate, double[]> candles(String symbol) {
        TreeMap<LocalDate, double[]> r = new TreeMap<>();
        List<Deal> all = new ArrayList<>(data.history);
        all.addAll(deals);
        all.sort(Comparator.comparing(d -> d.time));
        for (Deal d : all) {
            if (!d.symbol.equals(symbol)) continue;
            double[] c = r.get(d.time.toLocalDate());
            if (c == null) r.put(d.time.toLocalDate(), new double[] {d.price, d.price, d.price, d.price, d.qty});
            else {
                c[1] = Math.max(c[1], d.price);
                c[2] = Math.min(c[2], d.price);
                c[3] = d.price;
                c[4] += d.qty;
            }
        }
        return r;
    }

    // ---------------------------------------------------------------- market makers

    /** The member's best live MM quotes: {buy price, buy qty, sell price, sell qty} (0 = none). */
    public synchronized double[] mmQuotes(String member, String symbol) {
        double[] r = new double[4];
        for (Order o : orders.values()) {
            if (!o.isLive() || !o.mm || !o.symbol.equals(symbol)) continue;
            ExchangeData.User u = data.users.get(o.user);
            if (u == null || !member.equals(u.member)) continue;
            int k = o.side == BUY ? 0 : 2;
            if (r[k] == 0 || (o.side == BUY ? o.price > r[k] : o.price < r[k])) {
                r[k] = o.price;
                r[k + 1] = o.leaves;
            } else if (o.price == r[k]) {
                r[k + 1] += o.leaves;
            }
        }
        return r;
    }

    /** Opens and closes the obligation breaches of every market maker on the symbol. */
    public synchronized void checkObligations(String symbol) {
        for (ExchangeData.Obligation ob : data.obligations) {
            if (!ob.symbol.equals(symbol)) continue;
            double[] q = mmQuotes(ob.member, symbol);
            boolean twoSided = q[0] > 0 && q[2] > 0;
            double spread = q[2] - q[0];
            setWarning(ob, "no_quotes", !twoSided);
            setWarning(ob, "spread", twoSided && (spread > ob.maxSpread + 1e-9 || spread / q[0] * 100 > ob.maxSpreadPercent + 1e-9));
            setWarning(ob, "volume", twoSided && (Math.min(q[1], q[3]) < ob.minQty
                    || Math.min(q[0] * q[1], q[2] * q[3]) < ob.minVol));
        }
    }

    private void setWarning(ExchangeData.Obligation ob, String type, boolean on) {
        List<Warning> list = warnings.computeIfAbsent(ob.member + "|" + ob.symbol, k -> new ArrayList<>());
        Warning open = null;
        for (Warning w : list) if (w.type.equals(type) && w.end == null) open = w;
        if (on && open == null) {
            Warning w = new Warning();
            w.symbol = ob.symbol;
            w.type = type;
            w.start = LocalDateTime.now();
            list.add(w);
        } else if (!on && open != null) {
            open.end = LocalDateTime.now();
        }
    }

    // ---------------------------------------------------------------- indicative quotes

    /** Adds the member's quote; an earlier active one of the member on the symbol goes inactive. Null when refused. */
    public synchronized IndicativeQuote addIndicative(IndicativeQuote q) {
        if (!data.instruments.containsKey(q.symbol) || q.buyPrice <= 0 || q.sellPrice < q.buyPrice
                || q.buyVol < 0 || q.sellVol < 0) {
            return null;
        }
        for (IndicativeQuote old : indicative.values()) {
            if (old.member.equals(q.member) && old.symbol.equals(q.symbol)) old.status = "NON_ACTIVE_QUOTE";
        }
        q.id = ++quoteSeq;
        q.status = "ACTIVE_QUOTE";
        q.time = LocalDateTime.now();
        indicative.put(q.id, q);
        return q;
    }

    /** Withdraws the member's quote; false when it is not the member's active quote. */
    public synchronized boolean cancelIndicative(long id, String member) {
        IndicativeQuote q = indicative.get(id);
        if (q == null || !q.member.equals(member) || !"ACTIVE_QUOTE".equals(q.status)) return false;
        q.status = "NON_ACTIVE_QUOTE";
        q.time = LocalDateTime.now();
        return true;
    }
}
