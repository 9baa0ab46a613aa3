package kz.peldarix.next.gui.tables.cells;

import javafx.geometry.Pos;

/**
 * Текст слева; значения любого типа (строки, перечисления) показываются через String.valueOf
 *
 * @param <K>
 */

public class TextCell<K> extends DefaultCell<K, Object> {

    public TextCell() {
        setAlignment(Pos.BASELINE_LEFT);
    }
}
