/*
 * Shows a price change right-aligned, with a plus sign and a green up arrow or a red down arrow.
 * The change must reach a threshold taken from the row instrument's price precision. The arrow
 * views are built once per cell and reused on every update.
 */
package kz.peldarix.next.gui.tables.cells;

import javafx.geometry.Pos;
import javafx.scene.image.ImageView;

import kz.peldarix.next.gui.styles.icons.Icons;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.utils.FormatUtil;

public class DeltaPriceCell<K> extends DefaultCell<K, Double> {

    public static final int IMG_WIDTH = 10;
    public static final int IMG_HEIGHT = 10;
    public static final int DEFAULT_PRECISION = 2;

    /**
     * The threshold persists on the cell between updates. A row whose instrument has no price
     * precision therefore reuses the last threshold this cell computed, starting from 0.01.
     */
    private double minValue = 0.01;

    private ImageView imgDownArrow = new ImageView(Icons.getImg("arrow-down-red.png"));
    private ImageView imgUpArrow = new ImageView(Icons.getImg("arrow-up-green.png"));

    public DeltaPriceCell() {
        imgDownArrow.setFitHeight(IMG_HEIGHT);
        imgDownArrow.setFitWidth(IMG_WIDTH);

        imgUpArrow.setFitHeight(IMG_HEIGHT);
        imgUpArrow.setFitWidth(IMG_WIDTH);
    }

    @Override
    protected void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);

        setAlignment(Pos.BASELINE_RIGHT);

        if (item != null && getTableRow() != null) {
            Object rowItem = getTableRow().getItem();
            int precision = DEFAULT_PRECISION;

            if (rowItem != null) {
                if (rowItem instanceof InstrHolder) {
                    InstrHolder instr = (InstrHolder) rowItem;
                    if (instr.hasPricePrecision()) {
                        precision = instr.getPricePrecision();
                        // With a precision of 4, the threshold becomes 0.0001. A change of 0.0003
                        // then shows as "+" plus the value at 4 places with the up arrow, while
                        // 0.00005 gets no arrow.
                        minValue = getPricePrecision(precision);
                    }
                }
            }

            if (item >= minValue) {
                setText("+" + FormatUtil.format(item, precision));
                setGraphic(imgUpArrow);
            } else if (item <= -minValue) {
                setText(FormatUtil.format(item, precision));
                setGraphic(imgDownArrow);
            } else {
                setText(FormatUtil.format(item, precision));
                setGraphic(null);
            }
        } else {
            // A null value on a non-empty cell, or a cell without a row, shows zero at the default
            // precision.
            if (empty) {
                setText("");
            } else {
                setText(FormatUtil.format(0, DEFAULT_PRECISION));
            }
            setGraphic(null);
        }
    }

    /**
     * Divides 1 by ten decimalPlaces times: 3 gives roughly 0.001, and 0 or a negative count gives
     * 1.
     */
    public static Double getPricePrecision(int decimalPlaces) {
        double res = 1;
        for (int i = 0; i < decimalPlaces; i++) {
            res = res / 10;
        }
        return res;
    }
}
