package kz.peldarix.fix;

/**
 * Type of a user request (FIX tag 924).
 */
public enum UserRequestType {
    CHANGE_PASS(3);

    private final int value;

    UserRequestType(int value) {
        this.value = value;
    }

    /**
     * @return the FIX value
     */
    public int getValue() {
        return value;
    }
}
