package kz.peldarix.next.gui.tables.cells;

import java.util.ResourceBundle;

import javafx.scene.control.TableCell;

import kz.peldarix.next.TerminalConfig;

/**
 * Базовая ячейка таблиц: показывает значение как текст
 *
 * @param <K>
 * @param <T>
 */

public class DefaultCell<K, T> extends TableCell<K, T> {

    /**
     * Empty cells and null values show no text; anything else shows its String.valueOf text.
     */
    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
        } else {
            setText(String.valueOf(item));
        }
    }

    /**
     * Text of the key in the terminal's current bundle, or null when the bundle has no such key.
     */
    protected String getString(String key) {
        ResourceBundle bundle = TerminalConfig.getInstance().getBundle();
        if (bundle == null || key == null || !bundle.containsKey(key)) {
            return null;
        }
        return bundle.getString(key);
    }
}
