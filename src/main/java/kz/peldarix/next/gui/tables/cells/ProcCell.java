/*
 * Shows a number as a right-aligned percentage with two decimals; other values keep DefaultCell's
 * plain text.
 */
package kz.peldarix.next.gui.tables.cells;

import javafx.geometry.Pos;

import kz.peldarix.next.utils.FormatUtil;

/**
 * Процент: значение с двумя знаками и знаком " %", справа
 *
 * @param <K>
 */

public class ProcCell<K> extends DefaultCell<K, Object> {

    public static final int DEFAULT_PRECISION = 2;

    public ProcCell() {
        setAlignment(Pos.BASELINE_RIGHT);
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item instanceof Number) {
            // The value is not multiplied, so 12.5 shows as FormatUtil's two-decimal text of 12.5
            // followed by " %".
            setText(FormatUtil.format(((Number) item).doubleValue(), DEFAULT_PRECISION) + " %");
        }
    }
}
