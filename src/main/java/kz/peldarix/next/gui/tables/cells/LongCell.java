package kz.peldarix.next.gui.tables.cells;

import javafx.geometry.Pos;

import kz.peldarix.next.utils.FormatUtil;

/**
 * Количество (лоты, объём) с разделителями разрядов, справа
 *
 * @param <K>
 */

public class LongCell<K> extends DefaultCell<K, Object> {

    public LongCell() {
        setAlignment(Pos.BASELINE_RIGHT);
    }

    /**
     * Any number is shown as a whole number; a value that is not a number keeps its plain text.
     */
    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item instanceof Number) {
            setText(FormatUtil.format(((Number) item).longValue()));
        }
    }
}
