/*
 * Formats a price at a precision chosen from the row's type. Instruments use their own precision.
 * Deals, positions, orders and indicative quotes look up their instrument in the shared storage by
 * id or by symbol. Swap-leg deals use a static precision that the most recently displayed swap
 * deal row sets for all cells.
 */
package kz.peldarix.next.gui.tables.cells;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.TableRow;

import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.IndicativeQuoteHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.domain.PositionHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.utils.FormatUtil;

public class PriceCell<K> extends DefaultCell<K, Double> {

    protected static final Storage storage = InMemoryStorageImpl.getInstance();

    public static final int DEF_PRECISION = 2;
    /**
     * A mutable static shared by every PriceCell. It starts at 6 and is overwritten each time a
     * SWAP_DEAL row renders. Swap-leg rows and swap instruments without their own precision read
     * whatever value was set last.
     */
    public static int DEF_SWAP_LEG_PRECISION = 6;

    @Override
    protected void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);

        setAlignment(Pos.BASELINE_RIGHT);

        if (item == null) {
            setText("");
        } else {
            TableRow row = getTableRow();

            if (row == null) {
                setText(FormatUtil.format(item, DEF_PRECISION));
                return;
            }

            Object rowItem = row.getItem();
            int precision = DEF_PRECISION;

            if (rowItem != null) {
                if (rowItem instanceof InstrHolder) {
                    InstrHolder instr = (InstrHolder) rowItem;
                    if (instr.hasPricePrecision()) {
                        precision = instr.getPricePrecision();
                    }
                } else if (rowItem instanceof DealHolder) {
                    DealHolder deal = (DealHolder) rowItem;
                    // ноги свопа отображаются с точностью свопа плюс два знака
                    if (deal.getDealType().equals(DealTypeCell.SWAP_DEAL)) {
                        precision = getViewPrecision(deal.getInstr());
                        // A swap instrument with precision 4 makes its legs, and any leg row
                        // rendered afterwards, show 6 places.
                        DEF_SWAP_LEG_PRECISION = precision + 2;
                    } else if (deal.getDealType().equals(DealTypeCell.SWAP_LEG_DEAL)) {
                        precision = DEF_SWAP_LEG_PRECISION;
                    } else {
                        precision = getViewPrecision(deal.getInstr());
                    }
                } else if (rowItem instanceof PositionHolder) {
                    PositionHolder pos = (PositionHolder) rowItem;
                    precision = getViewPrecision(pos.getSymbol());
                } else if (rowItem instanceof OrderHolder) {
                    OrderHolder order = (OrderHolder) rowItem;
                    precision = getViewPrecision(order.getInstr());
                } else if (rowItem instanceof IndicativeQuoteHolder) {
                    IndicativeQuoteHolder iq = (IndicativeQuoteHolder) rowItem;
                    precision = getViewPrecision(iq.getInstrSymbol());
                }
            }

            setText(FormatUtil.format(item, precision));
        }
    }

    /**
     * Looks the instrument up by id and reads it without a null check, so the id must exist in
     * storage.
     */
    private int getViewPrecision(long instrId) {
        InstrHolder instr = storage.get(InstrHolder.class, instrId);

        if (instr.hasPricePrecision()) {
            return instr.getPricePrecision();
        }

        return DEF_PRECISION;
    }

    /**
     * A missing instrument falls back to 2 places. A swap without its own precision uses the
     * current shared leg precision, and any other instrument without precision uses 2.
     */
    private int getViewPrecision(String instrSymbol) {
        InstrHolder instr = getInstrument(instrSymbol);

        if (instr == null) {
            return DEF_PRECISION;
        }

        Integer precision;

        if (instr.isSwap()) {
            precision = instr.hasPricePrecision() ? instr.getPricePrecision() : DEF_SWAP_LEG_PRECISION;
        } else {
            precision = instr.hasPricePrecision() ? instr.getPricePrecision() : DEF_PRECISION;
        }

        return precision;
    }

    /**
     * Scans all stored instruments for an exact symbol match and returns the first one found. It
     * returns null when the result is null or empty.
     */
    private InstrHolder getInstrument(String symbol) {
        List<InstrHolder> instrList = storage.findAll(InstrHolder.class, i -> i.getSymbol().equals(symbol));
        if (instrList == null) {
            return null;
        }

        if (instrList.size() > 0) {
            return instrList.get(0);
        }

        return null;
    }


}
