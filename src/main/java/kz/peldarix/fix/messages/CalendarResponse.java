package kz.peldarix.fix.messages;

/**
 * Exchange calendar: 5232 groups per day, each with 5235 groups per country or currency code.
 */
public class CalendarResponse extends NextMessage {

    public static final String MSGTYPE = "U2";

    public CalendarResponse() {
        super(MSGTYPE);
    }
}
