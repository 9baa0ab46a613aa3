package kz.peldarix.next.model.domain;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import kz.peldarix.fix.Product;

/**
 * A trading account with its instrument positions (by symbol), money positions (by currency) and
 * day positions (by account, currency and settlement day). Keyed and ordered by name. Each
 * PositionReport or DayPositionReport is parsed into a new holder with what it carries, and
 * update() merges that into the held one, so the lists grow to one entry per position. The lists
 * are safe to read while the FIX thread merges.
 */
public class AccountHolder implements Holder, Comparable<AccountHolder> {
    private final ObjectProperty<String> name = new SimpleObjectProperty<>();
    private final ObjectProperty<Product> marketType = new SimpleObjectProperty<>();
    private boolean hasMarketType;
    private final List<PositionHolder> positions = new CopyOnWriteArrayList<>();
    private final List<PositionHolder> moneyPositions = new CopyOnWriteArrayList<>();
    private final List<DayPositionHolder> dayPositions = new CopyOnWriteArrayList<>();

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public Product getMarketType() {
        return marketType.get();
    }

    public void setMarketType(Product marketType) {
        this.marketType.set(marketType);
        this.hasMarketType = true;
    }

    public boolean hasMarketType() {
        return hasMarketType;
    }

    /**
     * The instrument position with this symbol, or null.
     */
    public PositionHolder getPosition(String symbol) {
        return find(positions, symbol);
    }

    /**
     * Adds the position, or puts it in place of the held one with the same symbol.
     */
    public void addPosition(PositionHolder position) {
        put(positions, position);
    }

    public List<PositionHolder> getPositions() {
        return positions;
    }

    /**
     * The money position in this currency, e.g. "KZT", or null.
     */
    public PositionHolder getMoneyPosition(String currency) {
        return find(moneyPositions, currency);
    }

    /**
     * Adds the money position, or puts it in place of the held one in the same currency.
     */
    public void addMoneyPosition(PositionHolder position) {
        put(moneyPositions, position);
    }

    public List<PositionHolder> getMoneyPositions() {
        return moneyPositions;
    }

    /**
     * The day position of the account in the currency that settles on the day of settlementDate,
     * or null.
     */
    public DayPositionHolder getDayPosition(String acc, String currency, Date settlementDate) {
        for (DayPositionHolder dp : dayPositions) {
            if (dp.isSamePosition(acc, currency, settlementDate)) {
                return dp;
            }
        }
        return null;
    }

    /**
     * Adds the day position, or puts it in place of the held one for the same account, currency
     * and day.
     */
    public void addDayPosition(DayPositionHolder dayPosition) {
        synchronized (dayPositions) {
            int idx = dayPositions.indexOf(dayPosition);
            if (idx >= 0) {
                dayPositions.set(idx, dayPosition);
            } else {
                dayPositions.add(dayPosition);
            }
        }
    }

    public List<DayPositionHolder> getDayPositions() {
        return dayPositions;
    }

    /**
     * Merges a newer report of this account: the market type if it has one; each position, money
     * position and day position it carries updates the held one with the same symbol (currency;
     * account, currency and day) in place, and one not held yet is added. Nothing held is
     * removed.
     */
    public void update(AccountHolder newAcc) {
        if (newAcc == null || newAcc == this) {
            return;
        }
        if (newAcc.hasMarketType()) {
            setMarketType(newAcc.getMarketType());
        }
        for (PositionHolder p : newAcc.getPositions()) {
            PositionHolder old = getPosition(p.getSymbol());
            if (old != null) {
                old.update(p);
            } else {
                addPosition(p);
            }
        }
        for (PositionHolder p : newAcc.getMoneyPositions()) {
            PositionHolder old = getMoneyPosition(p.getSymbol());
            if (old != null) {
                old.update(p);
            } else {
                addMoneyPosition(p);
            }
        }
        for (DayPositionHolder dp : newAcc.getDayPositions()) {
            DayPositionHolder old = getDayPosition(dp.getAcc(), dp.getCurrencyName(), dp.getSettlementPosDate());
            if (old != null) {
                old.update(dp);
            } else {
                addDayPosition(dp);
            }
        }
    }

    private static PositionHolder find(List<PositionHolder> list, String symbol) {
        if (symbol == null) {
            return null;
        }
        for (PositionHolder p : list) {
            if (symbol.equals(p.getSymbol())) {
                return p;
            }
        }
        return null;
    }

    private static void put(List<PositionHolder> list, PositionHolder position) {
        synchronized (list) {
            String symbol = position.getSymbol();
            for (int i = 0; symbol != null && i < list.size(); i++) {
                if (symbol.equals(list.get(i).getSymbol())) {
                    if (list.get(i) != position) {
                        list.set(i, position);
                    }
                    return;
                }
            }
            list.add(position);
        }
    }

    /**
     * By name; an account without a name comes first.
     */
    @Override
    public int compareTo(AccountHolder other) {
        String n1 = getName();
        String n2 = other.getName();
        if (n1 == null || n2 == null) {
            return n1 == null ? (n2 == null ? 0 : -1) : 1;
        }
        return n1.compareTo(n2);
    }

    /**
     * The account name; null until setName.
     */
    @Override
    public String getKey() {
        return getName();
    }

    @Override
    public String toString() {
        return getName();
    }
}
