/*
 * Extends a quote with separate observable ask and bid quantities at one price, so a single row
 * can show both sides. The base quote also receives the ask quantity as its own quantity.
 */
package kz.peldarix.next.model.domain;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;

public class QuoteHolderF extends QuoteHolder {
    private final LongProperty qtyASK = new SimpleLongProperty();
    private final LongProperty qtyBID = new SimpleLongProperty();

    /**
     * Takes the quantities from the given ask and bid quotes, using 0 for a side that is null,
     * e.g. a null bid gives qtyBID 0.
     */
    public static QuoteHolderF quoteHolderFactory(double priceVal, QuoteHolder ask, QuoteHolder bid, Type type, String instrSymbol, boolean isMyOrder){
        return new QuoteHolderF(priceVal, ask == null ? 0 : ask.getQty(), bid == null ? 0 : bid.getQty(), type, instrSymbol, isMyOrder);
    }

    /**
     * The ask quantity goes both to the base quote and to qtyASK.
     */
    public QuoteHolderF(double priceVal, long qtyAskVal, long qtyBidVal, Type type, String instrSymbol, boolean isMyOrder) {
        super(priceVal, qtyAskVal, type, instrSymbol);
        setQtyASK(qtyAskVal);
        setQtyBID(qtyBidVal);
        setMyOrder(isMyOrder);
    }

    public long getQtyASK() {
        return qtyASK.get();
    }

    public LongProperty qtyASKProperty() {
        return qtyASK;
    }

    public void setQtyASK(long qtyASK) {
        this.qtyASK.set(qtyASK);
    }

    public long getQtyBID() {
        return qtyBID.get();
    }

    public LongProperty qtyBIDProperty() {
        return qtyBID;
    }

    public void setQtyBID(long qtyBID) {
        this.qtyBID.set(qtyBID);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nQuote :");
        sb.append("\nsymbol    :").append(super.getInstrSymbol());
        sb.append("\n");

        sb.append("price     :").append(super.getPrice());
        sb.append("\n");

        // Both lines carry the label qty: the first is the ask side, the second the bid side.
        sb.append("qty       :").append(qtyASK);
        sb.append("\n");

        sb.append("qty       :").append(qtyBID);
        sb.append("\n");

        sb.append("type      :").append(super.getType());
        sb.append("\n");

        return sb.toString();
    }
}
