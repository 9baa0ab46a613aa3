/*
 * Selects orders for one instrument symbol that are still working, that is NEW or
 * PARTIALLY_FILLED.
 */
package kz.peldarix.next.model.storage.predicate;

import kz.peldarix.fix.OrderStatus;
import kz.peldarix.next.model.domain.OrderHolder;

public class ActiveOrderByInstrSymbol implements Predicate<OrderHolder> {
    private String instrSymbol;

    public ActiveOrderByInstrSymbol(String instrSymbol) {
        this.instrSymbol = instrSymbol;
    }

    @Override
    public boolean matches(OrderHolder orderHolder) {
        // Any other status fails even when the symbol matches, and getInstr() must not be null.
        return orderHolder.getInstr().equals(instrSymbol) && (orderHolder.getStatus() == OrderStatus.NEW
                ||orderHolder.getStatus() == OrderStatus.PARTIALLY_FILLED);
    }
}
