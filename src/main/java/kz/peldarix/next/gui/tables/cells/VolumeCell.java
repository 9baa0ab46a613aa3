/*
 * Displays a right-aligned volume in a table cell. Rows for swap deals, and orders on swap
 * instruments, show a volume computed from the row's price and quantity, the near leg's open price
 * and the days between the legs' settlement dates. Other rows show the bound value formatted. Swap
 * instrument rows show a dash. Instruments and legs are looked up by key in the shared in-memory
 * storage.
 */
package kz.peldarix.next.gui.tables.cells;

import java.math.BigDecimal;

import javafx.geometry.Pos;
import javafx.scene.control.TableRow;

import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.utils.FormatUtil;

public class VolumeCell<K> extends DefaultCell<K, Double> {

    /**
     * Shared singleton storage that resolves instrument keys from deal and order rows into
     * InstrHolder records, including a swap's near and far legs.
     */
    private final Storage storage = InMemoryStorageImpl.getInstance();
    public static final long MILLIS_IN_DAY = 86400000L;

    @Override
    protected void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);
        setAlignment(Pos.BASELINE_RIGHT);
        // A null item clears the text even for swap rows, so the computed swap volume appears only
        // when the bound column value is present.
        if (item != null) {
            TableRow row = getTableRow();
            if (row != null) {
                Object obj = row.getItem();
                if (obj instanceof DealHolder) {
                    DealHolder deal = (DealHolder) obj;
                    // Deals are treated as swaps by their deal type string, while orders below are
                    // treated as swaps through their instrument's isSwap flag.
                    if (deal.getDealType().equals("SWAP_DEAL")) {
                        //price = (price * open.rate/100.0/365.0 * (far.settlement.date - near.settlement.date)/1000/60/60/24)
                        //volume = price * qty
                        InstrHolder instrHolder = storage.get(InstrHolder.class, deal.getInstr());
                        // Worked example: price 10, open price 500 and 30 days give 10 / 100 * 500
                        // / 365 * 30 ≈ 0.41096 per unit before rounding, so quantity 100 shows
                        // about 41.096. An open price or day count of 0 makes the volume 0.
                        double openPrice = getSwapNearLegOpenPrice(instrHolder);
                        long ds = getSwapPeriodEvalDaysBySettlementDate(instrHolder);
                        double cashQty = ((DealHolder) obj).getPrice();
                        double priceSpinner = cashQty / 100.0 * openPrice / 365.0 * ds;
                        // The per-unit value goes through roundTo with 6, a BigDecimal and roundTo
                        // again, so the quantity multiplies the rounded value rather than the raw
                        // one.
                        BigDecimal decimal = new BigDecimal(FormatUtil.roundTo(priceSpinner, 6));
                        double decimalDouble = decimal.doubleValue();
                        double last = FormatUtil.roundTo(decimalDouble, 6);
                        setText(FormatUtil.format(last * 1.0 * ((DealHolder) obj).getQty()));
                    } else {
                        setText(FormatUtil.format(item));
                    }
                } else if (obj instanceof OrderHolder) {
                    OrderHolder orderHolder = (OrderHolder) obj;
                    // Orders carry only an instrument key, so the instrument is fetched to decide
                    // whether the same swap formula applies as in the deal branch.
                    InstrHolder instr = storage.get(InstrHolder.class, orderHolder.getInstr());
                    if (instr.isSwap()) {
                        double openPrice = getSwapNearLegOpenPrice(instr);
                        long ds = getSwapPeriodEvalDaysBySettlementDate(instr);
                        double cashQty = ((OrderHolder) obj).getPrice();
                        double priceSpinner = cashQty / 100.0 * openPrice / 365.0 * ds;
                        BigDecimal decimal = new BigDecimal(FormatUtil.roundTo(priceSpinner, 6));
                        double decimalDouble = decimal.doubleValue();
                        double last = FormatUtil.roundTo(decimalDouble, 6);
                        setText(FormatUtil.format(last * 1.0 * ((OrderHolder) obj).getQty()));
                    } else {
                        setText(FormatUtil.format(item));
                    }
                } else if (obj instanceof InstrHolder) {
                    InstrHolder instr = (InstrHolder) obj;
                    if (instr.isSwap()) {
                        setText("-");
                    } else {
                        setText(FormatUtil.format(item));
                    }
                } else {
                    setText(FormatUtil.format(item));
                }
            } else {
                setText("");
            }
        } else {
            setText("");
        }
    }

    /**
     * Takes the instrument named by swapOpenPriceInstr when that key is set, otherwise the near
     * leg. A non-zero fixed average price wins over a non-zero average price before today. A
     * missing leg, or neither value present and non-zero, gives 0.
     */
    private double getSwapNearLegOpenPrice(InstrHolder instr) {
        double price = 0D;
        //вытащить ближнюю ногу
        InstrHolder nearLeg;
        if (instr.getSwapOpenPriceInstr() != null) {
            nearLeg = storage.get(InstrHolder.class, instr.getSwapOpenPriceInstr());
        } else {
            nearLeg = storage.get(InstrHolder.class, instr.getNearLegSymbol());
        }
        if (nearLeg != null) {
            if (nearLeg.hasFixedAvgPrice() && nearLeg.getFixedAvgPrice() != 0D) {
                price = nearLeg.getFixedAvgPrice();
            }
            else if (nearLeg.hasAveragePrcBeforeToday() && nearLeg.getAveragePrcBeforeToday() != 0D) {
                price = nearLeg.getAveragePrcBeforeToday();
            }
        }
        return price;
    }

    /**
     * Counts whole days between the far and near settlement dates, held as millisecond values.
     * Integer division truncates, so a gap of 2.5 days gives 2. Returns 0 when either leg or
     * either date is missing.
     */
    private long getSwapPeriodEvalDaysBySettlementDate(InstrHolder instr) {
        long ds = 0;
        //вытащить ближнюю  и даьлнюю  ногу
        InstrHolder instrNerLeg = storage.get(InstrHolder.class, instr.getNearLegSymbol());
        InstrHolder instrFarLeg = storage.get(InstrHolder.class, instr.getFarLegSymbol());

        if (instrNerLeg != null && instrFarLeg != null
            && instrFarLeg.getSettlementDate() != null && instrNerLeg.getSettlementDate() != null) {
            ds = (instrFarLeg.getSettlementDate() - instrNerLeg.getSettlementDate())/MILLIS_IN_DAY;
        }
        return ds;
    }
}
