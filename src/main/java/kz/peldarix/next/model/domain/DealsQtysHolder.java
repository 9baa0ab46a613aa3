/*
 * Keeps running trade totals for one symbol: bought and sold quantity and cash, average prices,
 * net position, deal counts and the serials of the deals seen. Each add method folds one deal into
 * the totals and recomputes the derived values at once, so the getters need no extra step.
 * Instances are equal when their symbols match.
 */
package kz.peldarix.next.model.domain;

import java.util.ArrayList;
import java.util.List;

public class DealsQtysHolder {

    private final String symbol;
    private double cashQtyBuy;
    private long qtyBuy;
    private long qtySell;
    private double cashQtySell;
    private double avgBuy;
    private double avgSell;
    private int dealsQnt;
    private int sellDealsCnt;
    private int buyDealsCnt;
    private long net;
    private double netVol;
    /**
     * Not emptied by clearStat, so hasDeal still finds deals that were counted before a clear.
     */
    private List<String> dealsSerial = new ArrayList<>();

    public DealsQtysHolder(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Adds the deal to both sides, so net quantity and net cash stay as they were while totals,
     * averages and counts grow; only the buy deal count goes up.
     */
    public void addToAll(DealHolder deal) {
        cashQtyBuy += deal.getCashQty();
        cashQtySell += deal.getCashQty();

        qtyBuy += deal.getQty();
        qtySell += deal.getQty();
        net = qtyBuy - qtySell;

        // Net cash is sold cash minus bought cash, e.g. 3000 sold and 5000 bought give -2000.
        netVol = -cashQtyBuy + cashQtySell;

        avgBuy = (deal.getQty() > 0) ? cashQtyBuy / qtyBuy : 0;
        avgSell = (deal.getQty() > 0) ? cashQtySell / qtySell : 0;

        dealsQnt ++;
        buyDealsCnt ++;
        dealsSerial.add(deal.getSerial());
    }

    public void addToBuy(DealHolder deal) {
        cashQtyBuy += deal.getCashQty();
        qtyBuy += deal.getQty();

        net = qtyBuy - qtySell;
        netVol = -cashQtyBuy + cashQtySell;

        // Average buy price is total bought cash over total bought quantity, e.g. 5000 for 100
        // gives 50; a deal with zero or negative quantity sets it to 0 instead.
        avgBuy = (deal.getQty() > 0) ? cashQtyBuy / qtyBuy : 0;

        dealsQnt ++;
        buyDealsCnt ++;
        dealsSerial.add(deal.getSerial());
    }

    public void addToSell(DealHolder deal) {
        cashQtySell += deal.getCashQty();
        qtySell += deal.getQty();

        netVol = -cashQtyBuy + cashQtySell;
        net = qtyBuy - qtySell;

        avgSell = (deal.getQty() > 0) ? cashQtySell / qtySell : 0;
        dealsQnt ++;
        sellDealsCnt ++;

        dealsSerial.add(deal.getSerial());
    }

    public long getNet() {
        return net;
    }

    public double getNetVol() {
        return netVol;
    }

    public boolean hasDeal(String serial) {
        return dealsSerial.contains(serial);
    }

    public String getSymbol() {
        return symbol;
    }

    public int getSellDealsCnt() {
        return sellDealsCnt;
    }

    public int getBuyDealsCnt() {
        return buyDealsCnt;
    }

    public int getDealsQnt() {
        return dealsQnt;
    }

    public double getQtyBuy() {
        return qtyBuy;
    }

    public double getQtySell() {
        return qtySell;
    }

    public double getAvgBuy() {
        return avgBuy;
    }

    public double getAvgSell() {
        return avgSell;
    }

    /**
     * Resets every counter and total to zero but keeps the symbol and the list of deal serials.
     */
    public void clearStat() {
        cashQtyBuy = 0;
        qtyBuy = 0;
        qtySell = 0;
        cashQtySell = 0;
        avgBuy = 0;
        avgSell = 0;
        dealsQnt = 0;
        sellDealsCnt = 0;
        buyDealsCnt = 0;
        net = 0;
        netVol = 0;
    }

    /**
     * Equality and hash use only the symbol, so one holder per symbol fits as a set member or map
     * key.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DealsQtysHolder) {
            DealsQtysHolder dh = (DealsQtysHolder) obj;
            return dh.symbol.equals(symbol);
        } else return false;
    }

    @Override
    public int hashCode() {
        return symbol.hashCode();
    }
}
