package kz.peldarix.fix;

/**
 * Status of an instrument (FIX tag 965).
 */
public enum SecStatus {
    ACTIVE(1),
    INACTIVE(2);

    private final int value;

    SecStatus(int value) {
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
     * @return the constant with this value, or null for an unknown value
     */
    public static SecStatus getByValue(int value) {
        for (SecStatus v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
