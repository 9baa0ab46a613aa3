package kz.peldarix.next.gui.tables.cells;

import javafx.geometry.Pos;

import kz.peldarix.next.utils.FormatUtil;

/**
 * Сумма (позиции, объёмы, доходность) в формате FormatUtil, справа
 *
 * @param <K>
 */

public class DoubleCell<K> extends DefaultCell<K, Object> {

    public DoubleCell() {
        setAlignment(Pos.BASELINE_RIGHT);
    }

    /**
     * Any number is shown through FormatUtil.format(double); a value that is not a number keeps its
     * plain text.
     */
    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item instanceof Number) {
            setText(FormatUtil.format(((Number) item).doubleValue()));
        }
    }
}
