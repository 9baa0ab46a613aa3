/*
 * Shows an exchange rate change right-aligned with an up or down arrow. The cell's own value is
 * classified as UP, DOWN or NONE against a tolerance taken from the row instrument's price
 * precision. The result is recorded per symbol in a map that all instances of this class share,
 * separate from the parent's map. The parent's update is reused only to reset the cell, and the
 * text and arrow are then set here.
 */
package kz.peldarix.next.gui.tables.cells;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.image.ImageView;

import kz.peldarix.next.gui.styles.icons.Icons;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.utils.FormatUtil;

public class ExchangeRateCell extends LastDealPriceCell {

    /**
     * Keyed by instrument symbol and shared by all ExchangeRateCell instances. Each symbol holds
     * the direction from the most recent update of any row with that symbol.
     */
    private static Map<String, LastDealPriceCell.ValueItem> values = new HashMap<>();

    private ImageView imgUpArrow;
    private ImageView imgDownArrow = new ImageView(Icons.getImg("arrow-down-red.png"));

    public ExchangeRateCell() {
        imgDownArrow.setFitHeight(IMG_HEIGHT);
        imgDownArrow.setFitWidth(IMG_WIDTH);

        imgUpArrow = new ImageView(Icons.getImg("arrow-up-green.png"));
        imgUpArrow.setFitHeight(IMG_HEIGHT);
        imgUpArrow.setFitWidth(IMG_WIDTH);

        setAlignment(Pos.BASELINE_RIGHT);
    }

    @Override
    protected void updateItem(Double item, boolean empty) {
        if (empty || item == null || getTableRow() == null) {
            super.updateItem(null, empty);
            setText(null);
            setGraphic(null);
        } else {
            // Passing true sends the parent down its empty path, which sets null item state, text
            // and graphic before this method fills them in.
            super.updateItem(item, true);

            Object rowItem = getTableRow().getItem();
            if (rowItem != null) {
                // Assumes every row item in this table is an InstrHolder; any other type makes the
                // cast throw ClassCastException.
                InstrHolder instrHolder = (InstrHolder) rowItem;
                // The int default widens to 2.0 here. An instrument without price precision
                // therefore treats any change from -2.0 to 2.0 as NONE; with precision 4, the band
                // is ±0.0001.
                double precision = DEFAULT_PRECISION;
                if (instrHolder.hasPricePrecision()) {
                    precision = getPricePrecision(instrHolder.getPricePrecision());
                }

                LastDealPriceCell.Direction direction;
                // The band is inclusive at both ends. The final else is reached only for NaN,
                // where every comparison is false.
                if (item >= -precision && item <= precision) {
                    direction = LastDealPriceCell.Direction.NONE;
                } else if (item > precision) {
                    direction = LastDealPriceCell.Direction.UP;
                } else if (item < -precision) {
                    direction = LastDealPriceCell.Direction.DOWN;
                } else {
                    direction = LastDealPriceCell.Direction.NONE;
                }

                putDirection(instrHolder, direction);

                setText("");
                showPrice(item, instrHolder);

                if (direction == LastDealPriceCell.Direction.DOWN) {
                    setGraphic(imgDownArrow);
                } else if (direction == LastDealPriceCell.Direction.UP) {
                    setGraphic(imgUpArrow);
                } else {
                    setGraphic(null);
                }
            }
        }
    }


    /**
     * Formats at the instrument's precision or 2 places; unlike the parent's version, a zero value
     * is still shown.
     */
    private void showPrice(Double item, InstrHolder instr) {
        if (instr == null) {
            return;
        }
        int precision = DEFAULT_PRECISION;
        if (instr.hasPricePrecision()) {
            precision = instr.getPricePrecision();
        }

        setText(FormatUtil.format(item, precision));
    }

    private LastDealPriceCell.Direction getDirection(String instrName) {
        LastDealPriceCell.ValueItem valItem = values.get(instrName);
        if (valItem != null) {
            return values.get(instrName).getDirection();
        }
        return null;
    }

    /**
     * Creates the symbol's entry on first sight and updates it in place afterwards.
     */
    private void putDirection(InstrHolder instr, LastDealPriceCell.Direction direction) {
        LastDealPriceCell.ValueItem val = values.get(instr.getSymbol());
        if (val != null) {
            val.setDirection(direction);
        } else {
            LastDealPriceCell.ValueItem valueItem = new LastDealPriceCell.ValueItem();
            valueItem.setDirection(direction);
            values.put(instr.getSymbol(), valueItem);
        }
    }
}
