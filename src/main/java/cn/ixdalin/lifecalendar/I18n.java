/*
 * Resolves the app's chosen UI language and uses it to produce localized strings, dates and error
 * messages. chosen reads the per-app locale from the system on Android 13 and later, or a stored
 * preference before that. wrap turns that choice into a Context whose resources use it; locale and
 * s go through wrap, so lookups follow the choice even from a Context still on the system locale.
 * set validates and stores a new choice, then calls TodayWidget.updateAll and
 * RefreshReceiver.schedule.
 */
package cn.ixdalin.lifecalendar;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.text.format.DateFormat;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;

final class I18n {
    /**
     * An empty string means follow the system; only the language subtag is kept, so any region is
     * dropped.
     */
    static String chosen(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleList list = context.getSystemService(LocaleManager.class).getApplicationLocales();
            return list.isEmpty() ? "" : list.get(0).getLanguage();
        }
        // Must use the same file and key that set writes.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", "");
    }

    static Context wrap(Context base) {
        String language = chosen(base);
        if (language.isEmpty()) return base;
        // Compares languages only, so a base locale of en-GB with a chosen en returns base
        // unchanged and skips creating a new Context.
        if (language.equals(base.getResources().getConfiguration().getLocales().get(0).getLanguage()))
            return base;
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        // The whole locale list is replaced by the single chosen language.
        configuration.setLocales(LocaleList.forLanguageTags(language));
        return base.createConfigurationContext(configuration);
    }

    static Locale locale(Context context) { return wrap(context).getResources().getConfiguration().getLocales().get(0); }
    static String s(Context context, int id, Object... arguments) {
        // getString fills the resource's format specifiers with the arguments.
        return wrap(context).getResources().getString(id, arguments);
    }

    static void set(Activity activity, String language) {
        // The empty string is accepted and clears the choice, returning to the system language.
        if (!Arrays.asList("", "zh", "en", "ja", "ko", "de", "es").contains(language))
            throw new IllegalArgumentException("Unsupported locale");
        // On 13 and later the platform stores the locale and applies it to running activities;
        // older versions save the value chosen reads, and recreate rebuilds the activity so it can
        // pick the value up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.getSystemService(LocaleManager.class)
                .setApplicationLocales(LocaleList.forLanguageTags(language));
        else {
            activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putString("language", language).apply();
            activity.recreate();
        }
        TodayWidget.updateAll(activity.getApplicationContext());
        RefreshReceiver.schedule(activity.getApplicationContext());
    }

    static String languageName(Context context) { return languageName(context, chosen(context)); }
    /**
     * Each name is written in its own language so it reads the same whatever the UI language;
     * anything else, including empty, shows the follow-system string.
     */
    static String languageName(Context context, String language) { switch (language) {
            case "zh": return "简体中文"; case "en": return "English"; case "ja": return "日本語";
            case "ko": return "한국어"; case "de": return "Deutsch"; case "es": return "Español";
            default: return s(context, R.string.follow_system);
        }
    }

    static String translate(Context context, String message) {
        // TextKeys gives 0 for unknown text, in which case the raw message is returned.
        int resource = TextKeys.find(message);
        return resource == 0 ? message : s(context, resource);
    }

    static String error(Context context, Exception exception) {
        // These parse errors carry technical messages, so they collapse to the generic text.
        if (exception instanceof NumberFormatException || exception instanceof JSONException
                || exception instanceof DateTimeException) return s(context, R.string.generic_error);
        String message = exception.getMessage();
        if (message == null) return s(context, R.string.generic_error);
        // Only "HTTP " plus exactly three digits matches: "HTTP 503" yields substring(5) = "503",
        // passed as 503.
        if (message.matches("HTTP [0-9]{3}"))
            return s(context, R.string.server_status, Integer.parseInt(message.substring(5)));
        return translate(context, message);
    }

    static String date(Context context, LocalDate date) { return format(context, date, "MMMd"); }
    static String fullDate(Context context, LocalDate date) { return format(context, date, "yMMMd"); }
    static String month(Context context, LocalDate date) { return format(context, date, "yMMM"); }
    private static String format(Context context, LocalDate date, String skeleton) {
        Locale locale = locale(context);
        // getBestDateTimePattern orders the skeleton's fields for the locale, so "MMMd" becomes a
        // pattern such as "MMM d" or "d MMM".
        return date.format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, skeleton), locale));
    }

    static String[] weekdays(Context context) {
        // Chinese gets single-character names; both branches start with Monday, matching
        // DayOfWeek.of(1) to of(7).
        if ("zh".equals(locale(context).getLanguage())) return new String[]{"一", "二", "三", "四", "五", "六", "日"};
        String[] values = new String[7];
        for (int index = 0; index < 7; index++)
            values[index] = DayOfWeek.of(index + 1).getDisplayName(TextStyle.SHORT, locale(context));
        return values;
    }

    static String timestamp(Context context, Instant instant) {
        // Uses the device time zone, unlike CalendarLabels, which fixes one.
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                .withLocale(locale(context)).withZone(ZoneId.systemDefault()).format(instant);
    }

    static String duration(Context context, int amount, String unit) {
        // Only "months" picks month strings, with a separate form for 1; any other unit, null
        // included, is read as days.
        return "months".equals(unit) ? amount == 1 ? s(context, R.string.duration_month_one)
                : s(context, R.string.duration_months, amount) : s(context, R.string.duration_days, amount);
    }

    static String badge(Context context, LocalDate date) {
        // Empty for ordinary days, otherwise a work or rest label with the same work-first
        // precedence as Holidays.badge.
        return Holidays.badge(date).isEmpty() ? "" : s(context, Holidays.isWork(date)
                ? R.string.badge_work : R.string.badge_rest);
    }

    static String holiday(Context context, LocalDate date) {
        // Make-up workdays are checked first, as in badge.
        if (Holidays.isWork(date)) return s(context, R.string.makeup_workday);
        String name = Holidays.name(date);
        // Holiday names are stored in Chinese; translate swaps in a resource when TextKeys knows
        // the name, otherwise the Chinese name is used as is.
        return name.isEmpty() ? "" : s(context, R.string.holiday_detail, translate(context, name));
    }
}
