/*
 * Reads an execution report (MsgType 8) field by field through the NextMessage helpers. Each hasX
 * tests whether a tag is present, and the matching getter parses it, returning null or 0 when the
 * tag is missing, so a 0 from a getter means something only after its has-check. Enum getters go
 * through each enum's valueOf, which yields null for an unmatched code; the reject reason is the
 * one exception and falls back to OTHER.
 */
package kz.peldarix.fix.messages;

import java.util.Date;

import kz.peldarix.fix.ExecType;
import kz.peldarix.fix.OrdRejReason;
import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.Side;

/**
 * Execution report: an order's status (ExecType ORDER_STATUS), a deal (TRADE) or a reject. The
 * order id and user name of a deal belong to its buy side; the sell side has its own fields.
 */
public class ExecutionReport extends NextMessage {

    public static final String MSGTYPE = "8";

    public ExecutionReport() {
        super(MSGTYPE);
    }

    /**
     * Execution type (150), null when unknown.
     */
    public ExecType getExecType() {
        // chr returns 0 for an absent or empty field, and no ExecType has that code, so a report
        // without 150 also gives null.
        return ExecType.valueOf(chr(150));
    }

    /**
     * Reference of the request this report answers (ClOrdID 11), 0 when absent.
     */
    public long getRef() {
        // ClOrdID is parsed through BigDecimal, so "42" and "42.0" both give 42, while non-numeric
        // text throws NumberFormatException instead of returning 0.
        return lng(11);
    }

    public boolean hasOrderStatus() {
        return isSetField(39);
    }

    public OrderStatus getOrderStatus() {
        // Null when 39 is absent or holds a code that OrderStatus does not list.
        return OrderStatus.valueOf(chr(39));
    }

    /**
     * Reject reason (103); OTHER when absent or unknown.
     */
    public OrdRejReason getOrdRejReason() {
        // The has-check is needed because intv gives 0 for an absent tag and 0 maps to
        // BROKER_OPTION; without it a report with no reason would read as BROKER_OPTION.
        return isSetField(103) ? OrdRejReason.valueOf(intv(103)) : OrdRejReason.OTHER;
    }

    public boolean hasOrderId() {
        return isSetField(37);
    }

    public String getOrderId() {
        return str(37);
    }

    public boolean hasInstrSymbol() {
        return isSetField(55);
    }

    public String getInstrSymbol() {
        return str(55);
    }

    public boolean hasAccount() {
        return isSetField(1);
    }

    public String getAccount() {
        return str(1);
    }

    public boolean hasSide() {
        return isSetField(54);
    }

    public Side getSide() {
        return Side.valueOf(chr(54));
    }

    public boolean hasPrice() {
        return isSetField(44);
    }

    public double getPrice() {
        // Parsed with Double.parseDouble; an absent price reads as 0.0, the same as a real zero
        // price, so only hasPrice tells them apart.
        return dbl(44);
    }

    public boolean hasUserName() {
        return isSetField(553);
    }

    public String getUserName() {
        return str(553);
    }

    public boolean hasQty() {
        return isSetField(38);
    }

    /**
     * Read through BigDecimal.longValue, so fractional text such as "10.5" is truncated to 10.
     */
    public long getQty() {
        return lng(38);
    }

    public boolean hasExpireDate() {
        return isSetField(432);
    }

    public Date getExpireDate() {
        // Parsed as a UTC date with no time part; null when 432 is absent.
        return dateOnly(432);
    }

    public boolean hasTimeInForce() {
        return isSetField(59);
    }

    public char getTimeInForce() {
        // Returns the raw code rather than a TimeInForce, with 0 for an absent field;
        // TimeInForce.valueOf turns it into a constant.
        return chr(59);
    }

    public boolean hasComment() {
        return isSetField(58);
    }

    public String getComment() {
        return str(58);
    }

    public boolean hasLeavesQty() {
        return isSetField(151);
    }

    public long getLeavesQty() {
        return lng(151);
    }

    public boolean hasOrderCashQty() {
        return isSetField(152);
    }

    public double getOrderCashQty() {
        return dbl(152);
    }

    public boolean hasTransactionTime() {
        return isSetField(60);
    }

    public Date getTransactionTime() {
        return timestamp(60);
    }

    public boolean hasWhoRemoved() {
        return isSetField(5048);
    }

    public String getWhoRemoved() {
        return str(5048);
    }

    public boolean hasRemovedTime() {
        return isSetField(5049);
    }

    public Date getRemovedTime() {
        return timestamp(5049);
    }

    /**
     * Pairs with getSessionId below; both read tag 336.
     */
    public boolean hasTradeSessionId() {
        return isSetField(336);
    }

    /**
     * Trading session number (336).
     */
    public String getSessionId() {
        return str(336);
    }

    public boolean hasOrderRestrictions() {
        return isSetField(529);
    }

    public String getOrderRestrictions() {
        return str(529);
    }

    public boolean hasExecId() {
        return isSetField(17);
    }

    public String getExecId() {
        return str(17);
    }

    /**
     * Pairs with getSwapDealSerial below; both read tag 5050.
     */
    public boolean hasSwapDealId() {
        return isSetField(5050);
    }

    /**
     * Serial of the swap deal this leg belongs to (5050).
     */
    public String getSwapDealSerial() {
        return str(5050);
    }

    public boolean hasDealType() {
        return isSetField(5051);
    }

    public String getDealType() {
        return str(5051);
    }

    public boolean hasSellOrderSerial() {
        return isSetField(5052);
    }

    public String getSellOrderSerial() {
        return str(5052);
    }

    public boolean hasSellUserName() {
        return isSetField(5053);
    }

    public String getSellUserName() {
        return str(5053);
    }

    /**
     * The buy and sell accounts have their own tags 5054 and 5055, apart from the single account
     * in tag 1.
     */
    public boolean hasBuyAcc() {
        return isSetField(5054);
    }

    public String getBuyAcc() {
        return str(5054);
    }

    public boolean hasSellAcc() {
        return isSetField(5055);
    }

    public String getSellAcc() {
        return str(5055);
    }
}
