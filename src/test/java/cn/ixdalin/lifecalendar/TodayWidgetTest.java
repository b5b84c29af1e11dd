/*
 * Drives the today widget against the real Store under Robolectric: rendering the summary and
 * rows, recording from a row check, the list service and action activity that serve the same rows,
 * the guards in applyAction, and the alarms and reminder notification of RefreshReceiver. Items
 * are saved through Host with the real current date, and each check reads the outcome back from a
 * fresh Store rather than from the in-memory item. Broadcasts are handled only once the main
 * looper is idled, so every sendBroadcast here is followed by idle() before its assertion.
 */
package cn.ixdalin.lifecalendar;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static cn.ixdalin.lifecalendar.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The today widget, its list service and action activity, and the midnight refresh and reminder. */
@RunWith(RobolectricTestRunner.class)
public class TodayWidgetTest {
    /**
     * The real date is used because the widget and its actions work on the current day.
     */
    private final LocalDate today = LocalDate.now();

    /**
     * Returns today's entry of the stored copy, or null when none is recorded.
     */
    private Model.Entry recorded(Model.Item item) throws Exception { return Model.entry(Host.store().find(item.id), today); }

    @Test public void rendersTodaysItemAndItsCheckRecordsIt() throws Exception {
        Model.Item item = Host.save(Host.item(Model.SUPPLEMENT, "Vitamin", today));
        // Creating the widget through the shadow manager runs its update, so the summary is
        // already formatted with 1 and 0 for the single saved item.
        int id = shadowOf(AppWidgetManager.getInstance(app())).createWidget(TodayWidget.class, R.layout.widget_today);
        View widget = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
        assertEquals(I18n.s(app(), R.string.widget_summary, 1, 0), ((TextView) widget.findViewById(R.id.widget_summary)).getText().toString());
        // Collection rows apply only inside a widget host.
        ListView rows = TodayWidget.build(app(), id).apply(app(), new AppWidgetHostView(app())).findViewById(R.id.widget_rows);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Vitamin", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        // EXTRA_CHECKED true mimics the row's checkbox being ticked.
        app().sendBroadcast(TodayWidget.recordIntent(app(), item, today).putExtra(RemoteViews.EXTRA_CHECKED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(today, recorded(item).completedOn);
    }

    @Test public void theListServiceAndTheActionActivityServeTheSameRows() throws Exception {
        Model.Item item = Host.save(Host.item(Model.TASK, "Cat food", today));
        // The factory is refreshed first, as a widget host would do, and then reports the one
        // saved task under its stableId.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetListService.class).onGetViewFactory(new Intent());
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        assertEquals(TodayWidget.stableId(item.id), factory.getItemId(0));
        // The same record intent aimed at the activity records the task, and the activity is
        // finishing right after create.
        Intent record = TodayWidget.recordIntent(app(), item, today).setClass(app(), WidgetActionActivity.class);
        assertTrue(Robolectric.buildActivity(WidgetActionActivity.class, record).create().get().isFinishing());
        assertEquals(Model.DONE, recorded(item).status);
    }

    @Test public void applyActionKeepsToTodayAndTheStatusTheWidgetShowed() throws Exception {
        // every 2 with a start of yesterday makes today the second day, which is not scheduled;
        // the task falls due tomorrow and the log is archived.
        Model.Item vitamin = Host.item(Model.SUPPLEMENT, "Vitamin", today);
        vitamin.rules.get(0).every = 2;
        vitamin.rules.get(0).start = today.minusDays(1);
        Host.save(vitamin);
        Model.Item task = Host.save(Host.item(Model.TASK, "Cat food", today.plusDays(1)));
        Model.Item log = Host.item(Model.LOG, "Sheets", today);
        log.archived = true;
        Host.save(log);
        Model.Item open = Host.save(Host.item(Model.LOG, "Walk", today));
        // Another day, an archived item, an unscheduled supplement and a task off its date stay as they are.
        TodayWidget.applyAction(app(), TodayWidget.recordIntent(app(), open, today).putExtra("date", today.minusDays(1).toString()));
        // open was already sent with yesterday's date above, so the loop only checks it and does
        // not send it again.
        for (Model.Item item : new Model.Item[]{log, vitamin, task, open}) {
            if (item != open) TodayWidget.applyAction(app(), TodayWidget.recordIntent(app(), item, today));
            assertNull(recorded(item));
        }
        // This intent is built from open while it still had no entry.
        Intent first = TodayWidget.recordIntent(app(), open, today);
        TodayWidget.applyAction(app(), first);
        assertEquals(Model.DONE, recorded(open).status);
        // A repeated tap expected no entry, so it does not undo; the done row's own tap does.
        TodayWidget.applyAction(app(), first.putExtra("done", false));
        assertEquals(Model.DONE, recorded(open).status);
        // Rebuilt from the stored item, which now holds today's done entry, the intent matches the
        // done row and removes the entry.
        TodayWidget.applyAction(app(), TodayWidget.recordIntent(app(), Host.store().find(open.id), today));
        assertNull(recorded(open));
    }

    /**
     * With reminders on, schedule arms two alarms; the reminder broadcast posts nothing until
     * POST_NOTIFICATIONS is granted and then posts a notification with the reminder title.
     */
    @Test public void refreshArmsBothAlarmsAndTheReminderNotifiesWhenAllowed() {
        app().getSharedPreferences("settings", 0).edit().putBoolean("remind", true).apply();
        RefreshReceiver.schedule(app());
        assertEquals(2, shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        Intent remind = new Intent(app(), RefreshReceiver.class).setAction("cn.ixdalin.lifecalendar.REMIND");
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        app().sendBroadcast(remind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        shadowOf(app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        app().sendBroadcast(remind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(I18n.s(app(), R.string.notification_title),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString());
        // With reminders off, a refresh broadcast reschedules and leaves a single alarm.
        app().getSharedPreferences("settings", 0).edit().putBoolean("remind", false).apply();
        app().sendBroadcast(new Intent(app(), RefreshReceiver.class).setAction("cn.ixdalin.lifecalendar.REFRESH"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }
}
