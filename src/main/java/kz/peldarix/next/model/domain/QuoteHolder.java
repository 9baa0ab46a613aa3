package kz.peldarix.next.model.domain;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;

/**
 * One price level of an instrument's order book: price, quantity and side. Table columns bind to
 * "price" and "qty". Equality is identity, so a book can remove exactly the levels it holds.
 */
public class QuoteHolder {
    public static enum Type {
        BUY,
        SELL,
        /**
         * A merged row that holds both sides at one price (QuoteHolderF).
         */
        FRANKFURT
    }

    private final DoubleProperty price = new SimpleDoubleProperty();
    private final LongProperty qty = new SimpleLongProperty();
    private final Type type;
    private final String instrSymbol;
    private boolean myOrder;
    private boolean mmOrder;

    public QuoteHolder(double price, long qty, Type type, String instrSymbol) {
        this.price.set(price);
        this.qty.set(qty);
        this.type = type;
        this.instrSymbol = instrSymbol;
    }

    public double getPrice() {
        return price.get();
    }

    public DoubleProperty priceProperty() {
        return price;
    }

    public long getQty() {
        return qty.get();
    }

    public LongProperty qtyProperty() {
        return qty;
    }

    public void setQty(long qty) {
        this.qty.set(qty);
    }

    public Type getType() {
        return type;
    }

    public String getInstrSymbol() {
        return instrSymbol;
    }

    /**
     * True when one of the user's own orders stands at this price.
     */
    public boolean isMyOrder() {
        return myOrder;
    }

    public void setMyOrder(boolean myOrder) {
        this.myOrder = myOrder;
    }

    /**
     * True when the user's order at this price is a market-maker order.
     */
    public boolean isMMOrder() {
        return mmOrder;
    }

    public void setMMOrder(boolean mmOrder) {
        this.mmOrder = mmOrder;
    }

    @Override
    public String toString() {
        return "Quote " + instrSymbol + " " + type + " " + getPrice() + " x " + getQty();
    }
}
