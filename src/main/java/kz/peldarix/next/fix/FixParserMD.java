/*
 * Turns QuickFIX market-data messages (security lists, security status, full snapshots and
 * incremental refreshes) into InstrHolder objects keyed by FIX symbol (tag 55). All instances
 * share one static in-memory Storage. The security-status path and each deal look up instruments
 * there, and trade entries are put there as DealHolder objects. A "incoming-deal" event is fired
 * on the TradeClient event bus for each trade that is stored. Session numbers and trade status
 * codes are mapped through FixTranslator. A missing required FIX field surfaces as an unchecked
 * IllegalArgumentException wrapping FieldNotFound.
 */
package kz.peldarix.next.fix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.peldarix.fix.MDEntryType;
import kz.peldarix.fix.TradeCondition;
import kz.peldarix.fix.messages.CalendarResponse;
import kz.peldarix.fix.messages.DayPositionReport;
import kz.peldarix.fix.messages.IndicativeQuoteList;
import kz.peldarix.fix.messages.MDFullSnapshotRefresh;
import kz.peldarix.fix.messages.MDIncRefresh;
import kz.peldarix.fix.messages.MMLiabilityList;
import kz.peldarix.fix.messages.MMStat;
import kz.peldarix.fix.messages.SecurityList;
import kz.peldarix.fix.messages.SecurityStatus;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.DayPositionHolder;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.IndicativeQuoteHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.MMLiabilityHolder;
import kz.peldarix.next.model.domain.MMStatHolder;
import kz.peldarix.next.model.domain.NextCalendar;
import kz.peldarix.next.model.domain.QuoteHolder;
import kz.peldarix.next.model.domain.TradeSessionHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.model.storage.predicate.InstrBySymbol;

import quickfix.FieldNotFound;
import quickfix.Group;

public class FixParserMD extends AbstractMdService {
    private static Long idCounter = 0L;

    /**
     * Increments the class-wide counter before returning it, so the first call gives 1 and every
     * instance draws from the same sequence.
     */
    public static Long getNextId() {
        return idCounter = idCounter + 1;
    }

    /**
     * A single shared store. Instrument lookups by symbol and the duplicate check on deal serials
     * both go through it.
     */
    public static final Storage storage = InMemoryStorageImpl.getInstance();

    /**
     * Reads repeating group 146 (NoRelatedSym) with QuickFIX's 1-based group index, building one
     * holder per entry. Symbol (55) and SecurityID (48) are required; a missing one ends the whole
     * parse with IllegalArgumentException.
     */
    @Override
    public Collection<InstrHolder> parse(SecurityList list) { try {
        List<InstrHolder> result = new ArrayList<InstrHolder>();
        for (int i = 1; i <= list.getInstrumentsCount(); i++) {
            Group grp = list.getGroup(i, 146);
            InstrHolder instr = new InstrHolder();
            instr.setSymbol(grp.getString(55));
            String secId = grp.getString(48);
            // A comma-separated id is a list of KEY:VALUE parts, e.g. "nin:kz1,isin_regs:us2"
            // gives NIN "KZ1" and ISIN_REGS "US2". Values are uppercased along with keys. A part
            // without a colon throws ArrayIndexOutOfBoundsException at split(":")[1]. A part
            // matching none of the three keys is dropped.
            if (secId.contains(",")) {
                String[] splitted = secId.split(",");
                for (String s : splitted) {
                    s = s.toUpperCase();
                    // Checked first, so any part whose text contains "NIN" anywhere, including in
                    // its value, is taken as the NIN.
                    if (s.contains("NIN")) {
                        instr.setNin(s.split(":")[1]);
                    } else if (s.contains("ISIN_REGS")) {
                        instr.setHasIsin_regs(s.split(":")[1]);
                    } else if (s.contains("ISIN_144A")) {
                        instr.setHasIsin_144a(s.split(":")[1]);
                    }
                }
            } else {
                // An id without commas is stored whole as the NIN, not uppercased.
                instr.setNin(secId);
            }
            // CFICode (461) and Currency (15) are optional and only copied when present.
            if (grp.isSetField(461)) {
                String cfi = grp.getString(461);
                instr.setCfi(cfi);
            }
            if (grp.isSetField(965)) {
            }
            if (grp.isSetField(15)) {
                instr.setQuotingCurrency(grp.getString(15));
            }
            result.add(instr);
        }
        return result;
    } catch (FieldNotFound e) { throw new IllegalArgumentException(e); } }

    @Override
    public InstrHolder parse(SecurityStatus ss) {
        InstrHolder instrHolder = storage.findFirst(InstrHolder.class, new InstrBySymbol(ss.getSymbol()));
        // A symbol not yet in storage gives null. translateTradeStatus needs a non-null sub-id,
        // so a status carrying a session id must also carry tag 625.
        if (instrHolder != null && ss.getTradingSessionID() != null) {
            // Integer.parseInt throws NumberFormatException for a non-numeric TradingSessionID.
            // The feed number is mapped, e.g. 3 becomes internal session 1.
            instrHolder.setCurrSessionId(FixTranslator.translateSessionNum(Integer.parseInt(ss.getTradingSessionID())));
            instrHolder.setTradeCondition(FixTranslator.translateTradeStatus(ss.getTradingSessionSubID()));
        }
        return instrHolder;
    }

    private static long dealCounter = 0;

    /**
     * Builds a new holder from the message rather than reading the stored one. Bid and offer
     * entries become quotes, price-statistic entries set open, close, high and low, and trade
     * entries are stored and announced as a side effect during the loop.
     */
    @Override
    public InstrHolder parse(MDFullSnapshotRefresh md) { try {
        InstrHolder instr = new InstrHolder();
        String symbol = md.getString(55);
        instr.setSymbol(symbol);
        instr.setNin(md.getString(48));

        List<Group> groups = md.getGroups(268);

        boolean trdSessIdFound = false;
        boolean trdSessSubIdFound = false;

        for (Group g : groups) {

            // Only the first entry carrying TradingSessionID (336) sets the session, and likewise
            // only the first with 625 sets the trade condition; later entries' values are ignored.
            if (!trdSessIdFound) {
                String trdSessId = g.isSetField(336) ? g.getString(336) : null;
                if (trdSessId != null) {
                    int sessId = FixTranslator.translateSessionNum(Integer.parseInt(trdSessId));
                    instr.setCurrSessionId(sessId);
                    trdSessIdFound = true;
                }
            }
            if (!trdSessSubIdFound) {
                String trdSessSubId = g.isSetField(625) ? g.getString(625) : null;
                if (trdSessSubId != null) {
                    TradeCondition tradeCondition = FixTranslator.translateTradeStatus(trdSessSubId);
                    instr.setTradeCondition(tradeCondition);
                    trdSessSubIdFound = true;
                }
            }

            char entryType = g.getChar(269);
            if (entryType == MDEntryType.BID.getValue()) {
                double price = g.getDouble(270);
                // MDEntrySize is read as a double and cast, truncating toward zero, e.g. 10.9
                // becomes quantity 10.
                long qty = (long) g.getDouble(271);
                QuoteHolder quoteHolder = new QuoteHolder(price, qty, QuoteHolder.Type.BUY, instr.getSymbol());
                instr.addQoute(quoteHolder);
            } else if (entryType == MDEntryType.OFFER.getValue()) {
                double price = g.getDouble(270);
                long qty = (long) g.getDouble(271);
                QuoteHolder quoteHolder = new QuoteHolder(price, qty, QuoteHolder.Type.SELL, instr.getSymbol());
                instr.addQoute(quoteHolder);
            } else if (entryType == MDEntryType.TRADE.getValue()) {
                // Unlike the incremental path, the deal is stored without first looking up its
                // serial in storage.
                DealHolder dealHolder = parseDeal(symbol, g);
                storage.put(dealHolder);
                TradeClient.getInstance().getEventBus().fireOnEvent("incoming-deal", dealHolder);
            } else if (entryType == MDEntryType.INDEX_VALUE.getValue()) {
                //NOP
            } else if (entryType == MDEntryType.OPENING_PRICE.getValue()) {
                double price = g.getDouble(270);
                instr.setOpenPrice(price);
            } else if (entryType == MDEntryType.CLOSING_PRICE.getValue()) {
                double price = g.getDouble(270);
                instr.setClosePrice(price);
            } else if (entryType == MDEntryType.TRADING_SESSION_HIGH_PRICE.getValue()) {
                double price = g.getDouble(270);
                instr.setHighPrice(price);
            } else if (entryType == MDEntryType.TRADING_SESSION_LOW_PRICE.getValue()) {
                double price = g.getDouble(270);
                instr.setLowPrice(price);
            }

        }
        return instr;
    } catch (FieldNotFound e) { throw new IllegalArgumentException(e); } }

    /**
     * Every field is optional, so a group with none of them gives an empty DealHolder. The deal's
     * instrument symbol is set only when that symbol is already a stored instrument.
     */
    private DealHolder parseDeal(String symbol, Group g) throws FieldNotFound {
        DealHolder dealHolder = new DealHolder();
        if (g.isSetField(278)) {
            // Round-tripping through Long.parseLong normalises the serial, e.g. "00042" becomes
            // "42", the same key form the incremental path looks up. A non-numeric MDEntryID
            // throws NumberFormatException.
            dealHolder.setSerial(String.valueOf(Long.parseLong(g.getString(278))));
        }
        if (g.isSetField(336)) {
            // The raw TradingSessionID is kept here, unlike instruments, which store the
            // translated session number.
            dealHolder.setSessionId(g.getInt(336));
        }
        if (g.isSetField(270)) {
            dealHolder.setPrice(g.getDouble(270));
        }
        if (g.isSetField(271)) {
            dealHolder.setQty((long) g.getDouble(271));
        }
        // Time (273) must be present too, but only the UTC date from 272 is read, so the creation
        // time carries no time of day.
        if (g.isSetField(272) && g.isSetField(273)) {
            Date date = g.getUtcDateOnly(272);
            dealHolder.setCreationTime(date);
        }

        InstrHolder instrHolder = storage.findFirst(InstrHolder.class, new InstrBySymbol(symbol));
        if (instrHolder != null) {
            dealHolder.setInstr(symbol);
        }
        return dealHolder;
    }

    /**
     * Функция парсинга MDIncRefresh
     * @param md - Сообщение market data для парсинга
     * @return - возвращаем коллекцию инструментов
     */
    @Override
    public Collection<InstrHolder> parse(MDIncRefresh md) { try {
        // Entries for the same symbol merge into one holder, so a message with three entries for
        // one symbol yields one instrument.
        Map<String, InstrHolder> result = new HashMap<String, InstrHolder>();//инструменты по символу
        List<Group> groups = md.getGroups(268);
        if (groups != null) {
            for (Group g : groups) {
                // Entries without a symbol are skipped entirely, including any trade they carry.
                if (!g.isSetField(55)) continue;
                String symbol = g.getString(55);
                InstrHolder instr = result.get(symbol);
                if (instr == null) {
                    instr = new InstrHolder();
                    instr.setSymbol(symbol);
                    result.put(symbol, instr);
                    InstrHolder instrHolder = storage.findFirst(InstrHolder.class, new InstrBySymbol(symbol));
                }
                // Unlike the snapshot path, each entry overwrites session and condition, so the
                // last entry for a symbol wins.
                if (g.isSetField(336)) {
                    String trdSessId = g.getString(336);
                    int sessId = FixTranslator.translateSessionNum(Integer.parseInt(trdSessId));
                    instr.setCurrSessionId(sessId);
                }
                if (g.isSetField(625)) {
                    String trdSessSubId = g.getString(625);
                    TradeCondition tradeCondition = FixTranslator.translateTradeStatus(trdSessSubId);
                    instr.setTradeCondition(tradeCondition);
                }
                if (g.isSetField(269)) {
                    MDEntryType type = MDEntryType.valueOf(g.getChar(269));
                    // Types with no case here, such as index values, fall to default and change
                    // nothing.
                    switch (type) {
                        case BID:
                        case OFFER:
                            // A bid or offer becomes a quote only when tag 279 is present. A
                            // delete (279=2) gives qty 0, which takes the quote out of the book.
                            if (g.isSetField(279)) {
                                char updateAction = g.getChar(279);
                                long qty = updateAction == '2' ? 0 : (long) g.getDouble(271);
                                double price = g.getDouble(270);
                                instr.addQoute(new QuoteHolder(price, qty, convert(type), instr.getSymbol()));
                            }
                            break;
                        case OPENING_PRICE:
                            instr.setOpenPrice(g.getDouble(270));
                            break;
                        case CLOSING_PRICE:
                            instr.setClosePrice(g.getDouble(270));
                            break;
                        case TRADING_SESSION_HIGH_PRICE:
                            instr.setHighPrice(g.getDouble(270));
                            break;
                        case TRADING_SESSION_LOW_PRICE:
                            instr.setLowPrice(g.getDouble(270));
                            break;
                        case TRADE_VOLUME:
                            instr.setDealsVolume(g.getDouble(271));
                            break;
                        case TRADE:
                            if (g.isSetField(278)) {
                                // A trade entry without MDEntryID (278) is ignored. With one, the
                                // deal is stored and announced only if no deal with that
                                // normalised serial is already stored, so a repeated trade is not
                                // fired twice.
                                DealHolder old = storage.get(DealHolder.class, String.valueOf(Long.parseLong(g.getString(278))));
                                if (old == null) {
                                    DealHolder dealHolder = parseDeal(symbol, g);
                                    storage.put(dealHolder);
                                    TradeClient.getInstance().getEventBus().fireOnEvent("incoming-deal", dealHolder);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (g.isSetField(346)) {
                    instr.setNumberOfOrders(g.getInt(346));
                }
                if (g.isSetField(31)) {
                    instr.setLastPx(g.getDouble(31));
                }
                if (g.isSetField(451)) {
                    instr.setNetChgPrevDay(g.getDouble(451));
                }
                if (g.isSetField(1020)) {
                    instr.setTradeVolume((long) g.getDouble(1020));
                }
                // Read after tag 625 in the same entry, so a TradeCondition (277) here replaces
                // the condition just derived from the trading session sub-id.
                if (g.isSetField(277)) {
                    instr.setTradeCondition(TradeCondition.getByValue(g.getString(277)));
                }
            }
        }
        // Returns the map's value view; HashMap gives no particular order of instruments.
        return result.values();
    } catch (FieldNotFound e) { throw new IllegalArgumentException(e); } }

    @Override
    public Collection<TradeSessionHolder> parseTradeSession(MDIncRefresh md) {
        return null;
    }

    @Override
    public QuoteHolder.Type convert(MDEntryType type) {
        if (type == MDEntryType.BID) {
            return QuoteHolder.Type.BUY;
        } else if (type == MDEntryType.OFFER) {
            return QuoteHolder.Type.SELL;
        }
        return null;
    }

    @Override
    public List<MMLiabilityHolder> parse(MMLiabilityList mmList) {
        return null;
    }

    @Override
    public MMStatHolder parse(MMStat mmStat) {
        return null;
    }

    @Override
    public AccountHolder parseAcc(DayPositionReport report) {
        return null;
    }

    @Override
    public List<DayPositionHolder> parseDayPositions(DayPositionReport report) {
        return null;
    }

    @Override
    public List<IndicativeQuoteHolder> parse(IndicativeQuoteList list) {
        return null;
    }

    @Override
    public NextCalendar parse(CalendarResponse resp) {
        return null;
    }
}
