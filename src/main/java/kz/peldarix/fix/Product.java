package kz.peldarix.fix;

/**
 * Product (market type) of an instrument (FIX tag 460).
 */
public enum Product {
    AGENCY(1),
    COMMODITY(2),
    CORPORATE(3),
    CURRENCY(4),
    EQUITY(5),
    GOVERNMENT(6),
    INDEX(7),
    LOAN(8),
    MONEYMARKET(9),
    MORTGAGE(10),
    MUNICIPAL(11),
    OTHER(12),
    FINANCING(13);

    private final int value;

    Product(int value) {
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
    public static Product valueOf(int value) {
        for (Product v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
