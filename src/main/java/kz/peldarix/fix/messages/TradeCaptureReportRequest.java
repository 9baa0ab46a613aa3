package kz.peldarix.fix.messages;

import java.util.Date;

import quickfix.Group;

/**
 * Request of the archive deals of a period; answered with TRADE execution reports.
 */
public class TradeCaptureReportRequest extends NextMessage {

    public static final String MSGTYPE = "AD";

    public TradeCaptureReportRequest() {
        super(MSGTYPE);
    }

    /**
     * First day of the period: the first TradeDate (75) of the NoDates (580) groups.
     */
    public TradeCaptureReportRequest setFromDate(Date date) {
        addDate(date);
        return this;
    }

    /**
     * Last day of the period: the second TradeDate (75) of the NoDates (580) groups.
     */
    public TradeCaptureReportRequest setTillDate(Date date) {
        addDate(date);
        return this;
    }

    public TradeCaptureReportRequest setTradeReqId(String tradeReqId) {
        setString(568, tradeReqId);
        return this;
    }

    public TradeCaptureReportRequest setTradeReqType(int tradeReqType) {
        setInt(569, tradeReqType);
        return this;
    }

    public TradeCaptureReportRequest setSymbol(String symbol) {
        setString(55, symbol);
        return this;
    }

    private void addDate(Date date) {
        Group group = new Group(580, 75);
        group.setUtcDateOnly(75, date);
        addGroup(group);
    }
}
