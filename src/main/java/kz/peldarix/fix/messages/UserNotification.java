package kz.peldarix.fix.messages;

/**
 * Notice to the user, e.g. of a technical disconnect (UserStatus 926) with its Text (58).
 */
public class UserNotification extends NextMessage {

    public static final String MSGTYPE = "CB";

    public UserNotification() {
        super(MSGTYPE);
    }

    /**
     * User status (926), 0 when absent.
     */
    public int getStatus() {
        return intv(926);
    }
}
