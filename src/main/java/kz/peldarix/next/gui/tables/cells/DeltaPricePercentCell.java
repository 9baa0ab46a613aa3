/*
 * Shows a change as a percentage of the row instrument's last price. The result is formatted at
 * the instrument's price precision, or 2 places, followed by " %".
 */
package kz.peldarix.next.gui.tables.cells;

import javafx.geometry.Pos;

import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.utils.FormatUtil;

public class DeltaPricePercentCell<K> extends DefaultCell<K, Double> {

    public static final int DEFAULT_PRECISION = 2;

    @Override
    protected void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);

        setAlignment(Pos.BASELINE_RIGHT);

        if (item != null && getTableRow() != null) {
            Object rowItem = getTableRow().getItem();
            int precision = DEFAULT_PRECISION;
            double percentage;

            double lastPrc = 0;

            if (rowItem != null) {
                if (rowItem instanceof InstrHolder) {
                    InstrHolder instr = (InstrHolder) rowItem;
                    if (instr.hasPricePrecision()) {
                        precision = instr.getPricePrecision();
                    }

                    lastPrc = instr.getLastPx();
                }
            }

            // For example, a change of 0.5 with a last price of 50 gives 1.0, formatted at the
            // precision. A zero or negative change, or a row with no last price, gets no text from
            // this branch.
            if (item > 0 && lastPrc != 0) {
                percentage = (item / lastPrc) * 100.0;
                setText(FormatUtil.format(percentage, precision) + " %");
            }
        } else {
            if (empty) {
                setText("");
            } else {
                // This branch is reached when the item is null or there is no row; non-empty cells
                // show zero percent.
                setText(FormatUtil.format(0, DEFAULT_PRECISION) + " %");
            }
        }
    }
}
