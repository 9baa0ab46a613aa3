/*
 * Stand-in for the DatePicker control of the outside eu.schudt.javafx calendar library, which no
 * package registry serves. It holds only the members the terminal calls (a no-arg constructor for
 * FXML, getSelectedDate, setSelectedDate with java.util.Date) and hands the work on to JavaFX's own
 * DatePicker, whose calendar popup it shows.
 */
package eu.schudt.javafx.controls.calendar;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Date picker whose selected date is a java.util.Date at the start of that day in the default time
 * zone.
 */
public class DatePicker extends javafx.scene.control.DatePicker {

    public DatePicker() {
        super();
    }

    /**
     * The picked day at 00:00 local time, or null while no day is picked.
     */
    public Date getSelectedDate() {
        LocalDate day = getValue();
        return day == null ? null : Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Picks the local calendar day of the given date; null clears the picker.
     */
    public void setSelectedDate(Date date) {
        setValue(date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }
}
