/*
 * Reads a user request's answer: its reference (923), matching the UserRequest's, and user status
 * (926), checked with hasUserStatus first.
 */
package kz.peldarix.fix.messages;

/**
 * Answer to a user request.
 */
public class UserResponse extends NextMessage {

    public static final String MSGTYPE = "BF";

    public UserResponse() {
        super(MSGTYPE);
    }

    public long getRef() {
        return lng(923);
    }

    public boolean hasUserStatus() {
        return isSetField(926);
    }

    public int getUserStatus() {
        return intv(926);
    }
}
