/*
 * Carries indicative quotes as 5160 groups, which the factory splits at delimiter 5162.
 */
package kz.peldarix.fix.messages;

/**
 * Indicative quotes (5160 groups).
 */
public class IndicativeQuoteList extends NextMessage {

    public static final String MSGTYPE = "U7";

    public IndicativeQuoteList() {
        super(MSGTYPE);
    }
}
