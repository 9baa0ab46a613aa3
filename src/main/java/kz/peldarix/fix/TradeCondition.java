package kz.peldarix.fix;

/**
 * Trading condition of an instrument (FIX tags 625 and 277): open, stopped, or in the Frankfurt
 * auction.
 */
public enum TradeCondition {
    Opened("O"),
    Stopped("C"),
    Frankfurt("F");

    private final String value;

    TradeCondition(String value) {
        this.value = value;
    }

    /**
     * @return the FIX value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value FIX value, in either case
     * @return the constant with this value, or null for an unknown value
     */
    public static TradeCondition getByValue(String value) {
        for (TradeCondition v : values()) {
            if (v.value.equalsIgnoreCase(value)) {
                return v;
            }
        }
        return null;
    }
}
