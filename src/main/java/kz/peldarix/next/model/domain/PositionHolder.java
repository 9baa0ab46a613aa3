package kz.peldarix.next.model.domain;

import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import kz.peldarix.next.utils.FilterHelper;

/**
 * Observable position of one account: an instrument (by security id) or money (by currency), with
 * the amounts from PositionReport and the deal statistics the positions table fills in.
 */
public class PositionHolder implements FilterHelper.Stringify {
    public static enum PosType {
        MONEY,
        INSTRUMENT
    }

    private final ObjectProperty<Integer> number = new SimpleObjectProperty<>();
    private final ObjectProperty<PosType> type = new SimpleObjectProperty<>();
    private final ObjectProperty<String> account = new SimpleObjectProperty<>();
    private final ObjectProperty<String> symbol = new SimpleObjectProperty<>();
    private boolean hasSymbol;
    private final ObjectProperty<String> extCode = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> current = new SimpleObjectProperty<>();
    private boolean hasCurrent;
    private final ObjectProperty<Double> blocked = new SimpleObjectProperty<>();
    private boolean hasBlocked;
    private final ObjectProperty<Double> planned = new SimpleObjectProperty<>();
    private boolean hasPlanned;
    private final ObjectProperty<Double> guarantee = new SimpleObjectProperty<>();
    private boolean hasGuarantee;
    private final ObjectProperty<Double> rating = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> totalBoth = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> totalSold = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> avgBuy = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> avgSell = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer> dealsQnt = new SimpleObjectProperty<>();
    private final ObjectProperty<Long> net = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> netVol = new SimpleObjectProperty<>();

    public Integer getNumber() {
        return number.get();
    }

    public ObjectProperty<Integer> numberProperty() {
        return number;
    }

    public void setNumber(int number) {
        this.number.set(number);
    }

    public PosType getType() {
        return type.get();
    }

    public ObjectProperty<PosType> typeProperty() {
        return type;
    }

    public void setType(PosType type) {
        this.type.set(type);
    }

    public String getAccount() {
        return account.get();
    }

    public ObjectProperty<String> accountProperty() {
        return account;
    }

    public void setAccount(String account) {
        this.account.set(account);
    }

    /**
     * The instrument symbol; for a money position its currency code.
     */
    public String getSymbol() {
        return symbol.get();
    }

    public ObjectProperty<String> symbolProperty() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol.set(symbol);
        this.hasSymbol = true;
    }

    public boolean hasSymbol() {
        return hasSymbol;
    }

    /**
     * Exchange code of the position: the security id (48) or the currency (15).
     */
    public String getExtCode() {
        return extCode.get();
    }

    public void setExtCode(String extCode) {
        this.extCode.set(extCode);
    }

    /**
     * 0 while unset; see hasCurrent().
     */
    public double getCurrent() {
        return current.get() == null ? 0d : current.get();
    }

    public ObjectProperty<Double> currentProperty() {
        return current;
    }

    public void setCurrent(double current) {
        this.current.set(current);
        this.hasCurrent = true;
    }

    public boolean hasCurrent() {
        return hasCurrent;
    }

    /**
     * 0 while unset; see hasBlocked().
     */
    public double getBlocked() {
        return blocked.get() == null ? 0d : blocked.get();
    }

    public ObjectProperty<Double> blockedProperty() {
        return blocked;
    }

    public void setBlocked(double blocked) {
        this.blocked.set(blocked);
        this.hasBlocked = true;
    }

    public boolean hasBlocked() {
        return hasBlocked;
    }

    public Double getPlanned() {
        return planned.get();
    }

    public ObjectProperty<Double> plannedProperty() {
        return planned;
    }

    public void setPlanned(double planned) {
        this.planned.set(planned);
        this.hasPlanned = true;
    }

    public boolean hasPlanned() {
        return hasPlanned;
    }

    public Double getGuarantee() {
        return guarantee.get();
    }

    public ObjectProperty<Double> guaranteeProperty() {
        return guarantee;
    }

    public void setGuarantee(double guarantee) {
        this.guarantee.set(guarantee);
        this.hasGuarantee = true;
    }

    public boolean hasGuarantee() {
        return hasGuarantee;
    }

    /**
     * Value of the position at the last price, in money.
     */
    public void setRating(double rating) {
        this.rating.set(rating);
    }

    public Double getTotalBoth() {
        return totalBoth.get();
    }

    public ObjectProperty<Double> totalBothProperty() {
        return totalBoth;
    }

    public void setTotalBoth(double totalBoth) {
        this.totalBoth.set(totalBoth);
    }

    public Double getTotalSold() {
        return totalSold.get();
    }

    public ObjectProperty<Double> totalSoldProperty() {
        return totalSold;
    }

    public void setTotalSold(double totalSold) {
        this.totalSold.set(totalSold);
    }

    public Double getAvgBuy() {
        return avgBuy.get();
    }

    public ObjectProperty<Double> avgBuyProperty() {
        return avgBuy;
    }

    public void setAvgBuy(double avgBuy) {
        this.avgBuy.set(avgBuy);
    }

    public Double getAvgSell() {
        return avgSell.get();
    }

    public ObjectProperty<Double> avgSellProperty() {
        return avgSell;
    }

    public void setAvgSell(double avgSell) {
        this.avgSell.set(avgSell);
    }

    public Integer getDealsQnt() {
        return dealsQnt.get();
    }

    public ObjectProperty<Integer> dealsQntProperty() {
        return dealsQnt;
    }

    public void setDealsQnt(int dealsQnt) {
        this.dealsQnt.set(dealsQnt);
    }

    public Long getNet() {
        return net.get();
    }

    public ObjectProperty<Long> netProperty() {
        return net;
    }

    public void setNet(long net) {
        this.net.set(net);
    }

    public Double getNetVol() {
        return netVol.get();
    }

    public ObjectProperty<Double> netVolProperty() {
        return netVol;
    }

    public void setNetVol(double netVol) {
        this.netVol.set(netVol);
    }

    private Long accId;

    /**
     * Numeric account id; reports carry the account by name only, so it stays null.
     */
    public Long getAccId() {
        return accId;
    }

    /**
     * Takes the amounts a later report of the same position carries (current, blocked, planned,
     * guarantee); amounts it lacks stay as they are. The deal statistics and the row number are
     * kept.
     */
    public void update(PositionHolder newPos) {
        if (newPos == null || newPos == this) {
            return;
        }
        if (newPos.hasCurrent()) setCurrent(newPos.getCurrent());
        if (newPos.hasBlocked()) setBlocked(newPos.getBlocked());
        if (newPos.hasPlanned()) setPlanned(newPos.getPlanned());
        if (newPos.hasGuarantee()) setGuarantee(newPos.getGuarantee());
        if (!hasSymbol() && newPos.hasSymbol()) setSymbol(newPos.getSymbol());
    }

    /**
     * Zeroes the deal statistics (bought, sold, averages, deal count, net and net volume), as at
     * the start of a new trading session.
     */
    public void clearStatistics() {
        setTotalBoth(0);
        setTotalSold(0);
        setAvgBuy(0);
        setAvgSell(0);
        setDealsQnt(0);
        setNet(0);
        setNetVol(0);
    }

    /**
     * Row text for the table filter: symbol, account, code, type (position.type.* in the
     * bundle's language) and amounts, each followed by ':'.
     */
    @Override
    public String getString(ResourceBundle bundle) {
        StringBuilder sb = new StringBuilder();
        sb.append(symbol.getValue()).append(":");
        sb.append(account.getValue()).append(":");
        sb.append(extCode.getValue()).append(":");
        PosType t = type.getValue();
        String key = t == null ? null : "position.type." + t.name();
        sb.append(key != null && bundle != null && bundle.containsKey(key) ? bundle.getString(key) : t).append(":");
        sb.append(current.getValue()).append(":");
        sb.append(blocked.getValue()).append(":");
        sb.append(planned.getValue()).append(":");
        return sb.toString();
    }

    /**
     * One position per account, kind and code: two holders for the same account and security
     * (or currency) are equal whatever their amounts, so a table finds the row of a new report by
     * indexOf.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PositionHolder)) {
            return false;
        }
        PositionHolder other = (PositionHolder) o;
        return Objects.equals(getAccount(), other.getAccount())
                && getType() == other.getType()
                && Objects.equals(getExtCode(), other.getExtCode());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getAccount(), getType(), getExtCode());
    }

    @Override
    public String toString() {
        return "Position " + account.getValue() + " " + type.getValue() + " " + extCode.getValue()
                + " current " + current.getValue() + " blocked " + blocked.getValue();
    }
}
