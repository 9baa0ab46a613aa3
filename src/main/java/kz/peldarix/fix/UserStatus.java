package kz.peldarix.fix;

/**
 * Status of a user (FIX tag 926): the answers to a password change (FIX values) and the
 * exchange's technical disconnect notices (its own values).
 */
public enum UserStatus {
    PASS_INCORRECT(4),
    PASS_CHANGED(5),
    OTHER(6),
    TECHNICAL_DISCONNECT(101),
    TECHNICAL_DISCONNECT_OVER(102);

    private final int value;

    UserStatus(int value) {
        this.value = value;
    }

    /**
     * @return the FIX value
     */
    public int getValue() {
        return value;
    }

    /**
     * @param value FIX value
     * @return the constant with this value, or OTHER for an unknown value
     */
    public static UserStatus valueOf(int value) {
        for (UserStatus v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return OTHER;
    }
}
