/*
 * Holds one instrument's market-maker statistics as JavaFX object properties, most paired with a
 * has-flag that the setter raises so an absent value is told apart from zero. The warnings list is
 * held as the property value it was given. getKey returns the instrument symbol.
 */
package kz.peldarix.next.model.domain;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * A market maker's current statistics on one instrument (its best quotes, spread, fouls), answered
 * to an MMStatRequest. Keyed by the instrument symbol.
 */
public class MMStatHolder implements Holder {
    private final ObjectProperty<String> instrSymbol = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> buyPrice = new SimpleObjectProperty<>();
    /**
     * Raised by setBuyPrice and never lowered; every has-flag in this class follows the same
     * pattern.
     */
    private boolean hasBuyPrice;
    private final ObjectProperty<Double> sellPrice = new SimpleObjectProperty<>();
    private boolean hasSellPrice;
    private final ObjectProperty<Double> buyVol = new SimpleObjectProperty<>();
    private boolean hasBuyVol;
    private final ObjectProperty<Double> sellVol = new SimpleObjectProperty<>();
    private boolean hasSellVol;
    private final ObjectProperty<Long> buyQty = new SimpleObjectProperty<>();
    private final ObjectProperty<Long> sellQty = new SimpleObjectProperty<>();
    /**
     * The spread is stored as supplied; nothing here derives it from the buy and sell prices.
     */
    private final ObjectProperty<Double> spread = new SimpleObjectProperty<>();
    private boolean hasSpread;
    private final ObjectProperty<Double> spreadPerc = new SimpleObjectProperty<>();
    private boolean hasSpreadPerc;
    /**
     * The property holds the list reference passed to setMmWarnings, so later changes to that list
     * show through getMmWarnings.
     */
    private final ObjectProperty<List<MMWarningHolder>> mmWarnings = new SimpleObjectProperty<>();
    private boolean hasMmWarnings;

    public String getInstrSymbol() {
        return instrSymbol.get();
    }

    public void setInstrSymbol(String instrSymbol) {
        this.instrSymbol.set(instrSymbol);
    }

    /**
     * Null until setBuyPrice runs; test hasBuyPrice() before unboxing to double.
     */
    public Double getBuyPrice() {
        return buyPrice.get();
    }

    public void setBuyPrice(double buyPrice) {
        this.buyPrice.set(buyPrice);
        this.hasBuyPrice = true;
    }

    public boolean hasBuyPrice() {
        return hasBuyPrice;
    }

    public Double getSellPrice() {
        return sellPrice.get();
    }

    public void setSellPrice(double sellPrice) {
        this.sellPrice.set(sellPrice);
        this.hasSellPrice = true;
    }

    public boolean hasSellPrice() {
        return hasSellPrice;
    }

    public Double getBuyVol() {
        return buyVol.get();
    }

    public void setBuyVol(double buyVol) {
        this.buyVol.set(buyVol);
        this.hasBuyVol = true;
    }

    public boolean hasBuyVol() {
        return hasBuyVol;
    }

    public Double getSellVol() {
        return sellVol.get();
    }

    public void setSellVol(double sellVol) {
        this.sellVol.set(sellVol);
        this.hasSellVol = true;
    }

    public boolean hasSellVol() {
        return hasSellVol;
    }

    /**
     * Quantities are long counts while volumes are double, and they carry no has-flag, so an unset
     * quantity shows only as a null property value.
     */
    public void setBuyQty(long buyQty) {
        this.buyQty.set(buyQty);
    }

    public void setSellQty(long sellQty) {
        this.sellQty.set(sellQty);
    }

    public Double getSpread() {
        return spread.get();
    }

    public void setSpread(double spread) {
        this.spread.set(spread);
        this.hasSpread = true;
    }

    public boolean hasSpread() {
        return hasSpread;
    }

    public Double getSpreadPerc() {
        return spreadPerc.get();
    }

    public void setSpreadPerc(double spreadPerc) {
        this.spreadPerc.set(spreadPerc);
        this.hasSpreadPerc = true;
    }

    public boolean hasSpreadPerc() {
        return hasSpreadPerc;
    }

    /**
     * Fouls of the market maker on this instrument.
     */
    public List<MMWarningHolder> getMmWarnings() {
        return mmWarnings.get();
    }

    /**
     * Raises hasMmWarnings even for a null or empty list, so the flag means the field was
     * supplied, not that any foul exists.
     */
    public void setMmWarnings(List<MMWarningHolder> mmWarnings) {
        this.mmWarnings.set(mmWarnings);
        this.hasMmWarnings = true;
    }

    public boolean hasMmWarnings() {
        return hasMmWarnings;
    }

    @Override
    public String getKey() {
        // Null until setInstrSymbol runs, so such a holder has no usable key yet.
        return getInstrSymbol();
    }
}
