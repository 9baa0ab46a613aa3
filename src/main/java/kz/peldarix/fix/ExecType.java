package kz.peldarix.fix;

/**
 * Execution report type (FIX tag 150).
 */
public enum ExecType {
    REJECTED('8'),
    TRADE('F'),
    ORDER_STATUS('I');

    private final char value;

    ExecType(char value) {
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
    public static ExecType valueOf(char value) {
        for (ExecType v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
