/*
 * Keeps one instrument session's figures as JavaFX object properties, each price or volume field
 * paired with a boolean flag that records whether its setter has ever run. Every setter takes a
 * primitive, stores it boxed in the property and raises that field's flag; no code here lowers a
 * flag or puts null back. Getters hand back the boxed value, which stays null until the first set,
 * so callers check the matching has-method before unboxing. The symbol and the session number
 * together form the key returned by getKey.
 */
package kz.peldarix.next.model.domain;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Statistics of one trading session of an instrument: deals, last price, open, close, high and low.
 * Keyed by symbol and session number.
 */
public class TradeSessionHolder implements Holder {
    /**
     * The symbol alone has no has-flag: it is null until setInstrSymbol runs, and the setter
     * accepts null, since it takes a String.
     */
    private final ObjectProperty<String> instrSymbol = new SimpleObjectProperty<>();
    /**
     * Boxed Long so an unset number reads as null; getKey then builds its text from that null.
     */
    private final ObjectProperty<Long> number = new SimpleObjectProperty<>();
    /**
     * Each has-flag starts false and only its own setter turns it true, so a field that was set to
     * 0 can be told apart from one that was never set, even though both may show nothing in a
     * table.
     */
    private boolean hasNumber;
    private final ObjectProperty<Double> dealsVolume = new SimpleObjectProperty<>();
    private boolean hasDealsVolume;
    /**
     * Unlike dealsQtyTotal, which is a Long, the count of deals is held as an Integer and its
     * setter takes an int.
     */
    private final ObjectProperty<Integer> dealQty = new SimpleObjectProperty<>();
    private boolean hasDealQty;
    private final ObjectProperty<Long> dealsQtyTotal = new SimpleObjectProperty<>();
    private boolean hasDealsQtyTotal;
    private final ObjectProperty<Double> lastPrice = new SimpleObjectProperty<>();
    private boolean hasLastPrice;
    private final ObjectProperty<Long> lastVol = new SimpleObjectProperty<>();
    private boolean hasLastVol;
    private final ObjectProperty<Double> deltaPrice = new SimpleObjectProperty<>();
    private boolean hasDeltaPrice;
    private final ObjectProperty<Double> avgPriceWeight = new SimpleObjectProperty<>();
    private boolean hasAvgPriceWeight;
    private final ObjectProperty<Double> openPrice = new SimpleObjectProperty<>();
    private boolean hasOpenPrice;
    private final ObjectProperty<Double> closePrice = new SimpleObjectProperty<>();
    private boolean hasClosePrice;
    private final ObjectProperty<Double> highPrice = new SimpleObjectProperty<>();
    private boolean hasHighPrice;
    private final ObjectProperty<Double> lowPrice = new SimpleObjectProperty<>();
    private boolean hasLowPrice;
    private final ObjectProperty<Long> openVolume = new SimpleObjectProperty<>();
    /**
     * The volume flags use the shorter "Vol" names (hasOpenVol, hasCloseVol, hasHighVol,
     * hasLowVol), while their properties and getters use "Volume"; go by these names when pairing
     * a getter with its check.
     */
    private boolean hasOpenVol;
    private final ObjectProperty<Long> closeVolume = new SimpleObjectProperty<>();
    private boolean hasCloseVol;
    private final ObjectProperty<Long> highVolume = new SimpleObjectProperty<>();
    private boolean hasHighVol;
    private final ObjectProperty<Long> lowVolume = new SimpleObjectProperty<>();
    private boolean hasLowVol;

    public String getInstrSymbol() {
        return instrSymbol.get();
    }

    public void setInstrSymbol(String instrSymbol) {
        this.instrSymbol.set(instrSymbol);
    }

    public Long getNumber() {
        return number.get();
    }

    /**
     * The primitive parameter means a caller cannot clear the number through this setter; once
     * hasNumber is true it stays true for the life of the holder.
     */
    public void setNumber(long number) {
        this.number.set(number);
        this.hasNumber = true;
    }

    public boolean hasNumber() {
        return hasNumber;
    }

    /**
     * Unboxing this result into a double before setDealsVolume has run throws
     * NullPointerException, because the property holds null; every boxed getter below behaves the
     * same way.
     */
    public Double getDealsVolume() {
        return dealsVolume.get();
    }

    public void setDealsVolume(double dealsVolume) {
        this.dealsVolume.set(dealsVolume);
        this.hasDealsVolume = true;
    }

    public boolean hasDealsVolume() {
        return hasDealsVolume;
    }

    public Integer getDealQty() {
        return dealQty.get();
    }

    public void setDealQty(int dealQty) {
        this.dealQty.set(dealQty);
        this.hasDealQty = true;
    }

    public boolean hasDealQty() {
        return hasDealQty;
    }

    public Long getDealsQtyTotal() {
        return dealsQtyTotal.get();
    }

    public void setDealsQtyTotal(long dealsQtyTotal) {
        this.dealsQtyTotal.set(dealsQtyTotal);
        this.hasDealsQtyTotal = true;
    }

    public boolean hasDealsQtyTotal() {
        return hasDealsQtyTotal;
    }

    public Double getLastPrice() {
        return lastPrice.get();
    }

    /**
     * Setting the same value twice still raises the flag and sets the property; ObjectProperty
     * tells its listeners only when the new value differs by equals, so bound cells do not refresh
     * on a repeat.
     */
    public void setLastPrice(double lastPrice) {
        this.lastPrice.set(lastPrice);
        this.hasLastPrice = true;
    }

    public boolean hasLastPrice() {
        return hasLastPrice;
    }

    public Long getLastVol() {
        return lastVol.get();
    }

    public void setLastVol(long lastVol) {
        this.lastVol.set(lastVol);
        this.hasLastVol = true;
    }

    public boolean hasLastVol() {
        return hasLastVol;
    }

    public Double getDeltaPrice() {
        return deltaPrice.get();
    }

    public void setDeltaPrice(double deltaPrice) {
        this.deltaPrice.set(deltaPrice);
        this.hasDeltaPrice = true;
    }

    public boolean hasDeltaPrice() {
        return hasDeltaPrice;
    }

    public Double getAvgPriceWeight() {
        return avgPriceWeight.get();
    }

    public void setAvgPriceWeight(double avgPriceWeight) {
        this.avgPriceWeight.set(avgPriceWeight);
        this.hasAvgPriceWeight = true;
    }

    public boolean hasAvgPriceWeight() {
        return hasAvgPriceWeight;
    }

    public Double getOpenPrice() {
        return openPrice.get();
    }

    public void setOpenPrice(double openPrice) {
        this.openPrice.set(openPrice);
        this.hasOpenPrice = true;
    }

    public boolean hasOpenPrice() {
        return hasOpenPrice;
    }

    public Double getClosePrice() {
        return closePrice.get();
    }

    public void setClosePrice(double closePrice) {
        this.closePrice.set(closePrice);
        this.hasClosePrice = true;
    }

    public boolean hasClosePrice() {
        return hasClosePrice;
    }

    public Double getHighPrice() {
        return highPrice.get();
    }

    public void setHighPrice(double highPrice) {
        this.highPrice.set(highPrice);
        this.hasHighPrice = true;
    }

    public boolean hasHighPrice() {
        return hasHighPrice;
    }

    public Double getLowPrice() {
        return lowPrice.get();
    }

    public void setLowPrice(double lowPrice) {
        this.lowPrice.set(lowPrice);
        this.hasLowPrice = true;
    }

    public boolean hasLowPrice() {
        return hasLowPrice;
    }

    public Long getOpenVolume() {
        return openVolume.get();
    }

    public void setOpenVolume(long openVolume) {
        this.openVolume.set(openVolume);
        this.hasOpenVol = true;
    }

    public boolean hasOpenVol() {
        return hasOpenVol;
    }

    public Long getCloseVolume() {
        return closeVolume.get();
    }

    public void setCloseVolume(long closeVolume) {
        this.closeVolume.set(closeVolume);
        this.hasCloseVol = true;
    }

    public boolean hasCloseVol() {
        return hasCloseVol;
    }

    public Long getHighVolume() {
        return highVolume.get();
    }

    public void setHighVolume(long highVolume) {
        this.highVolume.set(highVolume);
        this.hasHighVol = true;
    }

    public boolean hasHighVol() {
        return hasHighVol;
    }

    public Long getLowVolume() {
        return lowVolume.get();
    }

    public void setLowVolume(long lowVolume) {
        this.lowVolume.set(lowVolume);
        this.hasLowVol = true;
    }

    public boolean hasLowVol() {
        return hasLowVol;
    }

    /**
     * Symbol and session number joined by ':', e.g. "ABC:3", so that "ABC1" session 3 and "ABC"
     * session 13 stay apart.
     */
    @Override
    public String getKey() {
        // String concatenation turns a missing part into the text "null": symbol "ABC" with no
        // number gives "ABC:null", and a holder with neither part set gives "null:null", so two
        // holders that both lack those parts share one key.
        return getInstrSymbol() + ":" + getNumber();
    }
}
