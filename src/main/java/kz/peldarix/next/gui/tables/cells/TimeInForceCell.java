package kz.peldarix.next.gui.tables.cells;

import javafx.geometry.Pos;

/**
 * Условие исполнения заявки: текст из ключа instr.timeInForce.&lt;NAME&gt;
 *
 * @param <K>
 */

public class TimeInForceCell<K> extends DefaultCell<K, Object> {

    public TimeInForceCell() {
        setAlignment(Pos.BASELINE_LEFT);
    }

    /**
     * The key uses the upper-cased name, as in the Excel export; a value with no key shows its name.
     */
    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item != null) {
            String text = getString("instr.timeInForce." + item.toString().toUpperCase());
            setText(text != null ? text : item.toString());
        }
    }
}
