package kz.peldarix.fix;

/**
 * Order type (FIX tag 40); REPO, AUTO_REPO and INDICATIVE (an instrument that takes indicative
 * quotes) are the exchange's own types.
 */
public enum OrderType {
    MARKET('1'),
    LIMIT('2'),
    REPO('R'),
    AUTO_REPO('A'),
    INDICATIVE('I');

    private final char value;

    OrderType(char value) {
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
    public static OrderType valueOf(char value) {
        for (OrderType v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
