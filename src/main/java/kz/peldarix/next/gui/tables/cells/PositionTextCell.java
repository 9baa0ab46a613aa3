/*
 * Shows a position name. A name matching six uppercase letters, an underscore and three uppercase
 * letters, such as "ABCDEF_GHI", gets the localized "without_swap" text appended after a space.
 */
package kz.peldarix.next.gui.tables.cells;

import kz.peldarix.next.TerminalConfig;

/**
 * Красивое отображение названия позиции
 *
 * @param <K>
 */

public class PositionTextCell<K> extends DefaultCell<K, String> {

    private static final String SWAP_REGEXP = "[A-Z]{6}_[A-Z]{3}";

    @Override
    protected void updateItem(String item, boolean empty) {
        // A non-empty cell with a null item keeps its previous text, since neither this method nor
        // the parent runs for it.
        if (!empty) {
            if (item != null) {
                if (item.matches(SWAP_REGEXP)) {
                    final String wuthoutSwap = TerminalConfig.getInstance().getBundle().getString("without_swap");
                    setText(item + " " + wuthoutSwap);
                } else {
                    setText(item);
                }
            }
        } else {
            setText(null);
        }
    }
}
