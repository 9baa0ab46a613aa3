package kz.peldarix.fix.messages;

/**
 * Market-maker obligations per instrument (5129 groups).
 */
public class MMLiabilityList extends NextMessage {

    public static final String MSGTYPE = "U4";

    public MMLiabilityList() {
        super(MSGTYPE);
    }
}
