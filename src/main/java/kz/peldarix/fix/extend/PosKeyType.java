package kz.peldarix.fix.extend;

/**
 * Key of a position column.
 */
public enum PosKeyType {
}
