package kz.peldarix.next.model.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The calendar as the order forms use it: read from calendar.xml in the working folder, it gives
 * settlement lags, swap lengths and repo lengths counted over the holidays it lists.
 */
class NextCalendarXmlTest {
    @TempDir
    Path dir;

    /**
     * Writes calendar.xml with the given day elements and reads it as the program does, from
     * the working folder.
     */
    private NextCalendarXml load(String days) throws IOException {
        Files.write(dir.resolve("calendar.xml"),
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n" + days + "</root>\n").getBytes(StandardCharsets.UTF_8));
        String userDir = System.getProperty("user.dir");
        try {
            System.setProperty("user.dir", dir.toString());
            return new NextCalendarXml();
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    /**
     * Days 1..20 after today are listed for both currencies, so weekends play no part: day 1 is a
     * KZT holiday, day 2 a USD holiday, every other listed day a workday for both.
     */
    private NextCalendarXml listedFortnight() throws IOException {
        LocalDate today = LocalDate.now();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 20; i++) {
            String kzt = i == 1 ? "H" : "W";
            String usd = i == 2 ? "H" : "W";
            sb.append("<day date=\"").append(today.plusDays(i)).append("\"><KZT>").append(kzt)
                    .append("</KZT><USD>").append(usd).append("</USD></day>\n");
        }
        return load(sb.toString());
    }

    @Test
    void swapLegsSettleOnDaysThatAreWorkdaysForBothCurrencies() throws IOException {
        NextCalendarXml cal = listedFortnight();

        assertEquals(0, cal.getTPlusN("USDKZT_TOD"));
        assertEquals(1, cal.getTPlusN("USDKZT_TOM"));
        assertEquals(2, cal.getTPlusN("USDKZT_SPT"));

        int tod = cal.getSwapDaysLength(cal.getTPlusN("USDKZT_TOD"), "KZT", "USD");
        int tom = cal.getSwapDaysLength(cal.getTPlusN("USDKZT_TOM"), "KZT", "USD");
        int spt = cal.getSwapDaysLength(cal.getTPlusN("USDKZT_SPT"), "KZT", "USD");
        // Day 1 is closed in KZT and day 2 in USD, so T+1 settles on day 3 and T+2 on day 4.
        assertEquals(0, tod);
        assertEquals(3, tom);
        assertEquals(4, spt);
        // The swap length the order form takes: far leg minus near leg.
        assertEquals(3, tom - tod);
        assertEquals(1, spt - tom);
        // With KZT alone only day 1 is closed.
        assertEquals(2, cal.getSwapDaysLength(1, "KZT", "KZT"));
    }

    @Test
    void repoClosesOnTheNextKztWorkday() throws IOException {
        NextCalendarXml cal = listedFortnight();

        // Term 1 falls on the KZT holiday and moves to day 2 (a USD holiday does not count).
        assertEquals(2, cal.getRepoDaysLength(1));
        assertEquals(3, cal.getRepoDaysLength(3));
    }

    @Test
    void unlistedWeekendIsAHolidayAndAListedWorkdayIsNot() throws IOException {
        LocalDate today = LocalDate.now();
        int toSaturday = 1;
        while (today.plusDays(toSaturday).getDayOfWeek() != DayOfWeek.SATURDAY) {
            toSaturday++;
        }
        NextCalendarXml plain = load("");
        // A repo due on Saturday closes on Monday.
        assertEquals(toSaturday + 2, plain.getRepoDaysLength(toSaturday));

        NextCalendarXml workingSaturday = load("<day date=\"" + today.plusDays(toSaturday) + "\"><KZT>W</KZT></day>\n");
        assertEquals(toSaturday, workingSaturday.getRepoDaysLength(toSaturday));

        // A day in another date format is skipped; the days after it still count.
        NextCalendarXml misdated = load("<day date=\"01.01.2030\"><KZT>H</KZT></day>\n"
                + "<day date=\"" + today.plusDays(toSaturday) + "\"><KZT>W</KZT></day>\n");
        assertEquals(toSaturday, misdated.getRepoDaysLength(toSaturday));
    }
}
