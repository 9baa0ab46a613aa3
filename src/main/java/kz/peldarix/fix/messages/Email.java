package kz.peldarix.fix.messages;

/**
 * Message from the exchange: Subject (147) and LinesOfText (33) groups of Text (58).
 */
public class Email extends NextMessage {

    public static final String MSGTYPE = "C";

    public Email() {
        super(MSGTYPE);
    }
}
