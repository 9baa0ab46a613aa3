package kz.peldarix.next.gui.forms.orders;

import kz.peldarix.next.model.domain.OrderHolder;

/**
 * Price cell of the order tables of the order forms: the table price cell, which formats an
 * OrderHolder row with its instrument's price precision.
 */
public class PriceCell extends kz.peldarix.next.gui.tables.cells.PriceCell<OrderHolder> {
}
