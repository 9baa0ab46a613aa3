package kz.peldarix.next.gui.forms.chart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * The date of a chart item is its category on the X axis, written in this format.
 */
public class OHLCDataItem {
    public static final DateFormat FORMAT = new SimpleDateFormat("dd.MM.yyyy");
}
