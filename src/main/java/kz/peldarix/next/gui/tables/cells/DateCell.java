/*
 * Formats Date column values compactly. A timestamp from today shows as a time of day, or as
 * localized "today" text in a settlementDate column. A date in the current year shows as
 * month/day, and any other date shows with its year. A time-of-day result of exactly midnight is
 * shown blank, and empty or null items are blank too.
 */
package kz.peldarix.next.gui.tables.cells;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javafx.geometry.Pos;
import javafx.scene.control.cell.PropertyValueFactory;

import kz.peldarix.next.utils.DateConverter;

/**
 * Красивое отображение
 *
 * @param <K>
 */

public class DateCell<K> extends DefaultCell<K, Date> {

    public static final DateFormat TODAY_FORMAT = new SimpleDateFormat("HH:mm:ss");

    public static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static final DateFormat ONLY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public static final DateFormat WITHOUT_YEAR_FORMAT = new SimpleDateFormat("MM/dd");

    public static final String EMPTY_TIME = "00:00:00";

    /**
     * A shared calendar that checkIsToday reuses on every call, so its state changes with each
     * date checked.
     */
    private static Calendar runDate = new GregorianCalendar();

    /**
     * Captured once when the class loads, so every year comparison is made against the year the
     * program started in.
     */
    private static final int CURRENT_YEAR;

    static {
        runDate.setTime(new Date());
        CURRENT_YEAR = runDate.get(Calendar.YEAR);
    }

    public DateCell() {
        setAlignment(Pos.BASELINE_LEFT);
    }

    @Override
    protected void updateItem(Date item, boolean empty) {
        super.updateItem(item, empty);

        if (empty || item == null) {
            setText("");
        } else {
            String date = null;

            if (!checkIsToday(item)) {
                DateFormat format;
                if (isCurrentYear(item)) {
                    format = WITHOUT_YEAR_FORMAT;
                } else {
                    format = ONLY_DATE_FORMAT;
                }
                date = format.format(DateConverter.toLocal(item));
            } else {

                // Assumes the column's cell value factory is a PropertyValueFactory; any other
                // factory makes this cast throw ClassCastException.
                PropertyValueFactory property = (PropertyValueFactory) getTableColumn().getCellValueFactory();

                String propertyName = property.getProperty();

                if (propertyName.equals("settlementDate")) {
                    date = getString("today");
                } else {
                    DateFormat format = TODAY_FORMAT;
                    date = format.format(DateConverter.toLocal(item));
                }
            }

            // Only the time-of-day format can produce this string. For example, a value from today
            // at exactly 00:00:00 is displayed as an empty cell.
            if (EMPTY_TIME.equals(date)) {
                setText("");
            } else {
                setText(date);
            }
        }
    }

    /**
     * True when the date falls on the same year and day-of-year as the current moment, checked
     * against a fresh calendar on each call.
     */
    public static boolean checkIsToday(Date date) {
        GregorianCalendar today = new GregorianCalendar();
        runDate.setTime(date);

        return runDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && runDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isCurrentYear(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return CURRENT_YEAR == calendar.get(Calendar.YEAR);
    }
}
