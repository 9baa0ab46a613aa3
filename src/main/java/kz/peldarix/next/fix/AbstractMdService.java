/*
 * Serves as the market-data half of FixParser: subclasses turn security lists, refreshes,
 * snapshots and liability lists into holder objects and map entry types, while every trading-side
 * method here ignores its arguments.
 */
package kz.peldarix.next.fix;

import java.util.Collection;
import java.util.List;

import kz.peldarix.fix.MDEntryType;
import kz.peldarix.fix.messages.ChartList;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.fix.messages.MDFullSnapshotRefresh;
import kz.peldarix.fix.messages.MDIncRefresh;
import kz.peldarix.fix.messages.MMLiabilityList;
import kz.peldarix.fix.messages.PositionReport;
import kz.peldarix.fix.messages.SecurityList;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.ChartHolder;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.MMLiabilityHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.domain.PositionHolder;
import kz.peldarix.next.model.domain.QuoteHolder;

/**
 * Base for market-data parsers. Subclasses must implement the security, refresh, snapshot,
 * entry-type and liability methods.
 */
abstract class AbstractMdService implements FixParser {

    @Override
    public abstract Collection<InstrHolder> parse(SecurityList securityList);

    /**
     * The result is a collection, so one incremental refresh can yield holders for several
     * instruments.
     */
    @Override
    public abstract Collection<InstrHolder> parse(MDIncRefresh mdIncRefresh);

    /**
     * A full snapshot yields a single InstrHolder, unlike the collection-returning refresh and
     * security-list methods.
     */
    @Override
    public abstract InstrHolder parse(MDFullSnapshotRefresh md);

    /**
     * Account, position, chart, order and deal parsing return null here, so callers must treat
     * null as "not handled by this parser".
     */
    @Override
    public AccountHolder parseAcc(PositionReport report, String symbol) {
        return null;
    }

    /**
     * Maps a FIX market-data entry type to the QuoteHolder.Type used by the quote model.
     */
    @Override
    public abstract QuoteHolder.Type convert(MDEntryType type);

    @Override
    public PositionHolder parsePositions(PositionReport report, String symbol) {
        // As with parseAcc, the report and symbol are not read.
        return null;
    }

    @Override
    public abstract List<MMLiabilityHolder> parse(MMLiabilityList msg);

    @Override
    public List<ChartHolder> parse(ChartList md) {
        // Chart lists are not parsed at this level either.
        return null;
    }

    @Override
    public OrderHolder parseOrder(ExecutionReport report) {
        return null;
    }

    /**
     * The same ExecutionReport gives null here and in parseOrder, so neither an order nor a deal
     * comes out of it.
     */
    @Override
    public DealHolder parseDeal(ExecutionReport report) {
        return null;
    }
}
