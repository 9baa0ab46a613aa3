/*
 * Shows a position type as the localized text found under "position.type.<NAME>". The item must
 * not be null whenever the cell is non-empty, because its name is read directly.
 */
package kz.peldarix.next.gui.tables.cells;

import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.model.domain.PositionHolder;

/**
 * Красивое отображение типа позиции
 *
 * @param <K>
 */

public class PositionTypeCell<K> extends DefaultCell<K, PositionHolder.PosType> {

    @Override
    protected void updateItem(PositionHolder.PosType item, boolean empty) {
        if (!empty) {
            // Passes false explicitly rather than forwarding the flag, which is already known to
            // be false here.
            super.updateItem(item, false);

            String text = TerminalConfig.getInstance().getBundle()
                    .getString(String.format("position.type.%s", item.name()));

            setText(text);
        } else {
            setText(null);
        }
    }
}
