/*
 * Builds a user request (MsgType BE) through chained setters. They write the reference (923), the
 * request type's number (924), the username, the current password and the new password as plain
 * fields.
 */
package kz.peldarix.fix.messages;

import kz.peldarix.fix.UserRequestType;

/**
 * User request (password change).
 */
public class UserRequest extends NextMessage {

    public static final String MSGTYPE = "BE";

    public UserRequest() {
        super(MSGTYPE);
    }

    public UserRequest setRef(long ref) {
        setString(923, String.valueOf(ref));
        return this;
    }

    public UserRequest setReqType(UserRequestType type) {
        // Reads type.getValue() before setting anything, so a null type throws.
        setInt(924, type.getValue());
        return this;
    }

    public UserRequest setUsername(String username) {
        setString(553, username);
        return this;
    }

    public UserRequest setPassword(String password) {
        setString(554, password);
        return this;
    }

    public UserRequest setNewPass(String newPass) {
        setString(925, newPass);
        return this;
    }
}
