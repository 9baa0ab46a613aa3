/*
 * Reads an instrument's status change: symbol (55), trading session (336), session sub-id (625)
 * and trading status (326). Each optional field has a has-check that callers test before its
 * getter.
 */
package kz.peldarix.fix.messages;

import kz.peldarix.fix.SecurityTradingStatus;
import kz.peldarix.fix.TradeCondition;

/**
 * Change of an instrument's trading session or condition.
 */
public class SecurityStatus extends NextMessage {

    public static final String MSGTYPE = "f";

    public SecurityStatus() {
        super(MSGTYPE);
    }

    public String getSymbol() {
        return str(55);
    }

    public boolean hasTradingSessionId() {
        return isSetField(336);
    }

    public String getTradingSessionID() {
        return str(336);
    }

    public boolean hasTradingSessionSubId() {
        return isSetField(625);
    }

    public String getTradingSessionSubID() {
        return str(625);
    }

    /**
     * Trading condition carried in TradingSessionSubID (625), null when unknown.
     */
    public TradeCondition getTrSesSubID() {
        // Reads the same field 625 as getTradingSessionSubID, converted to a condition instead of
        // returned as text.
        return TradeCondition.getByValue(str(625));
    }

    public boolean hasSecurityTradeStatus() {
        return isSetField(326);
    }

    public SecurityTradingStatus getSecurityTradingStatus() {
        // Reads 326 without checking that it is set, so callers test hasSecurityTradeStatus first.
        return SecurityTradingStatus.valueOf(intv(326));
    }
}
