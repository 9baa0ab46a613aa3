package kz.peldarix.stubs.exchange;

import kz.peldarix.fix.ExecType;
import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.PositionType;
import kz.peldarix.fix.Product;
import kz.peldarix.fix.SecStatus;
import kz.peldarix.fix.SecurityRequestResult;
import kz.peldarix.fix.SecurityTradingStatus;
import kz.peldarix.fix.TimeInForce;
import kz.peldarix.fix.TradeCondition;
import kz.peldarix.fix.UserStatus;
import kz.peldarix.fix.messages.CalendarResponse;
import kz.peldarix.fix.messages.ChartList;
import kz.peldarix.fix.messages.ChartListRequest;
import kz.peldarix.fix.messages.DayPositionReport;
import kz.peldarix.fix.messages.Email;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.fix.messages.IndicativeQuoteCancel;
import kz.peldarix.fix.messages.IndicativeQuoteList;
import kz.peldarix.fix.messages.InsertIndicativeQuote;
import kz.peldarix.fix.messages.Logout;
import kz.peldarix.fix.messages.MDFullSnapshotRefresh;
import kz.peldarix.fix.messages.MDIncRefresh;
import kz.peldarix.fix.messages.MMLiabilityList;
import kz.peldarix.fix.messages.MMStat;
import kz.peldarix.fix.messages.MMStatRequest;
import kz.peldarix.fix.messages.NewOrderSingle;
import kz.peldarix.fix.messages.OrderCancelReplaceRequest;
import kz.peldarix.fix.messages.OrderCancelRequest;
import kz.peldarix.fix.messages.PositionReport;
import kz.peldarix.fix.messages.SecurityList;
import kz.peldarix.fix.messages.SecurityStatus;
import kz.peldarix.fix.messages.TradeCaptureReportRequest;
import kz.peldarix.fix.messages.UserNotification;
import kz.peldarix.fix.messages.UserRequest;
import kz.peldarix.fix.messages.UserResponse;

/**
 * Stand-in for the exchange's FIX gateway: the message types, tags and codes it speaks, taken from
 * the terminal's kz.peldarix.fix classes where they name them.
 */
final class Tags {

    static final String BEGIN_STRING = "FIXT.1.1";
    /** ApplVerID (1128) of FIX 5.0 SP2. */
    static final String APPL_VER_ID = "9";

    static final String LOGON = "A";
    static final String LOGOUT = Logout.MSGTYPE;
    static final String EXECUTION_REPORT = ExecutionReport.MSGTYPE;
    static final String NEW_ORDER_SINGLE = NewOrderSingle.MSGTYPE;
    static final String ORDER_CANCEL_REQUEST = OrderCancelRequest.MSGTYPE;
    static final String ORDER_CANCEL_REPLACE_REQUEST = OrderCancelReplaceRequest.MSGTYPE;
    static final String MARKET_DATA_REQUEST = "V";
    static final String MD_FULL_SNAPSHOT = MDFullSnapshotRefresh.MSGTYPE;
    static final String MD_INC_REFRESH = MDIncRefresh.MSGTYPE;
    static final String SECURITY_LIST_REQUEST = "x";
    static final String SECURITY_LIST = SecurityList.MSGTYPE;
    static final String SECURITY_STATUS = SecurityStatus.MSGTYPE;
    static final String REQUEST_FOR_POSITIONS = "AN";
    static final String POSITION_REPORT = PositionReport.MSGTYPE;
    static final String ORDER_MASS_STATUS_REQUEST = "AF";
    static final String TRADE_CAPTURE_REPORT_REQUEST = TradeCaptureReportRequest.MSGTYPE;
    static final String USER_REQUEST = UserRequest.MSGTYPE;
    static final String USER_RESPONSE = UserResponse.MSGTYPE;
    static final String USER_NOTIFICATION = UserNotification.MSGTYPE;
    static final String EMAIL = Email.MSGTYPE;
    static final String CALENDAR_REQUEST = "U1";
    static final String CALENDAR_RESPONSE = CalendarResponse.MSGTYPE;
    static final String DAY_POSITION_REPORT = DayPositionReport.MSGTYPE;
    static final String MM_LIABILITY_LIST = MMLiabilityList.MSGTYPE;
    static final String MM_STAT_REQUEST = MMStatRequest.MSGTYPE;
    static final String MM_STAT = MMStat.MSGTYPE;
    static final String INDICATIVE_QUOTE_LIST = IndicativeQuoteList.MSGTYPE;
    static final String INSERT_INDICATIVE_QUOTE = InsertIndicativeQuote.MSGTYPE;
    static final String INDICATIVE_QUOTE_CANCEL = IndicativeQuoteCancel.MSGTYPE;
    static final String CHART_LIST_REQUEST = ChartListRequest.MSGTYPE;
    static final String CHART_LIST = ChartList.MSGTYPE;

    /** The client's request reference: ClOrdID on orders and their reports. */
    static final int REF = 11;
    /** The request reference of the exchange's own messages (charts, calendar, MM statistics, indicative quotes). */
    static final int MSG_REF = 5109;
    /** The request reference of UserRequest / UserResponse. */
    static final int USER_REQUEST_ID = 923;
    static final int EXPIRE_DATE = 432;
    static final int USER_NAME = 553;
    /** Broker id and member name in the Logon answer. */
    static final int BROKER_ID = 5031;
    static final int LOGON_MEMBER_NAME = 5032;
    /** Member name in DayPositionReport. */
    static final int MEMBER_NAME = 5056;
    static final int MARKET_TYPE = 460;
    static final int ORDER_RESTRICTIONS = 529;
    static final String MM_RESTRICTION = "5";
    static final String TRADER_RESTRICTION = "8";
    static final int SPREAD = 5046;
    static final int DOUBLE_ORDER = 5047;
    static final int PRICE_TYPE = 423;
    static final int WHO_REMOVED = 5048;
    static final int REMOVED_TIME = 5049;
    static final int DEAL_TYPE = 5051;
    static final int SELL_ORDER_SERIAL = 5052;
    static final int SELL_USER_NAME = 5053;
    static final int BUY_ACC = 5054;
    static final int SELL_ACC = 5055;
    static final int MM_BUY_PRICE = 5131;
    static final int MM_BUY_QTY = 5132;
    static final int MM_BUY_VOL = 5133;
    static final int MM_SELL_PRICE = 5134;
    static final int MM_SELL_QTY = 5135;
    static final int MM_SELL_VOL = 5136;
    static final int MM_SPREAD = 5137;
    static final int MM_SPREAD_PERC = 5138;
    static final int IQ_SYMBOL = 5161;
    static final int IQ_ID = 5162;
    static final int IQ_BUY_PRICE = 5164;
    static final int IQ_SELL_PRICE = 5165;
    static final int IQ_BUY_VOL = 5166;
    static final int IQ_SELL_VOL = 5167;
    static final int IQ_STATUS = 5168;
    static final int IQ_COMMENT = 5170;
    static final String IQ_REJECTED = "REJECTED";

    static final char EXEC_ORDER_STATUS = ExecType.ORDER_STATUS.getValue();
    static final char EXEC_TRADE = ExecType.TRADE.getValue();
    static final char EXEC_REJECTED = ExecType.REJECTED.getValue();
    static final int VALID_REQUEST = SecurityRequestResult.VALID_REQUEST.getValue();

    private Tags() {
    }

    /** Product (460) value of a market type name. */
    static int product(String name) {
        return Product.valueOf(name).getValue();
    }

    /** OrdType (40) value of an order type name. */
    static char orderType(String name) {
        return OrderType.valueOf(name).getValue();
    }

    static String orderTypeName(char value) {
        OrderType t = OrderType.valueOf(value);
        return t != null ? t.name() : OrderType.LIMIT.name();
    }

    /** TimeInForce (59) value of its name. */
    static char timeInForce(String name) {
        return TimeInForce.valueOf(name).getValue();
    }

    /** PosType (703) code of a PositionType name. */
    static String posType(String name) {
        return PositionType.valueOf(name).getValue();
    }

    /** SecurityStatus (965) in the security list. */
    static int secStatus(boolean stopped) {
        return (stopped ? SecStatus.INACTIVE : SecStatus.ACTIVE).getValue();
    }

    /** SecurityTradingStatus (326) in SecurityStatus. */
    static int securityTradingStatus(boolean stopped) {
        return (stopped ? SecurityTradingStatus.TRADING_HALT : SecurityTradingStatus.READY_TO_TRADE).getValue();
    }

    /** TradingSessionSubID (625) code of a trading status, in the security list, SecurityStatus and market data. */
    static String tradeCondition(boolean stopped) {
        return (stopped ? TradeCondition.Stopped : TradeCondition.Opened).getValue();
    }

    /** UserStatus (926) value of its name. */
    static int userStatus(String name) {
        return UserStatus.valueOf(name).getValue();
    }
}
