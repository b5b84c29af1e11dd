/*
 * Builds the short cell text and a longer detail line for a date: the lunar day from ICU's
 * ChineseCalendar, plus any fixed Gregorian holiday, lunar festival and solar term names. at is
 * the entry point and caches results per locale and date; calculate does the work. When any name
 * applies, the first one replaces the lunar day as the short text, and the detail lists every name
 * before the lunar date. Label.special tells callers whether a name was found.
 */
package cn.ixdalin.lifecalendar;

import android.content.Context;
import android.icu.util.Calendar;
import android.icu.util.ChineseCalendar;
import android.icu.util.TimeZone;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CalendarLabels {
    static final String TERM_SOURCE = "https://www.hko.gov.hk/tc/gts/time/calendar/pdf/files/2026.pdf";
    /**
     * Two entries per Gregorian month, January first: indexes (month - 1) * 2 and the next hold
     * the days of that month's two terms, matched to TERMS by index and used only for the single
     * year calculate checks.
     */
    private static final int[] TERM_DAYS = {5, 20, 4, 18, 5, 20, 5, 20, 5, 21, 5, 21,
            7, 23, 7, 23, 7, 23, 8, 23, 7, 22, 7, 22};
    /**
     * Same order as TERM_DAYS; the seventh entry reuses the Qingming holiday string.
     */
    private static final int[] TERMS = {R.string.term_minor_cold, R.string.term_major_cold,
            R.string.term_spring, R.string.term_rain, R.string.term_insects, R.string.term_spring_equinox,
            R.string.holiday_qingming, R.string.term_grain_rain, R.string.term_summer,
            R.string.term_grain_buds, R.string.term_grain_ear, R.string.term_summer_solstice,
            R.string.term_minor_heat, R.string.term_major_heat, R.string.term_autumn,
            R.string.term_end_heat, R.string.term_white_dew, R.string.term_autumn_equinox,
            R.string.term_cold_dew, R.string.term_frost, R.string.term_winter,
            R.string.term_minor_snow, R.string.term_major_snow, R.string.term_winter_solstice};

    /**
     * Indexed by lunar month minus one; a leap month reuses its base month's name with a leap
     * prefix.
     */
    private static final String[] MONTHS = {"正月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "冬月", "腊月"};
    /**
     * Indexed by digit minus one.
     */
    private static final String[] NUMBERS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    /**
     * Insertion-ordered, so once an 801st entry is put the earliest-inserted one is dropped; reads
     * do not refresh an entry's position.
     */
    private static final Map<String, Label> CACHE = new LinkedHashMap<String, Label>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Label> eldest) { return size() > 800; }
    };

    static final class Label {
        final String text, detail;
        final boolean special;
        Label(String text, String detail, boolean special) {
            this.text = text;
            this.detail = detail;
            this.special = special;
        }
    }

    static Label at(Context context, LocalDate date) {
        // The key starts with the language tag, so a language switch never returns text cached for
        // the old locale.
        String key = I18n.locale(context).toLanguageTag() + date;
        Label cached = CACHE.get(key);
        if (cached != null) return cached;
        Label label = calculate(context, date);
        CACHE.put(key, label);
        return label;
    }

    private static ChineseCalendar lunar(LocalDate date) {
        // Fixing noon in one zone keeps the lunar date independent of the device time zone and
        // clear of day boundaries.
        ChineseCalendar calendar = new ChineseCalendar(TimeZone.getTimeZone("Asia/Shanghai"));
        calendar.setTimeInMillis(date.atTime(12, 0)
                .atZone(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli());
        return calendar;
    }

    private static Label calculate(Context context, LocalDate date) {
        ChineseCalendar calendar = lunar(date);
        // ICU months are zero-based, hence the + 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        boolean leap = calendar.get(Calendar.IS_LEAP_MONTH) != 0;
        String shortDay;
        // Day 1 shows the month name; 2 to 10 take the 初 prefix, 11 to 19 are 十 plus a digit, 21
        // to 29 are 廿 plus a digit (day 23 uses NUMBERS[2]), and 30 is 三十.
        if (day == 1) shortDay = (leap ? "闰" : "") + MONTHS[month - 1];
        else if (day <= 10) shortDay = "初" + NUMBERS[day - 1];
        else if (day < 20) shortDay = "十" + NUMBERS[day - 11];
        else if (day == 20) shortDay = "二十";
        else if (day >= 30) shortDay = "三十";
        else shortDay = "廿" + NUMBERS[day - 21];
        // On day 1 shortDay is already the month name, so 初一 is appended to avoid naming the month
        // twice.
        String longDay = (leap ? "闰" : "") + MONTHS[month - 1] + (day == 1 ? "初一" : shortDay);
        // Only a Chinese UI uses the characters; other languages format the month and day numbers
        // through lunar_short and reuse that as the long text.
        boolean chinese = "zh".equals(I18n.locale(context).getLanguage());
        String shortText = chinese ? shortDay : I18n.s(context, R.string.lunar_short, month, day);
        String longText = chinese ? longDay : shortText;
        List<String> labels = new ArrayList<>();
        int named = 0;
        // At most one of these fixed Gregorian dates can match, and its name goes ahead of any
        // lunar festival.
        if (date.getMonthValue() == 1 && date.getDayOfMonth() == 1) named = R.string.holiday_new_year;
        if (date.getMonthValue() == 5 && date.getDayOfMonth() == 1) named = R.string.holiday_labor;
        if (date.getMonthValue() == 10 && date.getDayOfMonth() == 1) named = R.string.holiday_national;
        if (named != 0) labels.add(I18n.s(context, named));
        named = 0;
        // Festivals count only in non-leap months, so a leap month's 15th gets no name.
        if (!leap && month == 1 && day == 1) named = R.string.holiday_spring;
        else if (!leap && month == 1 && day == 15) named = R.string.festival_lantern;
        else if (!leap && month == 5 && day == 5) named = R.string.holiday_dragon;
        else if (!leap && month == 7 && day == 7) named = R.string.festival_qixi;
        else if (!leap && month == 8 && day == 15) named = R.string.holiday_midautumn;
        else if (!leap && month == 9 && day == 9) named = R.string.festival_double_ninth;
        else if (!leap && month == 12 && day == 8) named = R.string.festival_laba;
        else if (!leap && month == 12 && day >= 29) {
            // The twelfth lunar month can end on day 29 or 30, so the eve is found by checking
            // whether tomorrow is month 1 day 1 (ICU JANUARY is 0).
            ChineseCalendar tomorrow = lunar(date.plusDays(1));
            if (tomorrow.get(Calendar.MONTH) == Calendar.JANUARY
                    && tomorrow.get(Calendar.DAY_OF_MONTH) == 1) named = R.string.festival_eve;
        }
        if (named != 0) labels.add(I18n.s(context, named));
        // Term days are known only for this year; other years get no term names.
        if (date.getYear() == 2026) {
            // For a March date start is 4, so TERM_DAYS[4] and [5] are compared and a match on [5]
            // adds TERMS[5].
            int start = (date.getMonthValue() - 1) * 2;
            for (int index = start; index < start + 2; index++) {
                if (date.getDayOfMonth() == TERM_DAYS[index]) labels.add(I18n.s(context, TERMS[index]));
            }
        }
        String special = String.join(" · ", labels);
        // The short text takes the first name in the order holiday, festival, term; the detail is
        // all names joined by " · " followed by the long lunar date.
        return new Label(labels.isEmpty() ? shortText : labels.get(0),
                special.isEmpty() ? longText : special + " · " + longText, !labels.isEmpty());
    }
}
