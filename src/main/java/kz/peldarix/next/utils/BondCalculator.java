package kz.peldarix.next.utils;

import java.time.Year;

/**
 * Day counts for bond and repo calculations.
 */
public class BondCalculator {
    /**
     * 366 in a leap year, otherwise 365.
     */
    public static int getDaysInCurrentYear() {
        return Year.now().length();
    }
}
