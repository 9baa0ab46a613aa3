/*
 * Table cells for quote rows that format prices and quantities and pick a node id per row, so
 * style rules can colour buy rows, sell rows and instruments whose trade condition is "F". Each
 * cell's updateItem reads the row's quote from getTableRow() and looks up the instrument in the
 * shared storage for its price precision and trade condition. It then sets the text and the id.
 * Empty cells are blanked, and most also reset to the white id. MyQuoteQtyCell also scans stored
 * orders to total the open quantity resting at the row's price.
 */
package kz.peldarix.next.gui.forms.quotes.cell;

import java.util.List;

import javafx.scene.control.TableRow;

import kz.peldarix.fix.OrderStatus;
import kz.peldarix.next.gui.tables.cells.DefaultCell;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.domain.QuoteHolder;
import kz.peldarix.next.model.domain.QuoteHolderF;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.utils.FormatUtil;

public class QuoteCells {

    /**
     * Single shared store; every updateItem call below queries it again, so a cell shows
     * instrument and order data as stored at the moment it repaints.
     */
    private static final Storage storage = InMemoryStorageImpl.getInstance();

    /**
     * Digit count passed to FormatUtil.format when the instrument carries no price precision of
     * its own.
     */
    public static final int DEF_PRECISION = 2;

    /**
     * Values for setId, which style rules can match as id selectors; BLUE_ID takes precedence over
     * the buy and sell colours for instruments with trade condition "F".
     */
    public static final String GREEN_ID = "green";
    public static final String RED_ID = "red";
    public static final String WHITE_ID = "white";
    public static final String BLUE_ID = "blue";
    public static final String ASKFILL_ID = "askfill";
    public static final String BIDFILL_ID = "bidfill";


    /**
     * Returns the instrument's own price precision when it has one, else DEF_PRECISION. It is used
     * both to format prices for display and as the precision at which order prices are matched to
     * quote prices.
     */
    public static int getViewPrecision(String instrSymbol){
        InstrHolder instr = storage.get(InstrHolder.class, instrSymbol);
        if(instr.hasPricePrecision())
            return instr.getPricePrecision();
        else
            return DEF_PRECISION;
    }

    /**
     * True only when the instrument has a trade condition whose value equals "F";
     * hasTradeCondition is tested first, so getTradeCondition is read only when a condition is
     * present.
     */
    public static boolean getFrankfurt(String instrSymbol){
        InstrHolder instr = storage.get(InstrHolder.class, instrSymbol);
        if (instr.hasTradeCondition() && instr.getTradeCondition().getValue().equals("F")){
            return true;
        }
        else
            return false;
    }

    /**
     * Price cell that sets only text and no colour id; the row's item is cast to QuoteHolder to
     * find the instrument's precision.
     */
    public static class PriceCell<K> extends DefaultCell<K, Double>{
        @Override
        protected void updateItem(Double item, boolean empty){
            super.updateItem(item, empty);
            if (!empty) {
                TableRow row = getTableRow();
                QuoteHolder quote = (QuoteHolder)row.getItem();
                if(quote!= null) {
                    int precision = getViewPrecision(quote.getInstrSymbol());
                    setText(FormatUtil.format(item, precision));
                }
            } else {
                setText("");
            }
        }
    }

    /**
     * Price cell that also colours by side: BUY rows get green and every other type gets red,
     * while "F" instruments get blue regardless of side.
     */
    public static class PriceCellOld<K> extends DefaultCell<K, Double>{
        @Override
        protected void updateItem(Double item, boolean empty){
            if (empty) {
                setText("");
                // Resetting the id matters because cells are reused across rows; without it, an
                // emptied cell would keep the previous row's colour.
                setId(WHITE_ID);
            } else {
                TableRow row = getTableRow();
                // getTableRow can return null for a cell not placed in a row, so both the row and
                // its item are checked before use.
                if(row != null) {
                    QuoteHolderF quote = (QuoteHolderF) row.getItem();
                    if (quote != null) {
                        int precision = getViewPrecision(quote.getInstrSymbol());
                        boolean isFrankfurt = getFrankfurt(quote.getInstrSymbol());
                        setText(FormatUtil.format(item, precision));
                        if (quote.getType() == QuoteHolder.Type.BUY) {
                            if(isFrankfurt) {
                                setId(BLUE_ID);
                            } else {
                                setId(GREEN_ID);
                            }
                        } else {

                            if(isFrankfurt) {
                                setId(BLUE_ID);
                            } else {
                                setId(RED_ID);
                            }
                        }
                    }
                }
            }
        }
    }


    public static class QtyCell<K> extends DefaultCell<K, Long>{
        @Override
        protected void updateItem(Long item, boolean empty){
            super.updateItem(item, empty);
            if (!empty) {
                setText(FormatUtil.format(item));
            } else {
                setText("");
            }
        }
    }

    /**
     * Ask-side quantity cell. A BUY row on an "F" instrument shows blank with the blue id when the
     * quantity is 0, and shows the formatted 500 under ASKFILL_ID when it is 500. A BUY row on any
     * other instrument is blank and white. SELL and FRANKFURT rows show the quantity, blue for "F"
     * instruments and red otherwise.
     */
    public static class AskQuoteCell<K> extends DefaultCell<K, Long>{
        @Override
        protected void updateItem(Long item, boolean empty){
            if (empty) {
                setText("");
                setId(WHITE_ID);
            } else {
                TableRow row = getTableRow();
                if(row != null) {
                    QuoteHolderF qh = (QuoteHolderF) row.getItem();
                    if (qh != null) {
                        boolean isFrankfurt = getFrankfurt(qh.getInstrSymbol());
                        if (qh.getType() == QuoteHolder.Type.BUY) {
                            if(isFrankfurt) {
                                setId(BLUE_ID);
                                if (item == 0)
                                    setText("");
                                else {
                                    // ASKFILL_ID replaces the blue id set just above, so a
                                    // non-zero quantity is styled as an ask fill.
                                    setId(ASKFILL_ID);
                                    setText(FormatUtil.format(item));
                                }
                            }
                            else {
                                setId(WHITE_ID);
                                setText("");
                            }
                        } else if(qh.getType() == QuoteHolder.Type.SELL || qh.getType() == QuoteHolder.Type.FRANKFURT) {
                            setText(FormatUtil.format(item));
                            if (isFrankfurt) {
                                setId(BLUE_ID);
                            } else {
                                setId(RED_ID);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirror of AskQuoteCell for the bid side. SELL rows show a quantity only on "F" instruments:
     * BIDFILL_ID when it is non-zero, blank with the blue id when it is 0. On other instruments
     * SELL rows are blank with the red id. BUY and FRANKFURT rows show the quantity in blue or
     * green.
     */
    public static class BidQuoteCell<K> extends DefaultCell<K, Long>{
        @Override
        protected void updateItem(Long item, boolean empty){
            if (empty) {
                setText("");
                setId(WHITE_ID);
            } else {
                TableRow row = getTableRow();
                if(row != null) {
                    QuoteHolderF qh = (QuoteHolderF) row.getItem();
                    if (qh != null) {
                        boolean isFrankfurt = getFrankfurt(qh.getInstrSymbol());
                        if (qh.getType() == QuoteHolder.Type.SELL) {
                            if(isFrankfurt) {
                                setId(BLUE_ID);
                                if (item == 0)
                                    setText("");
                                else {
                                    // BIDFILL_ID replaces the blue id set just above, so a
                                    // non-zero quantity is styled as a bid fill.
                                    setId(BIDFILL_ID);
                                    setText(FormatUtil.format(item));
                                }
                            } else {
                                setId(RED_ID);
                                setText("");
                            }
                        } else if(qh.getType() == QuoteHolder.Type.BUY || qh.getType() == QuoteHolder.Type.FRANKFURT) {
                            setText(FormatUtil.format(item));
                            if(isFrankfurt) {
                                setId(BLUE_ID);
                            } else {
                                setId(GREEN_ID);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the open order quantity at this row's instrument and price, with the same side colours
     * as PriceCellOld.
     */
    public static class MyQuoteQtyCell<K> extends DefaultCell<K, Long>{
        @Override
        protected void updateItem(Long item, boolean empty){
            if (empty) {
                setText("");
                setId(WHITE_ID);
            } else {
                TableRow row = getTableRow();
                if(row != null) {
                    QuoteHolderF qh = (QuoteHolderF) row.getItem();
                    // A row without an item returns here, before any id or text is set.
                    if (qh == null)
                        return;
                    boolean isFrankfurt = getFrankfurt(qh.getInstrSymbol());
                    if (qh.getType() == QuoteHolder.Type.BUY) {
                        if(isFrankfurt) {
                            setId(BLUE_ID);
                        } else {
                            setId(GREEN_ID);
                        }
                    } else {
                        if(isFrankfurt) {
                            setId(BLUE_ID);
                        } else {
                            setId(RED_ID);
                        }
                    }
                    // An order matches when its instrument equals the row's symbol and
                    // FormatUtil.compare accepts its price against the quote price at the
                    // instrument's view precision.
                    List<OrderHolder> orders = storage.findAll(OrderHolder.class,
                            orderHolder -> orderHolder.getInstr().equals(qh.getInstrSymbol()) &&
                                    FormatUtil.compare(orderHolder.getPrice(), qh.getPrice(), getViewPrecision(qh.getInstrSymbol())));
                    if(orders != null) {
                        long qty = 0;
                        // Only NEW and PARTIALLY_FILLED orders count, each by its leaves quantity;
                        // for example, two such orders with leaves of 100 and 30 plus one FILLED
                        // order give 130.
                        for (OrderHolder o : orders) {
                            if (o.getStatus() == OrderStatus.NEW || o.getStatus() == OrderStatus.PARTIALLY_FILLED)
                                qty += o.getLeavesQty();
                        }
                        // A zero total is shown blank rather than as 0.
                        if(qty != 0L) {
                            setText(FormatUtil.format(qty));
                        } else {
                            setText("");
                        }
                    }
                }
            }
        }
    }
}
