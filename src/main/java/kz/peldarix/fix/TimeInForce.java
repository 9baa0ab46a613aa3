package kz.peldarix.fix;

/**
 * Time in force of an order (FIX tag 59).
 */
public enum TimeInForce {
    DAY('0'),
    GOOD_TILL_DATE('6'),
    AT_THE_CLOSE('7');

    private final char value;

    TimeInForce(char value) {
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
    public static TimeInForce valueOf(char value) {
        for (TimeInForce v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
