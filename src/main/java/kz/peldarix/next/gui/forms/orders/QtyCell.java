package kz.peldarix.next.gui.forms.orders;

import kz.peldarix.next.gui.tables.cells.LongCell;
import kz.peldarix.next.model.domain.OrderHolder;

/**
 * Quantity cell of the order tables of the order forms: the table long cell for OrderHolder rows.
 */
public class QtyCell extends LongCell<OrderHolder> {
}
