package kz.peldarix.next.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Number and date text used across the terminal. Numbers are grouped by thousands with a space
 * and use a dot before the fraction, whatever the default locale: 1234567.5 shows as
 * "1 234 567.5". Dates are dd.MM.yyyy. Every formatter is made per call, so any thread may call.
 */
public class FormatUtil {
    public static final char GROUPING_SEPARATOR = ' ';
    public static final char DECIMAL_SEPARATOR = '.';
    /**
     * Most fraction digits format(double) shows; trailing zeros are dropped.
     */
    public static final int MAX_FRACTION_DIGITS = 6;
    public static final String DATE_PATTERN = "dd.MM.yyyy";

    private static DecimalFormat decimalFormat(int minFraction, int maxFraction) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(GROUPING_SEPARATOR);
        symbols.setDecimalSeparator(DECIMAL_SEPARATOR);
        symbols.setMinusSign('-');
        DecimalFormat df = new DecimalFormat("#,##0", symbols);
        df.setRoundingMode(RoundingMode.HALF_UP);
        df.setMinimumFractionDigits(minFraction);
        df.setMaximumFractionDigits(maxFraction);
        return df;
    }

    /**
     * Up to six fraction digits, trailing zeros dropped: 95.89040 shows "95.8904", 22050.0 shows
     * "22 050".
     */
    public static String format(double value) {
        return decimalFormat(0, MAX_FRACTION_DIGITS).format(exact(value));
    }

    /**
     * The shortest decimal that reads back as the value, so 2.005 rounds up as it reads; NaN and
     * infinities stay doubles.
     */
    private static Object exact(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(Double.toString(value));
    }

    public static String format(long value) {
        return decimalFormat(0, 0).format(value);
    }

    /**
     * Whole types (Long, Integer...) show without a fraction, others as format(double). Null gives
     * an empty text.
     */
    public static String format(Number value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return format(value.longValue());
        }
        return format(value.doubleValue());
    }

    /**
     * Exactly precision fraction digits, rounded half up: (2.005, 2) shows "2.01", (3, 2) "3.00".
     * A negative precision counts as 0.
     */
    public static String format(double value, int precision) {
        int p = Math.max(precision, 0);
        return decimalFormat(p, p).format(exact(value));
    }

    /**
     * dd.MM.yyyy in the default time zone. Null gives an empty text.
     */
    public static String format(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    /**
     * dd.MM.yyyy, the form parseDate reads back. Null gives an empty text.
     */
    public static String format(LocalDate date) {
        if (date == null) {
            return "";
        }
        return date.format(DateTimeFormatter.ofPattern(DATE_PATTERN));
    }

    /**
     * Reads a dd.MM.yyyy text, as written by format(LocalDate) or format(Date), into midnight of
     * that day in the default time zone. Surrounding spaces are ignored; a text of another form
     * gives null.
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
        sdf.setLenient(false);
        try {
            return sdf.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Reads a number written by format(): grouping spaces (also non-breaking ones) are dropped and
     * a comma counts as the decimal separator. "1 234.50 " gives 1234.5. An empty or malformed
     * text throws NumberFormatException.
     */
    public static double parseFormattedDouble(String text) {
        if (text == null) {
            throw new NumberFormatException("null");
        }
        String clean = text.replace(String.valueOf(GROUPING_SEPARATOR), "")
                .replace("\u00A0", "").replace("\u202F", "")
                .replace(',', DECIMAL_SEPARATOR).trim();
        return Double.parseDouble(clean);
    }

    /**
     * Rounds half up to precision fraction digits: (998.50005, 4) gives 998.5001. NaN and
     * infinities come back unchanged.
     */
    public static double round(double value, int precision) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(Double.toString(value)).setScale(Math.max(precision, 0), RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * A whole number has nothing to round, so this is the value as a double.
     */
    public static double round(long value, int precision) {
        return (double) value;
    }

    /**
     * Same as round(double, int).
     */
    public static double roundTo(double value, int precision) {
        return round(value, precision);
    }

    /**
     * True when both values are equal once rounded to precision digits: (1.0049, 1.0, 2) is true,
     * (1.005, 1.0, 2) is false. Two nulls are equal; one null is not.
     */
    public static boolean compare(Double first, Double second, int precision) {
        if (first == null || second == null) {
            return first == second;
        }
        return round(first, precision) == round(second, precision);
    }

    /**
     * The smallest step at a precision: 2 gives 0.01, 0 gives 1.
     */
    public static double convertPrecision(int precision) {
        return BigDecimal.ONE.movePointLeft(precision).doubleValue();
    }
}
