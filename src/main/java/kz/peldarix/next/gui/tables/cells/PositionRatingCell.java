/*
 * Shows a position figure right-aligned. For a futures position whose instrument is found in
 * storage, the figure is converted to the absolute value of item × contract multiplier × margin
 * ratio / 100. For example, 10 × 100 × 15 / 100 gives 150. Every other row shows the value
 * unchanged.
 */
package kz.peldarix.next.gui.tables.cells;

import javafx.geometry.Pos;
import javafx.scene.control.TableRow;

import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.PositionHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.utils.FormatUtil;

public class PositionRatingCell<K> extends DefaultCell<K, Double> {

    protected static final Storage storage = InMemoryStorageImpl.getInstance();

    @Override
    protected void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);

        setAlignment(Pos.BASELINE_RIGHT);

        // A null value is blank whether or not the cell is empty; the empty flag is not checked
        // separately.
        if (item == null) {
            setText("");
        } else {
            TableRow row = getTableRow();

            if (row == null) {
                setText(FormatUtil.format(item));
                return;
            }

            Object rowItem = row.getItem();

            if (rowItem != null) {
                if (rowItem instanceof PositionHolder) {
                    PositionHolder position = (PositionHolder) rowItem;

                    // The instrument is fetched by the position's symbol used as the storage key,
                    // so a symbol not present there skips the conversion.
                    InstrHolder instr = storage.get(InstrHolder.class, position.getSymbol());

                    if (instr != null) {
                        if (instr.isFutures()) {
                            item = Math.abs(item * instr.getContractMultiplier() * instr.getMarginRatio() / 100);
                        }
                    }
                }
            }

            setText(FormatUtil.format(item));
        }
    }
}
