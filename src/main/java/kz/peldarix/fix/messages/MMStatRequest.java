package kz.peldarix.fix.messages;

/**
 * Request of the market maker's statistics, answered with MMStat.
 */
public class MMStatRequest extends NextMessage {

    public static final String MSGTYPE = "U5";

    public MMStatRequest() {
        super(MSGTYPE);
    }

    public MMStatRequest setRef(long ref) {
        setString(5109, String.valueOf(ref));
        return this;
    }
}
