package kz.peldarix.fix.messages;

/**
 * Position of an account in an instrument (SecurityID 48 set) or in money (Currency 15); the
 * amounts are NoPositions (702) groups.
 */
public class PositionReport extends NextMessage {

    public static final String MSGTYPE = "AP";

    public PositionReport() {
        super(MSGTYPE);
    }

    public String getAccount() {
        return str(1);
    }

    public String getSecurityId() {
        return str(48);
    }

    public String getCurrency() {
        return str(15);
    }
}
