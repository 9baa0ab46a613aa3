/*
 * Builds a new order (MsgType D) through chained setters that each write one body field and return
 * this, so an order can be assembled in one expression. Enum setters write the enum's FIX char,
 * quantity goes as decimal text and the expire date as a UTC date only. A repo order's collateral
 * goes in NoUnderlyings groups, which NextMessageFactory also creates for tag 711 when a
 * NewOrderSingle is parsed.
 */
package kz.peldarix.fix.messages;

import java.util.Date;

import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.TimeInForce;

import quickfix.Group;

/**
 * New order. The request reference travels as ClOrdID (11) and comes back in the reports.
 */
public class NewOrderSingle extends NextMessage {

    public static final String MSGTYPE = "D";

    public NewOrderSingle() {
        super(MSGTYPE);
    }

    public NewOrderSingle setRef(long ref) {
        setString(11, String.valueOf(ref));
        return this;
    }

    public NewOrderSingle setSymbol(String symbol) {
        setString(55, symbol);
        return this;
    }

    public NewOrderSingle setAccount(String account) {
        setString(1, account);
        return this;
    }

    public NewOrderSingle setOrderType(OrderType orderType) {
        // A null orderType throws NullPointerException at getValue before the field is set;
        // setSide and setTimeInForce behave the same way.
        setChar(40, orderType.getValue());
        return this;
    }

    public NewOrderSingle setPrice(double price) {
        setDouble(44, price);
        return this;
    }

    public NewOrderSingle setQty(long qty) {
        // Written as decimal text of a long, so the field holds e.g. "100" with no fraction.
        setString(38, String.valueOf(qty));
        return this;
    }

    public NewOrderSingle setSide(Side side) {
        setChar(54, side.getValue());
        return this;
    }

    public NewOrderSingle setSpread(double spread) {
        setDouble(5046, spread);
        return this;
    }

    /**
     * Marks a market-maker order (OrderRestrictions 529 "5") or a trader order ("8").
     */
    public NewOrderSingle setMarketMakerType(boolean isMM) {
        setString(529, isMM ? "5" : "8");
        return this;
    }

    public NewOrderSingle setTimeInForce(TimeInForce timeInForce) {
        setChar(59, timeInForce.getValue());
        return this;
    }

    public NewOrderSingle setDoubleOrderType(boolean doubleOrderType) {
        // setBoolean writes the FIX boolean Y or N.
        setBoolean(5047, doubleOrderType);
        return this;
    }

    public NewOrderSingle setPriceType(int priceType) {
        setInt(423, priceType);
        return this;
    }

    public NewOrderSingle setExpireDate(Date expireDate) {
        setUtcDateOnly(432, expireDate);
        return this;
    }

    public NewOrderSingle setComment(String comment) {
        setString(58, comment);
        return this;
    }

    /**
     * Underlying (collateral) instrument of a repo order.
     */
    public static class NoUnderlyings extends Group {

        public NoUnderlyings() {
            // Count tag 711 with 311 as the delimiter, so each group has to start with the
            // underlying symbol.
            super(711, 311);
        }

        public NoUnderlyings setUnderlyingSymbol(String symbol) {
            setString(311, symbol);
            return this;
        }
    }
}
