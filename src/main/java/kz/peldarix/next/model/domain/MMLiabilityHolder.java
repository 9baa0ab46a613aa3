/*
 * Holds one instrument's market-maker obligations as observable properties, pairing each optional
 * limit with a has-flag that its setter raises. The flag lets a reader tell a limit that was never
 * supplied from one set to zero. Flags only go from false to true. getKey returns the instrument
 * symbol.
 */
package kz.peldarix.next.model.domain;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * A market maker's obligations for one instrument: widest spread (absolute and in percent), least
 * volume and quantity per quote. Keyed by the instrument symbol.
 */
public class MMLiabilityHolder implements Holder {
    private final ObjectProperty<String> instrSymbol = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> maxSpread = new SimpleObjectProperty<>();
    /**
     * Raised only by setMaxSpread and never lowered, so a reused holder keeps flags from earlier
     * sets.
     */
    private boolean hasMaxSpread;
    private final ObjectProperty<Double> maxSpreadPercent = new SimpleObjectProperty<>();
    private boolean hasMaxSpreadPercent;
    private final ObjectProperty<Double> minVol = new SimpleObjectProperty<>();
    private boolean hasMinVol;
    private final ObjectProperty<Integer> minQty = new SimpleObjectProperty<>();
    private boolean hasMinQty;
    private final ObjectProperty<Double> maxLastDayPricePercDev = new SimpleObjectProperty<>();

    public String getInstrSymbol() {
        return instrSymbol.get();
    }

    public void setInstrSymbol(String instrSymbol) {
        this.instrSymbol.set(instrSymbol);
    }

    /**
     * Null until setMaxSpread runs; check hasMaxSpread() before unboxing.
     */
    public Double getMaxSpread() {
        return maxSpread.get();
    }

    public void setMaxSpread(double maxSpread) {
        this.maxSpread.set(maxSpread);
        this.hasMaxSpread = true;
    }

    public boolean hasMaxSpread() {
        return hasMaxSpread;
    }

    public Double getMaxSpreadPercent() {
        return maxSpreadPercent.get();
    }

    public void setMaxSpreadPercent(double maxSpreadPercent) {
        this.maxSpreadPercent.set(maxSpreadPercent);
        this.hasMaxSpreadPercent = true;
    }

    public boolean hasMaxSpreadPercent() {
        return hasMaxSpreadPercent;
    }

    public Double getMinVol() {
        return minVol.get();
    }

    public void setMinVol(double minVol) {
        this.minVol.set(minVol);
        this.hasMinVol = true;
    }

    public boolean hasMinVol() {
        return hasMinVol;
    }

    /**
     * An Integer count, unlike the other limits, which are Double; null until setMinQty runs.
     */
    public Integer getMinQty() {
        return minQty.get();
    }

    public void setMinQty(int minQty) {
        this.minQty.set(minQty);
        this.hasMinQty = true;
    }

    public boolean hasMinQty() {
        return hasMinQty;
    }

    public void setMaxLastDayPricePercDev(double maxLastDayPricePercDev) {
        this.maxLastDayPricePercDev.set(maxLastDayPricePercDev);
    }

    @Override
    public String getKey() {
        // Null until setInstrSymbol runs; key and symbol always agree because the key is read from
        // the same property.
        return getInstrSymbol();
    }
}
