/*
 * Tells whether a date is an official rest day, a make-up workday or neither, using hard-coded
 * tables for one year. The static block fills REST (date to holiday name) and WORK before any
 * method can run; the queries only read them, and an unlisted date gives false or an empty string.
 */
package cn.ixdalin.lifecalendar;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Holidays {
    public static final String SOURCE = "https://www.bjdch.gov.cn/zwgk/hygq/202601/t20260123_4459144.html";
    private static final Map<LocalDate, String> REST = new HashMap<>();
    private static final Set<LocalDate> WORK = new HashSet<>();

    static { rest("2026-01-01", "2026-01-03", "元旦");
        rest("2026-02-15", "2026-02-23", "春节");
        rest("2026-04-04", "2026-04-06", "清明节");
        rest("2026-05-01", "2026-05-05", "劳动节");
        rest("2026-06-19", "2026-06-21", "端午节");
        rest("2026-09-25", "2026-09-27", "中秋节");
        rest("2026-10-01", "2026-10-07", "国庆节");
        for (String day : new String[] {"2026-01-04", "2026-02-14", "2026-02-28", "2026-05-09", "2026-09-20", "2026-10-10"})
            WORK.add(LocalDate.parse(day));
    }

    /**
     * Both ends are inclusive, so a three-day range adds three entries.
     */
    private static void rest(String start, String end, String name) {
        for (LocalDate day = LocalDate.parse(start); !day.isAfter(LocalDate.parse(end)); day = day.plusDays(1))
            REST.put(day, name);
    }

    /**
     * Other years have no data, and their lookups look the same as ordinary days; this lets
     * callers tell the two apart.
     */
    public static boolean supported(int year) { return year == 2026; }
    public static boolean isWork(LocalDate date) { return WORK.contains(date); }
    public static String name(LocalDate date) { return REST.getOrDefault(date, ""); }
    /**
     * WORK is checked first, so a date in both tables would count as a workday.
     */
    public static String badge(LocalDate date) { return WORK.contains(date) ? "班" : REST.containsKey(date) ? "休" : ""; }
    public static String detail(LocalDate date) {
        // Same precedence as badge; rest days get the holiday name plus a suffix.
        return WORK.contains(date) ? "调休补班" : REST.containsKey(date) ? REST.get(date) + "假期" : "";
    }
}
