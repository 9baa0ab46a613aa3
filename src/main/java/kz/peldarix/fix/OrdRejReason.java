package kz.peldarix.fix;

/**
 * Reason of an order reject (FIX tag 103).
 */
public enum OrdRejReason {
    BROKER_OPTION(0),
    UNKNOWN_SYMBOL(1),
    EXCHANGE_CLOSED(2),
    ORDER_EXCEEDS_LIMIT(3),
    UNKNOWN_ORDER(5),
    INCORRECT_QUANTITY(13),
    UNKNOWN_ACCOUNT(15),
    PRICE_EXCEEDS_CURRENT_PRICE_BAND(16),
    OTHER(99);

    private final int value;

    OrdRejReason(int value) {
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
    public static OrdRejReason valueOf(int value) {
        for (OrdRejReason v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return OTHER;
    }
}
