/*
 * Lets QuickFIX/J build typed messages. create(beginString, msgType) maps each known MsgType to
 * its class and otherwise returns a plain Message stamped with that type. The group variant
 * returns a Group whose delimiter comes from a static table keyed by count tag. The table is
 * filled once in the static block and only read afterwards, so all instances share it.
 */
package kz.peldarix.fix.messages;

import java.util.HashMap;
import java.util.Map;

import quickfix.Group;
import quickfix.Message;
import quickfix.MessageFactory;
import quickfix.field.MsgType;

/**
 * Creates the exchange's FIX messages as the classes of this package, so that a received message
 * is e.g. an ExecutionReport; any other type is a plain Message.
 * <p>
 * Dictionaries that go with it (classpath): kz/peldarix/fix/FIXT11.xml (session, BeginString
 * FIXT.1.1) and kz/peldarix/fix/FIX50SP2.xml (application, DefaultApplVerID FIX.5.0SP2); both
 * hold the exchange's own messages (MsgType U1..U11) and tags, and are loaded by both sides.
 */
public class NextMessageFactory implements MessageFactory {

    /**
     * Delimiter (first field) of each repeating group, by its count tag.
     */
    private static final Map<Integer, Integer> GROUP_DELIMITERS = new HashMap<>();

    static {
        // Each pair is a count tag followed by its delimiter; for example {268, 269} makes a
        // NoMDEntries group start with MDEntryType.
        int[][] groups = {{33, 58}, {146, 55}, {267, 269}, {268, 269}, {555, 600}, {580, 75}, {702, 703},
                {711, 311}, {1237, 40}, {1239, 59}, {1309, 336}, {1312, 1210}, {1483, 1484}, {1491, 1492},
                {5099, 5100}, {5129, 55}, {5140, 55}, {5156, 5158}, {5160, 5162}, {5232, 5234}, {5235, 5237}};
        for (int[] g : groups) {
            // A repeated count tag would overwrite the earlier delimiter; none of the pairs above
            // repeats one.
            GROUP_DELIMITERS.put(g[0], g[1]);
        }
    }

    @Override
    public Message create(String beginString, String msgType) {
        // Matching is on the exact MsgType string only; beginString is ignored, so the same
        // classes serve any session version.
        switch (msgType) {
            case Heartbeat.MSGTYPE: return new Heartbeat();
            case Logout.MSGTYPE: return new Logout();
            case ExecutionReport.MSGTYPE: return new ExecutionReport();
            case NewOrderSingle.MSGTYPE: return new NewOrderSingle();
            case OrderCancelRequest.MSGTYPE: return new OrderCancelRequest();
            case OrderCancelReplaceRequest.MSGTYPE: return new OrderCancelReplaceRequest();
            case SecurityList.MSGTYPE: return new SecurityList();
            case SecurityStatus.MSGTYPE: return new SecurityStatus();
            case MDIncRefresh.MSGTYPE: return new MDIncRefresh();
            case MDFullSnapshotRefresh.MSGTYPE: return new MDFullSnapshotRefresh();
            case PositionReport.MSGTYPE: return new PositionReport();
            case TradeCaptureReportRequest.MSGTYPE: return new TradeCaptureReportRequest();
            case UserRequest.MSGTYPE: return new UserRequest();
            case UserResponse.MSGTYPE: return new UserResponse();
            case UserNotification.MSGTYPE: return new UserNotification();
            case Email.MSGTYPE: return new Email();
            case CalendarResponse.MSGTYPE: return new CalendarResponse();
            case DayPositionReport.MSGTYPE: return new DayPositionReport();
            case MMLiabilityList.MSGTYPE: return new MMLiabilityList();
            case MMStatRequest.MSGTYPE: return new MMStatRequest();
            case MMStat.MSGTYPE: return new MMStat();
            case IndicativeQuoteList.MSGTYPE: return new IndicativeQuoteList();
            case InsertIndicativeQuote.MSGTYPE: return new InsertIndicativeQuote();
            case IndicativeQuoteCancel.MSGTYPE: return new IndicativeQuoteCancel();
            case ChartListRequest.MSGTYPE: return new ChartListRequest();
            case ChartList.MSGTYPE: return new ChartList();
            default:
                // Unknown types keep their MsgType in the header so callers can still inspect it.
                Message message = new Message();
                message.getHeader().setString(MsgType.FIELD, msgType);
                return message;
        }
    }

    @Override
    public Group create(String beginString, String msgType, int correspondingFieldID) {
        // A typed NoUnderlyings is returned only inside a NewOrderSingle, so its
        // setUnderlyingSymbol is available there; for tag 711 in any other message the table gives
        // a plain Group with the same delimiter 311.
        if (NewOrderSingle.MSGTYPE.equals(msgType) && correspondingFieldID == 711) {
            return new NewOrderSingle.NoUnderlyings();
        }
        Integer delimiter = GROUP_DELIMITERS.get(correspondingFieldID);
        // A count tag missing from the table gives null, so a new group needs its pair added
        // above.
        return delimiter == null ? null : new Group(correspondingFieldID, delimiter);
    }
}
