/*
 * Shows an instrument's last deal price, right-aligned, at the instrument's price precision. The
 * instrument's delta price is classified as UP, DOWN or NONE against a tolerance of ten to the
 * minus precision, and the result is stored per symbol in a static map. A zero price is blank
 * except for swaps. ExchangeRateCell extends this class and reuses its empty path, its
 * DEFAULT_PRECISION and its tolerance helper.
 */
package kz.peldarix.next.gui.tables.cells;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.image.ImageView;

import kz.peldarix.next.gui.styles.icons.Icons;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.utils.FormatUtil;

/**
 * Отображает цену последней сделки
 */

public class LastDealPriceCell<K> extends TableCell<K, Double> {

    enum Direction {
        UP, DOWN, NONE
    }

    public static final int IMG_WIDTH = 10;
    public static final int IMG_HEIGHT = 10;

    public static final int DEFAULT_PRECISION = 2;
    public static final double DELTA = 0.000001;

    /**
     * Shared by every instance of this class and keyed by instrument symbol. It holds the
     * direction of the most recent update for each symbol.
     */
    private static Map<String, ValueItem> valueMap = new HashMap<>();

    public LastDealPriceCell() {
        setAlignment(Pos.BASELINE_RIGHT);
    }

    @Override
    protected void updateItem(Double item, boolean empty) {
        // Both arrow views are rebuilt, with their icons loaded, on every update call.
        ImageView imgDownArrow = new ImageView(Icons.getImg("arrow-down-red.png"));
        imgDownArrow.setFitHeight(IMG_HEIGHT);
        imgDownArrow.setFitWidth(IMG_WIDTH);

        ImageView imgUpArrow = new ImageView(Icons.getImg("arrow-up-green.png"));
        imgUpArrow.setFitHeight(IMG_HEIGHT);
        imgUpArrow.setFitWidth(IMG_WIDTH);

        // The empty path clears the item, text and graphic. ExchangeRateCell deliberately enters
        // here by passing true for empty.
        if (empty || item == null || getTableRow() == null) {
            super.updateItem(null, empty);
            setText(null);
            setGraphic(null);
        } else {
            // Passing true for empty makes the base Cell store the price while marking itself
            // empty, even though this branch goes on to display a price.
            super.updateItem(item, true);

            // Assumes the row item is an InstrHolder; any other type makes the cast throw
            // ClassCastException.
            InstrHolder instrHolder = (InstrHolder) getTableRow().getItem();
            if (instrHolder != null) {
                Double deltaPrice = instrHolder.getDeltaPrice();
                // The tolerance is taken straight from getPricePrecision, without checking
                // hasPricePrecision first. For a precision of 2, it is about 0.01.
                Double precision = getPricePrecision(instrHolder.getPricePrecision());

                // With no delta price, only the price is shown and no direction is recorded.
                if (deltaPrice == null) {
                    showPrice(item, instrHolder);
                    setGraphic(null);
                } else {
                    Direction direction;

                    // With a tolerance of 0.01, deltas of 0.01 and -0.01 give NONE, 0.02 gives UP,
                    // and -0.5 gives DOWN. NaN fails every comparison and falls to the final else.
                    if (deltaPrice >= -precision && deltaPrice <= precision) {
                        direction = Direction.NONE;
                    } else if (deltaPrice > precision) {
                        direction = Direction.UP;
                    } else if (deltaPrice < -precision) {
                        direction = Direction.DOWN;
                    } else {
                        direction = Direction.NONE;
                    }

                    putDirection(instrHolder, direction);

                    setText("");
                    showPrice(item, instrHolder);

                    if (direction == Direction.DOWN) {
                    } else if (direction == Direction.UP) {
                    }
                }
            }
        }
    }

    /**
     * Formats at the instrument's precision or 2 places. A null instrument leaves the text
     * unchanged.
     */
    private void showPrice(Double item, InstrHolder instr) {
        if (instr == null) {
            return;
        }
        int precision = DEFAULT_PRECISION;
        if (instr.hasPricePrecision()) {
            precision = instr.getPricePrecision();
        }

        // A price of exactly zero is shown only for swap instruments; for all other instruments
        // the cell is blanked.
        if (item == 0.0) {
            if (instr.isSwap()) {
                setText(FormatUtil.format(item, precision));
            } else {
                setText("");
            }
        } else {
            setText(FormatUtil.format(item, precision));
        }
    }

    private Direction getDirection(String instrName) {
        ValueItem valItem = valueMap.get(instrName);
        if (valItem != null) {
            return valueMap.get(instrName).getDirection();
        }
        return null;
    }

    /**
     * Creates the symbol's entry on first use and overwrites its direction afterwards.
     */
    private void putDirection(InstrHolder instr, Direction direction) {
        ValueItem val = valueMap.get(instr.getSymbol());
        if (val != null) {
            val.setDirection(direction);
        } else {
            ValueItem valueItem = new ValueItem();
            valueItem.setDirection(direction);
            valueMap.put(instr.getSymbol(), valueItem);
        }
    }

    /**
     * A mutable per-symbol record of the last computed direction, shared with ExchangeRateCell
     * through its own map.
     */
    protected static class ValueItem {

        Double val;
        Direction direction;

        protected void setDirection(Direction direction) {
            this.direction = direction;
        }

        protected Direction getDirection() {
            return direction;
        }
    }

    /**
     * Divides 1 by ten decimalPlaces times, so 4 gives roughly 0.0001. A count of 0 or less gives
     * 1.
     */
    protected Double getPricePrecision(int decimalPlaces) {
        double res = 1;
        for (int i = 0; i < decimalPlaces; i++) {
            res = res / 10;
        }
        return res;
    }
}
