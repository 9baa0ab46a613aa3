/*
 * Selects charts whose symbol equals the given symbol.
 */
package kz.peldarix.next.model.storage.predicate;

import kz.peldarix.next.model.domain.ChartHolder;

public class ChartByInstrId implements Predicate<ChartHolder> {
    private String symbol;

    public ChartByInstrId(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public boolean matches(ChartHolder chart) {
        // getSymbol() must not be null, or this throws NullPointerException.
        return chart.getSymbol().equals(symbol);
    }
}
