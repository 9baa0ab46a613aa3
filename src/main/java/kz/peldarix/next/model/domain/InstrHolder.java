/*
 * Keeps the client-side state of one traded instrument: reference data, session statistics, bond
 * and derivative terms, and a book of quote levels. Each value sits in a JavaFX property that
 * views can bind to. Updates arrive as another instance of the same class with only some fields
 * filled in. updateSecurity, updateSecurityStatus and updateMarketData merge such an instance into
 * the long-lived one, copying a field only when the incoming instance reports it present.
 * updateMarketData also merges quotes, may prune the book against request ids held by TradeClient,
 * and recomputes best buy and sell, writing them back into the incoming instance as well.
 */
package kz.peldarix.next.model.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.Product;
import kz.peldarix.fix.SecStatus;
import kz.peldarix.fix.SecurityTradingStatus;
import kz.peldarix.fix.TimeInForce;
import kz.peldarix.fix.TradeCondition;
import kz.peldarix.fix.messages.PaymentType;
import kz.peldarix.fix.messages.RedemptionPriceType;
import kz.peldarix.fix.messages.YieldType;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.utils.FilterHelper;

/**
 * An instrument record built from observable properties plus presence checks, changed in place by
 * the update methods, so listeners on a property see each merged value as it is set. It also
 * serves as a FilterHelper.Stringify subject through getString, and its symbol is both its key and
 * its display text.
 */
public class InstrHolder implements Holder, FilterHelper.Stringify {
	/**
	 * Tolerance for matching quote prices in getQuote and getMyQuotes, because prices are compared
	 * as doubles. Example: a stored level of 100.0 and an incoming 100.0000004 differ by 4E-7,
	 * which is below 1E-6, so they count as the same level; 100.00001 differs by 1E-5 and becomes
	 * a separate level.
	 */
	public static final double DELTA = 1E-6;
	
	private boolean hasId;
	/**
	 * From here on, most values come in pairs: a property that views observe and a has flag that
	 * the matching setter raises. The update methods check the flag, not the value. So a holder
	 * that never had a field set leaves the target's value alone, while a holder whose field was
	 * set to zero still overwrites it.
	 */
	private final ObjectProperty<Integer> number = new SimpleObjectProperty<>();
	private boolean hasNumber;
	private final ObjectProperty<String> symbol = new SimpleObjectProperty<>();
	private boolean hasSymbol;
	private final ObjectProperty<SecStatus> status = new SimpleObjectProperty<>();
	private boolean hasStatus;
	/**
	 * Has no flag; hasSecTradeStatus tests for a non-null value instead, so storing null makes the
	 * status read as absent.
	 */
	private final ObjectProperty<SecurityTradingStatus> secTradeStatus = new SimpleObjectProperty<>();
	private final ObjectProperty<String> securityGroup = new SimpleObjectProperty<>();
	private boolean hasSecurityGroup;
	/**
	 * Also has no flag; presence is a non-null check, and tradeConditionProperty fills in Stopped
	 * while the value is still null.
	 */
	private final ObjectProperty<TradeCondition> tradeCondition = new SimpleObjectProperty<>();
	/**
	 * Best buy and sell price and volume are recomputed from the quote book at the end of
	 * updateMarketData, and cleared, flags included, when a side has no usable level.
	 */
	private final ObjectProperty<Double> bestBuyPrice = new SimpleObjectProperty<>();
	private boolean hasBestBuyPrice;
	private final ObjectProperty<Long> bestBuyVolume = new SimpleObjectProperty<>();
	private boolean hasBestBuyVolume;
	private final ObjectProperty<Double> bestSellPrice = new SimpleObjectProperty<>();
	private boolean hasBestSellPrice;
	private final ObjectProperty<Long> bestSellVolume = new SimpleObjectProperty<>();
	private boolean hasBestSellVolume;
	private final ObjectProperty<Double> lowPrice = new SimpleObjectProperty<>();
	private boolean hasLowPrice;
	private final ObjectProperty<Double> lowVolume = new SimpleObjectProperty<>();
	private boolean hasLowVolume;
	private final ObjectProperty<Double> highPrice = new SimpleObjectProperty<>();
	private boolean hasHighPrice;
	private final ObjectProperty<Double> highVolume = new SimpleObjectProperty<>();
	private boolean hasHighVolume;
	private ObjectProperty<Double> openPrice = new SimpleObjectProperty<>();
	private boolean hasOpenPrice;
	private final ObjectProperty<Double> openVolume = new SimpleObjectProperty<>();
	private boolean hasOpenVolume;
	private final ObjectProperty<Double> closePrice = new SimpleObjectProperty<>();
	private boolean hasClosePrice;
	private final ObjectProperty<Double> closeVolume = new SimpleObjectProperty<>();
	private boolean hasCloseVolume;
	private final ObjectProperty<Double> tradeVolume = new SimpleObjectProperty<>();
	private boolean hasTradeVolume;
	/**
	 * Session id that gates most of updateMarketData; a change to it makes updateSecurityStatus
	 * wipe the session statistics through clearAll.
	 */
	private final ObjectProperty<Integer> currSessionId = new SimpleObjectProperty<>();
	private boolean hasCurrSessionId;
	private final ObjectProperty<Integer> numberOfOrders = new SimpleObjectProperty<>();
	private boolean hasNumberOfOrders;
	private final ObjectProperty<Double> netChgPrevDay = new SimpleObjectProperty<>();
	private boolean hasNetChgPrevDay;
	private final ObjectProperty<Double> lastPx = new SimpleObjectProperty<>();
	private boolean hasLastPx;
	private final ObjectProperty<Long> lastVol = new SimpleObjectProperty<>();
	private boolean hasLastVol;
	/**
	 * When true, updateMarketData inverts the best price choice, taking the lowest buy and the
	 * highest sell, and accepts a price of 0 as a best level.
	 */
	private final ObjectProperty<Boolean> swap = new SimpleObjectProperty<>();
	private boolean hasSwap;
	/**
	 * The leg symbols carry no flag; hasNearLegSymbol and hasFarLegSymbol test for null.
	 */
	private final ObjectProperty<String> nearLegSymbol = new SimpleObjectProperty<>();
	private final ObjectProperty<String> farLegSymbol = new SimpleObjectProperty<>();
	private final ObjectProperty<String> isin_regs = new SimpleObjectProperty<>();
	private boolean hasIsin_regs;
	private final ObjectProperty<String> isin_144a = new SimpleObjectProperty<>();
	private boolean hasIsin_144a;
	private final ObjectProperty<String> cfi = new SimpleObjectProperty<>();
	private boolean hasCfi;
	private final ObjectProperty<String> quotingCurrency = new SimpleObjectProperty<>();
	private boolean hasQuotingCurrency;
	/**
	 * lot, nominal, minQty and maxQty are read through getters that return primitive long. Reading
	 * one that was never set unboxes null and throws NullPointerException, so check the matching
	 * has method first.
	 */
	private final ObjectProperty<Long> lot = new SimpleObjectProperty<>();
	private boolean hasLot;
	private final ObjectProperty<String> nin = new SimpleObjectProperty<>();
	private boolean hasNin;
	private final ObjectProperty<Long> nominal = new SimpleObjectProperty<>();
	private boolean hasNominal;
	private final ObjectProperty<Long> minQty = new SimpleObjectProperty<>();
	private boolean hasMinQty;
	private final ObjectProperty<Long> maxQty = new SimpleObjectProperty<>();
	private boolean hasMaxQty;
	/**
	 * The deviation limits and warnings below follow the same rule: their getters return
	 * primitives, so call the matching has method before reading.
	 */
	private final ObjectProperty<Double> devLimitAvgPrc = new SimpleObjectProperty<>();
	private boolean hasDevLimitAvgPrc;
	private final ObjectProperty<Double> devLimitLastDealPrc = new SimpleObjectProperty<>();
	private boolean hasDevLimitLastDealPrc;
	private final ObjectProperty<Integer> devLimitMarketPrc = new SimpleObjectProperty<>();
	private boolean hasDevLimitMarketPrc;
	private final ObjectProperty<Integer> devWarnAvgPrc = new SimpleObjectProperty<>();
	private boolean hasDevWarnAvgPrc;
	private final ObjectProperty<Integer> devWarnBestBuyPrc = new SimpleObjectProperty<>();
	private boolean hasDevWarnBestBuyPrc;
	private final ObjectProperty<Integer> devWarnBestSellPrc = new SimpleObjectProperty<>();
	private boolean hasDevWarnBestSellPrc;
	private final ObjectProperty<String> crossCurrency = new SimpleObjectProperty<>();
	private boolean hasCrossCurrency;
	private final ObjectProperty<String> counterCurrency = new SimpleObjectProperty<>();
	private boolean hasCounterCurrency;
	/**
	 * getPricePrecision returns a primitive int, so it has the same unboxing precondition as the
	 * fields above.
	 */
	private final ObjectProperty<Integer> pricePrecision = new SimpleObjectProperty<>();
	private boolean hasPricePrecision;
	private final ObjectProperty<Double> priceStep = new SimpleObjectProperty<>();
	private boolean hasPriceStep;
    /**
     * Session trading statistics. updateMarketData copies them only behind the session gate, and
     * clearAll resets them to null when the session changes.
     */
    private final ObjectProperty<Integer> dealsCount = new SimpleObjectProperty<>();
	private boolean hasDealsCount;
    private final ObjectProperty<Long> dealsQtyTotal = new SimpleObjectProperty<>();
	private boolean hasDealsQtyTotal;
    private final ObjectProperty<Double> dealsVolume = new SimpleObjectProperty<>();
	private boolean hasDealsVolume;
    /**
     * Its presence flag is read through hasLDBTPriceSet, which is what updateMarketData uses to
     * decide whether to copy it.
     */
    private final ObjectProperty<Double> lastDealBeforeTodayPrice = new SimpleObjectProperty<>();
	private boolean hasLastDealBeforeTodayPrice;
    /**
     * Has no flag; updateMarketData copies it whenever the incoming value is non-null.
     */
    private final ObjectProperty<Double> lastDealBeforeTodayVol = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> deltaPrice = new SimpleObjectProperty<>();
	private boolean hasDeltaPrice;
    /**
     * Starts at 0.0 rather than null, so the percent reads 0 before any update arrives. clearAll
     * sets it to null, and the getter then returns null until the next delta arrives.
     */
    private final ObjectProperty<Double> deltaPricePercent = new SimpleObjectProperty<>(0.0);
	private boolean hasDeltaPricePercent;
    /**
     * Has no flag: hasOrderTypes means the list is non-empty, and setOrderTypes appends to it
     * rather than replacing it.
     */
    private final List<OrderType> orderTypes = new ArrayList<>();
    private boolean hasOrderTypes;
    private final ObjectProperty<String> orderSides = new SimpleObjectProperty<>();
    private boolean hasOrderSides;
    private final ObjectProperty<Boolean> expectDateAllowed = new SimpleObjectProperty<>();
    private boolean hasExpectDateAllowed;
	private final ObjectProperty<Integer> maxExpectDateInDays = new SimpleObjectProperty<>();
	private boolean hasMaxExpectDateInDays;
	private final ObjectProperty<String> tags = new SimpleObjectProperty<>();
	private boolean hasTags;
	private final ObjectProperty<String> fullName = new SimpleObjectProperty<>();
	private boolean hasFullName;
	private final ObjectProperty<Date> lastDealBeforeTodayTime = new SimpleObjectProperty<>();
	private boolean hasLastDealBeforeTodayTime;
	/**
	 * Cleared by clearAll on a session change, together with its flag.
	 */
	private final ObjectProperty<Double> averageWeightedPrice = new SimpleObjectProperty<>();
	private boolean hasAverageWeightedPrice;
	/**
	 * Counts copied behind the session gate in updateMarketData; their has methods are
	 * hasOrdersCnt, hasMemberDealsQty and hasMemberOrdersQty.
	 */
	private final ObjectProperty<Integer> ordersCnt = new SimpleObjectProperty<>();
	private boolean hasOrdersCnt;
	private final ObjectProperty<Integer> membersDeals = new SimpleObjectProperty<>();
	private boolean hasMembersDeals;
	private final ObjectProperty<Integer> membersOrders = new SimpleObjectProperty<>();
	private boolean hasMembersOrders;
	private final ObjectProperty<Product> marketType = new SimpleObjectProperty<>();
	private boolean hasMarketType;
	/**
	 * As with orderTypes, presence means a non-empty list, and setTimeInForces appends.
	 */
	private final List<TimeInForce> timeInForces = new ArrayList<>();
	private final ObjectProperty<Boolean> futures = new SimpleObjectProperty<>();
	private boolean hasFutures;
	private final ObjectProperty<Long> contractMultiplier = new SimpleObjectProperty<>();
	private boolean hasContractMultiplier;
	private final ObjectProperty<Long> underlyingInstrId = new SimpleObjectProperty<>();
	private boolean hasUnderlyingInstrId;
	private final ObjectProperty<Double> marginRatio = new SimpleObjectProperty<>();
	private boolean hasMarginRatio;
	private final ObjectProperty<Double> maintenanceMargin = new SimpleObjectProperty<>();
	private boolean hasMaintenanceMargin;
	/**
	 * Both start at 0.0. hasExchangeRate and hasExchangeRatePerc test the property reference, not
	 * the value, so they do not tell whether a rate was ever computed. The getters return 0.0
	 * until updateMarketData derives a change from the average prices.
	 */
	private ObjectProperty<Double> exchangeRate = new SimpleObjectProperty(0.0);
	private ObjectProperty<Double> exchangeRatePerc = new SimpleObjectProperty(0.0);
	/**
	 * The bond and derivative terms from here down to marketDepth carry no flags; each has method,
	 * where one exists, tests for a null value.
	 */
	private ObjectProperty<Date> matureMothYear = new SimpleObjectProperty<>();
	private ObjectProperty<Date> matureDate = new SimpleObjectProperty<>();
	private ObjectProperty<Date> couponPaymentDate = new SimpleObjectProperty<>();
	private ObjectProperty<Double> couponRate = new SimpleObjectProperty<>();
	/**
	 * Its flag is named hasOpenPos and is read through hasTotalOpenPos.
	 */
	private ObjectProperty<Long> totalOpenPos = new SimpleObjectProperty<>();
	private boolean hasOpenPos;
	/**
	 * Starts at 0.0, and no method here sets the reference to null, so hasAveragePrc, which tests
	 * the reference, reports true from construction. In updateMarketData, the checks against 0 are
	 * therefore what separate a real session average from this initial value.
	 */
	private ObjectProperty<Double> averagePrc = new SimpleObjectProperty(0.0);
	private ObjectProperty<Double> averagePrcBeforeToday = new SimpleObjectProperty<>();
	private boolean hasAveragePrcBeforeToday;
	private ObjectProperty<Date> lastDealDate = new SimpleObjectProperty<>();
	private ObjectProperty<PaymentType> paymentType = new SimpleObjectProperty<>();
	private ObjectProperty<YieldType> yieldType = new SimpleObjectProperty<>();
	private ObjectProperty<Double> yield = new SimpleObjectProperty<>();
	private ObjectProperty<Date> redemptionDate = new SimpleObjectProperty<>();
	private ObjectProperty<Date> tillDate = new SimpleObjectProperty<>();
	private ObjectProperty<Double> accruedInterest = new SimpleObjectProperty<>();
	private ObjectProperty<RedemptionPriceType> redempPriceType = new SimpleObjectProperty<>();
	private ObjectProperty<Double> redempPrice = new SimpleObjectProperty<>();
	private ObjectProperty<Double> accurIntRate = new SimpleObjectProperty<>();
	private ObjectProperty<Date> yieldCalcDate = new SimpleObjectProperty<>();
	private ObjectProperty<Date> issueDate = new SimpleObjectProperty<>();
	private ObjectProperty<Integer> repurchaseTerm = new SimpleObjectProperty<>();
	private ObjectProperty<Double> highBorderPrice = new SimpleObjectProperty<>();
	private ObjectProperty<Double> lowBorderPrice = new SimpleObjectProperty<>();
	private ObjectProperty<Double> tradeRefPrice = new SimpleObjectProperty<>();
	/**
	 * Underlying instruments. When added one at a time they are deduplicated by symbol;
	 * setUnderLyingInstrs replaces the whole list.
	 */
	private List<UnderLyingInstr> underlyingInstrs = new ArrayList<>();
	private ObjectProperty<Integer> marketDepth = new SimpleObjectProperty<>();
	/**
	 * Flagged, and copied by updateMarketData whatever the session.
	 */
	private final ObjectProperty<Integer> complexEventType = new SimpleObjectProperty<>();
	private boolean hasComplexEventType;

	public Integer getComplexEventType() {
		return complexEventType.get();
	}

	public void setComplexEventType(Integer complexEventType) {
		this.complexEventType.set(complexEventType);
		this.hasComplexEventType = true;
	}

	public ObjectProperty<Integer> complexEventTypeProperty() {
		return complexEventType;
	}

	public boolean hasComplexEventType() {
		return hasComplexEventType;
	}

	private final ObjectProperty<Double> complexEventPrice = new SimpleObjectProperty<>();
	private boolean hasComplexEventPrice;

	public Double getComplexEventPrice() {
		return complexEventPrice.get();
	}

	public void setComplexEventPrice(Double complexEventPrice) {
		this.complexEventPrice.set(complexEventPrice);
		this.hasComplexEventPrice = true;
	}

	public ObjectProperty<Double> complexEventPriceProperty() {
		return complexEventPrice;
	}

	public boolean hasComplexEventPrice() {
		return hasComplexEventPrice;
	}

	/**
	 * The start and end date setters raise a flag, but their has methods test for a null value, so
	 * storing null makes a date read as absent.
	 */
	private ObjectProperty<Date> complexEventStartdate = new SimpleObjectProperty<>();
	private boolean hasComplexEventStartdate;

	public boolean hasComplexEventStartdate() {
		return complexEventStartdate.get() == null ? false : true;
	}

	public void setComplexEventStartdate(Date date) {
		this.complexEventStartdate.set(date);
		this.hasComplexEventStartdate = true;
	}

	public Date getComplexEventStartdate() {
		return complexEventStartdate.get();
	}

	public ObjectProperty<Date> complexEventStartdateProperty() {
		return complexEventStartdate;
	}

	private ObjectProperty<Date> complexEventEnddate = new SimpleObjectProperty<>();
	private boolean hasComplexEventEnddate;

	public boolean hasComplexEventEnddate() {
		return complexEventEnddate.get() == null ? false : true;
	}

	public void setComplexEventEnddate(Date date) {
		this.complexEventEnddate.set(date);
		this.hasComplexEventEnddate = true;
	}

	public Date getComplexEventEnddate() {
		return complexEventEnddate.get();
	}

	public ObjectProperty<Date> complexEventEnddateProperty() {
		return complexEventEnddate;
	}

	/**
	 * Request id carried by a market data update. updateMarketData compares it with the ids held
	 * by TradeClient to decide whether the update is a full book that should drop the levels it
	 * does not mention.
	 */
	private final ObjectProperty<Long> mdReqID = new SimpleObjectProperty<>();

	public boolean hasMdReqID() {
		return mdReqID.get() == null ? false : true;
	}

	public Long getMdReqID() {
		return mdReqID.get();
	}

	public void setMdReqID(Long mdReqID) {
		this.mdReqID.set(mdReqID);
	}

	public boolean hasMarketDepth() {
		return marketDepth.get() == null ? false : true;
	}

	public void setMarketDepth(Integer marketDepth) {
		this.marketDepth.set(marketDepth);
	}

	public Integer getMarketDepth() {
		return marketDepth.get();
	}

	public ObjectProperty<Integer> marketDepthProperty() {
		return marketDepth;
	}

	/**
	 * Adds the instrument unless one with the same symbol is already present, because
	 * UnderLyingInstr equality compares symbols only. Example: adding a second entry for symbol X
	 * with a new market price keeps the first entry and its old price.
	 */
	public void setUnderLyingInstr(UnderLyingInstr instr) {
		if (!this.underlyingInstrs.contains(instr)) {
			this.underlyingInstrs.add(instr);
		}
	}

	/**
	 * A null or empty list is ignored and the current list stays. A non-empty list becomes the
	 * stored list itself, so later changes the caller makes to it, and later setUnderLyingInstr
	 * calls, both act on that same list object.
	 */
	public void setUnderLyingInstrs(List<UnderLyingInstr> instrs) {
		if (instrs != null && instrs.size() > 0) {
			this.underlyingInstrs = instrs;
		}
	}

	/**
	 * Returns the live list, so changes made through it change this holder.
	 */
	public List<UnderLyingInstr> getUnderlyingInstrs() {
		return this.underlyingInstrs;
	}

	public boolean hasTradeRefPrice() {
		return tradeRefPrice.get() == null ? false : true;
	}

	public Double getTradeRefPrice() {
		return tradeRefPrice.get();
	}

	public ObjectProperty<Double> tradeRefPriceProperty() {
		return tradeRefPrice;
	}

	public void setTradeRefPrice(Double tradeRefPrice) {
		this.tradeRefPrice.set(tradeRefPrice);
	}

	public boolean hasLowBorderPrice() {
		return lowBorderPrice.get() == null ? false : true;
	}

	public Double getLowBorderPrice() {
		return lowBorderPrice.get();
	}

	public ObjectProperty<Double> lowBorderPriceProperty() {
		return lowBorderPrice;
	}

	public void setLowBorderPrice(Double lowBorderPrice) {
		this.lowBorderPrice.set(lowBorderPrice);
	}

	public boolean hasHighBorderPrice() {
		return highBorderPrice.get() == null ? false : true;
	}

	public Double getHighBorderPrice() {
		return highBorderPrice.get();
	}

	public ObjectProperty<Double> highBorderPriceProperty() {
		return highBorderPrice;
	}

	public void setHighBorderPrice(Double highBorderPrice) {
		this.highBorderPrice.set(highBorderPrice);
	}

	public boolean hasRepurchaseTerm() {
		return repurchaseTerm.get() == null ? false : true;
	}

	public Integer getRepurchaseTerm() {
		return repurchaseTerm.get();
	}

	public ObjectProperty<Integer> repurchaseTermProperty() {
		return repurchaseTerm;
	}

	public void setRepurchaseTerm(Integer repurchaseTerm) {
		this.repurchaseTerm.set(repurchaseTerm);
	}

	public boolean hasIssueDate() {
		return (issueDate.get() == null ? false : true);
	}

	public Date getIssueDate() {
		return issueDate.get();
	}

	public ObjectProperty<Date> issueDateProperty() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate.set(issueDate);
	}

	public boolean hasYieldCalcDate() {
		return (yieldCalcDate.get() == null ? false : true);
	}

	public void setYieldCalcDate(Date date) {
		this.yieldCalcDate.set(date);
	}

	public Date getYieldCalcDate() {
		return this.yieldCalcDate.get();
	}

	public ObjectProperty<Date> yieldCalcDateProperty() {
		return this.yieldCalcDate;
	}

	/**
	 * Takes a primitive, so this setter cannot clear the rate; only the property can store null.
	 */
	public void setAccurIntRate(double rate) {
		accurIntRate.set(rate);
	}

	public boolean hasAccureIntRate() {
		return (accurIntRate.get() == null ? false : true);
	}

	public ObjectProperty<Double> accurIntRateProperty() {
		return accurIntRate;
	}

	public Double getAccurIntRate() {
		return accurIntRate.get();
	}

	public void setSecTradeStatus(SecurityTradingStatus secTradeStatus) {
		this.secTradeStatus.set(secTradeStatus);
	}

	public boolean hasSecTradeStatus() {
		return (secTradeStatus.get() == null ? false : true);
	}

	public SecurityTradingStatus getSecTradeStatus() {
		return this.secTradeStatus.get();
	}

	public ObjectProperty<SecurityTradingStatus> secTradeStatusProperty() {
		return secTradeStatus;
	}

	public boolean hasRedempPrice() {
		return (redempPrice.get() == null ? false : true);
	}

	/**
	 * Unboxes the property, so calling it before setRedempPrice throws NullPointerException; check
	 * hasRedempPrice first.
	 */
	public double getRedempPrice() {
		return redempPrice.get();
	}

	public ObjectProperty<Double> redempPriceProperty() {
		return redempPrice;
	}

	public void setRedempPrice(double redempPrice) {
		this.redempPrice.set(redempPrice);
	}

	public boolean hasRedemptionPriceType() {
		return (redempPriceType.get() == null ? false : true);
	}

	public void setRedempPriceType(RedemptionPriceType redempPriceType) {
		this.redempPriceType.set(redempPriceType);
	}

	public RedemptionPriceType getRedempPriceType() {
		return this.redempPriceType.get();
	}

	public ObjectProperty<RedemptionPriceType> redempPriceTypeProperty() {
		return redempPriceType;
	}

	public boolean hasAccruedInterest() {
		return (accruedInterest.get() == null ? false : true);
	}

	public void setAccruedInterestAmt(double accruedInterest) {
		this.accruedInterest.set(accruedInterest);
	}
	
	/**
	 * Returns a primitive, so call hasAccruedInterest first; a value that was never set unboxes
	 * null and throws NullPointerException.
	 */
	public double getAccruedInterest() {
		return accruedInterest.get();
	}
	
	public ObjectProperty<Double> accruedInterestProperty() {
		return accruedInterest;
	}

	public boolean hasTillDate() {
		return (tillDate.get() == null ? false : true);
	}

	public Date getTillDate() {
		return tillDate.get();
	}

	public ObjectProperty<Date> tillDateProperty() {
		return tillDate;
	}

	public void setTillDate(Date tillDate) {
		this.tillDate.set(tillDate);
	}

	public boolean hasRedemptionDate() {
		return (redemptionDate.get() == null ? false : true);
	}

	public Date getRedemptionDate() {
		return redemptionDate.get();
	}

	public ObjectProperty<Date> redemptionDateProperty() {
		return redemptionDate;
	}

	public void setRedemptionDate(Date redemptionDate) {
		this.redemptionDate.set(redemptionDate);
	}

	public boolean hasYield() {
		return (yield.get() == null ? false : true);
	}

	public void setYield(Double yield) {
		this.yield.set(yield);
	}

	public Double getYield() {
		return yield.get();
	}

	public ObjectProperty<Double> yieldProperty() {
		return yield;
	}

	public boolean hasYieldType() {
		return (yieldType.get() == null ? false : true);
	}

	/**
	 * Returns the enum constant's name rather than the constant, or null when none is set;
	 * yieldTypeProperty gives the constant itself.
	 */
	public String getYieldType() {
		return hasYieldType() ? yieldType.get().name() : null;
	}

	public void setYieldType(YieldType yieldType) {
		this.yieldType.set(yieldType);
	}

	public ObjectProperty<YieldType> yieldTypeProperty() {
		return yieldType;
	}

	public void setPaymentType(PaymentType paymentType) {
		this.paymentType.set(paymentType);
	}

	public boolean hasPaymentType() {
		return (paymentType.get() == null ? false : true);
	}

	/**
	 * Like getYieldType, this returns the enum name or null; paymentTypeProperty holds the
	 * constant.
	 */
	public String getPaymentType() {
		return hasPaymentType() ? paymentType.get().name() : null;
	}

	public ObjectProperty<PaymentType> paymentTypeProperty() {
		return paymentType;
	}

	public boolean hasExchangeRate() {
		return (exchangeRate != null);
	}

	public boolean hasExchangeRatePerc() {
		return (exchangeRatePerc != null);
	}

	public void setExchangeRatePerc(double exchangeRatePerc) {
		this.exchangeRatePerc.set(exchangeRatePerc);
	}

	/**
	 * Returns null only when the property reference is null. Otherwise it returns the stored
	 * value, which is 0.0 until updateMarketData stores a percent.
	 */
	public Double getExchangeRatePerc() {
		if (exchangeRatePerc != null) {
			return exchangeRatePerc.get();
		} else {
			return null;
		}
	}

	public void setLastDealDate(Date lastDealDate) {
		this.lastDealDate.set(lastDealDate);
	}

	public boolean hasLastDealDate() {
		return (lastDealDate.get() == null ? false : true);
	}

	public Date getLastDealDate() {
		return lastDealDate.get();
	}

	public ObjectProperty<Date> lastDealDateProperty() {
		return lastDealDate;
	}

	public Double getCouponRate() {
		return couponRate.get();
	}

	public ObjectProperty<Double> couponRateProperty() {
		return couponRate;
	}

	public void setCouponRate(double couponRate) {
		this.couponRate.set(couponRate);
	}

	public Date getCouponPaymentDate() {
		return couponPaymentDate.get();
	}

	public ObjectProperty<Date> couponPaymentDateProperty() {
		return couponPaymentDate;
	}

	public void setCouponPaymentDate(Date couponPaymentDate) {
		this.couponPaymentDate.set(couponPaymentDate);
	}
	
	public void setMatureMothYear(Date matureMothYear) {
		this.matureMothYear.set(matureMothYear);
	}

	public Date getMatureMothYear() {
		return matureMothYear.get();
	}

	public ObjectProperty<Date> matureMothYearProperty() {
		return matureMothYear;
	}
	
	public void setMatureDate(Date date) {
		this.matureDate.set(date);
	}
	
	public Date getMatureDate() {
		return matureDate.get();
	}
	
	public ObjectProperty<Date> matureDateProperty() {
		return matureDate;
	}

	public ObjectProperty<Double> exchangeRatePercProperty() {
		return exchangeRatePerc;
	}

	public Double getExchangeRate() {
		if (exchangeRate != null) {
			return exchangeRate.get();
		} else {
			return null;
		}
	}

	public ObjectProperty<Double> exchangeRateProperty() {
		return exchangeRate;
	}

	public void setExchangeRate(double exchangeRate) {
		this.exchangeRate.set(exchangeRate);
	}

	/**
	 * Returns the live quote book, not a copy, so additions or removals made by the caller change
	 * what getQuote and updateMarketData see.
	 */
	public List<QuoteHolder> getQuotes() {
		return quotes;
	}

	/**
	 * Copy-on-write list: every add or remove copies the backing array, and each loop walks the
	 * array as it stood when the loop began. This lets updateMarketData remove levels mid-loop
	 * without a ConcurrentModificationException. A QuoteHolder's own fields, such as qty, are
	 * still changed in place on the shared object.
	 */
	private final CopyOnWriteArrayList<QuoteHolder> quotes = new CopyOnWriteArrayList<>();

	/**
	 * Appends to the current list instead of replacing it, so two calls with the same values, such
	 * as two updateSecurity calls, leave each value listed twice.
	 */
	public void setTimeInForces(List<TimeInForce> tifs) {
		timeInForces.addAll(tifs);
	}

	public void addTimeInForce(TimeInForce tif) {
		timeInForces.add(tif);
	}

	public List<TimeInForce> getTimeInForces() {
		return timeInForces;
	}

	public boolean hasTimeInForces() {
		return timeInForces.size() > 0;
	}

	public boolean hasIdSet() {
		return hasId;
	}

	public Integer getNumber() {
		return number.get();
	}

	public ObjectProperty<Integer> numberProperty() {
		return number;
	}

	public void setNumber(int number) {
		this.number.set(number);
		hasNumber = true;
	}

	public String getSymbol() {
		return symbol.get();
	}

	public ObjectProperty symbolProperty() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol.set(symbol);
		hasSymbol = true;
	}

	public SecStatus getStatus() {
		return status.get();
	}

	public ObjectProperty<SecStatus> statusProperty() {
		return status;
	}

	public void setStatus(SecStatus status) {
		this.status.set(status);
		hasStatus = true;
	}

	public String getSecurityGroup() {
		return securityGroup.get();
	}

	public ObjectProperty securityGroupProperty() {
		return securityGroup;
	}

	public void setSecurityGroup(String securityGroup) {
		this.securityGroup.set(securityGroup);
		hasSecurityGroup = true;
	}

	public TradeCondition getTradeCondition() {
		return tradeCondition.get();
	}

	/**
	 * Substitutes Stopped and stores it when no condition is set yet. After this accessor runs,
	 * hasTradeCondition reports true and getTradeCondition returns Stopped, even if no status
	 * update carried a condition.
	 */
	public ObjectProperty<TradeCondition> tradeConditionProperty() {
		if (tradeCondition.getValue() == null) {
			tradeCondition.setValue(TradeCondition.Stopped);
			return tradeCondition;
		} else {
			return tradeCondition;
		}
	}

	/**
	 * Raises no flag; hasTradeCondition checks for a non-null value, so passing null makes the
	 * condition read as absent.
	 */
	public void setTradeCondition(TradeCondition condition) {
		tradeCondition.set(condition);
	}

	public Double getBestBuyPrice() {
		return bestBuyPrice.get();
	}

	public ObjectProperty bestBuyPriceProperty() {
		return bestBuyPrice;
	}

	public void setBestBuyPrice(double bestBuyPrice) {
		this.bestBuyPrice.set(bestBuyPrice);
		hasBestBuyPrice = true;
	}

	public Long getBestBuyVolume() {
		return bestBuyVolume.get();
	}

	public ObjectProperty bestBuyVolumeProperty() {
		return bestBuyVolume;
	}

	public void setBestBuyVolume(long bestBuyVolume) {
		this.bestBuyVolume.set(bestBuyVolume);
		hasBestBuyVolume = true;
	}

	public Double getBestSellPrice() {
		return bestSellPrice.get();
	}

	public ObjectProperty bestSellPriceProperty() {
		return bestSellPrice;
	}

	public void setBestSellPrice(double bestSellPrice) {
		this.bestSellPrice.set(bestSellPrice);
		hasBestSellPrice = true;
	}

	public Long getBestSellVolume() {
		return bestSellVolume.get();
	}

	public ObjectProperty bestSellVolumeProperty() {
		return bestSellVolume;
	}

	public void setBestSellVolume(long bestSellVolume) {
		this.bestSellVolume.set(bestSellVolume);
		hasBestSellVolume = true;
	}

	public Double getLowPrice() {
		return lowPrice.get();
	}

	public ObjectProperty lowPriceProperty() {
		return lowPrice;
	}

	public void setLowPrice(double lowPrice) {
		this.lowPrice.set(lowPrice);
		hasLowPrice = true;
	}

	public Double getLowVolume() {
		return lowVolume.get();
	}

	public ObjectProperty lowVolumeProperty() {
		return lowVolume;
	}

	public void setLowVolume(double lowVolume) {
		this.lowVolume.set(lowVolume);
		hasLowVolume = true;
	}

	public Double getHighPrice() {
		return highPrice.get();
	}

	public ObjectProperty highPriceProperty() {
		return highPrice;
	}

	public void setHighPrice(double highPrice) {
		this.highPrice.set(highPrice);
		hasHighPrice = true;
	}

	public Double getHighVolume() {
		return highVolume.get();
	}

	public ObjectProperty highVolumeProperty() {
		return highVolume;
	}

	public void setHighVolume(double highVolume) {
		this.highVolume.set(highVolume);
		hasHighVolume = true;
	}

	public Double getOpenPrice() {
		return openPrice.get();
	}

	public ObjectProperty openPriceProperty() {
		return openPrice;
	}

	public void setOpenPrice(double openPrice) {
		this.openPrice.set(openPrice);
		hasOpenPrice = true;
	}

	public Double getOpenVolume() {
		return openVolume.get();
	}

	public ObjectProperty openVolumeProperty() {
		return openVolume;
	}

	public void setOpenVolume(double openVolume) {
		this.openVolume.set(openVolume);
		hasOpenVolume = true;
	}

	public Double getClosePrice() {
		return closePrice.get();
	}

	public ObjectProperty closePriceProperty() {
		return closePrice;
	}

	public void setClosePrice(double closePrice) {
		this.closePrice.set(closePrice);
		hasClosePrice = true;
	}

	public Double getCloseVolume() {
		return closeVolume.get();
	}

	public ObjectProperty closeVolumeProperty() {
		return closeVolume;
	}

	public void setCloseVolume(double closeVolume) {
		this.closeVolume.set(closeVolume);
		hasCloseVolume = true;
	}

	public Double getTradeVolume() {
		return tradeVolume.get();
	}

	public ObjectProperty tradeVolumeProperty() {
		return tradeVolume;
	}

	public void setTradeVolume(double tradeVolume) {
		this.tradeVolume.set(tradeVolume);
		hasTradeVolume = true;
	}

	public Integer getCurrSessionId() {
		return currSessionId.get();
	}

	public ObjectProperty<Integer> currSessionIdProperty() {
		return currSessionId;
	}

	public void setCurrSessionId(int currSessionId) {
		this.currSessionId.set(currSessionId);
		hasCurrSessionId = true;
	}

	public Integer getNumberOfOrders() {
		return numberOfOrders.get();
	}

	public ObjectProperty<Integer> numberOfOrdersProperty() {
		return numberOfOrders;
	}

	public void setNumberOfOrders(int numberOfOrders) {
		this.numberOfOrders.set(numberOfOrders);
		hasNumberOfOrders = true;
	}

	public Double getNetChgPrevDay() {
		return netChgPrevDay.get();
	}

	public ObjectProperty netChgPrevDayProperty() {
		return netChgPrevDay;
	}

	public void setNetChgPrevDay(double netChgPrevDay) {
		this.netChgPrevDay.set(netChgPrevDay);
		hasNetChgPrevDay = true;
	}

	public Double getLastPx() {
		return lastPx.get();
	}

	public ObjectProperty lastPxProperty() {
		return lastPx;
	}

	public void setLastPx(double lastPx) {
		this.lastPx.set(lastPx);
		hasLastPx = true;
	}

	public Long getLastVol() {
		return lastVol.get();
	}

	public ObjectProperty lastVolProperty() {
		return lastVol;
	}

	public void setLastVol(long lastVol) {
		this.lastVol.set(lastVol);
		hasLastVol = true;
	}

	/**
	 * A null value reads as false, so an instrument whose swap flag never arrived is treated as a
	 * regular one, including in the best price choice of updateMarketData.
	 */
	public boolean isSwap() {
		if (swap.get() == null) {
			return false;
		}
		return swap.get();
	}

	public ObjectProperty swapProperty() {
		return swap;
	}

	public void setSwap(boolean swap) {
		this.swap.set(swap);
		hasSwap = true;
	}

	/**
	 * Tells whether setSwap ran, which isSwap alone cannot show because unset and false both read
	 * as false.
	 */
	public boolean hasSwapSet() {
		return hasSwap;
	}

	public String getNearLegSymbol() {
		return nearLegSymbol.get();
	}

	public ObjectProperty nearLegSymbolProperty() {
		return nearLegSymbol;
	}

	public void setNearLegSymbol(String nearLegSymbol) {
		this.nearLegSymbol.set(nearLegSymbol);
	}

	public String getFarLegSymbol() {
		return farLegSymbol.get();
	}

	public ObjectProperty farLegSymbolProperty() {
		return farLegSymbol;
	}

	public void setFarLegSymbol(String farLegSymbol) {
		this.farLegSymbol.set(farLegSymbol);
	}

	/**
	 * A null value reads as false, the same as isSwap.
	 */
	public boolean isFutures() {
		if (futures.get() == null) {
			return false;
		}
		return futures.get();
	}

	public ObjectProperty futuresProperty() {
		return futures;
	}

	public void setFutures(boolean futures) {
		this.futures.set(futures);
		hasFutures = true;
	}

	public Long getContractMultiplier() {
		return contractMultiplier.get();
	}

	public ObjectProperty contractMultiplierProperty() {
		return contractMultiplier;
	}

	public void setContractMultiplier(long contractMultiplier) {
		this.contractMultiplier.set(contractMultiplier);
		hasContractMultiplier = true;
	}

	public Long getUnderlyingInstrId() {
		return underlyingInstrId.get();
	}

	public ObjectProperty underlyingInstrIdProperty() {
		return underlyingInstrId;
	}

	public void setUnderlyingInstrId(long underlyingInstrId) {
		this.underlyingInstrId.set(underlyingInstrId);
		hasUnderlyingInstrId = true;
	}

	public Double getMarginRatio() {
		return marginRatio.get();
	}

	public ObjectProperty marginRatioProperty() {
		return marginRatio;
	}

	public void setMarginRatio(double marginRatio) {
		this.marginRatio.set(marginRatio);
		hasMarginRatio = true;
	}

	public Double getMaintenanceMargin() {
		return maintenanceMargin.get();
	}

	public ObjectProperty maintenanceMarginProperty() {
		return maintenanceMargin;
	}

	public void setMaintenanceMargin(double maintenanceMargin) {
		this.maintenanceMargin.set(maintenanceMargin);
		hasMaintenanceMargin = true;
	}

	/**
	 * Returns the stored isin_144a value; setHasIsin_144a stores it and raises its flag.
	 */
	public String getHasIsin_144a() {
		return isin_144a.get();
	}

	public ObjectProperty hasIsin_144aProperty() {
		return isin_144a;
	}

	public void setHasIsin_144a(String isin_144a) {
		this.isin_144a.set(isin_144a);
		this.hasIsin_144a = true;
	}

	public void setHasIsin_regs(String isin_regs) {
		this.isin_regs.set(isin_regs);
		this.hasIsin_regs = true;
	}

	public ObjectProperty ninProperty() {
		return nin;
	}

	public String getCfi() {
		return cfi.get();
	}

	public ObjectProperty cfiProperty() {
		return cfi;
	}

	public void setCfi(String cfi) {
		this.cfi.set(cfi);
		hasCfi = true;
	}

	public String getQuotingCurrency() {
		return quotingCurrency.get();
	}

	public ObjectProperty quotingCurrencyProperty() {
		return quotingCurrency;
	}

	public void setQuotingCurrency(String quotingCurrency) {
		this.quotingCurrency.set(quotingCurrency);
		hasQuotingCurrency = true;
	}

	/**
	 * Appends without looking for an existing level at the same price and side, so duplicates can
	 * arise here; getQuote then returns only the first of them.
	 */
	public void addQoute(QuoteHolder quote) {
		quotes.add(quote);
	}

	/**
	 * Linear scan that returns the first level of the given side whose price is within DELTA of
	 * the one asked for, or null when none matches. updateMarketData uses it to find the level an
	 * incoming quote should update.
	 */
	public QuoteHolder getQuote(double price, QuoteHolder.Type type) {
		for (QuoteHolder e : quotes) {
			if (Math.abs(e.getPrice() - price) < DELTA && type == e.getType()) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Collects every level at that price and side that is flagged as the user's own order. The
	 * result is a new list, empty when none match, and changing it does not change the book.
	 */
	public List<QuoteHolder> getMyQuotes(double price, QuoteHolder.Type type) {
		List<QuoteHolder> myQuotes = new ArrayList<>();
		for (QuoteHolder e : quotes) {
			if (Math.abs(e.getPrice() - price) < DELTA && type == e.getType() && e.isMyOrder()) {
				myQuotes.add(e);
			}
		}
		return myQuotes;
	}

	/**
	 * Merges a market data update held in newInstr into this holder. Session statistics are copied
	 * only when the gate below opens; prior-day data, best prices, complex event fields and quotes
	 * are merged regardless. The quote book may then be pruned for a full snapshot, and best buy
	 * and sell are recomputed from it and written to both holders. Fields that newInstr does not
	 * report as present keep their current values.
	 */
	public void updateMarketData(InstrHolder newInstr) {
		// The gate is always open when the client's server type is MarketData. Otherwise both
		// holders must carry session ids, and the ids must be equal. Example: on another server
		// type, this holder in session 7 with an update stamped 8, or an update with no session
		// id, skips the whole block.
		if (TradeClient.getInstance().getServerType() == TradeClient.FixServerType.MarketData ||
				(newInstr.hasCurrSessionId() && hasCurrSessionId() && newInstr.getCurrSessionId().equals(getCurrSessionId()))) {
			if (newInstr.hasTotalOpenPos()) {
				setTotalOpenPos(newInstr.getTotalOpenPos());
			}
			// A new average of exactly 0 neither overwrites the stored one nor recomputes the
			// change. Otherwise the change against the prior-day average is recomputed: a new
			// average of 105 over a prior-day 100 gives a rate of 5 and a percent of 5. A
			// prior-day average of 0 makes the percent infinite or NaN.
			if (newInstr.hasAveragePrc()) {
				if (newInstr.getAveragePrc() != 0) {
					setAveragePrc(newInstr.getAveragePrc());
				}
				if (hasAveragePrcBeforeToday() && newInstr.getAveragePrc() != 0) {
					double summ = newInstr.getAveragePrc() - getAveragePrcBeforeToday();
					double perc = (summ / getAveragePrcBeforeToday()) * 100;
					setExchangeRate(summ);
					setExchangeRatePerc(perc);
				}
			}
			// When a prior-day average arrives, it is stored and the change is taken against this
			// holder's average, which the step above may just have updated. A stored average of 0,
			// the initial value, yields a rate and percent of 0 rather than a drop equal to the
			// whole prior-day price. Example: stored 0 and prior-day 100 give 0 and 0; stored 102
			// gives 2 and 2.
			if (newInstr.hasAveragePrcBeforeToday()) {
				setAveragePrcBeforeToday(newInstr.getAveragePrcBeforeToday());
				if (hasAveragePrc()) {
					double summ = (getAveragePrc() != 0 ? getAveragePrc() - newInstr.getAveragePrcBeforeToday() : 0);
					double perc = (getAveragePrc() != 0 ? (summ / newInstr.getAveragePrcBeforeToday()) * 100 : 0);
					setExchangeRate(summ);
					setExchangeRatePerc(perc);
				}
			}
			if (newInstr.hasMarketDepth()) {
				setMarketDepth(newInstr.getMarketDepth());
			}
			if (newInstr.hasLastPrc()) {
				this.setLastPx(newInstr.getLastPx());
			}
			if (newInstr.hasLastVol()) {
				this.setLastVol(newInstr.getLastVol());
			}
			if (newInstr.hasAverageWeightedPrice()) {
				setAverageWeightedPrice(newInstr.getAverageWeightedPrice());
			}
			// The percentage is taken against this holder's last price, which the code above has
			// already updated if the update carried one. Example: delta 2 and last price 50 give
			// 4. With a non-zero delta but no last price, or a last price of 0, the previous
			// percent is kept.
			if (newInstr.hasDeltaPriceSet()) {
				double delta = newInstr.getDeltaPrice();
				setDeltaPrice(delta);

				if (delta != 0 && hasLastPx && getLastPx() != 0) {
					setDeltaPricePercent((delta / getLastPx()) * 100);
				}
				// A zero delta always resets the percent to 0, even when no last price is known.
				if (delta == 0) {
					setDeltaPricePercent(0);
				}
			}
			if (newInstr.hasOpenPrice()) {
				setOpenPrice(newInstr.getOpenPrice());
			}
			if (newInstr.hasClosePrice()) {
				setClosePrice(newInstr.getClosePrice());
			}
			if (newInstr.hasHighPrice()) {
				setHighPrice(newInstr.getHighPrice());
			}
			if (newInstr.hasLowPrice()) {
				setLowPrice(newInstr.getLowPrice());
			}
			// Trade volume's has method is hasTradeVol.
			if (newInstr.hasTradeVol()) {
				setTradeVolume(newInstr.getTradeVolume());
			}
            if (newInstr.hasDealsCount()) {
				setDealsCount(newInstr.getDealsCount());
			}
            if (newInstr.hasDealsQtyTotal()) {
				setDealsQtyTotal(newInstr.getDealsQtyTotal());
			}
            if (newInstr.hasDealsVolume()) {
				setDealsVolume(newInstr.getDealsVolume());
			}
            if (newInstr.hasOrdersCnt()) {
				setOrdersCnt(newInstr.getOrdersCnt());
			}
            if (newInstr.hasMemberDealsQty()) {
				setMembersDeals(newInstr.getMembersDeals());
			}
            if (newInstr.hasMemberOrdersQty()) {
				setMembersOrders(newInstr.getMembersOrders());
			}
		}		
		// The same prior-day step as inside the gate, run here unconditionally so the change still
		// updates when the gate is closed. When the gate was open, it runs a second time with
		// identical inputs and stores the same results again.
		if (newInstr.hasAveragePrcBeforeToday()) {
			setAveragePrcBeforeToday(newInstr.getAveragePrcBeforeToday());
			if (hasAveragePrc()) {
				double summ = (getAveragePrc() != 0 ? getAveragePrc() - newInstr.getAveragePrcBeforeToday() : 0);
				double perc = (getAveragePrc() != 0 ? (summ / newInstr.getAveragePrcBeforeToday()) * 100 : 0);
				setExchangeRate(summ);
				setExchangeRatePerc(perc);
			}
		}
		// Everything from here on is merged whatever the session.
		if (newInstr.hasLastDealDate()) {
			setLastDealDate(newInstr.getLastDealDate());
		}
		if (newInstr.hasLastDealsBeforeTodayTime()) {
			setLastDealBeforeTodayTime(newInstr.getLastDealBeforeTodayTime());
		}
		// The best prices copied here are interim: every path after the quote merge either clears
		// them or resets them from the book, so they last only until this call returns.
		if (newInstr.hasBestBuyPrice()) {
			this.setBestBuyPrice(newInstr.getBestBuyPrice());
		}
		if (newInstr.hasBestBuyVol()) {
			this.setBestBuyVolume(newInstr.getBestBuyVolume());
		}
		// The sell side is tested by non-null value rather than by flag, unlike the buy side just
		// above.
		if (newInstr.getBestSellPrice() != null) {
			this.setBestSellPrice(newInstr.getBestSellPrice());
		}
		if (newInstr.getBestSellVolume() != null) {
			this.setBestSellVolume(newInstr.getBestSellVolume());
		}
		if (newInstr.hasLDBTPriceSet()) {
			this.setLastDealBeforeTodayPrice(newInstr.getLastDealBeforeTodayPrice());
		}
		if (newInstr.getLastDealBeforeTodayVol() != null) {
			this.setLastDealBeforeTodayVol(newInstr.getLastDealBeforeTodayVol());
		}
		
		// Complex event fields are copied outside the session gate. The dates use their null-based
		// has methods, so a null date in the update never clears a stored one.
		if (newInstr.hasComplexEventType()) {
			setComplexEventType(newInstr.getComplexEventType());
		}
		if (newInstr.hasComplexEventPrice()) {
			setComplexEventPrice(newInstr.getComplexEventPrice());
		}
		if (newInstr.hasComplexEventStartdate()) {
			setComplexEventStartdate(newInstr.getComplexEventStartdate());
		}
		if (newInstr.hasComplexEventEnddate()) {
			setComplexEventEnddate(newInstr.getComplexEventEnddate());
		}
		
		// newInstr's live quote list; it is only read here.
		List<QuoteHolder> newQuotesList = newInstr.getQuotes();
		// touchedQuotes collects the levels this update matched or added, using the existing book
		// entry for a match. untouchedQuotes is filled only in the snapshot step.
		CopyOnWriteArrayList<QuoteHolder> touchedQuotes = new CopyOnWriteArrayList<>();
		CopyOnWriteArrayList<QuoteHolder> untouchedQuotes = new CopyOnWriteArrayList<>();

		// Merges incoming quotes into the book, matching on side and on price within DELTA. A
		// matched quote with non-zero qty takes the new qty, and one with zero qty is removed. An
		// unmatched quote with non-zero qty is added. An unmatched zero-qty quote is ignored.
		// touchedQuotes ends up holding every quote this update matched or added, removed ones
		// included; the snapshot step below relies on that.
		for (QuoteHolder newQuote : newQuotesList) {
			// Matches by side and by price within DELTA; when duplicate levels exist, only the
			// first one is updated.
			QuoteHolder quote = getQuote(newQuote.getPrice(), newQuote.getType());
			if (quote != null) {
				touchedQuotes.add(quote);
				if (newQuote.getQty() != 0) {
					// The qty is changed on the existing QuoteHolder in place, so holders of that
					// object see the new qty; the incoming quote object is dropped.
					quote.setQty(newQuote.getQty());
				} else {
					// A zero qty removes the level from the book, but the level stays in
					// touchedQuotes, so it still counts in the snapshot check below.
					this.quotes.remove(quote);
				}
			} else {
				if (newQuote.getQty() != 0) {
					touchedQuotes.add(newQuote);
					// The incoming QuoteHolder itself joins the book, so this holder and newInstr
					// now share that object.
					this.quotes.add(newQuote);
				}
			}

		}
		
		// Snapshot pruning applies when the update's request id is one of the ids TradeClient
		// reports and the merge touched fewer levels than the book now holds. In that case, levels
		// the update did not mention are dropped. Example: a book of 6 levels and an update
		// touching 4 removes the other 2. An update that touched nothing leaves the book
		// unchanged.
		if (newInstr.getMdReqID() != null && TradeClient.getInstance().getMdReqV().size() != 0) {
			for (Long l : TradeClient.getInstance().getMdReqV()) {
				// The comparison uses the book size after the merge. If the same id appears again
				// in TradeClient's list, the book is by then no larger than the touched set, so
				// the repeat does nothing.
				if (l.longValue() == newInstr.getMdReqID().longValue() && touchedQuotes.size() < this.quotes.size()) {
					untouchedQuotes.addAll(quotes);
					untouchedQuotes.removeAll(touchedQuotes);
					if (touchedQuotes.size() != 0) {
						this.quotes.removeAll(untouchedQuotes);
					}
				}
			}
		}
		
		QuoteHolder newBestBuy = null;
		QuoteHolder newBestSell = null;
		
		// An empty book clears both sides and returns at once, so newInstr keeps whatever best
		// prices it arrived with.
		if (this.quotes.size() == 0) {
			clearBestPrcVols();
			return;
		} else {
			// find best buy and sell quotes from array of quotes
			for (QuoteHolder q : this.quotes) {
				if (q.getType() == QuoteHolder.Type.SELL) {
					if (isSwap()) {
						if (newBestSell == null || q.getPrice() > newBestSell.getPrice()) {
							newBestSell = q;
						}
					} else {
						if (newBestSell == null || q.getPrice() < newBestSell.getPrice()) {
							newBestSell = q;
						}
					}
				} else if (q.getType() == QuoteHolder.Type.BUY) {
					if (isSwap()) {
						if (newBestBuy == null || q.getPrice() < newBestBuy.getPrice()) {
							newBestBuy = q;
						}
					} else {
						if (newBestBuy == null || q.getPrice() > newBestBuy.getPrice()) {
							newBestBuy = q;
						}
					}
				}
			}
		}

		// if best buy is null -> clear best buy price and volume
		// if price is 0 and not a swap -> clear best buy price and volume
		if (newBestBuy == null || newBestBuy.getQty() == 0 || 
				(newBestBuy.getPrice() == 0 && !isSwap())) {
			clearBestBuyPrcVol();
		} else {
			// The result is also written to newInstr, so after the merge the caller's update
			// object carries the book-derived best buy.
			setBestBuyPrice(newBestBuy.getPrice());
			setBestBuyVolume(newBestBuy.getQty());
			newInstr.setBestBuyPrice(newBestBuy.getPrice());
			newInstr.setBestBuyVolume(newBestBuy.getQty());
		}
		// if best sell is null -> clear best sell price and volume
		// if quantity is 0 or price is 0 and not a swap -> clear best sell price and volume
		if (newBestSell == null || newBestSell.getQty() == 0 ||
				(newBestSell.getPrice() == 0 && !isSwap())) {
			clearBestSellPrcVol();
		} else {
			// As on the buy side, the chosen sell level is stored here and in newInstr.
			setBestSellPrice(newBestSell.getPrice());
			setBestSellVolume(newBestSell.getQty());
			newInstr.setBestSellPrice(newBestSell.getPrice());
			newInstr.setBestSellVolume(newBestSell.getQty());
		}
	}

	/**
	 * Copies security definition fields from newInstr, each only when newInstr reports it present.
	 * Order types and time in force values are appended to the existing lists, while scalar fields
	 * are overwritten. Status, security group, currencies, cfi, futures terms and bond terms have
	 * no branch here, so this method does not merge them.
	 */
	public void updateSecurity(InstrHolder newInstr) {
		if (newInstr.hasSymbol()) {
			setSymbol(newInstr.getSymbol());
		}
		if (newInstr.hasTimeInForces()) {
			setTimeInForces(newInstr.getTimeInForces());
		}
		if (newInstr.hasTags()) {
			setTags(newInstr.getTags());
		}
		if (newInstr.hasFullName()) {
			setFullName(newInstr.getFullName());
		}
		if (newInstr.hasOrderTypes()) {
			setOrderTypes(newInstr.getOrderTypes());
		}
		if (newInstr.hasOrderSides()) {
			setOrderSides(newInstr.getOrderSides());
		}
		if (newInstr.hasExpectDateAllowed()) {
			setExpectDateAllowed(newInstr.getExpectDateAllowed());
		}
		if (newInstr.hasMaxExpectDateInDays()) {
			setMaxExpectDateInDays(newInstr.getMaxExpectDateInDays());
		}
		// Uses hasSwapSet because isSwap cannot tell false from unset.
		if (newInstr.hasSwapSet()) {
			setSwap(newInstr.isSwap());
		}
		if (newInstr.hasNearLegSymbol()) {
			setNearLegSymbol(newInstr.getNearLegSymbol());
		}
		if (newInstr.hasFarLegSymbol()) {
			setFarLegSymbol(newInstr.getFarLegSymbol());
		}
		// The primitive getters below, getLot among them, are read only behind their has checks,
		// which keeps them from unboxing null.
		if (newInstr.hasLot()) {
			setLot(newInstr.getLot());
		}
		if (newInstr.hasNin()) {
			setNin(newInstr.getNin());
		}
		if (newInstr.hasNominal()) {
			setNominal(newInstr.getNominal());
		}
		if (newInstr.hasMaxQty()) {
			setMaxQty(newInstr.getMaxQty());
		}
		if (newInstr.hasMinQty()) {
			setMinQty(newInstr.getMinQty());
		}
		if (newInstr.hasDevLimAvgPrc()) {
			setDevLimitAvgPrc(newInstr.getDevLimitAvgPrc());
		}
		if (newInstr.hasDevLimLastDealPrc()) {
			setDevLimitLastDealPrc(newInstr.getDevLimitLastDealPrc());
		}
		if (newInstr.hasDevLimMarketPrc()) {
			setDevLimitMarketPrc(newInstr.getDevLimitMarketPrc());
		}
		if (newInstr.hasDevWarnAvgPrc()) {
			setDevWarnAvgPrc(newInstr.getDevWarnAvgPrc());
		}
		if (newInstr.hasDevWarnBestBuyPrc()) {
			setDevWarnBestBuyPrc(newInstr.getDevWarnBestBuyPrc());
		}
		if (newInstr.hasDevWarnBestSellPrc()) {
			setDevWarnBestSellPrc(newInstr.getDevWarnBestSellPrc());
		}
		if (newInstr.hasPriceStep()) {
			setPriceStep(newInstr.getPriceStep());
		}
		if (newInstr.hasPricePrecision()) {
			setPricePrecision(newInstr.getPricePrecision());
		}
		if (newInstr.hasDevWarnBestSellPrc()) {
			setDevWarnBestSellPrc(newInstr.getDevWarnBestSellPrc());
		}
		if (newInstr.hasMarketType()) {
			setMarketType(newInstr.getMarketType());
		}
	}

	/**
	 * Applies a status update. A session id that differs from a known one first clears the session
	 * statistics through clearAll; the first id ever received, or a repeat of the current one,
	 * clears nothing. Example: stored 7 and incoming 8 clears, then stores 8; no stored id and
	 * incoming 8 just stores 8. The trade condition is copied when it is non-null.
	 */
	public void updateSecurityStatus(InstrHolder newInstr) {
		if (newInstr.hasCurrSessionId()) {
			if (hasCurrSessionId() && !newInstr.getCurrSessionId().equals(getCurrSessionId())) {
				clearAll();
			}
			setCurrSessionId(newInstr.getCurrSessionId());
		}
		if (newInstr.hasTradeCondition()) {
			setTradeCondition(newInstr.getTradeCondition());
		}
	}

	/**
	 * Resets open, high and low prices, deal count, quantity and volume, delta and its percent,
	 * and the weighted average price, both values and flags. Close price, last price and volume,
	 * best prices, prior-day fields, trade volume and the quote book are left as they are.
	 */
	public void clearAll() {
		openPrice.set(null);
		hasOpenPrice = false;
		highPrice.set(null);
		hasHighPrice = false;
		lowPrice.set(null);
		hasLowPrice = false;
		
        dealsCount.set(null);
		hasDealsCount = false;
        dealsQtyTotal.set(null);
		hasDealsQtyTotal = false;
        dealsVolume.set(null);
		hasDealsVolume = false;
        deltaPrice.set(null);
		hasDeltaPrice = false;
        deltaPricePercent.set(null);
		hasDeltaPricePercent = false;
		averageWeightedPrice.set(null);
		hasAverageWeightedPrice = false;
	}

	/**
	 * Clears both best sides; updateMarketData calls it when the book is empty.
	 */
	private void clearBestPrcVols() {
		clearBestSellPrcVol();
		clearBestBuyPrcVol();
	}

	private void clearBestSellPrcVol() {
		bestSellPrice.set(null);
		bestSellVolume.set(null);
		hasBestSellPrice = false;
		hasBestSellVolume = false;
	}
	
	private void clearBestBuyPrcVol() {
		bestBuyPrice.set(null);
		bestBuyVolume.set(null);
		hasBestBuyPrice = false;
		hasBestBuyVolume = false;
	}

	public boolean hasNumber() {
		return hasNumber;
	}

	public boolean hasSymbol() {
		return hasSymbol;
	}

	public boolean hasStatus() {
		return hasStatus;
	}

	public boolean hasSecurGroup() {
		return hasSecurityGroup;
	}

	/**
	 * Reports a non-null condition, so it turns true once tradeConditionProperty has filled in
	 * Stopped.
	 */
	public boolean hasTradeCondition() {
		return tradeCondition.get() == null ? false : true;
	}

	public boolean hasBestBuyPrice() {
		return hasBestBuyPrice;
	}

	public boolean hasBestBuyVol() {
		return hasBestBuyVolume;
	}

	public boolean hasBestSellPrice() {
		return hasBestSellPrice;
	}

	public boolean hasBestSellVol() {
		return hasBestSellVolume;
	}

	public boolean hasLowPrice() {
		return hasLowPrice;
	}

	public boolean hasHighPrice() {
		return hasHighPrice;
	}

	public boolean hasLowVol() {
		return hasLowVolume;
	}

	public boolean hasHighVol() {
		return hasHighVolume;
	}

	public boolean hasOpenPrice() {
		return hasOpenPrice;
	}

	public boolean hasOpenVol() {
		return hasOpenVolume;
	}

	public boolean hasClosePrice() {
		return hasClosePrice;
	}

	public boolean hasTradeVol() {
		return hasTradeVolume;
	}

	public boolean hasCloseVol() {
		return hasCloseVolume;
	}

	public boolean hasCurrSessionId() {
		return hasCurrSessionId;
	}

	public boolean hasOrdNum() {
		return hasNumberOfOrders;
	}

	public boolean hasNetChgPrevDay() {
		return hasNetChgPrevDay;
	}

	public boolean hasLastPrc() {
		return hasLastPx;
	}

	public boolean hasLastVol() {
		return hasLastVol;
	}

	public boolean hasNearLegSymbol() {
		return nearLegSymbol.get() == null ? false : true;
	}

	public boolean hasFarLegSymbol() {
		return farLegSymbol.get() == null ? false : true;
	}

	public void setLot(long lot) {
		this.lot.set(lot);
		hasLot = true;
	}

	public long getLot() {
		return lot.get();
	}

	public void setNin(String nin) {
		this.nin.set(nin);
		hasNin = true;
	}

	public String getNin() {
		return nin.get();
	}

	public void setNominal(long nominal) {
		this.nominal.set(nominal);
		hasNominal = true;
	}

	public long getNominal() {
		return nominal.get();
	}

	public void setMaxQty(long mq) {
		maxQty.set(mq);
		hasMaxQty = true;
	}

	public long getMaxQty() {
		return maxQty.get();
	}

	public void setMinQty(long mq) {
		minQty.set(mq);
		hasMinQty = true;
	}

	public long getMinQty() {
		return minQty.get();
	}

	public void setDevLimitAvgPrc(double dev) {
		devLimitAvgPrc.set(dev);
		hasDevLimitAvgPrc = true;
	}

	public double getDevLimitAvgPrc() {
		return devLimitAvgPrc.get();
	}

	public void setDevLimitLastDealPrc(double dev) {
		devLimitLastDealPrc.set(dev);
		hasDevLimitLastDealPrc = true;
	}

	public double getDevLimitLastDealPrc() {
		return devLimitLastDealPrc.get();
	}

	public void setDevLimitMarketPrc(int dev) {
		devLimitMarketPrc.set(dev);
		hasDevLimitMarketPrc = true;
	}

	public int getDevLimitMarketPrc() {
		return devLimitMarketPrc.get();
	}

	public void setDevWarnAvgPrc(int dev) {
		devWarnAvgPrc.set(dev);
		hasDevWarnAvgPrc = true;
	}

	public int getDevWarnAvgPrc() {
		return devWarnAvgPrc.get();
	}

	public void setDevWarnBestBuyPrc(int dev) {
		devWarnBestBuyPrc.set(dev);
		hasDevWarnBestBuyPrc = true;
	}

	public int getDevWarnBestBuyPrc() {
		return devWarnBestBuyPrc.get();
	}

	public void setDevWarnBestSellPrc(int dev) {
		devWarnBestSellPrc.set(dev);
		hasDevWarnBestSellPrc = true;
	}

	public int getDevWarnBestSellPrc() {
		return devWarnBestSellPrc.get();
	}

	public void setCrossCurrency(String cross) {
		crossCurrency.set(cross);
		hasCrossCurrency = true;
	}

	public String getCrossCurrency() {
		return crossCurrency.get();
	}

	public void setCounterCurrency(String currency) {
		counterCurrency.set(currency);
		hasCounterCurrency = true;
	}

	public String getCounterCurrency() {
		return counterCurrency.get();
	}

	public void setPricePrecision(int precision) {
		pricePrecision.set(precision);
		hasPricePrecision = true;
	}

	public int getPricePrecision() {
		return pricePrecision.get();
	}

	public void setPriceStep(double step) {
		priceStep.set(step);
		hasPriceStep = true;
	}

	public Double getPriceStep() {
		return priceStep.get();
	}

	public boolean hasLot() {
		return hasLot;
	}

	public boolean hasNin() {
		return hasNin;
	}

	public boolean hasNominal() {
		return hasNominal;
	}

	public boolean hasMinQty() {
		return hasMinQty;
	}

	public boolean hasMaxQty() {
		return hasMaxQty;
	}

	public boolean hasDevLimAvgPrc() {
		return hasDevLimitAvgPrc;
	}

	public boolean hasDevLimLastDealPrc() {
		return hasDevLimitLastDealPrc;
	}

	public boolean hasDevLimMarketPrc() {
		return hasDevLimitMarketPrc;
	}

	public boolean hasDevWarnAvgPrc() {
		return hasDevWarnAvgPrc;
	}

	public boolean hasDevWarnBestBuyPrc() {
		return hasDevWarnBestBuyPrc;
	}

	public boolean hasDevWarnBestSellPrc() {
		return hasDevWarnBestSellPrc;
	}

	public boolean hasCrossCurrency() {
		return hasCrossCurrency;
	}

	public boolean hasCounterCurrency() {
		return hasCounterCurrency;
	}

	public boolean hasPricePrecision() {
		return hasPricePrecision;
	}

	public boolean hasPriceStep() {
		return hasPriceStep;
	}

	public boolean hasFutures() {
		return hasFutures;
	}

	public boolean hasContractMultiplier() {
		return hasContractMultiplier;
	}

	public boolean hasUnderlyingInstrId() {
		return hasUnderlyingInstrId;
	}

	public boolean hasMarginRatio() {
		return hasMarginRatio;
	}

	public boolean hasMaintenanceMargin() {
		return hasMaintenanceMargin;
	}

    public void setDeltaPrice(double deltaPrice) {
        this.deltaPrice.set(deltaPrice);
        hasDeltaPrice = true;
    }
    
    public void setDeltaPricePercent(double deltaPricePercent) {
        this.deltaPricePercent.set(deltaPricePercent);
        hasDeltaPricePercent = true;
    }	
    
    public boolean hasOrderSides() {
        return hasOrderSides;
    }
    
    public boolean hasMaxExpectDateInDays() {
        return hasMaxExpectDateInDays;
    }
    
	public void setMaxExpectDateInDays(int maxExpectDateInDays) {
		this.maxExpectDateInDays.set(maxExpectDateInDays);
        hasMaxExpectDateInDays = true;
	}

	public Integer getMaxExpectDateInDays() {
		return maxExpectDateInDays.get();
	}
	
	public ObjectProperty<Integer> maxExpectDateInDaysProperty() {
		return maxExpectDateInDays;
	}    
	
    public boolean hasExpectDateAllowed() {
        return hasExpectDateAllowed;
    }
	
	public void setExpectDateAllowed(boolean expectDateAllowed) {
		this.expectDateAllowed.set(expectDateAllowed);
        hasExpectDateAllowed = true;
	}

	public Boolean getExpectDateAllowed() {
		return expectDateAllowed.get();
	}
	
	public ObjectProperty<Boolean> expectDateAllowedProperty() {
		return expectDateAllowed;
	}    	

    public void setOrderSides(String orderSides) {
        this.orderSides.set(orderSides);
        hasOrderSides = true;
    }
    
    public String getOrderSides() {
        return orderSides.get();
    }
    
    public ObjectProperty<String> orderSidesProperty() {
        return orderSides;
    }   

    public boolean hasOrderTypes() {
        return orderTypes.size() > 0;
    }
    
    /**
     * Appends like setTimeInForces, so duplicates accumulate across calls.
     */
    public void setOrderTypes(List<OrderType> ots) {
        orderTypes.addAll(ots);
    }
    
    public void addOrderType(OrderType ot) {
        orderTypes.add(ot);
    }
    
    public List<OrderType> getOrderTypes() {
        return orderTypes;
    }
    
    public boolean hasDeltaPriceSet() {
        return hasDeltaPrice;
    }

    public Double getDeltaPrice() {
        return deltaPrice.get();
    }
    
    public ObjectProperty<Double> deltaPriceProperty() {
        return deltaPrice;
    }
    
    public boolean hasDeltaPricePercentSet() {
        return hasDeltaPricePercent;
    }

    public Double getDeltaPricePercent() {
        return deltaPricePercent.get();
    }
    
    public ObjectProperty<Double> deltaPricePercentProperty() {
        return deltaPricePercent;
    }
    
    public void setLastDealBeforeTodayPrice(double lastDealBeforeTodayPrice) {
        this.lastDealBeforeTodayPrice.set(lastDealBeforeTodayPrice);
        hasLastDealBeforeTodayPrice = true;
    }

    /**
     * Flag-based presence check, raised only by setLastDealBeforeTodayPrice; updateMarketData
     * relies on it.
     */
    public boolean hasLDBTPriceSet() {
        return hasLastDealBeforeTodayPrice;
    }
    
    public void setLastDealBeforeTodayVol(double lastDealBeforeTodayVol) {
        this.lastDealBeforeTodayVol.set(lastDealBeforeTodayVol);
    }
    
    public Double getLastDealBeforeTodayPrice() {
        return lastDealBeforeTodayPrice.get();
    }

    /**
     * Tests the property object rather than its value, and that final field is set at
     * construction. hasLDBTPriceSet is the check that tracks whether a price was stored.
     */
    public boolean hasLastDealBeforeTodayPrice() {
        return lastDealBeforeTodayPrice == null ? false : true;
    }

    public ObjectProperty<Double> lastDealBeforeTodayPriceProperty() {
        return lastDealBeforeTodayPrice;
    }
    
    public Double getLastDealBeforeTodayVol() {
        return lastDealBeforeTodayVol.get();
    }

    public ObjectProperty<Double> lastDealBeforeTodayVolProperty() {
        return lastDealBeforeTodayVol;
    }
    
    public void setDealsCount(int dealsCount) {
        this.dealsCount.set(dealsCount);
        hasDealsCount = true;
    }
    
    public boolean hasDealsCount() {
        return hasDealsCount;
    }
    
    public void setDealsVolume(double dealsVolume) {
        this.dealsVolume.set(dealsVolume);
        hasDealsVolume = true;
    }
    
    public boolean hasDealsVolume() {
        return hasDealsVolume;
    }
    
    public Integer getDealsCount() {
        return dealsCount.get();
    }
    
    public ObjectProperty dealsCountProperty() {
        return dealsCount;
    }
    
    public Double getDealsVolume() {
        return dealsVolume.get();
    }
    
    public ObjectProperty dealsVolumeProperty() {
        return dealsVolume;
    }
    
    public void setDealsQtyTotal(long dealsQtyTotal) {
    	this.dealsQtyTotal.set(dealsQtyTotal);
        hasDealsQtyTotal = true;
    }
    
    public Long getDealsQtyTotal() {
    	return dealsQtyTotal.get();
    }
    
    public ObjectProperty dealsQtyTotalProperty() {
        return dealsQtyTotal;
    }
    
    public boolean hasDealsQtyTotal() {
        return hasDealsQtyTotal;
    }
    
    @Override
    public String toString() {
    	// Returns an empty string while no symbol is set, so a holder never prints as null.
    	return symbol.get() == null ? "" : symbol.get();
    }

	/**
	 * Overloads rather than overrides equals(Object), so List.contains, maps and any other code
	 * that calls equals(Object) still compare holders by identity. Holders match only when both
	 * symbols are non-null and equal, so two holders without symbols are not equal. A null
	 * argument throws NullPointerException once this holder has a symbol.
	 */
	public boolean equals(InstrHolder ih) {
		return symbol.getValue() != null
				&& ih.getSymbol() != null
				&& symbol.get().equals(ih.getSymbol());
	}	
	
	@Override
	public String getKey() {
		// Returns the symbol, which is null until setSymbol runs.
		return getSymbol();
	}
	
	/**
	 * Set market type of instrument.
	 */
	public void setMarketType(Product marketType) {
		this.marketType.set(marketType);
		hasMarketType = true;
	}
	
	/**
	 * Get total quantity of open positions.
	 */
	public Long getTotalOpenPos() {
		return totalOpenPos.get();
	}
	
	/**
	 * Set total quantity of open positions.
	 */
	public void setTotalOpenPos(long totalOpenPos) {
		this.totalOpenPos.set(totalOpenPos);
	    hasOpenPos = true;
	}
	
	/**
	 * Set weighted average price for trading session.
	 */
	public void setAveragePrc(double averagePrc) {
		// Recreates the property if its reference is null before storing, so hasAveragePrc reports
		// true afterwards. A value of 0 is stored like any other; it is updateMarketData that
		// skips zero averages.
		if (this.averagePrc == null) {
			this.averagePrc = new SimpleObjectProperty<>();
		}
		this.averagePrc.set(averagePrc);
	}

	/**
	 * Set weighted average price of the previous trading day.
	 */
	public void setAveragePrcBeforeToday(double averagePrcBeforeToday) {
		this.averagePrcBeforeToday.set(averagePrcBeforeToday);
		hasAveragePrcBeforeToday = true;
	}
	
    public boolean hasAveragePrcBeforeToday() {
        return hasAveragePrcBeforeToday;
    }
    
	public boolean hasAveragePrc() {
		// Tests the reference, which holds a property from construction, so this reports true even
		// before any average arrives; getAveragePrc then returns 0.0.
		return averagePrc == null ? false : true;
	}
	
	public boolean hasTotalOpenPos() {
		return hasOpenPos;
	}

	/**
	 * Get weighted average price for trading session.
	 */
	public Double getAveragePrc() {
		if (!hasAveragePrc()) {
			return null;
		} else {
			return averagePrc.get();
		}
	}
	
	public ObjectProperty<Double> averagePrcProperty() {
		return averagePrc;
	}

	/**
	 * Get weighted average price of the previous trading day.
	 */
	public Double getAveragePrcBeforeToday() {
		return averagePrcBeforeToday.get();
	}
	
	public ObjectProperty<Double> averagePrcBeforeTodayProperty() {
		return this.averagePrcBeforeToday;
	}
	
	public ObjectProperty<Long> totalOpenPosProperty() {
		return totalOpenPos;
	}
	
	/**
	 * Get market type of instrument.
	 */
	public Product getMarketType() {
		return marketType.get();
	}
	
	public ObjectProperty<Product> marketTypeProperty() {
		return marketType;
	}
	
	public boolean hasMarketType() {
		return hasMarketType;
	}
	
    /**
     * Immutable description of one underlying instrument, with symbol, market price and coupon
     * rate fixed at construction.
     */
    public static class UnderLyingInstr {
        private String symbol;
        private double marketPrice;
        private double couponRate;
        
        public UnderLyingInstr(String symbol, double marketPrice, double couponRate) {
            this.symbol = symbol;
            this.marketPrice = marketPrice;
            this.couponRate = couponRate;
        }
        
        public String getSymbol() {
            return symbol;
        }
        
        public double getMarketPrice() {
            return marketPrice;
        }
        
        public double getCouponRate() {
            return couponRate;
        }

        /**
         * Equality is by symbol alone, which lets setUnderLyingInstr skip a second entry for the
         * same symbol. A null symbol on the compared object throws NullPointerException.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof UnderLyingInstr) {
                UnderLyingInstr ui = (UnderLyingInstr) o;
                return ui.getSymbol().equals(symbol);
            }
            return false;
        }
    }

	public Integer getMembersDeals() {
		return membersDeals.get();
	}

	public ObjectProperty<Integer> membersDealsProperty() {
		return membersDeals;
	}

	public void setMembersDeals(int qty) {
		this.membersDeals.set(qty);
		hasMembersDeals = true;
	}
	
	public Integer getMembersOrders() {
		return membersOrders.get();
	}

	public ObjectProperty<Integer> membersOrdersQtyProperty() {
		return membersOrders;
	}

	public void setMembersOrders(int qty) {
		this.membersOrders.set(qty);
		hasMembersOrders = true;
	}
	
	public boolean hasMemberOrdersQty() {
		return hasMembersOrders;
	}
	
	public boolean hasMemberDealsQty() {
		return hasMembersDeals;
	}
	
	public boolean hasOrdersCnt() {
		return hasOrdersCnt;
	}

	public Integer getOrdersCnt() {
		return ordersCnt.get();
	}

	public ObjectProperty<Integer> ordersCntProperty() {
		return ordersCnt;
	}

	public void setOrdersCnt(int ordersCnt) {
		this.ordersCnt.set(ordersCnt);
		hasOrdersCnt = true;
	}
	
	public boolean hasAverageWeightedPrice() {
		return hasAverageWeightedPrice;
	}
	
	public Double getAverageWeightedPrice() {
		return averageWeightedPrice.get();
	}

	public ObjectProperty<Double> averageWeightedPriceProperty() {
		return averageWeightedPrice;
	}

	public void setAverageWeightedPrice(double averageWeightedPrice) {
		this.averageWeightedPrice.set(averageWeightedPrice);
		hasAverageWeightedPrice = true;
	}
	
	public boolean hasLastDealsBeforeTodayTime() {
		return hasLastDealBeforeTodayTime;
	}
	
	public Date getLastDealBeforeTodayTime() {
		return lastDealBeforeTodayTime.get();
	}

	public ObjectProperty<Date> lastDealBeforeTodayTimeProperty() {
		return lastDealBeforeTodayTime;
	}

	public void setLastDealBeforeTodayTime(Date date) {
		lastDealBeforeTodayTime.set(date);
		hasLastDealBeforeTodayTime = true;
	}
	
	public boolean hasFullName() {
		return hasFullName;
	}

	public String getFullName() {
		return fullName.get();
	}

	public ObjectProperty<String> fullNameProperty() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName.set(fullName);
		hasFullName = true;
	}	
	
	public boolean hasTags() {
		return hasTags;
	}

	public String getTags() {
		return tags.get();
	}

	public ObjectProperty<String> tagsProperty() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags.set(tags);
		hasTags = true;
	}


	/**
	 * Builds the text required by FilterHelper.Stringify. It starts with the symbol and a colon,
	 * then adds each present part followed by a colon: trading status, security group, full name,
	 * market type and trade condition. Market type and condition are translated through the bundle
	 * under keys built from their names, upper-cased after instr.product. and lower-cased after
	 * instr-status.; a missing key makes ResourceBundle throw MissingResourceException. All buy
	 * levels follow, then all sell levels. Example: symbol ABC with nothing else present yields
	 * ABC:.
	 */
	@Override
	public String getString(ResourceBundle bundle) {
		StringBuilder buf = new StringBuilder();
		buf.append(symbol.get() == null ? "" : symbol.get()).append(":");
		if (hasSecTradeStatus()) { buf.append(secTradeStatus.getValue()).append(":"); }
		if (hasSecurGroup()) { buf.append(securityGroup.getValue()).append(":"); }
		if (hasFullName()) { buf.append(fullName.getValue()).append(":"); }
		if (hasMarketType()) { buf.append(bundle.getString("instr.product." + marketType.getValue().toString().toUpperCase())).append(":"); }
		if (hasTradeCondition()) { buf.append(bundle.getString("instr-status." + tradeCondition.getValue().toString().toLowerCase())).append(":"); }
		StringBuilder buyQuotes = new StringBuilder();
		StringBuilder sellQuotes = new StringBuilder();
		if (getQuotes() != null) {
			for (QuoteHolder q : getQuotes()) {
				StringBuilder subBuf = null;
				if (q.getType() == QuoteHolder.Type.BUY) {
					subBuf = buyQuotes;
				} else if (q.getType() == QuoteHolder.Type.SELL) {
					subBuf = sellQuotes;
				}
				// Each level is written as price, x and qty, appended directly after the previous
				// one with no separator; levels of any other type are skipped.
				if (subBuf != null) { subBuf.append(q.getPrice()).append(" x ").append(q.getQty()); }
			}
		}
		if (buyQuotes.length() > 0) { buf.append(buyQuotes); }
		if (sellQuotes.length() > 0) { buf.append(sellQuotes); }
		return buf.toString();
	}

	/**
	 * Symbol of the instrument whose price opens this swap, when it is not the near leg.
	 */
	private final ObjectProperty<String> swapOpenPriceInstr = new SimpleObjectProperty<>();
	/**
	 * Fixed average price of the instrument, which opens swaps on it in preference to the average
	 * price before today.
	 */
	private final ObjectProperty<Double> fixedAvgPrice = new SimpleObjectProperty<>();
	/**
	 * Raised by setFixedAvgPrice; the property itself starts as null.
	 */
	private boolean hasFixedAvgPrice;
	/**
	 * Settlement date of a leg instrument, in milliseconds; null when unknown.
	 */
	private final ObjectProperty<Long> settlementDate = new SimpleObjectProperty<>();

	public String getSwapOpenPriceInstr() {
		return swapOpenPriceInstr.get();
	}

	public void setSwapOpenPriceInstr(String swapOpenPriceInstr) {
		this.swapOpenPriceInstr.set(swapOpenPriceInstr);
	}

	public Double getFixedAvgPrice() {
		return fixedAvgPrice.get();
	}

	public void setFixedAvgPrice(double fixedAvgPrice) {
		this.fixedAvgPrice.set(fixedAvgPrice);
		hasFixedAvgPrice = true;
	}

	public boolean hasFixedAvgPrice() {
		return hasFixedAvgPrice;
	}

	public Long getSettlementDate() {
		return settlementDate.get();
	}

	public void setSettlementDate(Date settlementDate) {
		// Stores the date as epoch milliseconds, or null for a null date, so getSettlementDate
		// returns a Long rather than a Date.
		this.settlementDate.set(settlementDate == null ? null : settlementDate.getTime());
	}
}
