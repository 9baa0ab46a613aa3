package kz.peldarix.stubs.exchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the exchange's FIX gateway: the exchange's reference data, read from the text files
 * in the folder exchange/ (a folder of that name in the working folder wins over the copies on the
 * class path). One record a line, fields split by ';', lines starting with '#' are comments.
 * <ul>
 * <li>users.txt: login;password;accounts (account:product,...);broker id;member name;market maker Y|N</li>
 * <li>instruments.txt: the fields the security list carries (see the file's header)</li>
 * <li>positions.txt: account;instrument symbol or currency;quantity at the start of the day</li>
 * <li>history.txt: deals before today (day offset;time;symbol;price;qty;buy account;sell account)</li>
 * <li>calendar.txt: date;CODE=H|W,... (holidays, and weekend days that are work days)</li>
 * <li>mm.txt: market-maker obligations (member;symbol;max spread;max spread %;min qty;min volume;max last day price dev %)</li>
 * </ul>
 */
public class ExchangeData {

    /** A user that may log in. */
    public static class User {
        String login;
        String password;
        /** Account name -> market type (Product name). */
        final Map<String, String> accounts = new LinkedHashMap<>();
        String brokerId;
        String member;
        boolean marketMaker;
    }

    /** A traded instrument. */
    public static class Instr {
        String symbol;
        String nin;
        String product;
        String name;
        String currency;
        int lot;
        int minQty;
        int maxQty;
        double priceStep;
        int precision;
        int depth;
        List<String> orderTypes;
        List<String> timeInForces;
        String sides;
        int session;
        boolean stopped;
        double prevClose;
        long nominal;
        int repoTerm;
        int settleDays;
        String underlying;
    }

    /** A market-maker obligation of one member on one instrument. */
    public static class Obligation {
        String member;
        String symbol;
        double maxSpread;
        double maxSpreadPercent;
        int minQty;
        double minVol;
        double maxLastDayPricePercDev;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Instr> instruments = new LinkedHashMap<>();
    /** Account -> (symbol or currency -> quantity at the start of the day). */
    final Map<String, Map<String, Double>> startPositions = new LinkedHashMap<>();
    final List<Market.Deal> history = new ArrayList<>();
    /** Date -> (code -> 'H' or 'W'). */
    final TreeMap<LocalDate, Map<String, String>> calendar = new TreeMap<>();
    final List<Obligation> obligations = new ArrayList<>();

    public static ExchangeData load() throws IOException {
        ExchangeData d = new ExchangeData();
        for (String[] f : read("users.txt")) {
            User u = new User();
            u.login = f[0];
            u.password = f[1];
            for (String acc : f[2].split(",")) {
                String[] a = acc.split(":");
                u.accounts.put(a[0].trim(), a.length > 1 ? a[1].trim() : "OTHER");
            }
            u.brokerId = f[3].isEmpty() ? null : f[3];
            u.member = f[4];
            u.marketMaker = "Y".equalsIgnoreCase(f[5]);
            d.users.put(u.login, u);
        }
        for (String[] f : read("instruments.txt")) {
            Instr i = new Instr();
            i.symbol = f[0];
            i.nin = f[1];
            i.product = f[2];
            i.name = f[3];
            i.currency = f[4];
            i.lot = Integer.parseInt(f[5]);
            i.minQty = Integer.parseInt(f[6]);
            i.maxQty = Integer.parseInt(f[7]);
            i.priceStep = Double.parseDouble(f[8]);
            i.precision = Integer.parseInt(f[9]);
            i.depth = Integer.parseInt(f[10]);
            i.orderTypes = Arrays.asList(f[11].split(","));
            i.timeInForces = Arrays.asList(f[12].split(","));
            i.sides = f[13];
            i.session = Integer.parseInt(f[14]);
            i.stopped = "Stopped".equalsIgnoreCase(f[15]);
            i.prevClose = Double.parseDouble(f[16]);
            i.nominal = Long.parseLong(f[17]);
            i.repoTerm = Integer.parseInt(f[18]);
            i.settleDays = Integer.parseInt(f[19]);
            i.underlying = f.length > 20 && !f[20].isEmpty() ? f[20] : null;
            d.instruments.put(i.symbol, i);
        }
        for (String[] f : read("positions.txt")) {
            d.startPositions.computeIfAbsent(f[0], k -> new LinkedHashMap<>()).put(f[1], Double.parseDouble(f[2]));
        }
        LocalDate today = LocalDate.now();
        int n = 0;
        for (String[] f : read("history.txt")) {
            Market.Deal deal = new Market.Deal();
            deal.id = "H" + (++n);
            deal.time = LocalDateTime.of(today.plusDays(Integer.parseInt(f[0])), LocalTime.parse(f[1]));
            deal.symbol = f[2];
            deal.price = Double.parseDouble(f[3]);
            deal.qty = Long.parseLong(f[4]);
            deal.buyAcc = f[5];
            deal.sellAcc = f[6];
            deal.buyUser = d.ownerOf(f[5]);
            deal.sellUser = d.ownerOf(f[6]);
            // Deals of past days belong to no trading session of today (0: no 336 in their reports).
            deal.session = 0;
            deal.settlDate = deal.time.toLocalDate();
            d.history.add(deal);
        }
        for (String[] f : read("calendar.txt")) {
            Map<String, String> codes = new LinkedHashMap<>();
            for (String c : f[1].split(",")) {
                String[] kv = c.split("=");
                codes.put(kv[0].trim(), kv[1].trim());
            }
            d.calendar.put(LocalDate.parse(f[0]), codes);
        }
        for (String[] f : read("mm.txt")) {
            Obligation o = new Obligation();
            o.member = f[0];
            o.symbol = f[1];
            o.maxSpread = Double.parseDouble(f[2]);
            o.maxSpreadPercent = Double.parseDouble(f[3]);
            o.minQty = Integer.parseInt(f[4]);
            o.minVol = Double.parseDouble(f[5]);
            o.maxLastDayPricePercDev = Double.parseDouble(f[6]);
            d.obligations.add(o);
        }
        return d;
    }

    /** The login owning an account, or null. */
    String ownerOf(String account) {
        for (User u : users.values()) {
            if (u.accounts.containsKey(account)) return u.login;
        }
        return null;
    }

    /** Whether the day is a work day for the currency: weekends and 'H' days are not, 'W' days are. */
    boolean isWorkDay(LocalDate day, String code) {
        Map<String, String> codes = calendar.get(day);
        if (codes != null && codes.containsKey(code)) return "W".equals(codes.get(code));
        return day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    /** The n-th work day of the currency after the day (the day itself when n is 0). */
    LocalDate addWorkDays(LocalDate day, int n, String code) {
        LocalDate d = day;
        while (n > 0) {
            d = d.plusDays(1);
            if (isWorkDay(d, code)) n--;
        }
        return d;
    }

    private static List<String[]> read(String name) throws IOException {
        Path local = Paths.get("exchange", name);
        InputStream in = Files.exists(local) ? Files.newInputStream(local)
                : ExchangeData.class.getResourceAsStream("/exchange/" + name);
        if (in == null) throw new IOException("No exchange data file " + name);
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split(";", -1);
                for (int k = 0; k < f.length; k++) f[k] = f[k].trim();
                rows.add(f);
            }
        }
        return rows;
    }
}
