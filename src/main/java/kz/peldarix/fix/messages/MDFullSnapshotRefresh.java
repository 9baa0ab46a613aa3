package kz.peldarix.fix.messages;

/**
 * Market data snapshot of one instrument; the entries are NoMDEntries (268) groups.
 */
public class MDFullSnapshotRefresh extends NextMessage {

    public static final String MSGTYPE = "W";

    public MDFullSnapshotRefresh() {
        super(MSGTYPE);
    }
}
