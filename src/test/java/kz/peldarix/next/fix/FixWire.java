package kz.peldarix.next.fix;

import java.util.Date;

import kz.peldarix.fix.messages.NextMessageFactory;

import quickfix.DataDictionary;
import quickfix.Group;
import quickfix.Message;
import quickfix.MessageUtils;

/**
 * Sends a message over a simulated wire: it is written as a FIXT.1.1 string and read back the way
 * a QuickFIX/J session reads it, through the program's dictionaries and message factory.
 */
final class FixWire {

    private static final DataDictionary TRANSPORT;
    private static final DataDictionary APPLICATION;

    static {
        try {
            TRANSPORT = new DataDictionary("kz/peldarix/fix/FIXT11.xml");
            APPLICATION = new DataDictionary("kz/peldarix/fix/FIX50SP2.xml");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private FixWire() {
    }

    @SuppressWarnings("unchecked")
    static <T extends Message> T receive(Message sent) throws Exception {
        sent.getHeader().setString(8, "FIXT.1.1");
        sent.getHeader().setString(49, "EXCHANGE");
        sent.getHeader().setString(56, "TERMINAL");
        sent.getHeader().setInt(34, 1);
        sent.getHeader().setUtcTimeStamp(52, new Date(), true);
        String wire = sent.toString();

        String msgType = MessageUtils.getMessageType(wire);
        Message received = new NextMessageFactory().create("FIXT.1.1", msgType);
        DataDictionary body = MessageUtils.isAdminMessage(msgType) ? TRANSPORT : APPLICATION;
        received.fromString(wire, TRANSPORT, body, true);
        body.validate(received, true);
        return (T) received;
    }

    /**
     * A repeating group entry holding the given tag=value pairs; values are written as given.
     */
    static Group group(int countTag, int delimiter, Object... tagValues) {
        Group group = new Group(countTag, delimiter);
        for (int i = 0; i < tagValues.length; i += 2) {
            Object value = tagValues[i + 1];
            if (value instanceof Group) {
                group.addGroup((Group) value);
            } else {
                group.setString((Integer) tagValues[i], String.valueOf(value));
            }
        }
        return group;
    }
}
