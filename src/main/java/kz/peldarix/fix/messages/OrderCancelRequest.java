/*
 * Builds a cancel request (MsgType F) through chained setters: tag 11 gets the request reference
 * as decimal text, tag 37 the order serial.
 */
package kz.peldarix.fix.messages;

/**
 * Cancel of an order given by its serial (OrderID 37).
 */
public class OrderCancelRequest extends NextMessage {

    public static final String MSGTYPE = "F";

    public OrderCancelRequest() {
        super(MSGTYPE);
    }

    public OrderCancelRequest setRef(long ref) {
        setString(11, String.valueOf(ref));
        return this;
    }

    public OrderCancelRequest setOrderSerial(String orderSerial) {
        setString(37, orderSerial);
        return this;
    }
}
