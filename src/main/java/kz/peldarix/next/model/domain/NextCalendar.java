package kz.peldarix.next.model.domain;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Exchange calendar: for each listed day, whether it is a workday or a holiday per currency (or
 * country) code. A day or code not listed counts as a workday from Monday to Friday and as a
 * holiday on Saturday and Sunday. Built from a CalendarResponse or, by NextCalendarXml, from
 * calendar.xml. Kept in storage under a single key, so a newer calendar replaces the older one.
 */
public class NextCalendar implements Holder {
    public static final String KEY = "calendar";
    /**
     * Currency whose workdays count for repo terms.
     */
    public static final String REPO_CURRENCY = "KZT";
    /**
     * Settlement leg suffixes of instrument symbols and their T+N, e.g. USDKZT_TOM is T+1.
     */
    public static final String TOD = "TOD";
    public static final String TOM = "TOM";
    public static final String SPT = "SPT";

    public enum DayType {
        HOLIDAY,
        WORKDAY
    }

    public static class Day {
        protected LocalDate date;
        protected Map<String, DayType> currDayStatus = new ConcurrentHashMap<>();

        public LocalDate getDate() {
            return date;
        }

        public void setDate(LocalDate date) {
            this.date = date;
        }

        public void putDayType(String code, DayType dayType) {
            currDayStatus.put(code, dayType);
        }

        /**
         * Null when the day lists nothing for the code.
         */
        public DayType getDayType(String code) {
            return code == null ? null : currDayStatus.get(code);
        }
    }

    private final Map<LocalDate, Day> days = new ConcurrentHashMap<>();

    /**
     * A day added again for the same date adds its codes to the earlier one, a repeated code
     * replacing the earlier type. A null date is skipped.
     */
    public void addDay(LocalDate date, Day day) {
        if (date == null || day == null) {
            return;
        }
        Day old = days.putIfAbsent(date, day);
        if (old != null && old != day) {
            old.currDayStatus.putAll(day.currDayStatus);
        }
    }

    /**
     * Settlement lag of a leg instrument from its symbol suffix after the last '_': TOD gives 0,
     * TOM 1, SPT 2, and T&lt;n&gt; gives n. Any other symbol, or null, gives 0.
     */
    public int getTPlusN(String symbol) {
        if (symbol == null) {
            return 0;
        }
        String suffix = symbol.substring(symbol.lastIndexOf('_') + 1).toUpperCase();
        switch (suffix) {
            case TOD: return 0;
            case TOM: return 1;
            case SPT: return 2;
            default:
                if (suffix.matches("T\\d{1,3}")) {
                    return Integer.parseInt(suffix.substring(1));
                }
                return 0;
        }
    }

    /**
     * Calendar days from today to the settlement day of a T+N leg: N days that are workdays for
     * both currencies are counted off after today. With today Friday, no holidays and N = 1, the
     * settlement day is Monday and this returns 3. N of 0 or less returns 0.
     */
    public int getSwapDaysLength(int tPlusN, String cur1, String cur2) {
        LocalDate today = LocalDate.now();
        LocalDate day = today;
        for (int i = 0; i < tPlusN; i++) {
            day = day.plusDays(1);
            while (!isWorkday(day, cur1) || !isWorkday(day, cur2)) {
                day = day.plusDays(1);
            }
        }
        return (int) ChronoUnit.DAYS.between(today, day);
    }

    /**
     * Calendar days of a repo opened today for term days: the closing day is today plus term,
     * moved forward past holidays of the repo currency (KZT). A term of 1 opened on Friday closes
     * on Monday and gives 3.
     */
    public int getRepoDaysLength(int term) {
        LocalDate today = LocalDate.now();
        LocalDate day = today.plusDays(term);
        while (!isWorkday(day, REPO_CURRENCY)) {
            day = day.plusDays(1);
        }
        return (int) ChronoUnit.DAYS.between(today, day);
    }

    /**
     * The listed type for the code wins; otherwise Saturday and Sunday are holidays. A null code
     * uses the weekday rule alone.
     */
    protected boolean isWorkday(LocalDate date, String code) {
        Day day = days.get(date);
        DayType type = day == null ? null : day.getDayType(code);
        if (type != null) {
            return type == DayType.WORKDAY;
        }
        return date.getDayOfWeek() != DayOfWeek.SATURDAY && date.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    @Override
    public Object getKey() {
        return KEY;
    }
}
