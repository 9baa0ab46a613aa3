package kz.peldarix.fix.messages;

/**
 * Cancel of an own indicative quote by its id. The exchange answers with an IndicativeQuoteList,
 * or returns this message with a status when it refuses it.
 */
public class IndicativeQuoteCancel extends NextMessage {

    public static final String MSGTYPE = "U9";

    public IndicativeQuoteCancel() {
        super(MSGTYPE);
    }

    public IndicativeQuoteCancel setRef(long ref) {
        setString(5109, String.valueOf(ref));
        return this;
    }

    public long getRef() {
        return lng(5109);
    }

    public IndicativeQuoteCancel setId(Long id) {
        setString(5162, String.valueOf(id));
        return this;
    }

    public String getStatus() {
        return str(5168);
    }
}
