/*
 * Turns incoming FIX application messages into domain holders. For each message QuickFixClient
 * takes the parser of the current connection from FixParserFactory and calls the matching method.
 * It then merges the result into the storage by symbol, serial, account name or key. The parser
 * only builds objects; the caller decides what is kept.
 */
package kz.peldarix.next.fix;

import java.util.Collection;
import java.util.List;

import kz.peldarix.fix.MDEntryType;
import kz.peldarix.fix.messages.CalendarResponse;
import kz.peldarix.fix.messages.ChartList;
import kz.peldarix.fix.messages.DayPositionReport;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.fix.messages.IndicativeQuoteList;
import kz.peldarix.fix.messages.MDFullSnapshotRefresh;
import kz.peldarix.fix.messages.MDIncRefresh;
import kz.peldarix.fix.messages.MMLiabilityList;
import kz.peldarix.fix.messages.MMStat;
import kz.peldarix.fix.messages.PositionReport;
import kz.peldarix.fix.messages.SecurityList;
import kz.peldarix.fix.messages.SecurityStatus;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.ChartHolder;
import kz.peldarix.next.model.domain.DayPositionHolder;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.IndicativeQuoteHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.MMLiabilityHolder;
import kz.peldarix.next.model.domain.MMStatHolder;
import kz.peldarix.next.model.domain.NextCalendar;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.domain.PositionHolder;
import kz.peldarix.next.model.domain.QuoteHolder;
import kz.peldarix.next.model.domain.TradeSessionHolder;

/**
 * Turns the FIX messages of a gateway into holders. FixParserTR serves the trading gateway,
 * FixParserMD the market data one; FixParserFactory gives the one of the current connection.
 */
public interface FixParser {

    /**
     * The caller updates the stored instrument with the same symbol, or stores a new one.
     */
    Collection<InstrHolder> parse(SecurityList list);

    /**
     * The caller applies these only to instruments already stored, so a SecurityList or snapshot
     * must have brought the symbol first.
     */
    Collection<InstrHolder> parse(MDIncRefresh md);

    InstrHolder parse(MDFullSnapshotRefresh md);

    /**
     * The caller accepts null, and also accepts the stored instance itself, which it then does not
     * update with itself.
     */
    InstrHolder parse(SecurityStatus status);

    /**
     * @param symbol instrument symbol of the position, or null to use the report's security id
     */
    AccountHolder parseAcc(PositionReport report, String symbol);

    /**
     * The caller merges the account into the one stored under the same name; a null name is not
     * stored.
     */
    AccountHolder parseAcc(DayPositionReport report);

    PositionHolder parsePositions(PositionReport report, String symbol);

    List<DayPositionHolder> parseDayPositions(DayPositionReport report);

    List<MMLiabilityHolder> parse(MMLiabilityList list);

    List<IndicativeQuoteHolder> parse(IndicativeQuoteList list);

    MMStatHolder parse(MMStat stat);

    List<ChartHolder> parse(ChartList charts);

    /**
     * A null order, or one with a null serial, is not stored but still travels with the update
     * event.
     */
    OrderHolder parseOrder(ExecutionReport report);

    DealHolder parseDeal(ExecutionReport report);

    QuoteHolder.Type convert(MDEntryType type);

    /**
     * May return null; holders with a null key are skipped when storing.
     */
    Collection<TradeSessionHolder> parseTradeSession(MDIncRefresh md);

    NextCalendar parse(CalendarResponse response);
}
