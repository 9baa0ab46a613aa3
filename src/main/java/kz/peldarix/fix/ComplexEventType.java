package kz.peldarix.fix;

/**
 * Type of a complex event on an instrument (FIX tag 1484); FRANKFURT marks the Frankfurt auction.
 */
public enum ComplexEventType {
    FRANKFURT(1);

    private final int value;

    ComplexEventType(int value) {
        this.value = value;
    }

    /**
     * @return the FIX value
     */
    public int getValue() {
        return value;
    }
}
