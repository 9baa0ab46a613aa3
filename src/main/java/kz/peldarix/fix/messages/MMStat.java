/*
 * Reads a market maker's statistics on one instrument (MsgType U6): buy and sell price, quantity
 * and volume, plus spread and spread percent, each with a presence check. Getters return 0 for
 * absent fields, so a real zero and a missing value differ only in the has-check.
 */
package kz.peldarix.fix.messages;

/**
 * A market maker's statistics on one instrument, with the fouls as 5140 groups.
 */
public class MMStat extends NextMessage {

    public static final String MSGTYPE = "U6";

    public MMStat() {
        super(MSGTYPE);
    }

    public boolean hasInstrSymbol() {
        return isSetField(55);
    }

    public String getInstrSymbol() {
        return str(55);
    }

    public boolean hasBuyPrice() {
        return isSetField(5131);
    }

    public double getBuyPrice() {
        return dbl(5131);
    }

    public boolean hasBuyQty() {
        return isSetField(5132);
    }

    public long getBuyQty() {
        // Quantities are read as long through BigDecimal, so "100.0" gives 100, while volumes are
        // read as double.
        return lng(5132);
    }

    public boolean hasBuyVol() {
        return isSetField(5133);
    }

    public double getBuyVol() {
        return dbl(5133);
    }

    public boolean hasSellPrice() {
        return isSetField(5134);
    }

    public double getSellPrice() {
        return dbl(5134);
    }

    public boolean hasSellQty() {
        return isSetField(5135);
    }

    public long getSellQty() {
        return lng(5135);
    }

    public boolean hasSellVol() {
        return isSetField(5136);
    }

    public double getSellVol() {
        return dbl(5136);
    }

    public boolean hasSpread() {
        return isSetField(5137);
    }

    public double getSpread() {
        return dbl(5137);
    }

    /**
     * Pairs with getSpreadPerc below; both read tag 5138.
     */
    public boolean hasSpreadPesrc() {
        return isSetField(5138);
    }

    /**
     * Spread in percent (5138).
     */
    public double getSpreadPerc() {
        return dbl(5138);
    }
}
