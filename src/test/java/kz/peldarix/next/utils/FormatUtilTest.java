/*
 * Sets the JVM default locale to ru_RU and the time zone to Asia/Almaty around each test, then
 * restores both. Within that setting it checks that numbers and dates written with FormatUtil
 * parse back to the same value. It also checks rounding and price comparison at a given number of
 * digits.
 */
package kz.peldarix.next.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The order forms write numbers and dates into labels with FormatUtil and read them back from
 * there, in the terminal's Russian locale.
 */
class FormatUtilTest {
    /**
     * These hold the JVM-wide defaults from before each test, so restore can put them back and
     * other test classes do not inherit Russian formatting.
     */
    private Locale locale;
    private TimeZone zone;

    @BeforeEach
    void russianLocaleAndAlmatyTime() {
        locale = Locale.getDefault();
        zone = TimeZone.getDefault();
        Locale.setDefault(new Locale("ru", "RU"));
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Almaty"));
    }

    @AfterEach
    void restore() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    @Test
    void numbersReadBackAsWritten() {
        // The values cover zero, a large negative, a large value with fractions and a tiny
        // fraction. The round trip must be exact to 1e-12 with the Russian separators.
        for (double v : new double[] {0, 402, 1234567.891, -9876543.25, 0.000123}) {
            assertEquals(v, FormatUtil.parseFormattedDouble(FormatUtil.format(v)), 1e-12);
        }
        // At two digits 1234.5678 is written as 1234.57, so reading it back gives the rounded
        // value, not the original.
        assertEquals(1234.57, FormatUtil.parseFormattedDouble(FormatUtil.format(1234.5678, 2)));
        // The swap labels read "price / volume"; the form parses the part before the slash.
        String label = FormatUtil.format(402.0, 2) + " / " + FormatUtil.format(12345678L);
        // Both split parts keep the spaces around the slash, so the parser must accept surrounding
        // whitespace.
        assertEquals(402.0, FormatUtil.parseFormattedDouble(label.split("/")[0]));
        assertEquals(12345678.0, FormatUtil.parseFormattedDouble(label.split("/")[1]));
    }

    @Test
    void repoExpiryDateReadsBackAsTheSameUtcDay() {
        // Parsing gives local midnight in Almaty. toLocal must shift that so the UTC calendar day
        // is still December 31.
        LocalDate expiry = LocalDate.of(2026, 12, 31);
        Date parsed = FormatUtil.parseDate(FormatUtil.format(expiry));
        // The auto-repo form shifts the parsed date with DateConverter.toLocal before sending it
        // as a UTC date.
        Date sent = DateConverter.toLocal(parsed);
        assertEquals(expiry, sent.toInstant().atOffset(ZoneOffset.UTC).toLocalDate());

        Calendar c = Calendar.getInstance();
        // Only the date fields are set. The time stays 15:30 local with the current seconds, and
        // the parsed date must still fall on March 8 in UTC.
        c.set(2027, Calendar.MARCH, 8, 15, 30);
        assertEquals(LocalDate.of(2027, 3, 8),
                DateConverter.toLocal(FormatUtil.parseDate(FormatUtil.format(c.getTime())))
                        .toInstant().atOffset(ZoneOffset.UTC).toLocalDate());
        // Trailing characters make the whole parse fail with null rather than give a partial date.
        assertNull(FormatUtil.parseDate("2026-12-31x"));
    }

    @Test
    void roundingAndPriceComparisonAtAPrecision() {
        // As a double, 2.675 is stored slightly below 2.675, yet round must still give 2.68. The
        // same applies to -1.005 and 2.005 below.
        assertEquals(2.68, FormatUtil.round(2.675, 2));
        assertEquals(-1.01, FormatUtil.roundTo(-1.005, 2));
        assertEquals("2.01", FormatUtil.format(2.005, 2));
        // At two digits, a difference of 0.0049 counts as equal and 0.005 does not. A null price
        // is never equal.
        assertTrue(FormatUtil.compare(1.0049, 1.0, 2));
        assertFalse(FormatUtil.compare(1.005, 1.0, 2));
        assertFalse(FormatUtil.compare(null, 1.0, 2));
        // The precision is the value of one unit in the last digit: 2 digits give 0.01 and 0
        // digits give 1.
        assertEquals(0.01, FormatUtil.convertPrecision(2));
        assertEquals(1.0, FormatUtil.convertPrecision(0));
    }
}
