package kz.peldarix.fix.messages;

/**
 * Incremental market data; the entries are NoMDEntries (268) groups.
 */
public class MDIncRefresh extends NextMessage {

    public static final String MSGTYPE = "X";

    public MDIncRefresh() {
        super(MSGTYPE);
    }

    public boolean hasRef() {
        return isSetField(262);
    }

    /**
     * Id of the market data request (MDReqID 262), null when absent.
     */
    public Long getRef() {
        return longValue(262);
    }
}
