/*
 * Checks the plain rules the screens rest on: supplement cycle phases, task dates and day states,
 * batch name parsing and copying, lunar and festival labels, holiday badges, localized error and
 * duration texts, color mixing, and how the seven-column grid measures. Each test builds items
 * through Host from one fixed date and asserts exact dates, strings or pixel sizes, so a changed
 * rule shows up as a concrete mismatch. Checks that depend on locale compare against resource
 * strings fetched in the same locale, except where a Chinese literal is itself the expected value.
 */
package cn.ixdalin.lifecalendar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.LocaleList;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static cn.ixdalin.lifecalendar.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules under the jobs: Model, Batch, CalendarLabels, Holidays, I18n, Palette and CalendarGrid. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Fixed start date for every item here, so offsets such as plusDays(60) read directly as day
     * numbers within a cycle.
     */
    private static final LocalDate DAY = LocalDate.of(2026, 1, 5);

    /**
     * Builds a supplement starting on DAY and overwrites its first rule, which relies on Host.item
     * giving the item at least one rule; with on 60 and off 15 a cycle lasts 75 days.
     */
    private static Model.Item supplement(int on, int off, int every, boolean loop) {
        Model.Item item = Host.item(Model.SUPPLEMENT, "Vitamin", DAY);
        Model.Rule rule = item.rules.get(0);
        rule.on = on; rule.off = off; rule.every = every; rule.loop = loop;
        return item;
    }

    /**
     * Copies the app's configuration and swaps only its locale list, so strings and labels
     * resolved through the returned context come out in that language.
     */
    private static Context in(String language) {
        Configuration configuration = new Configuration(app().getResources().getConfiguration());
        configuration.setLocales(LocaleList.forLanguageTags(language));
        return app().createConfigurationContext(configuration);
    }

    /**
     * With 60 days on and 15 off from DAY, offsets 0 to 59 are active, offset 60 opens the pause,
     * and offset 80 lies in the second cycle, which starts at 75. Without loop the rule stops
     * after one cycle, so offset 75 is ended rather than a new start.
     */
    @Test public void aSupplementsPhaseFollowsItsCycles() {
        Model.Item item = supplement(60, 15, 1, true);
        assertEquals("active", Model.phase(item, DAY.plusDays(59)).type);
        assertEquals("pause", Model.phase(item, DAY.plusDays(60)).type);
        assertEquals(DAY.plusDays(75), Model.phase(item, DAY.plusDays(80)).cycleStart);
        assertEquals("ended", Model.phase(supplement(60, 15, 1, false), DAY.plusDays(75)).type);
        // every 2 schedules only each second day counted from the start: offset 1 is skipped and
        // offset 2 is due.
        Model.Item every = supplement(60, 15, 2, true);
        assertFalse(Model.phase(every, DAY.plusDays(1)).scheduled);
        assertTrue(Model.phase(every, DAY.plusDays(2)).scheduled);
        // An extended miss on day 10 pushes the active span to day 61 and the next cycle to day 76.
        Model.record(item, DAY.plusDays(10), Model.MISSED, true, null);
        assertEquals("active", Model.phase(item, DAY.plusDays(60)).type);
        assertEquals(DAY.plusDays(76), Model.phase(item, DAY.plusDays(76)).cycleStart);
        // Month units step by calendar months: one month on from 5 January ends on 5 February, and
        // one month off puts the next start on 5 March.
        Model.Item months = supplement(1, 1, 1, true);
        months.rules.get(0).onUnit = months.rules.get(0).offUnit = "months";
        assertEquals(LocalDate.of(2026, 2, 5), Model.phase(months, DAY).end);
        assertEquals(LocalDate.of(2026, 3, 5), Model.phase(months, DAY).nextStart);
        // A second rule takes over from its own start at offset 20: offset 26 is six days into a 5
        // on, 5 off cycle, so it is a pause although the first rule would still be active.
        Model.Rule later = new Model.Rule();
        later.start = DAY.plusDays(20); later.on = 5; later.off = 5;
        item.rules.add(later);
        assertEquals("pause", Model.phase(item, DAY.plusDays(26)).type);
    }

    /**
     * Without a repeat, a task's date stays at its due date however far today moves, and a due
     * date in the past seen from a later today is overdue.
     */
    @Test public void aTasksDateWalksItsDoneEntries() {
        Model.Item task = Host.item(Model.TASK, "Cat food", DAY);
        assertEquals(DAY, Model.taskDate(task, DAY.plusDays(30)));
        assertEquals("overdue", Model.state(task, DAY, DAY.plusDays(1)));
        // Weekly repeat: done for DAY but completed two days later gives DAY+2+7 = DAY+9 while
        // counting from completion, and DAY+7 once fromCompletion is off and the count runs from
        // the due date.
        task.repeatDays = 7;
        Model.record(task, DAY, Model.DONE, false, DAY.plusDays(2));
        assertEquals(DAY.plusDays(9), Model.taskDate(task, DAY.plusDays(5)));
        task.fromCompletion = false;
        assertEquals(DAY.plusDays(7), Model.taskDate(task, DAY.plusDays(5)));
        // state takes the day looked at and then today; the task's own date DAY+7 yields pending
        // and the day after it yields none.
        assertEquals("pending", Model.state(task, DAY.plusDays(7), DAY.plusDays(5)));
        assertEquals("none", Model.state(task, DAY.plusDays(8), DAY.plusDays(5)));
    }

    @Test public void stateLabelAndSymbolForEachKind() {
        // With 2 on and 1 off: a past active day without an entry is unknown, today's active day
        // is pending, offset 2 is the pause, and offset 3, the next cycle seen from DAY, is
        // planned.
        Model.Item item = supplement(2, 1, 1, true);
        assertEquals("unknown", Model.state(item, DAY, DAY.plusDays(1)));
        assertEquals("pending", Model.state(item, DAY.plusDays(1), DAY.plusDays(1)));
        assertEquals("pause", Model.state(item, DAY.plusDays(2), DAY));
        assertEquals("planned", Model.state(item, DAY.plusDays(3), DAY));
        // A log item shows none until a done entry exists; lastDone returns that entry's date when
        // asked on that day and null for the day before.
        Model.Item log = Host.item(Model.LOG, "Sheets", DAY);
        assertEquals("none", Model.state(log, DAY, DAY));
        Model.record(log, DAY, Model.DONE, false, DAY);
        assertEquals(Model.DONE, Model.state(log, DAY, DAY));
        assertEquals(DAY, Model.lastDone(log, DAY));
        assertEquals(null, Model.lastDone(log, DAY.minusDays(1)));
        // Overdue shares the missed label, none has an empty label, and a pause does not count as
        // an occurrence.
        assertEquals(Model.label("missed"), Model.label("overdue"));
        assertEquals("", Model.label("none"));
        assertEquals("!", Model.symbol("overdue"));
        assertEquals("○", Model.symbol("planned"));
        assertFalse(Model.isOccurrence("pause"));
    }

    /**
     * Names split on ASCII and full-width commas and semicolons and on line breaks, are trimmed,
     * and lose blanks and repeats, so this input yields five names with the second a dropped.
     */
    @Test public void batchNamesSplitTrimAndLimit() {
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), Batch.names(" a ,b；c\r\nd，e;a; ;"));
        // Input holding only separators and blanks fails with the empty-input message; one name of
        // 81 characters fails the length limit.
        assertEquals("请填写至少一个名称", assertThrows(IllegalArgumentException.class, () -> Batch.names(" ,\n")).getMessage());
        assertEquals("每个名称最多80个字", assertThrows(IllegalArgumentException.class, () -> Batch.names("x".repeat(81))).getMessage());
        // The builder holds 0 to 99, each followed by a comma. Appending 0,1 adds only repeats, so
        // the 100 distinct names pass, while appending 100 makes 101 and trips the count limit,
        // which is therefore applied after repeats are removed.
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 100; i++) many.append(i).append(',');
        assertEquals(100, Batch.names(many + "0,1").size());
        assertEquals("每次最多添加100项", assertThrows(IllegalArgumentException.class, () -> Batch.names(many + "100")).getMessage());
        // Each created item gets its own copy of the template's rule rather than a shared
        // reference, yet keeps its values such as on = 60; with a shared rule, editing one item's
        // cycle would change the others.
        Model.Item template = supplement(60, 15, 1, true);
        List<Model.Item> items = Batch.create(template, Arrays.asList("a", "b"));
        assertNotSame(items.get(0).rules.get(0), items.get(1).rules.get(0));
        assertNotSame(template.rules.get(0), items.get(0).rules.get(0));
        assertEquals(60, items.get(1).rules.get(0).on);
    }

    /**
     * In Chinese, 16 December 2026 shows the lunar day as text and the lunar month plus day as
     * detail; in English the same day uses the lunar_short format with month 11 and day 8 and is
     * not marked special.
     */
    @Test public void calendarLabelsForLunarDaysFestivalsAndTerms() {
        Context zh = in("zh");
        assertEquals("初八", CalendarLabels.at(zh, LocalDate.of(2026, 12, 16)).text);
        assertEquals("冬月初八", CalendarLabels.at(zh, LocalDate.of(2026, 12, 16)).detail);
        // Festival and solar-term days replace the lunar day text with their own name, and the eve
        // is flagged special.
        CalendarLabels.Label eve = CalendarLabels.at(zh, LocalDate.of(2026, 2, 16));
        assertEquals(I18n.s(zh, R.string.festival_eve), eve.text);
        assertTrue(eve.special);
        assertEquals(I18n.s(zh, R.string.holiday_spring), CalendarLabels.at(zh, LocalDate.of(2026, 2, 17)).text);
        assertEquals(I18n.s(zh, R.string.term_winter_solstice), CalendarLabels.at(zh, LocalDate.of(2026, 12, 22)).text);
        Context en = in("en");
        assertEquals(I18n.s(en, R.string.lunar_short, 11, 8), CalendarLabels.at(en, LocalDate.of(2026, 12, 16)).text);
        assertFalse(CalendarLabels.at(en, LocalDate.of(2026, 12, 16)).special);
    }

    @Test public void holidaysAndTheirTexts() {
        // 1 October 2026 is the national holiday with the rest badge, 10 October is a make-up
        // workday with the work badge, and 17 October carries no badge.
        LocalDate national = LocalDate.of(2026, 10, 1), makeUp = LocalDate.of(2026, 10, 10);
        assertEquals("国庆节", Holidays.name(national));
        assertEquals("休", Holidays.badge(national));
        assertEquals("班", Holidays.badge(makeUp));
        assertEquals("", Holidays.badge(LocalDate.of(2026, 10, 17)));
        // Of the two years checked, only 2026 is covered by the holiday data.
        assertTrue(Holidays.supported(2026));
        assertFalse(Holidays.supported(2027));
        // The I18n wrappers turn the same facts into resource strings of the current locale: the
        // work badge, the holiday detail wrapping the holiday's name, and the make-up workday
        // text.
        assertEquals(I18n.s(app(), R.string.badge_work), I18n.badge(app(), makeUp));
        assertEquals(I18n.s(app(), R.string.holiday_detail, I18n.s(app(), R.string.holiday_national)), I18n.holiday(app(), national));
        assertEquals(I18n.s(app(), R.string.makeup_workday), I18n.holiday(app(), makeUp));
    }

    @Test public void errorsTranslateStatusesKnownMessagesAndPassOthers() {
        // "HTTP 404" becomes the localized server status carrying 404, while "HTTP 4040" does not
        // match and is shown as it is.
        assertEquals(I18n.s(app(), R.string.server_status, 404), I18n.error(app(), new IOException("HTTP 404")));
        // A recognized message text maps to its own resource string.
        assertEquals(I18n.s(app(), R.string.record_invalid), I18n.error(app(), new IOException("记录无效")));
        assertEquals("HTTP 4040", I18n.error(app(), new IOException("HTTP 4040")));
        // Any other exception type, or an IOException without a message, falls back to the generic
        // error.
        assertEquals(I18n.s(app(), R.string.generic_error), I18n.error(app(), new NumberFormatException("x")));
        assertEquals(I18n.s(app(), R.string.generic_error), I18n.error(app(), new IOException()));
        // One month has its own singular string, three months use the plural with the count, and a
        // null unit counts days.
        assertEquals(I18n.s(app(), R.string.duration_month_one), I18n.duration(app(), 1, "months"));
        assertEquals(I18n.s(app(), R.string.duration_months, 3), I18n.duration(app(), 3, "months"));
        assertEquals(I18n.s(app(), R.string.duration_days, 1), I18n.duration(app(), 1, null));
    }

    @Test public void paletteMixesAndPicksReadableText() {
        // Mixing black and white at 0.5 gives 128 per channel, so the half step 127.5 rounds up;
        // mixing two colors whose alpha is zero still comes back with alpha FF.
        assertEquals(Color.rgb(128, 128, 128), Palette.mix(Color.BLACK, Color.WHITE, .5f));
        assertEquals(0xFF112233, Palette.mix(0x00112233, 0x00112233, 0));
        // A dark accent gets white text on top and a light one gets black; textAccent keeps the
        // dark accent unchanged and darkens the light one by mixing in 45 percent black.
        assertEquals(Color.WHITE, Palette.onAccent(0xFF29353E));
        assertEquals(Color.BLACK, Palette.onAccent(0xFFB5A38B));
        assertEquals(0xFF29353E, Palette.textAccent(0xFF29353E));
        assertEquals(Palette.mix(0xFFB5A38B, Color.BLACK, .45f), Palette.textAccent(0xFFB5A38B));
    }

    /**
     * Eight children in a grid 100 pixels wide make two rows: the tallest child of the first row
     * asks for 30, and the second row holds only the eighth child at 20, so the grid measures 30 +
     * 20 = 50.
     */
    @Test public void theGridMeasuresRowsOfSeven() {
        CalendarGrid grid = new CalendarGrid(app());
        int[] heights = {10, 30, 0, 0, 0, 0, 0, 20};
        for (int height : heights) grid.addView(new View(app()), new ViewGroup.LayoutParams(-1, height));
        grid.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(50, grid.getMeasuredHeight());
        // The seven column widths add up to exactly 100 although 100 does not divide by 7, and
        // column 3 gets 15, so the leftover pixels go to some columns instead of being lost.
        int total = 0;
        for (int i = 0; i < 7; i++) total += grid.getChildAt(i).getMeasuredWidth();
        assertEquals(100, total);
        assertEquals(15, grid.getChildAt(3).getMeasuredWidth());
        // Children are stretched to their row's height, so child 6, which asked for 0, measures
        // 30; after layout the eighth child starts at top 30, directly under the first row.
        assertEquals(30, grid.getChildAt(6).getMeasuredHeight());
        grid.layout(0, 0, 100, 50);
        assertEquals(30, grid.getChildAt(7).getTop());
    }
}
