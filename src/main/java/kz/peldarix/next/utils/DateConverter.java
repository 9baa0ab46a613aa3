/*
 * Adds to a Date the default time zone's offset in force now, not the offset at that Date's own
 * instant. For example, in a UTC+6 zone it adds 21,600,000 ms, turning 00:00 into 06:00.
 */
package kz.peldarix.next.utils;

import java.util.Date;
import java.util.TimeZone;

public class DateConverter {
    public static Date toLocal(Date utcTime) {
        long ts = System.currentTimeMillis();
        Date localTime = new Date(ts);
        return new Date(utcTime.getTime() + TimeZone.getDefault().getOffset(localTime.getTime()));
    }
}
