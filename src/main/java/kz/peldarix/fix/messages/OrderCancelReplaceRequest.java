package kz.peldarix.fix.messages;

/**
 * Change of an order's price or quantity; the order is given by its serial (OrderID 37).
 */
public class OrderCancelReplaceRequest extends NextMessage {

    public static final String MSGTYPE = "G";

    public OrderCancelReplaceRequest() {
        super(MSGTYPE);
    }

    public OrderCancelReplaceRequest setRef(long ref) {
        setString(11, String.valueOf(ref));
        return this;
    }

    public OrderCancelReplaceRequest setOrderID(String orderId) {
        setString(37, orderId);
        return this;
    }

    public OrderCancelReplaceRequest setPrice(double price) {
        setDouble(44, price);
        return this;
    }

    public OrderCancelReplaceRequest setQty(long qty) {
        setString(38, String.valueOf(qty));
        return this;
    }
}
