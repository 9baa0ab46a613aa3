package kz.peldarix.fix.messages;

/**
 * Yield type of a bond (FIX tag 235); the constant names are the FIX values.
 */
public enum YieldType {
    ANNUAL,
    CURRENT,
    MATURITY,
    SEMIANNUAL,
    SIMPLE,
    WORST
}
