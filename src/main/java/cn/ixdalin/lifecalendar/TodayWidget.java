/*
 * Renders a home-screen widget that lists today's active items, with a check control on each row
 * and a summary of how many are done. Every rebuild path (updateAll, onUpdate and option changes)
 * reads the store once through activeItems and passes that list to the private build, which shows
 * an error summary when the list is null. Row taps return to onReceive as an ACTION_RECORD
 * broadcast, made from a per-widget template plus a per-row fill-in intent. onReceive either opens
 * the app or runs applyAction, which checks the tap against the stored entry before saving, and
 * then rebuilds every instance.
 */
package cn.ixdalin.lifecalendar;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Native daily home-screen widget. Status changes run in the provider; editing opens the app. */
public class TodayWidget extends AppWidgetProvider {

    /**
     * Broadcast action shared by the row template and recordIntent; onReceive handles LEGACY_DONE
     * the same way.
     */
    static final String ACTION_RECORD = "cn.ixdalin.lifecalendar.WIDGET_RECORD";
    private static final String LEGACY_DONE = "cn.ixdalin.lifecalendar.WIDGET_DONE";

    /** Rebuild every widget instance from today's stored data. */
    public static void updateAll(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        // Returns early when no instance is placed, so the store is not read.
        int[] ids = m.getAppWidgetIds(new ComponentName(c, TodayWidget.class));
        if (ids.length == 0) return;
        // The date and item list are computed once and shared by every instance in the loop, so
        // all widgets show the same day.
        LocalDate today = LocalDate.now();
        List<Model.Item> active = null;
        try {
            active = activeItems(c, today);
        } catch (Exception ignored) {
            // Provider failures must render an error state, never destabilise the launcher.
        }
        for (int id : ids) {
            m.updateAppWidget(id, build(c, id, today, active));
            // Older versions need this signal to reload the collection rows.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) m.notifyAppWidgetViewDataChanged(id, R.id.widget_rows);
        }
    }

    /**
     * Rebuilds each requested instance, then calls RefreshReceiver.schedule on every update batch.
     */
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) update(c, m, id);
        RefreshReceiver.schedule(c);
    }

    /**
     * A resize or option change rebuilds just that instance with fresh data.
     */
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle options) {
        update(c, m, id);
    }

    @Override public void onReceive(Context c, Intent intent) {
        // The base class still dispatches the standard widget broadcasts before the custom actions
        // are filtered.
        super.onReceive(c, intent);
        if (!ACTION_RECORD.equals(intent.getAction()) && !LEGACY_DONE.equals(intent.getAction())) return;
        // Row titles send a fill-in intent with only openHome set, so a title tap arrives here as
        // a record broadcast and becomes an app launch rather than a status change.
        if (intent.getBooleanExtra("openHome", false)) {
            c.startActivity(homeIntent(c));
            return;
        }
        try {
            applyAction(c, intent);
        } catch (Exception ex) {
            // A failed save is announced instead of silently displaying a false completion.
            Toast.makeText(c, I18n.s(c, R.string.save_failed), Toast.LENGTH_SHORT).show();
        } finally {
            // Runs after a save, after a silent early return and after a failed save, so the
            // widget always redraws from stored data and not from what the tapped control now
            // shows.
            updateAll(c);
        }
    }

    static void applyAction(Context c, Intent intent) throws Exception {
        // Throws when the date extra is missing or malformed; onReceive then shows the save-failed
        // toast.
        LocalDate day = LocalDate.parse(intent.getStringExtra("date"));
        if (!day.equals(LocalDate.now())) return;   // a yesterday widget must never change history

        Store store = new Store(c);
        Model.Item item = store.find(intent.getStringExtra("item"));
        // Unknown or archived items are ignored without saving.
        if (item == null || item.archived) return;

        Model.Entry old = Model.entry(item, day);
        // On Android 12 and later the compound button reports its new state in the checked extra,
        // which is used directly. Otherwise the done flag set by recordIntent counts only if the
        // stored status still matches the expected value captured when the row was drawn.
        boolean nativeCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && intent.hasExtra("android.widget.extra.CHECKED");
        String expected = intent.getStringExtra("expected");
        if (expected == null) expected = "";
        // Example: a row drawn with no entry carries expected "" and done true. A second tap
        // before the widget refreshes still carries "", but the entry is now "done", so it returns
        // here.
        if (!nativeCheck && !expected.equals(old == null ? "" : old.status)) return;
        boolean done = nativeCheck ? intent.getBooleanExtra("android.widget.extra.CHECKED", false)
                : intent.getBooleanExtra("done", true);
        // A stale or duplicate toggle cannot undo a newer state or complete an unavailable row.
        // Out-of-phase supplements and non-today dated tasks are read-only.
        if (!done && (old == null || !"done".equals(old.status))) return;
        if (done && old != null && "done".equals(old.status)) return;   // stale duplicate tap
        // Only a new completion is gated: a supplement must be scheduled today by its phase, and a
        // task must fall due today.
        if (done && old == null) {
            if ("supplement".equals(item.kind) && !Model.phase(item, day).scheduled) return;
            if ("task".equals(item.kind) && !day.equals(Model.taskDate(item, day))) return;
        }
        // Passes "done" with today as the last argument when completing, and null for both when
        // undoing.
        Model.record(item, day, !done ? null : "done", false, done ? day : null);
        store.save();
    }

    /**
     * Example: with no entry, expected is "" and done is true; with a "done" entry, expected is
     * "done" and done is false, so each tap flips the state. The data URI embeds all four values,
     * so intents for different items, days or states do not compare equal.
     */
    static Intent recordIntent(Context c, Model.Item item, LocalDate day) {
        Model.Entry entry = Model.entry(item, day);
        String expected = entry == null ? "" : entry.status;
        boolean done = !"done".equals(expected);
        return new Intent(c, TodayWidget.class).setAction(ACTION_RECORD)
                .setData(Uri.parse("life-calendar://record/" + item.id + "/" + day + "/"
                        + expected + "/" + done))
                .putExtra("item", item.id)
                .putExtra("date", day.toString())
                .putExtra("expected", expected)
                .putExtra("done", done);
    }

    /**
     * Wraps homeIntent under request code 0 with FLAG_UPDATE_CURRENT, so the title, root, summary
     * and empty view all resolve to one PendingIntent.
     */
    private static PendingIntent open(Context c, String item, LocalDate day) {
        return activityPending(c, 0, homeIntent(c), PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * On Android 15 and later the options bundle opts the creator in to background activity
     * starts; earlier versions pass null options.
     */
    private static PendingIntent activityPending(Context c, int code, Intent intent, int flags) {
        Bundle options = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The user's widget tap is a valid foreground-start exemption.
            ActivityOptions opts = ActivityOptions.makeBasic();
            opts.setPendingIntentCreatorBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            options = opts.toBundle();
        }
        return PendingIntent.getActivity(c, code, intent, flags, options);
    }

    static Intent homeIntent(Context c) {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one. NEW_TASK is needed because onReceive starts it from a non-activity context.
        return new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(Uri.parse("life-calendar://home"))
                .putExtra("openHome", true);
    }

    /**
     * Single-instance rebuild used by onUpdate and option changes; it reads the store itself
     * through the public build.
     */
    private static void update(Context c, AppWidgetManager m, int id) {
        m.updateAppWidget(id, build(c, id));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) m.notifyAppWidgetViewDataChanged(id, R.id.widget_rows);
    }

    static RemoteViews build(Context c, int widgetId) {
        LocalDate today = LocalDate.now();
        List<Model.Item> active = null;
        try {
            active = activeItems(c, today);
        } catch (Exception ignored) {
            // A corrupt store renders inside the widget instead of crashing the launcher.
        }
        return build(c, widgetId, today, active);
    }

    private static RemoteViews build(Context c, int widgetId, LocalDate today, List<Model.Item> active) {
        int accent = Palette.widgetAccent(c);
        // Fixed dark grey for primary text and light grey for secondary text, the same pair
        // itemView uses for row titles.
        int textDark = 0xFF29353E;
        int textLight = 0xFF747E86;
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_today);

        // Uniformly smaller calendar accessory keeps the widget unmistakably about *today*.
        CalendarLabels.Label label = CalendarLabels.at(c, today);
        // getValue runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes a seven-entry
        // weekday array from 0; Sunday reads index 6.
        String title = I18n.date(c, today) + " · "
                + I18n.weekdays(c)[today.getDayOfWeek().getValue() - 1];
        SpannableString shown = new SpannableString(title + (label.special ? " · " + label.text : ""));
        // Only the appended calendar label is shrunk to 85% and greyed. The spans start at
        // title.length(), so the date part keeps its full size.
        if (label.special) {
            shown.setSpan(new android.text.style.RelativeSizeSpan(0.85f), title.length(),
                    shown.length(), 0);
            shown.setSpan(new android.text.style.ForegroundColorSpan(textLight), title.length(),
                    shown.length(), 0);
        }
        v.setTextViewText(R.id.widget_title, shown);
        v.setTextColor(R.id.widget_title, textDark);
        v.setOnClickPendingIntent(R.id.widget_title, open(c, null, today));

        // The calm header/empty surface is also a direct app entry; the scrolling rows are the only
        // collection-intent hit target.
        for (int id : new int[]{R.id.widget_root, R.id.widget_summary, R.id.widget_empty}) {
            v.setOnClickPendingIntent(id, open(c, null, today));
        }

        // The add intent carries its own data URI, so its PendingIntent stays separate from the
        // home one even though both use request code 0.
        Intent add = new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setData(Uri.parse("life-calendar://add"))
                .putExtra("addFromWidget", true);
        v.setOnClickPendingIntent(R.id.widget_add, activityPending(c, 0, add,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        v.setTextColor(R.id.widget_add, Palette.textAccent(accent));
        v.setEmptyView(R.id.widget_rows, R.id.widget_empty);

        // The per-widget data URI, plus the widget id used as request code, keeps each instance's
        // template separate; each row's fill-in intent adds its extras to this template.
        Intent action = new Intent(c, TodayWidget.class).setAction(ACTION_RECORD)
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .setData(Uri.parse("life-calendar://widget-action/" + widgetId));
        // The template must be mutable on Android 12 and later so the system can merge fill-in
        // extras, including the checked state, into it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        v.setPendingIntentTemplate(R.id.widget_rows,
                PendingIntent.getBroadcast(c, widgetId, action, flags));

        try {
            // A null list means activeItems failed. Throwing jumps to the error summary below,
            // while the click wiring above stays in place.
            if (active == null) throw new IllegalStateException("Widget data unavailable");
            int done = 0;
            for (Model.Item item : active) {
                // Counts items whose state for today is "done", for use in the summary.
                if ("done".equals(Model.state(item, today, today))) done++;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ takes the rows inline; older versions use the list service.
                RemoteViews.RemoteCollectionItems.Builder b = new RemoteViews.RemoteCollectionItems.Builder()
                        .setHasStableIds(true)
                        .setViewTypeCount(1);
                for (Model.Item item : active) {
                    // stableId gives an item the same row id on every rebuild, which
                    // setHasStableIds relies on.
                    b.addItem(stableId(item.id), itemView(c, item, today, null));
                }
                v.setRemoteAdapter(R.id.widget_rows, b.build());
            } else {
                // Older versions get their rows from WidgetListService; the widget-specific data
                // URI keeps the service intent distinct per instance.
                Intent remote = new Intent(c, WidgetListService.class)
                        .setData(Uri.parse("life-calendar://widget-list/" + widgetId));
                remote.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                v.setRemoteAdapter(R.id.widget_rows, remote);
            }
            // Example: three active items with one done picks widget_scroll_summary with arguments
            // 3 and 1. Two items pick widget_summary, and no items pick the short empty text.
            v.setTextViewText(R.id.widget_summary, active.isEmpty()
                    ? I18n.s(c, R.string.widget_empty_short)
                    : I18n.s(c, active.size() > 2
                            ? R.string.widget_scroll_summary : R.string.widget_summary,
                            active.size(), done));
        } catch (Exception ignored) {
            v.setTextViewText(R.id.widget_summary, I18n.s(c, R.string.widget_error));
        }
        v.setTextColor(R.id.widget_summary, textLight);
        return v;
    }

    /**
     * Collects the non-archived items for today's list: every log item, and other kinds only when
     * their state for today counts as an occurrence. Store exceptions propagate to the callers,
     * which render the error state.
     */
    static List<Model.Item> activeItems(Context c, LocalDate today) throws Exception {
        List<Model.Item> active = new ArrayList<>();
        for (Model.Item item : new Store(c).items) {
            if (item.archived) continue;
            String state = Model.state(item, today, today);
            if ("log".equals(item.kind) || Model.isOccurrence(state)) active.add(item);
        }
        return active;
    }

    /** Build one collection row; before Android 12 the check marks are drawn as bitmaps. */
    static RemoteViews itemView(Context c, Model.Item item, LocalDate today) {
        int accent = Palette.widgetAccent(c);
        // Prepares the three marks in the order the private itemView indexes them: open, done,
        // missed. Android 12 and later needs none because it uses a native compound button.
        Bitmap[] marks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? null : new Bitmap[]{
                checkbox(c, accent, false, false),
                checkbox(c, accent, true, false),
                checkbox(c, accent, false, true)};
        return itemView(c, item, today, marks);
    }

    static long stableId(String itemId) {
        // FNV-1a (64-bit): deterministic across process lifetimes.
        long h = 0xcbf29ce484222325L;
        // Long multiplication wraps on overflow, so an id of any length still yields a value.
        for (char ch : itemId.toCharArray()) {
            h ^= ch;
            h *= 0x100000001b3L;
        }
        return h;
    }

    private static RemoteViews itemView(Context c, Model.Item item, LocalDate today, Bitmap[] marks) {
        // A done row greys its title and switches the accessibility description to the uncheck
        // string.
        boolean done = "done".equals(Model.state(item, today, today));
        int accent = Palette.widgetAccent(c);
        RemoteViews row = new RemoteViews(c.getPackageName(), R.layout.widget_row);
        row.setTextViewText(R.id.row_title, item.name);
        row.setTextColor(R.id.row_title, done ? 0xFF747E86 : 0xFF29353E);
        row.setContentDescription(R.id.row_done, I18n.s(c,
                done ? R.string.widget_uncheck : R.string.widget_check, item.name));
        Intent record = recordIntent(c, item, today);
        // The fill-in intent carries only the action and extras; the template supplies the rest.
        record.setComponent(null);
        record.setData(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The tint uses the accent for both checked and unchecked states. The check-change
            // response delivers the record intent with the new checked extra added.
            row.setCompoundButtonChecked(R.id.row_done, done);
            row.setColorStateList(R.id.row_done, "setButtonTintList",
                    new ColorStateList(new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[]{}
                    }, new int[]{accent, accent}));
            row.setOnCheckedChangeResponse(R.id.row_done,
                    RemoteViews.RemoteResponse.fromFillInIntent(record));
        } else {
            // Index 1 for done, 2 for missed and 0 otherwise, matching the order in which the
            // public itemView builds marks.
            int bitmap = done ? 1 : ("missed".equals(Model.state(item, today, today)) ? 2 : 0);
            row.setImageViewBitmap(R.id.row_done, marks[bitmap]);
            row.setOnClickFillInIntent(R.id.row_done, record);
        }
        // Title taps send only openHome through the template, so onReceive launches the app.
        row.setOnClickFillInIntent(R.id.row_title, new Intent().putExtra("openHome", true));
        return row;
    }

    /**
     * Draws the 20 dp mark used on pre-12 rows. Example at density 2.0: the size is 40 px, the
     * circle radius is 20 − 4 = 16 px and the stroke is 2.4 px. Done is a filled circle with a
     * tick in the on-accent colour, missed is an outline with an accent cross, and open is the
     * outline alone.
     */
    private static Bitmap checkbox(Context c, int accent, boolean done, boolean missed) {
        float density = c.getResources().getDisplayMetrics().density;
        int size = Math.round(20f * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(accent);
        p.setStyle(done ? android.graphics.Paint.Style.FILL : android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(1.2f * density);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 2f * density, p);
        // Round caps and joins apply to the tick and cross strokes drawn next.
        p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        p.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        if (done) {
            p.setColor(Palette.onAccent(accent));
            p.setStyle(android.graphics.Paint.Style.STROKE);
            p.setStrokeWidth(1.8f * density);
            android.graphics.Path tick = new android.graphics.Path();
            tick.moveTo(size * 0.28f, size * 0.51f);
            tick.lineTo(size * 0.44f, size * 0.66f);
            tick.lineTo(size * 0.72f, size * 0.35f);
            canvas.drawPath(tick, p);
        } else if (missed) {
            canvas.drawLine(size * 0.35f, size * 0.35f, size * 0.65f, size * 0.65f, p);
            canvas.drawLine(size * 0.65f, size * 0.35f, size * 0.35f, size * 0.65f, p);
        }
        return bitmap;
    }
}
