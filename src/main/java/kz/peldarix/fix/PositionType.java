package kz.peldarix.fix;

/**
 * Type of a position amount in a position report (FIX tag 703).
 */
public enum PositionType {
    CurrentPos("CUR"),
    PlannedSell("PLS"),
    PlannedBuy("PLB"),
    AllocationTradeQty("ALC");

    private final String value;

    PositionType(String value) {
        this.value = value;
    }

    /**
     * @return the FIX value
     */
    public String getValue() {
        return value;
    }
}
