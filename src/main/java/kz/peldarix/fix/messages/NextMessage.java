/*
 * Gives the message classes one way to read body fields: str fetches text, and the numeric, char
 * and date readers sit on a presence check, so an absent tag yields null or zero instead of
 * FieldNotFound. The constructor stamps MsgType into the header.
 */
package kz.peldarix.fix.messages;

import java.math.BigDecimal;
import java.util.Date;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.field.MsgType;

/**
 * Base of the exchange's FIX messages: sets the message type and reads body fields as plain
 * values, giving null (or 0 for numbers) when a field is absent.
 */
abstract class NextMessage extends Message {

    NextMessage(String msgType) {
        getHeader().setString(MsgType.FIELD, msgType);
    }

    String str(int tag) {
        try {
            return isSetField(tag) ? getString(tag) : null;
        } catch (FieldNotFound e) {
            return null;
        }
    }

    Long longValue(int tag) {
        String s = str(tag);
        // BigDecimal accepts "12.0" and "1E3", giving 12 and 1000; non-numeric text throws
        // NumberFormatException.
        return s == null ? null : new BigDecimal(s).longValue();
    }

    long lng(int tag) {
        Long l = longValue(tag);
        return l == null ? 0L : l;
    }

    int intv(int tag) {
        // The narrowing cast keeps only the low 32 bits, so 4294967297 becomes 1.
        return (int) lng(tag);
    }

    double dbl(int tag) {
        String s = str(tag);
        return s == null ? 0.0 : Double.parseDouble(s);
    }

    char chr(int tag) {
        String s = str(tag);
        return s == null || s.isEmpty() ? 0 : s.charAt(0);
    }

    Date timestamp(int tag) {
        try {
            return isSetField(tag) ? getUtcTimeStamp(tag) : null;
        } catch (FieldNotFound e) {
            return null;
        }
    }

    Date dateOnly(int tag) {
        try {
            return isSetField(tag) ? getUtcDateOnly(tag) : null;
        } catch (FieldNotFound e) {
            return null;
        }
    }
}
