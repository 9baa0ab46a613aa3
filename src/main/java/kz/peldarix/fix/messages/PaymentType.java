package kz.peldarix.fix.messages;

/**
 * Coupon payment type of a bond (FIX tag 40746).
 */
public enum PaymentType {
    FIXED(1),
    FLOATING(2),
    ZERO_COUPON(3);

    private final int value;

    PaymentType(int value) {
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
    public static PaymentType valueOf(int value) {
        for (PaymentType v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
