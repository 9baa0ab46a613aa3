package kz.peldarix.fix.messages;

/**
 * Chart of an instrument: one 5099 group per day.
 */
public class ChartList extends NextMessage {

    public static final String MSGTYPE = "U11";

    public ChartList() {
        super(MSGTYPE);
    }

    public Long getRef() {
        return longValue(5109);
    }

    public String getSymbol() {
        return str(55);
    }
}
