package kz.peldarix.fix.messages;

/**
 * Logout, with the reason in Text (58).
 */
public class Logout extends NextMessage {

    public static final String MSGTYPE = "5";

    public Logout() {
        super(MSGTYPE);
    }

    public String getText() {
        return str(58);
    }
}
