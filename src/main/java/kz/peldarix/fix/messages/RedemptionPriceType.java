package kz.peldarix.fix.messages;

/**
 * Price type of a bond's redemption price (FIX tag 698).
 */
public enum RedemptionPriceType {
    PERCENTAGE(1),
    PER_UNIT(2),
    FIXED_AMOUNT(3),
    DISCOUNT(4),
    PREMIUM(5),
    SPREAD(6),
    YIELD(9);

    private final int value;

    RedemptionPriceType(int value) {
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
    public static RedemptionPriceType valueOf(int value) {
        for (RedemptionPriceType v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
