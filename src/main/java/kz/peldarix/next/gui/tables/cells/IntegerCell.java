package kz.peldarix.next.gui.tables.cells;

import javafx.geometry.Pos;

/**
 * Целое число без разделителей (номер строки, номер сессии, количество сделок)
 *
 * @param <K>
 */

public class IntegerCell<K> extends DefaultCell<K, Object> {

    public IntegerCell() {
        setAlignment(Pos.BASELINE_RIGHT);
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item instanceof Number) {
            setText(String.valueOf(((Number) item).longValue()));
        }
    }
}
