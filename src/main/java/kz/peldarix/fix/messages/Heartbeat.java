package kz.peldarix.fix.messages;

/**
 * Heartbeat; its SendingTime (52) gives the server clock.
 */
public class Heartbeat extends NextMessage {

    public static final String MSGTYPE = "0";

    public Heartbeat() {
        super(MSGTYPE);
    }
}
