package kz.peldarix.fix;

/**
 * Result of a security list request (FIX tag 560).
 */
public enum SecurityRequestResult {
    VALID_REQUEST(0),
    INVALID_OR_UNSUPPORTED_REQUEST(1),
    NO_INSTRUMENTS_FOUND(2),
    NOT_AUTHORIZED_TO_RETRIEVE_INSTRUMENT_DATA(3),
    INSTRUMENT_DATA_TEMPORARILY_UNAVAILABLE(4);

    private final int value;

    SecurityRequestResult(int value) {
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
    public static SecurityRequestResult valueOf(int value) {
        for (SecurityRequestResult v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
