/*
 * Builds a chart request (MsgType U10) with the symbol in 55 and a reference in 5109; each setter
 * returns this so calls chain.
 */
package kz.peldarix.fix.messages;

/**
 * Request of an instrument's chart, answered with ChartList.
 */
public class ChartListRequest extends NextMessage {

    public static final String MSGTYPE = "U10";

    public ChartListRequest() {
        super(MSGTYPE);
    }

    public ChartListRequest setSymbol(String symbol) {
        setString(55, symbol);
        return this;
    }

    public ChartListRequest setRef(long ref) {
        // The reference is written as decimal text, and ChartList reads tag 5109 back through
        // getRef.
        setString(5109, String.valueOf(ref));
        return this;
    }
}
