package kz.peldarix.fix;

/**
 * Order status (FIX tag 39).
 */
public enum OrderStatus {
    NEW('0'),
    PARTIALLY_FILLED('1'),
    FILLED('2'),
    CANCELED('4'),
    REJECTED('8');

    private final char value;

    OrderStatus(char value) {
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
    public static OrderStatus valueOf(char value) {
        for (OrderStatus v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
