/*
 * Reads the account, market type and member name of a day position report (MsgType U3), each with
 * a has-check that tells an absent field from an empty one.
 */
package kz.peldarix.fix.messages;

import kz.peldarix.fix.Product;

/**
 * Day positions of an account per currency and settlement date (NoDayPositions 5156 groups).
 */
public class DayPositionReport extends NextMessage {

    public static final String MSGTYPE = "U3";

    public DayPositionReport() {
        super(MSGTYPE);
    }

    public boolean hasAccount() {
        return isSetField(1);
    }

    public String getAccount() {
        return str(1);
    }

    public boolean hasMarketType() {
        return isSetField(460);
    }

    /**
     * intv gives 0 for an absent tag, and 0 matches no Product, so the result is null both then
     * and for an unknown code.
     */
    public Product getMarketType() {
        return Product.valueOf(intv(460));
    }

    public boolean hasMemberName() {
        return isSetField(5056);
    }

    public String getMemberName() {
        return str(5056);
    }
}
