package kz.peldarix.fix;

/**
 * Order side (FIX tag 54).
 */
public enum Side {
    BUY('1'),
    SELL('2');

    private final char value;

    Side(char value) {
        this.value = value;
    }

    /**
     * @return the FIX value
     */
    public char getValue() {
        return value;
    }

    /**
     * @param value FIX value
     * @return the constant with this value, or null for an unknown value
     */
    public static Side valueOf(char value) {
        for (Side v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
