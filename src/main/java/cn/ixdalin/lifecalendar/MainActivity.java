/*
 * Builds the whole interface in code from a handful of fields (page, month, selected, filter) and
 * the loaded store, and each state change is followed by render, which throws away the view tree
 * and rebuilds it. Edits change the store's lists in place and then go through persist, which
 * saves the file or, if saving fails, reloads it and redraws. Store.listen hands in a replacement
 * Store that is swapped in and drawn. The updater's listener is attached only between onResume and
 * onPause to show or hide the update banner. Intents can jump to today or to the add form, and
 * backups move through the system document picker.
 */
package cn.ixdalin.lifecalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** The app's start: the month calendar, a day's records, the add form, the item list and settings. */
public final class MainActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; they
     * only need to differ from each other.
     */
    private static final int EXPORT = 1, IMPORT = 2;
    /**
     * Opaque ARGB colours: DARK for main text, LIGHT for secondary text and unselected tabs, RED
     * for missed or overdue marks, work-day badges and warnings.
     */
    private static final int DARK = 0xFF29353E, LIGHT = 0xFF747E86, RED = 0xFFA35F60;
    /**
     * Codes offered in the language picker; the picker's names are built in this order, so the
     * chosen index maps straight back to the code passed to I18n.set.
     */
    private static final String[] LANGUAGES = {"", "zh", "en", "ja", "ko", "de", "es"};

    /** Stored once, so unlisten removes the same references that listen added. */
    private final Runnable updateObserver = this::showBanner;
    /**
     * Registered in onCreate and removed in onDestroy; it replaces the field with the Store it is
     * given and redraws, which also replaces a null store left by a failed load.
     */
    private final Store.Listener storeListener = saved -> { store = saved; render(); };
    /**
     * Created in onCreate before the first render, because onResume, onPause and showBanner all
     * read it.
     */
    private Updater updater;
    /** Null while the file fails to load; nothing is saved then, so the file stays as it is. */
    private Store store;
    /**
     * The exception from the first load in onCreate, appended to the error screen's text; nothing
     * here clears it.
     */
    private Exception readError;
    /**
     * month is always the first of a month, because the calendar's cell loop starts at it;
     * selected is the day outlined in the grid and listed below it.
     */
    private LocalDate month = LocalDate.now().withDayOfMonth(1), selected = LocalDate.now();
    /** calendar, items, settings or add. */
    private String page = "calendar";
    /** null lists every category; "" lists uncategorised items. */
    private String filter;
    /**
     * Created anew by each render before the page method runs, so page methods add their views to
     * the current screen.
     */
    private LinearLayout content;
    /**
     * Recreated by each render; showBanner updates whichever banner the latest render made.
     */
    private TextView banner;
    /**
     * Read from Palette at the start of each render, so a colour picked in settings shows on the
     * next redraw.
     */
    private int accent;

    @Override protected void attachBaseContext(Context base) {
        // Wrapping the base context here, before onCreate, means every resource lookup this
        // activity makes goes through the context I18n.wrap returns.
        super.attachBaseContext(I18n.wrap(base));
    }

    private String s(int id, Object... formatArgs) {
        // Shorthand so every string in this activity is looked up through I18n with the activity
        // as context.
        return I18n.s(this, id, formatArgs);
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded; for example at density 2.75, dp(14) is 38.5, which
        // rounds to 39.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * setTextSize with a bare number is in sp; the 4dp vertical padding is the default, and
     * callers needing tight rows reset it to zero.
     */
    private TextView label(String value, int size, int color) {
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextSize(size);
        v.setTextColor(color);
        v.setPadding(0, dp(4), 0, dp(4));
        return v;
    }

    private Button button(String value, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(value);
        // Text keeps the case it was given; setMinWidth limits the TextView and setMinimumWidth
        // the View, so both are set to reach a 48dp minimum.
        b.setAllCaps(false);
        b.setMinWidth(dp(48));
        b.setMinimumWidth(dp(48));
        b.setOnClickListener(click);
        return b;
    }

    private LinearLayout box(int orientation) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(orientation);
        // Only horizontal rows centre their children vertically; vertical boxes keep the default
        // gravity.
        if (orientation == LinearLayout.HORIZONTAL) box.setGravity(Gravity.CENTER_VERTICAL);
        return box;
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    private void choose(String title, String[] options, IntConsumer chosen) {
        // Shows a plain list and passes the tapped position; each caller maps that index back into
        // the array it built the options from.
        new AlertDialog.Builder(this).setTitle(title)
                .setItems(options, (d, which) -> chosen.accept(which)).show();
    }

    /**
     * One preferences file holds hour, minute, remind, accent and widgetAccent.
     */
    private SharedPreferences prefs() { return getSharedPreferences("settings", MODE_PRIVATE); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // A failed load leaves store null and keeps the exception, so render shows the error page
        // instead of any page that reads the store.
        try { store = new Store(this); } catch (Exception e) { readError = e; }
        Store.listen(storeListener);
        updater = Updater.get(this);
        updater.maybeCheck();
        // Opening the starting intent also performs the first render, which must come after store
        // and updater exist.
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that first
        // started the activity.
        setIntent(intent);
        open(intent);
    }

    /** The widget's title and RefreshReceiver's reminder open today; the widget's add opens the form. */
    private void open(Intent intent) {
        // Resets to the calendar on today, and month follows today so the grid shows the month
        // containing the selection.
        if (intent.getBooleanExtra("openHome", false)) {
            page = "calendar";
            selected = LocalDate.now();
            month = selected.withDayOfMonth(1);
        }
        // Checked after openHome, so an intent carrying both flags ends on the add form.
        if (intent.getBooleanExtra("addFromWidget", false)) page = "add";
        render();
    }

    /**
     * The observer is attached first and the banner then refreshed once, so a change made while
     * paused is shown without waiting for the next notification.
     */
    @Override public void onResume() { super.onResume(); updater.listen(updateObserver); showBanner(); }

    @Override public void onPause() { updater.unlisten(updateObserver); super.onPause(); }

    @Override protected void onDestroy() { Store.unlisten(storeListener); super.onDestroy(); }

    private void render() {
        accent = Palette.accent(this);
        LinearLayout root = box(LinearLayout.VERTICAL);
        root.setBackgroundColor(Palette.mix(accent, Color.WHITE, .96f));
        root.setPadding(dp(14), dp(8), dp(14), dp(8));
        // The padding set just above holds until insets arrive; then the top and bottom grow by
        // the system bars, for example a 24dp status bar gives 32dp at the top.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            root.setPadding(dp(14), insets.getSystemWindowInsetTop() + dp(8), dp(14),
                    insets.getSystemWindowInsetBottom() + dp(8));
            return insets;
        });
        banner = label("", 14, Palette.onAccent(accent));
        banner.setId(R.id.open_update_page);
        banner.setBackgroundColor(accent);
        banner.setPadding(dp(12), dp(8), dp(12), dp(8));
        banner.setOnClickListener(v -> startActivity(new Intent(this, UpdateActivity.class)));
        root.addView(banner);
        showBanner();
        content = box(LinearLayout.VERTICAL);
        // With no store only the error title and message are shown: no header, tabs or page, so
        // nothing below touches the null store.
        if (store == null) {
            content.addView(label(s(R.string.read_error_title), 22, DARK));
            content.addView(label(s(R.string.read_error_body) + I18n.error(this, readError), 15, DARK));
        } else {
            LinearLayout header = box(LinearLayout.HORIZONTAL);
            // Zero width with weight 1 makes the title take all the room the add button leaves.
            header.addView(label(s(R.string.app_name), 22, Palette.textAccent(accent)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            header.addView(button(s(R.string.add_short), v -> show("add")));
            root.addView(header);
            LinearLayout tabs = box(LinearLayout.HORIZONTAL);
            String[] pages = {"calendar", "items", "settings"};
            int[] names = {R.string.calendar, R.string.items, R.string.settings};
            // The add page has no tab, so while the form is open no tab gets the accent colour.
            for (int i = 0; i < pages.length; i++) {
                String target = pages[i];
                Button tab = button(s(names[i]), v -> show(target));
                tab.setTextColor(target.equals(page) ? Palette.textAccent(accent) : LIGHT);
                tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            root.addView(tabs);
            // Any page value not matched here, including "calendar", draws the calendar.
            if ("items".equals(page)) items();
            else if ("settings".equals(page)) settings();
            else if ("add".equals(page)) addForm();
            else calendar();
        }
        // The scroll view gets height 0 with weight 1, so it fills what the banner, header and
        // tabs leave and only the page content scrolls.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        root.requestApplyInsets();
    }

    private void show(String target) { page = target; render(); }

    /** The banner stands only while an update is AVAILABLE. */
    private void showBanner() {
        // The release is read once into a local, so the null check and the version shown refer to
        // the same object.
        Updater.Release release = updater.release;
        boolean available = updater.state == Updater.State.AVAILABLE && release != null;
        banner.setVisibility(available ? View.VISIBLE : View.GONE);
        if (available) banner.setText(s(R.string.update_banner, release.version));
    }

    /**
     * done is a string resource to toast after a good save, or 0 for silence; the return value
     * tells callers whether the data reached the file.
     */
    private boolean persist(int done) {
        try {
            store.save();
            if (done != 0) toast(s(done));
            return true;
        } catch (Exception e) {
            toast(s(R.string.save_failed) + I18n.error(this, e));
            // The file keeps its old contents, so the lists go back to them.
            try { store = new Store(this); } catch (Exception ignored) { }
            // Redrawing after the reload makes the screen show the file's contents again rather
            // than the edit that failed.
            render();
            return false;
        }
    }

    // ---- Calendar ----

    private void calendar() {
        // Taken once so every cell, the day list and the today button agree on the date.
        LocalDate today = LocalDate.now();
        LinearLayout nav = box(LinearLayout.HORIZONTAL);
        // Stepping a first-of-month date by whole months keeps it on the first.
        nav.addView(button("‹", v -> { month = month.minusMonths(1); render(); }));
        TextView title = label(I18n.month(this, month), 20, DARK);
        title.setGravity(Gravity.CENTER);
        nav.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nav.addView(button("›", v -> { month = month.plusMonths(1); render(); }));
        nav.addView(button(s(R.string.today), v -> {
            selected = today; month = today.withDayOfMonth(1); render();
        }));
        content.addView(nav);
        CalendarGrid grid = new CalendarGrid(this);
        for (String weekday : I18n.weekdays(this)) {
            TextView head = label(weekday, 12, LIGHT);
            head.setGravity(Gravity.CENTER);
            grid.addView(head, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(24)));
        }
        // Monday first: blank cells fill the days before the first of the month.
        for (int i = 1; i < month.getDayOfWeek().getValue(); i++) grid.addView(new View(this));
        // Walks day by day until the month changes, giving one cell per day of the month.
        for (LocalDate day = month; day.getMonth() == month.getMonth(); day = day.plusDays(1))
            grid.addView(cell(day, today), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(84)));
        content.addView(grid);
        content.addView(label(s(R.string.legend), 12, LIGHT));
        // The selected day's list sits under the grid on the same page.
        day(today);
    }

    private View cell(LocalDate day, LocalDate today) {
        LinearLayout cell = box(LinearLayout.VERTICAL);
        cell.setPadding(dp(2), dp(2), dp(2), dp(2));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(6));
        // The selected day is filled with a light mix of the accent; today gets an accent outline,
        // so a day can show both.
        background.setColor(day.equals(selected) ? Palette.mix(accent, Color.WHITE, .7f) : Color.TRANSPARENT);
        if (day.equals(today)) background.setStroke(dp(1), accent);
        cell.setBackground(background);
        LinearLayout top = box(LinearLayout.HORIZONTAL);
        TextView number = label(String.valueOf(day.getDayOfMonth()), 13, DARK);
        number.setPadding(0, 0, 0, 0);
        if (day.equals(today)) number.setTypeface(Typeface.DEFAULT_BOLD);
        top.addView(number);
        // The badge is red on days Holidays.isWork reports, otherwise in the accent text colour.
        TextView badge = label(I18n.badge(this, day), 9, Holidays.isWork(day) ? RED : Palette.textAccent(accent));
        badge.setPadding(dp(2), 0, 0, 0);
        top.addView(badge);
        cell.addView(top);
        CalendarLabels.Label lunar = CalendarLabels.at(this, day);
        TextView text = label(lunar.text, 9, lunar.special ? Palette.textAccent(accent) : LIGHT);
        text.setPadding(0, 0, 0, 0);
        text.setSingleLine(true);
        cell.addView(text);
        List<Model.Item> shown = new ArrayList<>();
        List<String> states = new ArrayList<>();
        // Only unarchived items whose state for this day is an occurrence are shown in the cell;
        // the two lists stay parallel by index.
        for (Model.Item item : store.items) {
            String state = Model.state(item, day, today);
            if (!item.archived && Model.isOccurrence(state)) { shown.add(item); states.add(state); }
        }
        // Three lines fit a cell; with more, the third says how many are left.
        int lines = shown.size() > 3 ? 2 : shown.size();
        for (int i = 0; i < lines; i++) {
            String state = states.get(i);
            CalendarItemText line = new CalendarItemText(this);
            line.setText(shown.get(i).name);
            line.setTextSize(CalendarItemText.NAME_SIZE_SP);
            line.setTextColor(DARK);
            // The mark is sized from the line's text size in pixels, so it scales with the name
            // beside it.
            line.setStatus(new CalendarMark(Model.symbol(state), markColor(state), Math.round(line.getTextSize())));
            cell.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(15)));
        }
        if (shown.size() > lines) cell.addView(label(s(R.string.more_items, shown.size() - lines), 9, LIGHT));
        // Selecting a day only redraws; month is left as it is.
        cell.setOnClickListener(v -> { selected = day; render(); });
        return cell;
    }

    private int markColor(String state) {
        // Missed and overdue states are red, unknown is grey, and every other state uses the
        // accent text colour.
        return Model.MISSED.equals(state) || "overdue".equals(state) ? RED
                : "unknown".equals(state) ? LIGHT : Palette.textAccent(accent);
    }

    /** The selected day: its items with their status, occurrences first; a tap records. */
    private void day(LocalDate today) {
        // Heading: full date, the detail of the calendar label, and the holiday name when I18n
        // returns a non-empty one.
        CalendarLabels.Label lunar = CalendarLabels.at(this, selected);
        String holiday = I18n.holiday(this, selected);
        content.addView(label(I18n.fullDate(this, selected) + " · " + lunar.detail
                + (holiday.isEmpty() ? "" : " · " + holiday), 16, DARK));
        List<Model.Item> items = new ArrayList<>();
        Map<Model.Item, String> states = new HashMap<>();
        for (Model.Item item : store.items)
            if (!item.archived) { items.add(item); states.put(item, Model.state(item, selected, today)); }
        // The sort key is false for occurrences, and false sorts before true, so occurrences come
        // first; List.sort is stable, so store order holds within each group.
        items.sort(Comparator.comparing(item -> !Model.isOccurrence(states.get(item))));
        // Because occurrences sort first, checking only the first item tells whether any item
        // falls on this day; empty_start is used when the store has no items at all, archived ones
        // included.
        if (items.isEmpty() || !Model.isOccurrence(states.get(items.get(0))))
            content.addView(label(s(store.items.isEmpty() ? R.string.empty_start : R.string.empty_day), 13, LIGHT));
        for (Model.Item item : items) {
            String state = states.get(item);
            LinearLayout row = box(LinearLayout.HORIZONTAL);
            row.setPadding(dp(4), dp(6), dp(4), dp(6));
            row.addView(label(item.name, 15, Model.isOccurrence(state) ? DARK : LIGHT), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(label(I18n.translate(this, Model.label(state)), 13, markColor(state)));
            // Copied to a local so the tap records the day this list was drawn for, not whatever
            // selected holds later.
            LocalDate day = selected;
            row.setOnClickListener(v -> record(item, day, today));
            content.addView(row);
        }
    }

    /**
     * Builds parallel lists of option labels and actions per kind, then shows them in one dialog
     * where the tapped index runs the matching action.
     */
    private void record(Model.Item item, LocalDate day, LocalDate today) {
        Model.Entry entry = Model.entry(item, day);
        List<String> options = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (Model.SUPPLEMENT.equals(item.kind)) {
            Model.Phase phase = Model.phase(item, day);
            // A supplement day outside the schedule can only be recorded when an entry already
            // exists, so such an entry can still be changed or undone.
            if (entry == null && !phase.scheduled) { toast(s(R.string.no_dose)); return; }
            options.add(s(R.string.taken));
            // A dose counts as taken on the day itself, so completedOn is that day.
            actions.add(() -> record(item, day, Model.DONE, false, day));
            if (entry != null && Model.MISSED.equals(entry.status)) {
                // A recorded miss toggles whether it pushes the cycle back.
                options.add(s(entry.extend ? R.string.extend_toggle : R.string.fixed_toggle));
                // Keeps the status MISSED and flips only the extend flag.
                actions.add(() -> record(item, day, Model.MISSED, !entry.extend, null));
            } else {
                options.add(s(R.string.not_taken) + " · " + s(R.string.missed_default,
                        s(phase.defaultExtend ? R.string.extend : R.string.no_extend)));
                // A new miss takes the phase's default for pushing the cycle back, and the option
                // text names that default.
                actions.add(() -> record(item, day, Model.MISSED, phase.defaultExtend, null));
            }
        } else if (Model.TASK.equals(item.kind)) {
            // A task without an entry can only be recorded on the date Model.taskDate gives for
            // that day.
            if (entry == null && !day.equals(Model.taskDate(item, day))) { toast(s(R.string.use_due_date)); return; }
            options.add(s(R.string.done_today));
            // The first option records completion as today; only for a past day is a second one
            // offered that records it on that day.
            actions.add(() -> record(item, day, Model.DONE, false, today));
            if (day.isBefore(today)) {
                options.add(s(R.string.done_that_day));
                actions.add(() -> record(item, day, Model.DONE, false, day));
            }
        } else {
            // Logs cannot be written ahead of today, though past days can.
            if (day.isAfter(today)) { toast(s(R.string.no_future_log)); return; }
            options.add(s(R.string.log_once));
            actions.add(() -> record(item, day, Model.DONE, false, day));
        }
        // A null status with no completion date undoes the existing entry.
        if (entry != null) {
            options.add(s(R.string.undo));
            actions.add(() -> record(item, day, null, false, null));
        }
        choose(item.name + " · " + I18n.fullDate(this, day), options.toArray(new String[0]),
                which -> actions.get(which).run());
    }

    private void record(Model.Item item, LocalDate day, String status, boolean extend, LocalDate completedOn) {
        // Model.record changes the item in memory; persist then saves it with no toast.
        Model.record(item, day, status, extend, completedOn);
        persist(0);
    }

    // ---- Add ----

    private EditText field(LinearLayout parent, String name, String value, int type) {
        // The label goes above the field inside the given parent, and the field is returned so the
        // add handler can read it.
        parent.addView(label(name, 14, DARK));
        EditText field = new EditText(this);
        field.setText(value);
        field.setInputType(type);
        parent.addView(field);
        return field;
    }

    private int number(EditText field, int min, int max) {
        // parseInt throws on blank or non-numeric text, and an out-of-range value throws with the
        // allowed range; for example "0" with min 1 and max 3660 fails. The add handler catches
        // both.
        int value = Integer.parseInt(field.getText().toString().trim());
        if (value < min || value > max) throw new IllegalArgumentException(s(R.string.number_range, min, max));
        return value;
    }

    /** A button that flips between days and calendar months. */
    private Button unit(String[] unit) {
        // The one-element array is a cell the add handler reads later; any value other than
        // "months" shows as days, and a tap flips it.
        Button button = button("", null);
        Runnable show = () -> button.setText(s("months".equals(unit[0]) ? R.string.months_unit : R.string.days_unit));
        show.run();
        button.setOnClickListener(v -> { unit[0] = "months".equals(unit[0]) ? "days" : "months"; show.run(); });
        return button;
    }

    private void addForm() {
        // Fresh Item and Rule objects supply the default values prefilled into the fields.
        Model.Item itemDefaults = new Model.Item();
        Model.Rule defaults = new Model.Rule();
        // One-element arrays let the click lambdas below change choices that the add handler
        // reads.
        String[] kind = {Model.SUPPLEMENT}, category = {""}, onUnit = {defaults.onUnit}, offUnit = {defaults.offUnit};
        int numbers = InputType.TYPE_CLASS_NUMBER, date = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
        content.addView(label(s(R.string.choose_kind), 14, DARK));
        RadioGroup kinds = new RadioGroup(this);
        content.addView(kinds);
        EditText names = field(content, s(R.string.names_label), "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        content.addView(label(s(R.string.batch_help), 12, LIGHT));
        Button categoryButton = button(s(R.string.category) + " · " + s(R.string.uncategorized), null);
        categoryButton.setOnClickListener(v -> {
            List<String> options = new ArrayList<>(store.categories);
            options.add(0, s(R.string.uncategorized));
            choose(s(R.string.category), options.toArray(new String[0]), which -> {
                // Position 0 is the uncategorised entry, stored as the empty string; other
                // positions are existing category names.
                category[0] = which == 0 ? "" : options.get(which);
                categoryButton.setText(s(R.string.category) + " · " + options.get(which));
            });
        });
        content.addView(categoryButton);

        // Supplement and task fields live in separate boxes, which the kind buttons show or hide
        // along with the log note.
        LinearLayout supplement = box(LinearLayout.VERTICAL), task = box(LinearLayout.VERTICAL);
        EditText start = field(supplement, s(R.string.first_start), defaults.start.toString(), date);
        EditText on = field(supplement, s(R.string.on_duration), String.valueOf(defaults.on), numbers);
        supplement.addView(unit(onUnit));
        EditText off = field(supplement, s(R.string.off_duration), String.valueOf(defaults.off), numbers);
        supplement.addView(unit(offUnit));
        EditText every = field(supplement, s(R.string.interval_label), String.valueOf(defaults.every), numbers);
        CheckBox loop = new CheckBox(this), extend = new CheckBox(this);
        loop.setText(s(R.string.loop_cycle)); loop.setChecked(defaults.loop); supplement.addView(loop);
        extend.setText(s(R.string.extend_default)); extend.setChecked(defaults.extend); supplement.addView(extend);
        EditText due = field(task, s(R.string.due_label), itemDefaults.due.toString(), date);
        EditText repeat = field(task, s(R.string.repeat_label), String.valueOf(itemDefaults.repeatDays), numbers);
        CheckBox fromCompletion = new CheckBox(this), keepOverdue = new CheckBox(this);
        fromCompletion.setText(s(R.string.from_completion)); fromCompletion.setChecked(itemDefaults.fromCompletion); task.addView(fromCompletion);
        keepOverdue.setText(s(R.string.keep_overdue)); keepOverdue.setChecked(itemDefaults.keepOverdue); task.addView(keepOverdue);
        TextView log = label(s(R.string.log_explain), 13, LIGHT);
        content.addView(supplement); content.addView(task); content.addView(log);

        String[] kindNames = {Model.SUPPLEMENT, Model.TASK, Model.LOG};
        int[] kindLabels = {R.string.kind_supplement, R.string.kind_task, R.string.kind_log};
        int[] examples = {R.string.supplement_examples, R.string.task_examples, R.string.log_examples};
        // Each button sets the kind, the examples hint, and shows only the box at its own index.
        for (int i = 0; i < kindNames.length; i++) {
            RadioButton choice = new RadioButton(this);
            choice.setText(s(kindLabels[i]));
            int index = i;
            choice.setOnClickListener(v -> {
                kind[0] = kindNames[index];
                names.setHint(s(examples[index]));
                supplement.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
                task.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
                log.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
            });
            kinds.addView(choice);
        }
        // Clicking the first choice sets the starting state: supplement chosen, its hint set, and
        // the task box and log note hidden.
        kinds.getChildAt(0).performClick();

        LinearLayout actions = box(LinearLayout.HORIZONTAL);
        actions.addView(button(s(R.string.cancel), v -> show("calendar")));
        actions.addView(button(s(R.string.add), v -> {
            // Every field is parsed before the store is touched, so any bad input ends in the
            // catch with nothing added.
            try {
                Model.Item template = new Model.Item();
                template.kind = kind[0];
                template.category = category[0];
                List<String> list = Batch.names(names.getText().toString());
                // Logs need nothing beyond name and category, so neither branch runs for them.
                if (Model.TASK.equals(kind[0])) {
                    template.due = Store.date(due.getText().toString().trim());
                    template.repeatDays = number(repeat, 0, 3660);
                    template.fromCompletion = fromCompletion.isChecked();
                    template.keepOverdue = keepOverdue.isChecked();
                } else if (Model.SUPPLEMENT.equals(kind[0])) {
                    Model.Rule rule = new Model.Rule();
                    rule.start = Store.date(start.getText().toString().trim());
                    rule.on = number(on, 1, 3660);
                    rule.onUnit = onUnit[0];
                    rule.off = number(off, 0, 3660);
                    rule.offUnit = offUnit[0];
                    rule.every = number(every, 1, 366);
                    rule.loop = loop.isChecked();
                    rule.extend = extend.isChecked();
                    template.rules.add(rule);
                }
                List<Model.Item> created = Batch.create(template, list);
                store.items.addAll(created);
                // The page is switched before saving, so any redraw, including persist's reload
                // after a failed save, shows the calendar; after a failed save the new items are
                // gone with the reload.
                page = "calendar";
                // The toast reports how many items Batch.create returned.
                if (persist(0)) toast(s(R.string.added_items, created.size()));
            } catch (Exception e) {
                toast(s(R.string.check_input) + I18n.error(this, e));
            }
        }));
        content.addView(actions);
    }

    // ---- Items and categories ----

    private void items() {
        LocalDate today = LocalDate.now();
        LinearLayout bar = box(LinearLayout.HORIZONTAL);
        // Options run all, uncategorised, then each stored category; filter maps positions 0 and 1
        // to null and "" and anything else to the name.
        List<String> options = new ArrayList<>(store.categories);
        options.add(0, s(R.string.all_categories));
        options.add(1, s(R.string.uncategorized));
        String current = filter == null ? options.get(0) : filter.isEmpty() ? options.get(1) : filter;
        bar.addView(button(s(R.string.category) + " · " + current, v -> choose(s(R.string.category),
                options.toArray(new String[0]), which -> {
                    filter = which == 0 ? null : which == 1 ? "" : options.get(which);
                    render();
                })), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(button(s(R.string.manage_categories), v -> categories()));
        content.addView(bar);
        // The empty message depends only on the whole store, so a filter that hides every item
        // shows a blank list.
        if (store.items.isEmpty()) content.addView(label(s(R.string.empty_items), 14, LIGHT));
        for (Model.Item item : store.items) {
            // With filter "" only items whose category is the empty string remain.
            if (filter != null && !filter.equals(item.category)) continue;
            LinearLayout body = box(LinearLayout.VERTICAL);
            body.setPadding(dp(14), dp(8), dp(14), dp(8));
            body.addView(label(item.name + (item.archived ? s(R.string.archived_suffix) : ""), 16, DARK));
            body.addView(label(next(item, today), 13, LIGHT));
            // Swiping the row reveals the delete action, which asks for confirmation before
            // anything is removed.
            SwipeDeleteRow row = new SwipeDeleteRow(this, body, s(R.string.delete_item), () -> delete(item));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(8);
            content.addView(row, params);
        }
    }

    /** What is next: a supplement's cycle, a task's date or a log's last time. */
    private String next(Model.Item item, LocalDate today) {
        if (Model.SUPPLEMENT.equals(item.kind)) {
            // Before its first rule starts, the first cycle is shown.
            Model.Rule rule = Model.ruleAt(item, today);
            // With no rule in force today, the rule with the earliest start is used.
            if (rule == null) rule = Collections.min(item.rules, Comparator.comparing(r -> r.start));
            // The phase is taken at the rule's start when that lies ahead, so the summary previews
            // the first cycle.
            Model.Phase phase = Model.phase(item, today.isBefore(rule.start) ? rule.start : today);
            // phase.end is shown minus one day, so it is the last day of the cycle; an end of the
            // 10th shows the 9th.
            return s(R.string.cycle_summary, I18n.duration(this, rule.on, rule.onUnit),
                    I18n.duration(this, rule.off, rule.offUnit), rule.every)
                    + "\n" + s(R.string.cycle_until, I18n.date(this, phase.end.minusDays(1))) + " · "
                    + (phase.nextStart == null ? s(R.string.no_next_cycle) : s(R.string.next_cycle, I18n.date(this, phase.nextStart)));
        }
        if (Model.TASK.equals(item.kind))
            return s(R.string.due_date, I18n.date(this, Model.taskDate(item, today))) + " · "
                    + (item.repeatDays > 0 ? s(R.string.repeat_days, item.repeatDays) : s(R.string.no_repeat));
        // For logs, the last record up to today and its age in days; last done on the 1st with
        // today the 4th shows 3 days.
        LocalDate last = Model.lastDone(item, today);
        return last == null ? s(R.string.no_records)
                : s(R.string.last_done, I18n.date(this, last), ChronoUnit.DAYS.between(last, today));
    }

    private void delete(Model.Item item) {
        new AlertDialog.Builder(this).setTitle(s(R.string.delete_item_title, item.name))
                .setMessage(s(R.string.delete_item_explain))
                .setNegativeButton(s(R.string.cancel), null)
                .setPositiveButton(s(R.string.delete_item), (d, w) -> {
                    // Removes every item with this id rather than the object itself, then saves
                    // with a toast.
                    store.items.removeIf(other -> other.id.equals(item.id));
                    persist(R.string.item_deleted);
                }).show();
    }

    private void categories() {
        // Names are copied before the dialog, so indices stay tied to the list as it was when
        // shown.
        List<String> names = new ArrayList<>(store.categories);
        List<String> options = new ArrayList<>(names);
        options.add(s(R.string.new_category));
        choose(s(R.string.manage_categories), options.toArray(new String[0]), which -> {
            // The extra last option, at index names.size(), creates a new category instead of
            // choosing one.
            if (which == names.size()) {
                askCategory(s(R.string.new_category), "", name -> { store.categories.add(name); persist(0); });
                return;
            }
            String name = names.get(which);
            choose(name, new String[]{s(R.string.rename_category), s(R.string.delete_category)}, action -> {
                if (action == 0) askCategory(s(R.string.rename_category), name, after -> {
                    store.renameCategory(name, after);
                    // A filter on the renamed category follows the new name; a deleted one falls
                    // back to showing all.
                    if (name.equals(filter)) filter = after;
                    persist(0);
                });
                else new AlertDialog.Builder(this).setTitle(s(R.string.delete_category) + " · " + name)
                        .setMessage(s(R.string.delete_category_help))
                        .setNegativeButton(s(R.string.cancel), null)
                        .setPositiveButton(s(R.string.delete_category), (d, w) -> {
                            store.removeCategory(name);
                            if (name.equals(filter)) filter = null;
                            persist(0);
                        }).show();
            });
        });
    }

    /**
     * Shows an input dialog and passes the trimmed name on only when it is non-empty and not
     * already a category.
     */
    private void askCategory(String title, String value, Consumer<String> done) {
        EditText input = new EditText(this);
        input.setText(value);
        input.setHint(s(R.string.category_examples));
        // A stored category is at most 30 characters; Store.decode refuses longer ones.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        new AlertDialog.Builder(this).setTitle(title).setView(input)
                .setNegativeButton(s(R.string.cancel), null)
                .setPositiveButton(s(R.string.save), (d, w) -> {
                    String name = input.getText().toString().trim();
                    // contains is an exact match, so renaming a category to its own name is
                    // rejected too.
                    if (name.isEmpty() || store.categories.contains(name)) toast(s(R.string.category_invalid));
                    else done.accept(name);
                }).show();
    }

    // ---- Settings ----

    private void section(String title) {
        TextView v = label(title, 17, Palette.textAccent(accent));
        v.setPadding(0, dp(16), 0, dp(4));
        content.addView(v);
    }

    private void settings() {
        // Read once per render; the reminder buttons use the hour and minute read here.
        SharedPreferences prefs = prefs();
        section(s(R.string.language));
        content.addView(button(I18n.languageName(this), v -> {
            String[] names = new String[LANGUAGES.length];
            for (int i = 0; i < names.length; i++) names[i] = I18n.languageName(this, LANGUAGES[i]);
            // Each language name is made through I18n for its code, in LANGUAGES order, and the
            // chosen code goes to I18n.set.
            choose(s(R.string.language), names, which -> I18n.set(this, LANGUAGES[which]));
        }));

        section(s(R.string.appearance));
        content.addView(label(s(R.string.color_help), 13, LIGHT));
        content.addView(button(s(R.string.page_color), v -> chooseColor("accent")));
        content.addView(button(s(R.string.widget_color), v -> chooseColor("widgetAccent")));

        section(s(R.string.daily_reminder));
        // Without a saved time the reminder reads 20:00.
        int hour = prefs.getInt("hour", 20), minute = prefs.getInt("minute", 0);
        content.addView(label(prefs.getBoolean("remind", false)
                ? s(R.string.reminder_time, hour, minute) : s(R.string.disabled), 15, DARK));
        LinearLayout reminder = box(LinearLayout.HORIZONTAL);
        // The picker opens at the saved time in 24-hour mode and turns the reminder on with the
        // picked time.
        reminder.addView(button(s(R.string.set_time), v -> new TimePickerDialog(this,
                (picker, h, m) -> remind(true, h, m), hour, minute, true).show()));
        // Turning off keeps the saved time, so setting it again starts from there.
        reminder.addView(button(s(R.string.disable_reminder), v -> remind(false, hour, minute)));
        content.addView(reminder);
        content.addView(label(s(R.string.battery_help), 12, LIGHT));

        section(s(R.string.local_data));
        content.addView(label(s(R.string.backup_help), 13, LIGHT));
        LinearLayout backup = box(LinearLayout.HORIZONTAL);
        // The suggested name ends with the ISO date from LocalDate.toString, such as 2024-05-01,
        // then .json.
        backup.addView(button(s(R.string.export_backup), v -> startActivityForResult(
                new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, s(R.string.backup_prefix) + LocalDate.now() + ".json"), EXPORT)));
        // Import accepts any file type; the contents are checked later when decoded.
        backup.addView(button(s(R.string.import_backup), v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT)));
        content.addView(backup);

        section(s(R.string.widgets));
        content.addView(label(s(R.string.widget_help), 13, LIGHT));
        content.addView(button(s(R.string.add_widget), v -> {
            AppWidgetManager widgets = AppWidgetManager.getInstance(this);
            // Falls back to the manual-steps toast when the launcher cannot pin widgets or refuses
            // the request.
            if (!widgets.isRequestPinAppWidgetSupported()
                    || !widgets.requestPinAppWidget(new ComponentName(this, TodayWidget.class), null, null))
                toast(s(R.string.widget_manual));
        }));

        section(s(R.string.holidays_title));
        content.addView(label(s(R.string.holidays_help), 13, LIGHT));
        // Warns in red when Holidays has no data for the current year.
        int year = LocalDate.now().getYear();
        if (!Holidays.supported(year)) content.addView(label(s(R.string.holidays_unavailable, year), 13, RED));
        content.addView(button(s(R.string.official_holidays), v -> {
            // Opening Holidays.SOURCE needs an app that handles ACTION_VIEW; without one only a
            // toast is shown.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Holidays.SOURCE))); }
            catch (ActivityNotFoundException e) { toast(s(R.string.browser_missing)); }
        }));

        section(s(R.string.app_update));
        content.addView(label(s(R.string.app_version, BuildConfig.VERSION_NAME), 13, LIGHT));
        content.addView(button(s(R.string.check_update), v -> startActivity(new Intent(this, UpdateActivity.class))));
    }

    private void chooseColor(String key) {
        // Names are listed in the same order as Palette.MORANDI, so the chosen index picks the
        // matching colour.
        int[] names = {R.string.moss, R.string.blue, R.string.purple, R.string.rose, R.string.apricot, R.string.graphite};
        String[] options = new String[names.length];
        for (int i = 0; i < names.length; i++) options[i] = s(names[i]);
        choose(s(R.string.choose_color), options, which -> {
            // Widgets are refreshed and the screen redrawn after the colour is saved under the
            // given key.
            prefs().edit().putInt(key, Palette.MORANDI[which]).apply();
            TodayWidget.updateAll(this);
            render();
        });
    }

    private void remind(boolean on, int hour, int minute) {
        // The preferences are written before RefreshReceiver.schedule runs; apply updates the
        // in-memory values at once.
        prefs().edit().putBoolean("remind", on).putInt("hour", hour).putInt("minute", minute).apply();
        RefreshReceiver.schedule(this);
        // Notification permission is asked only when turning the reminder on, and only on Android
        // 13 or later where it is granted at runtime.
        if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 3);
        render();
    }

    // ---- Backup ----

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled pickers, results without a document and a store that failed to load are all
        // ignored.
        if (result != RESULT_OK || data == null || data.getData() == null || store == null) return;
        if (request == EXPORT) {
            // Mode "wt" truncates the chosen file, so a shorter backup leaves none of an older
            // file's bytes behind.
            try (OutputStream out = getContentResolver().openOutputStream(data.getData(), "wt")) {
                out.write(store.encode().getBytes(StandardCharsets.UTF_8));
                toast(s(R.string.backup_exported));
            } catch (Exception e) { toast(s(R.string.file_write_error)); }
        } else if (request == IMPORT) importBackup(data.getData());
    }

    private void importBackup(Uri uri) {
        String source;
        try (InputStream in = getContentResolver().openInputStream(uri);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Reads in 8 KiB chunks and stops before any chunk would take the total past 10 MiB
            // (10,485,760 bytes); with 10,485,000 bytes held, the next 8192 would reach 10,493,192
            // and abort.
            byte[] buffer = new byte[8192]; int read;
            while ((read = in.read(buffer)) != -1) {
                if (out.size() + read > 10 * 1024 * 1024) { toast(s(R.string.backup_too_large)); return; }
                out.write(buffer, 0, read);
            }
            source = out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) { toast(s(R.string.file_read_error)); return; }
        List<Model.Item> items;
        List<String> categories;
        // Items and categories are both decoded before anything is merged, so a bad file changes
        // nothing.
        try {
            items = Store.decode(source);
            categories = Store.decodeCategories(source);
        } catch (Exception e) { toast(I18n.error(this, e)); return; }
        // The title counts every item in the file, including those that will be skipped as already
        // present.
        new AlertDialog.Builder(this).setTitle(s(R.string.import_count, items.size()))
                .setMessage(s(R.string.merge_help))
                .setNegativeButton(s(R.string.cancel), null)
                .setPositiveButton(s(R.string.merge), (d, w) -> {
                    // An item whose id is already here is skipped, never overwritten.
                    for (Model.Item item : items) if (store.find(item.id) == null) store.items.add(item);
                    // Categories already here are skipped, so merging the same file twice adds
                    // nothing new.
                    for (String name : categories) if (!store.categories.contains(name)) store.categories.add(name);
                    persist(R.string.backup_merged);
                }).show();
    }
}
