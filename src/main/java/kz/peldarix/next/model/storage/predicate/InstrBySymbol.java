/*
 * Selects instruments whose symbol equals the given one.
 */
package kz.peldarix.next.model.storage.predicate;

import kz.peldarix.next.model.domain.InstrHolder;

public class InstrBySymbol implements Predicate<InstrHolder> {
    private String symbol;

    public InstrBySymbol(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public boolean matches(InstrHolder instrHolder) {
        // getSymbol() must not be null, or this throws NullPointerException.
        return instrHolder.getSymbol().equals(symbol);
    }
}
