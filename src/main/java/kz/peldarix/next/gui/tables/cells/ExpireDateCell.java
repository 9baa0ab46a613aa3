/*
 * Shows an expiry date as yyyy-MM-dd, centered. Empty cells, null dates and dates whose epoch
 * milliseconds equal NO_DATE are shown blank.
 */
package kz.peldarix.next.gui.tables.cells;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.geometry.Pos;

import kz.peldarix.next.utils.DateConverter;

/**
 * Красивое отображение
 *
 * @param <K>
 */

public class ExpireDateCell<K> extends DefaultCell<K, Date> {

    public static final DateFormat DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public static final int NO_DATE = -21600000;

    @Override
    protected void updateItem(Date item, boolean empty) {
        super.updateItem(item, empty);
        // The long from getTime is compared with the int constant widened to long, so only that
        // exact millisecond value is blanked.
        if (empty || item == null || item.getTime() == NO_DATE) {
            setText("");
        } else {
            setText(DAY_FORMAT.format(DateConverter.toLocal(item)));
            // Alignment is set only when a date is shown.
            setAlignment(Pos.BASELINE_CENTER);
        }
    }
}
