/*
 * Keeps one day position as JavaFX properties a view can bind to: it is filled from a report, then
 * merged into the held copy. Each amount setter also raises a has-flag, so update copies only the
 * amounts a later report set and leaves the rest. Identity rests on account, currency and the
 * settlement date cut to a calendar day in the system time zone. equals, hashCode and
 * isSamePosition all use that identity, and AccountHolder finds and replaces held entries through
 * them.
 */
package kz.peldarix.next.model.domain;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Observable money obligations of one account in one currency for one settlement day, from a
 * DayPositionReport: bought, sold, net and blocked amounts.
 */
public class DayPositionHolder {
    private final ObjectProperty<String> acc = new SimpleObjectProperty<>();
    private final ObjectProperty<String> memberName = new SimpleObjectProperty<>();
    private final ObjectProperty<String> currencyName = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> buyPos = new SimpleObjectProperty<>();
    /**
     * Raised by setBuyPos and never lowered, it tells a zero apart from an amount the report did
     * not carry, since the property itself starts out null; the other has-flags below work the
     * same way.
     */
    private boolean hasBuyPos;
    private final ObjectProperty<Double> sellPos = new SimpleObjectProperty<>();
    private boolean hasSellPos;
    private final ObjectProperty<Double> netPos = new SimpleObjectProperty<>();
    private boolean hasNetPos;
    private final ObjectProperty<Double> buyBlockedPos = new SimpleObjectProperty<>();
    private boolean hasBuyBlockedPos;
    private final ObjectProperty<Double> sellBlockedPos = new SimpleObjectProperty<>();
    private boolean hasSellBlockedPos;
    /**
     * No has-flag here, because the settlement date is part of the identity and update never
     * copies it, nor acc or currencyName.
     */
    private final ObjectProperty<Date> settlementPosDate = new SimpleObjectProperty<>();

    public String getAcc() {
        return acc.get();
    }

    public ObjectProperty<String> accProperty() {
        return acc;
    }

    public void setAcc(String acc) {
        this.acc.set(acc);
    }

    public String getMemberName() {
        return memberName.get();
    }

    public ObjectProperty<String> memberNameProperty() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName.set(memberName);
    }

    public String getCurrencyName() {
        return currencyName.get();
    }

    public ObjectProperty<String> currencyNameProperty() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName.set(currencyName);
    }

    /**
     * Boxed, so null until setBuyPos runs; the same holds for the other amount getters.
     */
    public Double getBuyPos() {
        return buyPos.get();
    }

    public ObjectProperty<Double> buyPosProperty() {
        return buyPos;
    }

    /**
     * The parameter is a primitive, so the amount can never be set back to null here, and a value
     * of 0.0 still raises the flag.
     */
    public void setBuyPos(double buyPos) {
        this.buyPos.set(buyPos);
        this.hasBuyPos = true;
    }

    public boolean hasBuyPos() {
        return hasBuyPos;
    }

    public Double getSellPos() {
        return sellPos.get();
    }

    public ObjectProperty<Double> sellPosProperty() {
        return sellPos;
    }

    public void setSellPos(double sellPos) {
        this.sellPos.set(sellPos);
        this.hasSellPos = true;
    }

    public boolean hasSellPos() {
        return hasSellPos;
    }

    public Double getNetPos() {
        return netPos.get();
    }

    public ObjectProperty<Double> netPosProperty() {
        return netPos;
    }

    public void setNetPos(double netPos) {
        this.netPos.set(netPos);
        this.hasNetPos = true;
    }

    public boolean hasNetPos() {
        return hasNetPos;
    }

    public Double getBuyBlockedPos() {
        return buyBlockedPos.get();
    }

    public ObjectProperty<Double> buyBlockedPosProperty() {
        return buyBlockedPos;
    }

    public void setBuyBlockedPos(double buyBlockedPos) {
        this.buyBlockedPos.set(buyBlockedPos);
        this.hasBuyBlockedPos = true;
    }

    public boolean hasBuyBlockedPos() {
        return hasBuyBlockedPos;
    }

    public Double getSellBlockedPos() {
        return sellBlockedPos.get();
    }

    public ObjectProperty<Double> sellBlockedPosProperty() {
        return sellBlockedPos;
    }

    public void setSellBlockedPos(double sellBlockedPos) {
        this.sellBlockedPos.set(sellBlockedPos);
        this.hasSellBlockedPos = true;
    }

    public boolean hasSellBlockedPos() {
        return hasSellBlockedPos;
    }

    /**
     * Day the obligations settle on.
     */
    public Date getSettlementPosDate() {
        return settlementPosDate.get();
    }

    public void setSettlementPosDate(Date settlementPosDate) {
        this.settlementPosDate.set(settlementPosDate);
    }

    /**
     * Takes the amounts and member name a later report of the same position carries; amounts it
     * lacks stay as they are.
     */
    public void update(DayPositionHolder newPos) {
        // There is nothing to merge from null, and merging a holder into itself would only rewrite
        // the same values.
        if (newPos == null || newPos == this) {
            return;
        }
        // The member name has no flag, so a null name is what counts as not carried.
        if (newPos.getMemberName() != null) setMemberName(newPos.getMemberName());
        // The flag guarantees getBuyPos is non-null, so unboxing into setBuyPos cannot throw.
        // Example: held buy 100 and net 40, then a report with only net 25 set, leaves buy at 100
        // and net at 25.
        if (newPos.hasBuyPos()) setBuyPos(newPos.getBuyPos());
        if (newPos.hasSellPos()) setSellPos(newPos.getSellPos());
        if (newPos.hasNetPos()) setNetPos(newPos.getNetPos());
        if (newPos.hasBuyBlockedPos()) setBuyBlockedPos(newPos.getBuyBlockedPos());
        if (newPos.hasSellBlockedPos()) setSellBlockedPos(newPos.getSellBlockedPos());
    }

    /**
     * True for the same account and currency with settlement on the same day, whatever the time
     * of day: the position a later report of the same obligations updates.
     */
    public boolean isSamePosition(String acc, String currencyName, Date settlementDate) {
        // Objects.equals lets null match null in each part. Example: settlement at 10:00 and at
        // 18:30 on the same local day give the same LocalDate, so both name one position.
        return Objects.equals(getAcc(), acc)
                && Objects.equals(getCurrencyName(), currencyName)
                && Objects.equals(toDay(getSettlementPosDate()), toDay(settlementDate));
    }

    private static LocalDate toDay(Date date) {
        // The day depends on the JVM time zone: an instant at 23:30 UTC falls on the next day in a
        // UTC+6 zone, so the same two dates may match in one zone and not in another.
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Equal for the same account, currency and settlement day (see isSamePosition), whatever the
     * amounts.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // This is also false for null.
        if (!(o instanceof DayPositionHolder)) {
            return false;
        }
        DayPositionHolder other = (DayPositionHolder) o;
        return isSamePosition(other.getAcc(), other.getCurrencyName(), other.getSettlementPosDate());
    }

    @Override
    public int hashCode() {
        // Hashes the day rather than the Date, so two equal holders with different times of day
        // still give the same hash, as the equals contract requires.
        return Objects.hash(getAcc(), getCurrencyName(), toDay(getSettlementPosDate()));
    }

    @Override
    public String toString() {
        // Shows the day rather than the time, and only the buy, sell and net amounts.
        return "DayPosition " + acc.getValue() + " " + currencyName.getValue() + " " + toDay(getSettlementPosDate())
                + " buy " + buyPos.getValue() + " sell " + sellPos.getValue() + " net " + netPos.getValue();
    }
}
