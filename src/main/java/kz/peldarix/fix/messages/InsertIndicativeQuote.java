/*
 * Builds an own indicative quote (MsgType U8) through chained setters that each write one field
 * and return this, and reads back the reference and status when the exchange returns the message.
 * The reference in 5109 is what lets a reply be matched to its request.
 */
package kz.peldarix.fix.messages;

/**
 * Own indicative quote for an instrument. The exchange answers with an IndicativeQuoteList, or
 * returns this message with a status when it refuses it.
 */
public class InsertIndicativeQuote extends NextMessage {

    public static final String MSGTYPE = "U8";

    public InsertIndicativeQuote() {
        super(MSGTYPE);
    }

    public InsertIndicativeQuote setRef(long ref) {
        setString(5109, String.valueOf(ref));
        return this;
    }

    /**
     * 0 when 5109 is absent, since lng maps a missing tag to 0.
     */
    public long getRef() {
        return lng(5109);
    }

    public InsertIndicativeQuote setInstrSymbol(String instrSymbol) {
        setString(5161, instrSymbol);
        return this;
    }

    public InsertIndicativeQuote setBuyPrice(double buyPrice) {
        // Prices go through setDouble, while volumes are written as decimal text of a long, so a
        // volume never carries a fraction.
        setDouble(5164, buyPrice);
        return this;
    }

    public InsertIndicativeQuote setSellPrice(double sellPrice) {
        setDouble(5165, sellPrice);
        return this;
    }

    public InsertIndicativeQuote setBuyVol(long buyVol) {
        setString(5166, String.valueOf(buyVol));
        return this;
    }

    public InsertIndicativeQuote setSellVol(long sellVol) {
        setString(5167, String.valueOf(sellVol));
        return this;
    }

    public InsertIndicativeQuote setComment(String comment) {
        setString(5170, comment);
        return this;
    }

    /**
     * Null when 5168 is absent.
     */
    public String getStatus() {
        return str(5168);
    }
}
