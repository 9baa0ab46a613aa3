package kz.peldarix.fix.messages;

import kz.peldarix.fix.SecurityRequestResult;

/**
 * List of the instruments, one NoRelatedSym (146) group each.
 */
public class SecurityList extends NextMessage {

    public static final String MSGTYPE = "y";

    public SecurityList() {
        super(MSGTYPE);
    }

    public int getInstrumentsCount() {
        return getGroupCount(146);
    }

    /**
     * Result of the request (560), null when absent or unknown.
     */
    public SecurityRequestResult getSecRequestResult() {
        return isSetField(560) ? SecurityRequestResult.valueOf(intv(560)) : null;
    }
}
