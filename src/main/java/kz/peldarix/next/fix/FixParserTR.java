/*
 * Turns QuickFIX/J messages of a trading section into the application's holder beans: account and
 * day positions, market-maker liabilities and statistics, indicative quotes, instrument
 * definitions, market-data snapshots and increments, charts, calendars, trade-session summaries,
 * orders and deals. Most public methods take one message type, walk its repeating groups with
 * isSetField guards so that absent optional tags leave the bean's defaults, and return newly built
 * objects. The class holds no state between calls apart from its static constants. A FieldNotFound
 * raised for a required tag is rethrown as IllegalArgumentException, so a malformed message fails
 * the whole call instead of giving a partial result. parseAcc builds on parsePositions and
 * parseDayPositions, the market-data parsers use convert to map bid and offer entries to quote
 * sides, and the security-list parser relies on setCollaterals and fromHexString.
 */
package kz.peldarix.next.fix;

import java.io.UnsupportedEncodingException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.peldarix.fix.ExecType;
import kz.peldarix.fix.MDEntryType;
import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.PositionType;
import kz.peldarix.fix.Product;
import kz.peldarix.fix.SecStatus;
import kz.peldarix.fix.TimeInForce;
import kz.peldarix.fix.TradeCondition;
import kz.peldarix.fix.messages.CalendarResponse;
import kz.peldarix.fix.messages.ChartList;
import kz.peldarix.fix.messages.DayPositionReport;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.fix.messages.IndicativeQuoteList;
import kz.peldarix.fix.messages.MDFullSnapshotRefresh;
import kz.peldarix.fix.messages.MDIncRefresh;
import kz.peldarix.fix.messages.MMLiabilityList;
import kz.peldarix.fix.messages.MMStat;
import kz.peldarix.fix.messages.PaymentType;
import kz.peldarix.fix.messages.PositionReport;
import kz.peldarix.fix.messages.RedemptionPriceType;
import kz.peldarix.fix.messages.SecurityList;
import kz.peldarix.fix.messages.SecurityStatus;
import kz.peldarix.fix.messages.YieldType;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.ChartHolder;
import kz.peldarix.next.model.domain.DayPositionHolder;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.IndicativeQuoteHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.MMLiabilityHolder;
import kz.peldarix.next.model.domain.MMStatHolder;
import kz.peldarix.next.model.domain.MMWarningHolder;
import kz.peldarix.next.model.domain.NextCalendar;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.domain.PositionHolder;
import kz.peldarix.next.model.domain.QuoteHolder;
import kz.peldarix.next.model.domain.TradeSessionHolder;

import quickfix.FieldNotFound;
import quickfix.Group;

/**
 * Контейнер с разбором сообщений FIX в бины для Trade секции
 *
 */
public class FixParserTR implements FixParser {

    /**
     * Order-restriction value that parseOrder reads as a market-maker order. It is compared as a
     * string against the report's restriction field.
     */
    public static final String TYPE_MM = "5";
    /**
     * Order-restriction value that parseOrder reads as a trader order. Any value other than this
     * or TYPE_MM leaves the order's market-maker flag untouched.
     */
    public static final String TYPE_TRADER = "8";
    /**
     * Nested attribute type whose value the security-list parser stores as the instrument's price
     * precision. Entries of other types are skipped.
     */
    public static final int PRICE_PRECISION_TYPE = 27;

    /**
     * Pattern for calendar day strings: four-digit year, month and day joined by hyphens. A string
     * in any other form makes LocalDate.parse throw DateTimeParseException, which the calendar
     * parser does not catch.
     */
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Builds an account holder named after the report's account and holding the one position that
     * parsePositions extracts. A money position is filed among money positions and an instrument
     * position among instrument positions, keyed by symbol. If the holder already has one for that
     * symbol, the two are merged through update and stored again instead of being replaced.
     * parsePositions sets only these two types, so every call yields exactly one position.
     */
    @Override
    public AccountHolder parseAcc(PositionReport report, String symbol) {
        AccountHolder acc = new AccountHolder();

        acc.setName(report.getAccount());

        // instrSymbol is passed through so that an instrument position can carry a symbol
        // different from its security id.
        PositionHolder pos = parsePositions(report, symbol);
        if (pos.getType() == PositionHolder.PosType.MONEY) {
            PositionHolder moneyPos = acc.getMoneyPosition(pos.getSymbol());
            if (moneyPos != null) {
                moneyPos.update(pos);
                acc.addMoneyPosition(moneyPos);
            } else {
                acc.addMoneyPosition(pos);
            }
        } else if (pos.getType() == PositionHolder.PosType.INSTRUMENT) {
            PositionHolder instrPos = acc.getPosition(pos.getSymbol());
            if (instrPos != null) {
                instrPos.update(pos);
                acc.addPosition(instrPos);
            } else {
                acc.addPosition(pos);
            }
        }

        return acc;
    }

    /**
     * Builds an account holder from a day-position report, copying the account and, when present,
     * the market type. Entries that share account, currency name and settlement date are
     * collapsed: the first is added and each later one is merged into it through update. A report
     * with two entries for the same currency and date therefore yields one day position.
     */
    @Override
    public AccountHolder parseAcc(DayPositionReport report) {
        AccountHolder acc = new AccountHolder();

        acc.setName(report.getAccount());

        if (report.hasMarketType()) {
            acc.setMarketType(report.getMarketType());
        }

        List<DayPositionHolder> dayPositions = parseDayPositions(report);

        for (DayPositionHolder dayPos : dayPositions) {
            DayPositionHolder currPos = acc.getDayPosition(dayPos.getAcc(), dayPos.getCurrencyName(), dayPos.getSettlementPosDate());
            if (currPos != null) {
                currPos.update(dayPos);
            } else {
                acc.addDayPosition(dayPos);
            }
        }

        return acc;
    }

    /**
     * Turns each entry of group 5129 into a market-maker liability for one instrument. The entry
     * gives the symbol, the maximum spread as an absolute value and as a percent, the minimum
     * quantity and volume, and the allowed deviation from the last day's price.
     */
    @Override
    public List<MMLiabilityHolder> parse(MMLiabilityList mmList) { try {
        List<MMLiabilityHolder> result = new ArrayList<>();
        // A null group list is handled like an empty one, so the result is an empty list, never
        // null.
        List<Group> groupList = mmList.getGroups(5129);
        if (groupList != null) {
            for (Group gr : groupList) {
                MMLiabilityHolder mmLiability = new MMLiabilityHolder();
                // Every field is optional. A missing tag leaves the holder's default, and the
                // isSetField guard keeps these getters from raising FieldNotFound for absent tags.
                if (gr.isSetField(55)) {
                    mmLiability.setInstrSymbol(gr.getString(55));
                }
                if (gr.isSetField(5123)) {
                    mmLiability.setMaxSpread(gr.getDouble(5123));
                }
                if (gr.isSetField(5124)) {
                    mmLiability.setMaxSpreadPercent(gr.getDouble(5124));
                }
                if (gr.isSetField(5125)) {
                    mmLiability.setMinQty(gr.getInt(5125));
                }
                if (gr.isSetField(5126)) {
                    mmLiability.setMinVol(gr.getDouble(5126));
                }
                if (gr.isSetField(5127)) {
                    mmLiability.setMaxLastDayPricePercDev(gr.getDouble(5127));
                }
                result.add(mmLiability);
            }
        }
        return result;
    } catch (FieldNotFound e) { throw new IllegalArgumentException(e); } }

    /**
     * Converts each entry of group 5160 into an indicative quote. Tags 5161 to 5170 each fill one
     * optional field, and an absent group gives an empty list.
     */
    @Override
    public List<IndicativeQuoteHolder> parse(IndicativeQuoteList iqList) { try {
        List<IndicativeQuoteHolder> result = new ArrayList<>();
        List<Group> groupList = iqList.getGroups(5160);
        if (groupList != null) {
            for (Group gr : groupList) {
                IndicativeQuoteHolder indiQuote = new IndicativeQuoteHolder();
                // The id arrives as a string and goes through Long.parseLong. A non-integer value
                // throws NumberFormatException, which is not caught here and reaches the caller.
                if (gr.isSetField(5162)) indiQuote.setId(Long.parseLong(gr.getString(5162)));
                if (gr.isSetField(5161)) indiQuote.setInstrSymbol(gr.getString(5161));
                if (gr.isSetField(5163)) indiQuote.setMemberName(gr.getString(5163));
                if (gr.isSetField(5164)) indiQuote.setBuyPrice(gr.getDouble(5164));
                if (gr.isSetField(5165)) indiQuote.setSellPrice(gr.getDouble(5165));
                // Volumes are read as doubles and truncated toward zero, so 250.9 becomes 250.
                if (gr.isSetField(5166)) indiQuote.setBuyVolume((long) gr.getDouble(5166));
                if (gr.isSetField(5167)) indiQuote.setSellVolume((long) gr.getDouble(5167));
                if (gr.isSetField(5168)) indiQuote.setStatus(gr.getString(5168));
                if (gr.isSetField(5169)) indiQuote.setCreationTime(gr.getUtcTimeStamp(5169));
                if (gr.isSetField(5170)) indiQuote.setComment(gr.getString(5170));
                result.add(indiQuote);
            }
        }
        return result;
    } catch (FieldNotFound e) { throw new IllegalArgumentException(e); } }

    /**
     * Returns null for a null message instead of throwing. Scalar statistics are copied only when
     * the message reports them as present. The warning list is attached only when group 5140
     * exists and has at least one entry; otherwise the holder keeps its default.
     */
    @Override
    public MMStatHolder parse(MMStat mmStat) { try {
        if (mmStat != null) {
            MMStatHolder result = new MMStatHolder();

            if (mmStat.hasInstrSymbol()) result.setInstrSymbol(mmStat.getInstrSymbol());
            if (mmStat.hasBuyPrice()) result.setBuyPrice(mmStat.getBuyPrice());
            if (mmStat.hasBuyQty()) result.setBuyQty(mmStat.getBuyQty());
            if (mmStat.hasBuyVol()) result.setBuyVol(mmStat.getBuyVol());
            if (mmStat.hasSellPrice()) result.setSellPrice(mmStat.getSellPrice());
            if (mmStat.hasSellQty()) result.setSellQty(mmStat.getSellQty());
            if (mmStat.hasSellVol()) result.setSellVol(mmStat.getSellVol());
            if (mmStat.hasSpread()) result.setSpread(mmStat.getSpread());
            if (mmStat.hasSpreadPesrc()) result.setSpreadPerc(mmStat.getSpreadPerc());

            if (mmStat.hasGroup(5140)) {
                List<Group> groupList = mmStat.getGroups(5140);
                if (groupList != null && groupList.size() > 0) {
                    List<MMWarningHolder> mmWarnings = new ArrayList<>();
                    for (Group gr : groupList) {
                        MMWarningHolder mmWarning = new MMWarningHolder();
                        if (gr.isSetField(55)) mmWarning.setInstrSymbol(gr.getString(55));
                        if (gr.isSetField(5142)) mmWarning.setStartTime(gr.getUtcTimeStamp(5142));
                        if (gr.isSetField(5143)) mmWarning.setEndTime(gr.getUtcTimeStamp(5143));
                        if (gr.isSetField(5141)) mmWarning.setType(gr.getString(5141));
                        // Tag 5144 is read as a FIX boolean, given as Y or N.
                        if (gr.isSetField(5144)) mmWarning.setClose(gr.getBoolean(5144));

                        mmWarnings.add(mmWarning);
                    }
                    result.setMmWarnings(mmWarnings);
                }
            }

            return result;

        } else {
            return null;
        }
    } catch (FieldNotFound e) { throw new IllegalArgumentException(e); } }

    /**
     * Decides the kind of position from tag 48 alone. When that tag is present the position is an
     * instrument identified by the security id; otherwise it is a money position identified by the
     * currency. For an instrument, a non-null instrSymbol becomes the symbol, and the security id
     * is the fallback. For money, both symbol and extCode are the currency. Example: security id
     * X1 with instrSymbol null gives extCode X1 and symbol X1.
     */
    @Override
    public PositionHolder parsePositions(PositionReport report, String instrSymbol) { try {
        PositionHolder pos = new PositionHolder();

        PositionHolder.PosType posType;
        String extCode;

        if (report.isSetField(48)) {
            posType = PositionHolder.PosType.INSTRUMENT;
            extCode = report.getSecurityId();
        } else {
            posType = PositionHolder.PosType.MONEY;
            extCode = report.getCurrency();
        }

        pos.setType(posType);
        pos.setAccount(report.getAccount());

        if (posType == PositionHolder.PosType.INSTRUMENT) {
            String symbol = instrSymbol != null ? instrSymbol : extCode;
            pos.setExtCode(extCode);
            pos.setSymbol(symbol);
        } else {
            pos.setExtCode(extCode);
            pos.setSymbol(extCode);
        }

        // Each position entry pairs a type code (703) with a quantity (704). Entries missing
        // either tag are skipped, and so are codes that parse does not recognise.
        List<Group> keys = report.getGroups(702);

        if (keys != null) {
            for (Group key : keys) {
                if (key.isSetField(703) && key.isSetField(704)) {
                    PositionType type = parse(key.getString(703));
                    if (type != null) {
                        // Four type codes fill four quantities. A code that appears twice
                        // overwrites the earlier value, and any other recognised type falls into
                        // the empty default branch and is ignored.
                        switch (type) {
                            case CurrentPos: {
                                pos.setCurrent(key.getDouble(704));
                                break;
                            }
                            // A PlannedSell quantity is stored as the blocked amount, and a
                            // PlannedBuy quantity, below, as the planned amount.
                            case PlannedSell: {
                                pos.setBlocked(key.getDouble(704));
                                break;
                            }
                            case PlannedBuy: {
                                pos.setPlanned(key.getDouble(704));
                                break;
                            }
                            // The allocation trade quantity is kept as the guarantee amount.
                            case AllocationTradeQty: {
                                pos.setGuarantee(key.getDouble(704));
                                break;
                            }
                            default: {

                            }
                        }
                    }

                }
            }
        }

        return pos;
    } catch (FieldNotFound e) { throw new IllegalArgumentException(e); } }

    /**
     * Finds the PositionType by a linear search over all values, matching on getValue. Returns
     * null when nothing matches, and the caller then skips the entry.
     */
    private PositionType parse(String typeStr) {
        for (PositionType pt : PositionType.values()) {
            if (pt.getValue().equals(typeStr)) {
                return pt;
            }
        }
        return null;
    }

    /**
     * Builds one day position per entry of group 5156. Account and member name come from the
     * report header and are copied into every entry, so all entries of one report share them. Each
     * entry's own tags supply the currency and the buy, sell, net and blocked positions, plus the
     * settlement date. An absent group gives an empty list.
     */
    @Override
    public List<DayPositionHolder> parseDayPositions(DayPositionReport report) { try {
        List<Group> groupList = report.getGroups(5156);
        List<DayPositionHolder> dayPositions = new ArrayList<>();
        if (groupList != null && groupList.size() > 0) {
            for (Group gr : groupList) {
                DayPositionHolder dayPosition = new DayPositionHolder();
                if (report.hasAccount()) dayPosition.setAcc(report.getAccount());
                if (report.hasMemberName()) dayPosition.setMemberName(report.getMemberName());
                if (gr.isSetField(5158)) dayPosition.setCurrencyName(gr.getString(5158));
                if (gr.isSetField(5148)) dayPosition.setBuyPos(gr.getDouble(5148));
                if (gr.isSetField(5149)) dayPosition.setSellPos(gr.getDouble(5149));
                if (gr.isSetField(5150)) dayPosition.setNetPos(gr.getDouble(5150));
                if (gr.isSetField(5151)) dayPosition.setBuyBlockedPos(gr.getDouble(5151));
                if (gr.isSetField(5152)) dayPosition.setSellBlockedPos(gr.getDouble(5152));
                // The settlement date is read as a UTC date-only value. Together with account and
                // currency, it is the key that parseAcc uses to merge entries.
                if (gr.isSetField(5155)) dayPosition.setSettlementPosDate(gr.getUtcDateOnly(5155));

                dayPositions.add(dayPosition);
            }
        }
        return dayPositions;
    } catch (FieldNotFound e) { throw new IllegalArgumentException(e); } }

    /**
     * Builds one InstrHolder per entry of group 146. QuickFIX numbers group entries from 1, so the
     * loop runs from 1 to getInstrumentsCount inclusive. The symbol (55) is read without a
     * presence check, so an entry lacking it fails the whole list with IllegalArgumentException.
     * Nearly every other tag is optional and leaves the holder's default when absent.
     */
    @Override
    public Collection<InstrHolder> parse(SecurityList list) { try {
        List<InstrHolder> result = new ArrayList<>();

        for (int i = 1; i <= list.getInstrumentsCount(); i++) {
            Group noRelatedSym = list.getGroup(i, 146);

            InstrHolder instr = new InstrHolder();
            instr.setSymbol(noRelatedSym.getString(55));

            // Nested attributes are scanned in order, and the price precision is written each time
            // a relevant entry is seen, so the last such entry decides the final value.
            List<Group> nestedAttr = noRelatedSym.getGroups(1312);

            for (Group nest : nestedAttr) {

                // An entry with the price-precision type sets the precision from its value (1211),
                // which is read without a presence check. An entry with no type at all sets the
                // precision to 0, while entries of other types leave it alone. Example: [type 27,
                // value 4] followed by [no type] ends with precision 0; the reverse order ends
                // with 4.
                if (nest.isSetField(1210)) {
                    int attType = nest.getInt(1210);

                    if (attType == PRICE_PRECISION_TYPE) {
                        String pricePrecStr = nest.getString(1211);

                        int pricePrc = 0;
                        try {
                            pricePrc = Integer.parseInt(pricePrecStr);
                        } catch (NumberFormatException e) {
                            // unparsable precision falls back to 0
                        }

                        instr.setPricePrecision(pricePrc);
                    }
                } else {
                    instr.setPricePrecision(0);
                }
            }


            if (noRelatedSym.isSetField(5037)) {
                instr.setMarketDepth(noRelatedSym.getInt(5037));
            }

            // setCollaterals always passes a list to the holder, empty when the entry has no
            // underlyings.
            setCollaterals(instr, noRelatedSym);

            List<Group> ordTypeRules = noRelatedSym.getGroups(1237);
            for (Group ot : ordTypeRules) {
                // Each order-type rule adds one order type, read from tag 40 as a char without a
                // presence check. The types accumulate through addOrderType.
                OrderType orderType = OrderType.valueOf(ot.getChar(40));
                instr.addOrderType(orderType);
            }

            List<Group> tradeSessRules = noRelatedSym.getGroups(1309);
            // When several session rules are present, each one overwrites the session id and trade
            // condition, so the last rule wins.
            for (Group ses : tradeSessRules) {
                if (ses.isSetField(336))
                    instr.setCurrSessionId(ses.getInt(336));
                if (ses.isSetField(625))
                    instr.setTradeCondition(TradeCondition.getByValue(ses.getString(625)));
            }

            List<Group> timeInForceRules = noRelatedSym.getGroups(1239);
            for (Group tifGr : timeInForceRules) {
                TimeInForce tif = TimeInForce.valueOf(tifGr.getChar(59));
                instr.addTimeInForce(tif);
            }

            if (noRelatedSym.isSetField(562))
                instr.setMinQty(noRelatedSym.getInt(562));
            if (noRelatedSym.isSetField(1140))
                instr.setMaxQty(noRelatedSym.getInt(1140));
            if (noRelatedSym.isSetField(1143))
                instr.setDevLimitLastDealPrc(noRelatedSym.getDouble(1143));
            // Counter currency can come from tag 1245 and again from tag 5045 below. When both are
            // present, the later 5045 value is the one kept.
            if (noRelatedSym.isSetField(1245))
                instr.setCounterCurrency(noRelatedSym.getString(1245));
            if (noRelatedSym.isSetField(561)) instr.setLot(noRelatedSym.getInt(561));

            if (noRelatedSym.isSetField(48)) instr.setNin(noRelatedSym.getString(48));

            if (noRelatedSym.isSetField(965))
                instr.setStatus(SecStatus.getByValue(noRelatedSym.getInt(965)));

            if (noRelatedSym.isSetField(1151))
                instr.setSecurityGroup(noRelatedSym.getString(1151));
            if (noRelatedSym.isSetField(58)) instr.setOrderSides(noRelatedSym.getString(58));

            if (noRelatedSym.isSetField(5111))
                instr.setExpectDateAllowed(noRelatedSym.getBoolean(5111));
            if (noRelatedSym.isSetField(5112))
                instr.setMaxExpectDateInDays(noRelatedSym.getInt(5112));
            // Long.parseLong accepts only an integer string. A nominal written as 1000.0 throws
            // NumberFormatException, which this method does not catch.
            if (noRelatedSym.isSetField(5033))
                instr.setNominal(Long.parseLong(noRelatedSym.getString(5033)));
            if (noRelatedSym.isSetField(460))
                instr.setMarketType(Product.valueOf(noRelatedSym.getInt(460)));
            if (noRelatedSym.isSetField(5038))
                instr.setDevLimitAvgPrc(noRelatedSym.getDouble(5038));
            if (noRelatedSym.isSetField(5040))
                instr.setDevLimitMarketPrc(noRelatedSym.getInt(5040));
            if (noRelatedSym.isSetField(5041))
                instr.setDevWarnAvgPrc(noRelatedSym.getInt(5041));
            if (noRelatedSym.isSetField(5042))
                instr.setDevWarnBestBuyPrc(noRelatedSym.getInt(5042));
            if (noRelatedSym.isSetField(5043))
                instr.setDevWarnBestSellPrc(noRelatedSym.getInt(5043));
            if (noRelatedSym.isSetField(5044))
                instr.setCrossCurrency(noRelatedSym.getString(5044));
            if (noRelatedSym.isSetField(5045))
                instr.setCounterCurrency(noRelatedSym.getString(5045));
            if (noRelatedSym.isSetField(969))
                instr.setPriceStep(noRelatedSym.getDouble(969));
            if (noRelatedSym.isSetField(5113))
                instr.setTags(noRelatedSym.getString(5113));
            // The full name arrives as a string of hex digit pairs, and fromHexString turns it
            // back into UTF-8 text.
            if (noRelatedSym.isSetField(107)) {
                String fromHexFullName = fromHexString(noRelatedSym.getString(107));
                instr.setFullName(fromHexFullName);
            }
            if (noRelatedSym.isSetField(226))
                instr.setRepurchaseTerm(noRelatedSym.getInt(226));

            // The presence of the legs group marks the instrument as a swap. Leg 1 supplies the
            // near-leg symbol and leg 2 the far-leg symbol. A swap entry therefore needs at least
            // two legs; otherwise getGroup raises FieldNotFound, which surfaces as
            // IllegalArgumentException.
            if (noRelatedSym.isSetField(555)) {
                instr.setSwap(true);
                Group leg1 = noRelatedSym.getGroup(1, 555);
                instr.setNearLegSymbol(leg1.getString(600));
                Group leg2 = noRelatedSym.getGroup(2, 555);
                instr.setFarLegSymbol(leg2.getString(600));
            }

            // All date tags from here on are read as UTC date-only values.
            if (noRelatedSym.isSetField(200))
                instr.setMatureMothYear(noRelatedSym.getUtcDateOnly(200));

            if (noRelatedSym.isSetField(541))
                instr.setMatureDate(noRelatedSym.getUtcDateOnly(541));

            if (noRelatedSym.isSetField(224))
                instr.setCouponPaymentDate(noRelatedSym.getUtcDateOnly(224));
            if (noRelatedSym.isSetField(223))
                instr.setCouponRate(noRelatedSym.getDouble(223));
            // The futures flag is stored whether it is true or false. Contract multiplier,
            // underlying id and maintenance margin are read only when the flag is true, and the
            // first two must be integer strings for Long.parseLong.
            if (noRelatedSym.isSetField(5190)) {
                instr.setFutures(noRelatedSym.getBoolean(5190));
                if (noRelatedSym.getBoolean(5190)) {
                    if (noRelatedSym.isSetField(5191))
                        instr.setContractMultiplier(Long.parseLong(noRelatedSym.getString(5191)));
                    if (noRelatedSym.isSetField(5192))
                        instr.setUnderlyingInstrId(Long.parseLong(noRelatedSym.getString(5192)));
                    if (noRelatedSym.isSetField(5194))
                        instr.setMaintenanceMargin(noRelatedSym.getDouble(5194));
                }
            }

            if (noRelatedSym.isSetField(40746)) {
                instr.setPaymentType(PaymentType.valueOf(noRelatedSym.getInt(40746)));
            }

            // The final optional tags cover yield, redemption and accrued-interest data. Enum
            // values are mapped through each enum's own valueOf overload.
            if (noRelatedSym.isSetField(235)) instr.setYieldType(YieldType.valueOf(noRelatedSym.getString(235)));
            if (noRelatedSym.isSetField(236)) instr.setYield(noRelatedSym.getDouble(236));
            if (noRelatedSym.isSetField(696)) instr.setRedemptionDate(noRelatedSym.getUtcDateOnly(696));
            if (noRelatedSym.isSetField(874)) instr.setTillDate(noRelatedSym.getUtcDateOnly(874));
            if (noRelatedSym.isSetField(742)) instr.setAccruedInterestAmt(noRelatedSym.getDouble(742));
            if (noRelatedSym.isSetField(698)) instr.setRedempPriceType(RedemptionPriceType.valueOf(noRelatedSym.getInt(698)));
            if (noRelatedSym.isSetField(697)) instr.setRedempPrice(noRelatedSym.getDouble(697));

            result.add(instr);
        }

        return result;
    } catch (FieldNotFound e) { throw new IllegalArgumentException(e); } }

    /**
     * Copies each underlying entry of group 711 into an UnderLyingInstr, counting from 1 as
     * QuickFIX numbers group entries. A missing symbol, price or coupon rate falls back to null, 0
     * and 0, so an underlying with none of them still appears in the list. The list is passed to
     * the holder even when it is empty.
     */
    private void setCollaterals(InstrHolder instr, Group noRelatedSym) throws FieldNotFound {
        List<InstrHolder.UnderLyingInstr> underLyingInstrs = new ArrayList<>();
        for (int k = 1; k <= noRelatedSym.getGroupCount(711); k++) {
            Group underGroup = noRelatedSym.getGroup(k, 711);

            if (underGroup != null) {
                String underSymbol = null;
                double underPrice = 0;
                double underCouponRate = 0;

                if (underGroup.isSetField(311)) underSymbol = underGroup.getString(311);
                if (underGroup.isSetField(810)) underPrice = underGroup.getDouble(810);
                if (underGroup.isSetField(435)) underCouponRate = underGroup.getDouble(435);

                underLyingInstrs.add(new InstrHolder.UnderLyingInstr(underSymbol, underPrice, underCouponRate));
            }

        }
        instr.setUnderLyingInstrs(underLyingInstrs);
    }

    /**
     * Turns a string of hexadecimal digit pairs into bytes and decodes them as UTF-8. Each pair
     * gives one byte, high digit first. For c3, the high digit 'c' gives 'c' - 'a' + 10 = 12,
     * which is shifted left by four to 0xC0 and then ORed with 3 to give 0xC3. Only the digits 0-9
     * and lowercase a-f map to their values. A trailing odd character is ignored, because n is len
     * / 2. A null input throws NullPointerException at input.length().
     */
    public static String fromHexString(String input) {
        int len = input.length();

        int n = len / 2;
        byte[] output = new byte[n];

        int l = 0;
        for (int k = 0; k < n; k++) {
            char c = input.charAt(l++);
            byte b = (byte) ((c >= 'a' ? c - 'a' + 10 : c - '0') << 4);
            c = input.charAt(l++);
            // For valid input the low digit is at most 15, so it fills only the lower four bits of
            // b.
            b |= (byte) (c >= 'a' ? c - 'a' + 10 : c - '0');
            output[k] = b;
        }

        // UTF-8 is a charset that every Java platform must support, so the catch branch and its
        // null return are not reached in practice.
        try {
            return new String(output, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a full market-data snapshot into per-symbol holders and skips entries without a
     * symbol. Statistics tags are overwritten by each entry. Bid and offer entries add quotes, and
     * opening, closing, high and low entries set the matching price and volume pair. Other entry
     * types contribute only the statistics.
     */
    @Override
    public InstrHolder parse(MDFullSnapshotRefresh md) { try {
        Map<String, InstrHolder> result = new HashMap<>();

        List<Group> groups = md.getGroups(268);
        if (groups != null) {
            for (Group g : groups) {
                if (!g.isSetField(55)) {
                    continue;
                }
                String symbol = g.getString(55);
                InstrHolder instr = result.get(symbol);

                if (instr == null) {
                    instr = new InstrHolder();
                    result.put(symbol, instr);
                }

                if (g.isSetField(55))
                    instr.setSymbol(g.getString(55));
                if (g.isSetField(336))
                    instr.setCurrSessionId(g.getInt(336));
                if (g.isSetField(346))
                    instr.setNumberOfOrders(g.getInt(346));
                if (g.isSetField(31))
                    instr.setLastPx(g.getDouble(31));
                if (g.isSetField(5067))
                    instr.setDealsCount(g.getInt(5067));
                if (g.isSetField(5069))
                    instr.setDealsQtyTotal((long)g.getDouble(5069));
                if (g.isSetField(5068))
                    instr.setDealsVolume(g.getDouble(5068));
                if (g.isSetField(451))
                    instr.setNetChgPrevDay(g.getDouble(451));
                if (g.isSetField(5106))
                    instr.setLastDealBeforeTodayPrice(g.getDouble(5106));
                if (g.isSetField(5107))
                    instr.setLastDealBeforeTodayVol(g.getDouble(5107));
                if (g.isSetField(811))
                    instr.setDeltaPrice(g.getDouble(811));
                if (g.isSetField(1020))
                    instr.setTradeVolume(parseLong(g.getString(1020)));

                // The entry type (269) is required. An entry without it raises FieldNotFound, so
                // one bad entry fails the whole snapshot.
                MDEntryType type = MDEntryType.valueOf(g.getChar(269));
                switch (type) {
                    case BID:
                    case OFFER:
                        // For bid and offer entries, price and quantity are read without presence
                        // checks, and the quantity is truncated from a double.
                        long qty = (long) g.getDouble(271);
                        double price = g.getDouble(270);
                        instr.addQoute(new QuoteHolder(price, qty, convert(type), instr.getSymbol()));
                        break;
                    case OPENING_PRICE:
                        instr.setOpenPrice(g.getDouble(270));
                        instr.setOpenVolume(g.getDouble(271));
                        break;
                    case CLOSING_PRICE:
                        instr.setClosePrice(g.getDouble(270));
                        instr.setCloseVolume(g.getDouble(271));
                        break;
                    case TRADING_SESSION_HIGH_PRICE:
                        instr.setHighPrice(g.getDouble(270));
                        instr.setHighVolume(g.getDouble(271));
                        break;
                    case TRADING_SESSION_LOW_PRICE:
                        instr.setLowPrice(g.getDouble(270));
                        instr.setLowVolume(g.getDouble(271));
                        break;
                }
            }
        }

        // Only one holder is returned, so entries for any further symbol in the same snapshot do
        // not reach the caller. With no symbol entries at all, the result is null.
        return result.values().stream().findFirst().orElse(null);
    } catch (FieldNotFound e) { throw new IllegalArgumentException(e); } }

    /**
     * Returns an empty immutable list for a null message. Otherwise each entry of group 5099
     * becomes one chart bar stamped with the message's reference id and symbol. Date, open, close,
     * max, min and volume are filled only when present.
     */
    @Override
    public List<ChartHolder> parse(ChartList fixCharts) { try {
        if (fixCharts != null) {
            List<ChartHolder>result = new ArrayList<>();
            List<Group>groups = fixCharts.getGroups(5099);
            Long refId = fixCharts.getRef();
            String symbol = fixCharts.getSymbol();
            for (Group ch : groups) {
                ChartHolder chartHolder = new ChartHolder();
                chartHolder.setId(refId);
                chartHolder.setSymbol(symbol);
                if (ch.isSetField(5100))
                    chartHolder.setDate(ch.getUtcDateOnly(5100));
                if (ch.isSetField(5101))
                    chartHolder.setOpenPrice(ch.getDouble(5101));
                if (ch.isSetField(5104))
                    chartHolder.setClosePrice(ch.getDouble(5104));
                if (ch.isSetField(5102))
                    chartHolder.setMaxPrice(ch.getDouble(5102));
                if (ch.isSetField(5103))
                    chartHolder.setMinPrice(ch.getDouble(5103));
                if (ch.isSetField(5105))
                    chartHolder.setVolume(ch.getDouble(5105));

                result.add(chartHolder);
            }
            return result;
        }
        return Collections.emptyList();
    } catch (FieldNotFound e) { throw new IllegalArgumentException(e); } }

    /**
     * Applies an incremental market-data message to fresh per-symbol holders and returns them all.
     * Entries without a symbol are skipped. All entries for one symbol update the same holder, so
     * later entries overwrite earlier values. The trading session id gates the session statistics,
     * while quotes, before-today data, the last deal date and complex events are applied
     * regardless of session.
     */
    @Override
    public Collection<InstrHolder> parse(MDIncRefresh md) { try {
        Map<String, InstrHolder> result = new HashMap<>();

        List<Group> groups = md.getGroups(268);
        if (groups != null) {
            for (Group g : groups) {
                if (!g.isSetField(55)) {
                    continue;
                }
                String symbol = g.getString(55);
                InstrHolder instr = result.get(symbol);

                if (instr == null) {
                    instr = new InstrHolder();
                    instr.setSymbol(g.getString(55));
                    result.put(symbol, instr);
                }

                // The message's reference id is stamped on the holder for each entry that reaches
                // it.
                if (md.hasRef()) {
                    instr.setMdReqID(md.getRef());
                }
                if (g.isSetField(336)) {
                    int sesId = g.getInt(336);
                    // A session id higher than the holder's current one, or a first session id,
                    // makes the holder call clearAll before the values are applied. Example:
                    // entries for one symbol with sessions 3, 4 and 3, in that order. The 4
                    // triggers clearAll, and the final 3 is left out of the statistics because it
                    // no longer equals the current id.
                    if (!instr.hasCurrSessionId() || instr.getCurrSessionId() < sesId) {
                        instr.setCurrSessionId(sesId);
                        instr.clearAll();
                    }
                    // Session statistics are applied only for the current session; entries from
                    // older sessions skip this block.
                    if (instr.getCurrSessionId().equals(sesId)) {
                        if (g.isSetField(5067))
                            instr.setDealsCount(g.getInt(5067));
                        if (g.isSetField(5069))
                            instr.setDealsQtyTotal((long)g.getDouble(5069));
                        if (g.isSetField(5068))
                            instr.setDealsVolume(g.getDouble(5068));
                        if (g.isSetField(5116))
                            instr.setAverageWeightedPrice(g.getDouble(5116));
                        if (g.isSetField(31))
                            instr.setLastPx(g.getDouble(31));
                        if (g.isSetField(32))
                            instr.setLastVol((long) g.getDouble(32));
                        if (g.isSetField(451))
                            instr.setNetChgPrevDay(g.getDouble(451));
                        if (g.isSetField(811))
                            instr.setDeltaPrice(g.getDouble(811));
                        // Delta percent is delta divided by last price, times 100: delta 2 and
                        // last 50 give 4.0. When either value is absent or zero, the percent is
                        // set to 0.0, so an earlier value does not survive an entry that lacks
                        // them.
                        if (g.isSetField(811) && g.getDouble(811) != 0 && g.isSetField(31) && g.getDouble(31) != 0){
                            double delta = g.getDouble(811);
                            double last = g.getDouble(31);
                            double deltaPriceProc = ( delta / last ) * 100;
                            instr.setDeltaPricePercent(deltaPriceProc);
                        }
                        else
                        {
                            instr.setDeltaPricePercent(0.0);
                        }
                        if (g.isSetField(5201))
                            instr.setAveragePrc(g.getDouble(5201));
                        // Exchange rate is tag 5201 minus tag 5202, and its percent is that
                        // difference divided by 5202, times 100. Example: 105 and 100 give 5.0 and
                        // 5.0. A zero 5201 gives 0 for both, and when either tag is absent both
                        // are set to 0.0.
                        if (g.isSetField(5201) && g.isSetField(5202)) {
                            double summ = (g.getDouble(5201) != 0) ? g.getDouble(5201) - g.getDouble(5202) : 0;
                            double perc = (g.getDouble(5201) != 0) ? summ/g.getDouble(5202) * 100 : 0;
                            instr.setExchangeRate(summ);
                            instr.setExchangeRatePerc(perc);
                        }
                        else
                        {
                            instr.setExchangeRate(0.0);
                            instr.setExchangeRatePerc(0.0);
                        }
                        if (g.isSetField(1020))
                            instr.setTradeVolume(parseLong(g.getString(1020)));
                        if (g.isSetField(5118))
                            instr.setOrdersCnt(g.getInt(5118));
                        if (g.isSetField(5119))
                            instr.setMembersDeals(g.getInt(5119));
                        if (g.isSetField(5120))
                            instr.setMembersOrders(g.getInt(5120));
                        if (g.isSetField(346))
                            instr.setNumberOfOrders(g.getInt(346));
                        if (g.isSetField(5203))
                            instr.setTotalOpenPos((long) g.getDouble(5203));
                        // The entry type is read here and again below. An entry without tag 269
                        // raises FieldNotFound.
                        MDEntryType type = MDEntryType.valueOf(g.getChar(269));
                        if (type != null) {
                            switch (type) {
                                case OPENING_PRICE:
                                    instr.setOpenPrice(g.getDouble(270));
                                    instr.setOpenVolume(g.getDouble(271));
                                    break;
                                case CLOSING_PRICE:
                                    instr.setClosePrice(g.getDouble(270));
                                    instr.setCloseVolume(g.getDouble(271));
                                    break;
                                case TRADING_SESSION_HIGH_PRICE:
                                    instr.setHighPrice(g.getDouble(270));
                                    instr.setHighVolume(g.getDouble(271));
                                    break;
                                case TRADING_SESSION_LOW_PRICE:
                                    instr.setLowPrice(g.getDouble(270));
                                    instr.setLowVolume(g.getDouble(271));
                                    break;
                            }
                        }
                    }
                }

                // These before-today fields are applied for every entry with a symbol, including
                // one from an older session or one without a session id.
                if (g.isSetField(5202))
                    instr.setAveragePrcBeforeToday(g.getDouble(5202));
                if (g.isSetField(5115))
                    instr.setLastDealBeforeTodayTime(g.getUtcDateOnly(5115));
                if (g.isSetField(5106))
                    instr.setLastDealBeforeTodayPrice(g.getDouble(5106));
                if (g.isSetField(5107))
                    instr.setLastDealBeforeTodayVol(g.getDouble(5107));

                // Bid and offer entries are handled outside the session check, so quotes from any
                // session reach the holder.
                MDEntryType type = MDEntryType.valueOf(g.getChar(269));
                if (type != null) {
                    switch (type) {
                        case BID:
                        case OFFER:
                            // Read as a double and truncated, so a decimally formatted quantity
                            // such as 10.5 is accepted as 10. A delete (279=2) gives qty 0, which
                            // takes the quote out of the book.
                            long qty = g.isSetField(279) && g.getChar(279) == '2' ? 0 : (long) g.getDouble(271);
                            double price = g.getDouble(270);
                            instr.addQoute(new QuoteHolder(price, qty, convert(type), instr.getSymbol()));
                            break;
                    }
                }

                // The last deal date is read with its time of day, unlike the date-only
                // before-today time above.
                if (g.isSetField(5205))
                    instr.setLastDealDate(g.getUtcTimeStamp(5205));
                /** COMPLEX_EVENT */
                if (g.isSetField(1483))
                {
                    List<Group> complexGroups = g.getGroups(1483);
                    // Only the first complex event group is read. Tag 1486 is its price, 1484 its
                    // type and 1491 its event dates.
                    Group complexGroup = complexGroups.get(0);
                    // When the price is present, the type is optional. When the price is absent,
                    // the type alone is still recorded.
                    if (complexGroup.isSetField(1486))
                    {
                        Double complex_event_price = complexGroup.getDouble(1486);
                        if (complexGroup.isSetField(1484)) {
                            int complex_event_type = complexGroup.getInt(1484);
                            instr.setComplexEventType(complex_event_type);
                        }
                        instr.setComplexEventPrice(complex_event_price);
                    } else if (!complexGroup.isSetField(1486) && complexGroup.isSetField(1484)) {
                        int complex_event_type = complexGroup.getInt(1484);
                        instr.setComplexEventType(complex_event_type);
                    }

                    List<Group> complexDates = complexGroup.getGroups(1491);
                    // Only the first date group is used. Its start (1492) and end (1493)
                    // timestamps are read without presence checks.
                    if (complexDates.size() != 0) {
                        Group complexDatesGroup = complexDates.get(0);
                        Date complex_event_startdate = complexDatesGroup.getUtcTimeStamp(1492);
                        Date complex_event_enddate = complexDatesGroup.getUtcTimeStamp(1493);
                        instr.setComplexEventStartdate(complex_event_startdate);
                        instr.setComplexEventEnddate(complex_event_enddate);
                    }
                }
            }
        }

        // The values view of the map is returned, with symbols in no particular order.
        return result.values();
    } catch (FieldNotFound e) { throw new IllegalArgumentException(e); } }

    /**
     * Builds a calendar with one Day per entry of group 5232, keyed by its date. Date (5234),
     * country code (5237) and day type (5238) are read without presence checks, so a missing tag
     * fails the whole response with IllegalArgumentException.
     */
    @Override
    public NextCalendar parse(CalendarResponse response) { try {
        List<Group> calendarDays = response.getGroups(5232);
        NextCalendar calendar = new NextCalendar();
        for (Group calDay : calendarDays) {
            String date = calDay.getString(5234);
            LocalDate localDate = LocalDate.parse(date, DATE_TIME_FORMATTER);
            List<Group> countryDays = calDay.getGroups(5235);

            NextCalendar.Day day = new NextCalendar.Day();
            day.setDate(localDate);
            for (Group cd : countryDays) {
                String countryCode = cd.getString(5237);
                String dayTypeStr = cd.getString(5238);
                NextCalendar.DayType dayType;
                // Only H marks a holiday. W, and any other or unknown code, counts as a workday.
                switch (dayTypeStr) {
                    case "H":
                        dayType = NextCalendar.DayType.HOLIDAY;
                        break;
                    case "W":
                        dayType = NextCalendar.DayType.WORKDAY;
                        break;
                    default:
                        dayType = NextCalendar.DayType.WORKDAY;
                        break;
                }
                day.putDayType(countryCode, dayType);
                day.setDate(localDate);
            }

            calendar.addDay(localDate, day);
        }
        return calendar;
    } catch (FieldNotFound e) { throw new IllegalArgumentException(e); } }

    /**
     * Summarises an incremental market-data message per symbol and trading session. Entries
     * without a symbol or without a session id are ignored. Holders are keyed by the symbol joined
     * to the session number as text, so symbol ABC with session 12 gives the key ABC12. The holder
     * is stored back after every entry, so later entries for the same key overwrite earlier
     * values.
     */
    @Override
    public Collection<TradeSessionHolder> parseTradeSession(MDIncRefresh md) { try {
        Map<String, TradeSessionHolder> result = new HashMap<>();

        List<Group> groups = md.getGroups(268);
        if (groups != null) {
            for (Group g : groups) {
                if (!g.isSetField(55)) {
                    continue;
                }

                String symbol = g.getString(55);
                if (g.isSetField(336)) {
                    String key = symbol + g.getInt(336);
                    TradeSessionHolder tradeSession = result.get(key);
                    if (tradeSession == null) {
                        tradeSession = new TradeSessionHolder();
                        tradeSession.setInstrSymbol(symbol);
                        tradeSession.setNumber((long) g.getInt(336));
                    }
                    if (g.isSetField(5068))
                        tradeSession.setDealsVolume(g.getDouble(5068));
                    if (g.isSetField(5067))
                        tradeSession.setDealQty(g.getInt(5067));
                    // Read as a double and truncated, as the other parsers do, so "1500.0" gives 1500.
                    if (g.isSetField(5069))
                        tradeSession.setDealsQtyTotal((long) g.getDouble(5069));
                    if (g.isSetField(31))
                        tradeSession.setLastPrice(g.getDouble(31));
                    if (g.isSetField(32))
                        tradeSession.setLastVol((long) g.getDouble(32));
                    if (g.isSetField(811))
                        tradeSession.setDeltaPrice(g.getDouble(811));
                    if (g.isSetField(5116))
                        tradeSession.setAvgPriceWeight(g.getDouble(5116));

                    // For opening, closing, high and low entries, price and volume are read
                    // without presence checks, and volumes are truncated to whole units. Entries
                    // of other types contribute only the statistics above.
                    MDEntryType type = MDEntryType.valueOf(g.getChar(269));
                    if (type != null) {
                        switch (type) {
                            case OPENING_PRICE:
                                tradeSession.setOpenPrice(g.getDouble(270));
                                tradeSession.setOpenVolume((long) g.getDouble(271));
                                break;
                            case CLOSING_PRICE:
                                tradeSession.setClosePrice(g.getDouble(270));
                                tradeSession.setCloseVolume((long) g.getDouble(271));
                                break;
                            case TRADING_SESSION_HIGH_PRICE:
                                tradeSession.setHighPrice(g.getDouble(270));
                                tradeSession.setHighVolume((long) g.getDouble(271));
                                break;
                            case TRADING_SESSION_LOW_PRICE:
                                tradeSession.setLowPrice(g.getDouble(270));
                                tradeSession.setLowVolume((long) g.getDouble(271));
                                break;
                        }
                    }
                    result.put(key, tradeSession);
                }
            }
        }

        return result.values();
    } catch (FieldNotFound e) { throw new IllegalArgumentException(e); } }

    /**
     * A non-numeric or null value gives 0 rather than an exception. A decimal form is truncated,
     * so "1500.0" gives 1500.
     */
    private Long parseLong(String val) {
        try {
            return (long) Double.parseDouble(val);
        } catch (NumberFormatException | NullPointerException ne) {
            return 0l;
        }
    }

    /**
     * Returns null unless the execution report has the order-status exec type, so a non-null
     * result marks an order. Each field is copied only when the report says it is present.
     */
    @Override
    public OrderHolder parseOrder(ExecutionReport report) {
        if (report.getExecType() != ExecType.ORDER_STATUS) {
            return null;
        }

        OrderHolder order = new OrderHolder();
        if (report.hasOrderId()) order.setSerial(report.getOrderId());
        if (report.hasInstrSymbol()) order.setInstr(report.getInstrSymbol());
        if (report.hasAccount()) order.setAcc(report.getAccount());
        if (report.hasSide()) order.setSide(report.getSide());
        if (report.hasPrice()) order.setPrice(report.getPrice());
        if (report.hasUserName()) order.setUserName(report.getUserName());
        if (report.hasQty()) order.setQty(report.getQty());
        if (report.hasExpireDate()) order.setExpireDate(report.getExpireDate());
        if (report.hasTimeInForce()) order.setTimeInForce(TimeInForce.valueOf(report.getTimeInForce()));
        if (report.hasComment()) order.setComment(report.getComment());
        if (report.hasLeavesQty()) order.setLeavesQty(report.getLeavesQty());
        if (report.hasOrderCashQty()) order.setCashQty(report.getOrderCashQty());
        if (report.hasOrderStatus()) order.setStatus(report.getOrderStatus());
        if (report.hasTransactionTime()) order.setCreationTime(report.getTransactionTime());
        if (report.hasWhoRemoved()) order.setWhoRemoved(report.getWhoRemoved());
        if (report.hasRemovedTime()) order.setWhenRemoved(report.getRemovedTime());

        // The session id arrives as a string and is turned into an Integer. A non-numeric value
        // throws NumberFormatException to the caller.
        if (report.hasTradeSessionId()) order.setSessionId(Integer.valueOf(report.getSessionId()));

        // TYPE_MM marks a market-maker order and TYPE_TRADER a trader order. Any other restriction
        // value leaves the flag at the holder's default.
        if (report.hasOrderRestrictions()) {
            if (report.getOrderRestrictions().equals(TYPE_MM)) {
                order.setIsMMOrder(true);
            } else if (report.getOrderRestrictions().equals(TYPE_TRADER)) {
                order.setIsMMOrder(false);
            }
        }

        return order;
    }

    /**
     * Returns null unless the report's exec type is TRADE. The buy side of the deal is filled from
     * the report's order id and user name, while the sell side comes from dedicated sell fields.
     * The report's own account goes to the account name, separate from the buy and sell accounts.
     */
    @Override
    public DealHolder parseDeal(ExecutionReport report) { try {
        if (report.getExecType() != ExecType.TRADE) {
            return null;
        }

        DealHolder deal = new DealHolder();

        if (report.hasExecId()) deal.setSerial(report.getExecId());
        if (report.hasSwapDealId()) deal.setSwapSerial(report.getSwapDealSerial());

        if (report.hasDealType()) deal.setDealType(report.getDealType());
        if (report.hasInstrSymbol()) deal.setInstr(report.getInstrSymbol());
        if (report.hasOrderId()) deal.setBuyOrderSerial(report.getOrderId());
        if (report.hasSellOrderSerial()) deal.setSellOrderSerial(report.getSellOrderSerial());
        if (report.hasUserName()) deal.setBuyUserName(report.getUserName());
        if (report.hasSellUserName()) deal.setSellUserName(report.getSellUserName());
        if (report.hasBuyAcc()) deal.setBuyAcc(report.getBuyAcc());
        if (report.hasAccount()) deal.setAccName(report.getAccount());
        if (report.hasSellAcc()) deal.setSellAcc(report.getSellAcc());
        if (report.hasSide()) deal.setSide(report.getSide());
        if (report.hasPrice()) deal.setPrice(report.getPrice());
        if (report.hasQty()) deal.setQty(report.getQty());
        if (report.hasLeavesQty()) deal.setLeavesQty(report.getLeavesQty());
        if (report.hasOrderCashQty()) deal.setCashQty(report.getOrderCashQty());
        if (report.hasTransactionTime()) deal.setCreationTime(report.getTransactionTime());
        // Tag 64 is read directly from the message as a UTC date-only value.
        if (report.isSetField(64)) {
            Date settlementDate = report.getUtcDateOnly(64);
            deal.setSettlementDate(settlementDate);
        }

        if (report.hasTradeSessionId()) deal.setSessionId(Integer.valueOf(report.getSessionId()));

        return deal;
    } catch (FieldNotFound e) { throw new IllegalArgumentException(e); } }

    /**
     * Maps BID to BUY and OFFER to SELL. Every other entry type, and null, gives null, so only bid
     * and offer entries should be passed when building quotes.
     */
    @Override
    public QuoteHolder.Type convert(MDEntryType type) {
        if (type == MDEntryType.BID) {
            return QuoteHolder.Type.BUY;
        } else if (type == MDEntryType.OFFER) {
            return QuoteHolder.Type.SELL;
        } else {
            return null;
        }
    }

    /**
     * Builds a partial instrument holder that carries only the symbol, session id, trade condition
     * and trading status. Returns null when the message has no symbol. The session id arrives as a
     * string, and Integer.parseInt throws NumberFormatException on a non-numeric value.
     */
    @Override
    public InstrHolder parse(SecurityStatus data) {
        InstrHolder instr = new InstrHolder();

        if (data.getSymbol() == null) return null;
        instr.setSymbol(data.getSymbol());
        if (data.hasTradingSessionId()) instr.setCurrSessionId(Integer.parseInt(data.getTradingSessionID()));
        if (data.hasTradingSessionSubId()) instr.setTradeCondition(data.getTrSesSubID());
        if (data.hasSecurityTradeStatus()) instr.setSecTradeStatus(data.getSecurityTradingStatus());

        return instr;
    }

}
