package kz.peldarix.fix;

/**
 * Market data entry type (FIX tag 269).
 */
public enum MDEntryType {
    BID('0'),
    OFFER('1'),
    TRADE('2'),
    INDEX_VALUE('3'),
    OPENING_PRICE('4'),
    CLOSING_PRICE('5'),
    TRADING_SESSION_HIGH_PRICE('7'),
    TRADING_SESSION_LOW_PRICE('8'),
    TRADE_VOLUME('B');

    private final char value;

    MDEntryType(char value) {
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
    public static MDEntryType valueOf(char value) {
        for (MDEntryType v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
