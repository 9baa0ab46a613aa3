package kz.peldarix.fix;

/**
 * Trading status of an instrument (FIX tag 326).
 */
public enum SecurityTradingStatus {
    TRADING_HALT(2),
    RESUME(3),
    READY_TO_TRADE(17),
    NOT_AVAILABLE_FOR_TRADING(18);

    private final int value;

    SecurityTradingStatus(int value) {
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
    public static SecurityTradingStatus valueOf(int value) {
        for (SecurityTradingStatus v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
