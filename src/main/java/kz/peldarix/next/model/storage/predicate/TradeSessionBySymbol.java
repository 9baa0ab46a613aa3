package kz.peldarix.next.model.storage.predicate;

import kz.peldarix.next.model.domain.TradeSessionHolder;

/**
 * Exact, case-sensitive match on the session's instrument symbol. A null symbol matches nothing.
 */
public class TradeSessionBySymbol implements Predicate<TradeSessionHolder> {
    private String symbol;

    public TradeSessionBySymbol(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public boolean matches(TradeSessionHolder tradeSession) {
        return symbol != null && symbol.equals(tradeSession.getInstrSymbol());
    }
}
