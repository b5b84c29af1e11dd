/*
 * Robolectric tests that drive MainActivity the way a user would. Each test seeds the store
 * through Host, starts the activity, and taps texts and dialog options. It then checks toasts,
 * visible texts or a Store freshly read from disk. Strings are resolved through I18n against the
 * activity, so expectations follow the app's language. The Updater singleton and its preferences
 * are reset before each test, and the activity controller is destroyed after it.
 */
package cn.ixdalin.lifecalendar;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.app.TimePickerDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static cn.ixdalin.lifecalendar.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the backup file used by the export/import test; JUnit deletes it once the test ends.
     */
    @Rule public final TemporaryFolder temp = new TemporaryFolder();
    /**
     * Computed once per test instance, so every item date and expected entry in a test refers to
     * the same day.
     */
    private final LocalDate today = LocalDate.now();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Resets the Updater singleton so this test's Application gets its own, and writes testSource
     * before any activity can read the updater preferences.
     */
    @Before public void quietUpdater() throws Exception {
        Host.freshUpdater();
        app().getSharedPreferences("updater", Context.MODE_PRIVATE).edit().putString("testSource", "").apply();
    }

    /**
     * Also called partway through a test to end one activity before another starts; start() then
     * replaces the controller.
     */
    @After public void close() { if (controller != null) controller.destroy(); }

    private MainActivity start(Intent intent) {
        // setup() runs create, start and resume and makes the window visible, so views can be
        // found and tapped at once.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity = controller.get();
    }

    private String s(int id, Object... args) { return I18n.s(activity, id, args); }

    /**
     * True when a visible TextView's text equals text or, failing that, contains it.
     */
    private boolean shows(String text) { return Host.find(activity.getWindow().getDecorView(), text) != null; }

    @Test public void startsOnTodaysMonthWithTheItemsMark() throws Exception {
        Host.save(Host.item(Model.SUPPLEMENT, "Vitamin", today));
        start(new Intent());
        assertTrue(shows(I18n.month(activity, today)));
        // The first calendar line drawn is expected to be the item saved for today.
        CalendarItemText line = Host.first(activity.getWindow().getDecorView(), CalendarItemText.class);
        assertEquals("Vitamin", line.getText().toString());
        // The mark's symbol is a private field, so it is read by reflection from the right-hand
        // compound drawable (index 2).
        java.lang.reflect.Field value = CalendarMark.class.getDeclaredField("value");
        value.setAccessible(true);
        assertEquals(Model.symbol("pending"), value.get(line.getCompoundDrawables()[2]));
    }

    @Test public void aFileThatFailsToLoadIsShownAndKept() throws Exception {
        // Uses the same file name the store reads, so the corrupt text is what the activity loads.
        File file = new File(app().getFilesDir(), "life-calendar-v1.json");
        Files.write(file.toPath(), "{broken".getBytes(StandardCharsets.UTF_8));
        start(new Intent());
        assertTrue(shows(s(R.string.read_error_title)));
        // No add action is offered while the read error is shown.
        assertFalse(shows(s(R.string.add_short)));
        // The broken text is still on disk byte for byte after the failed load.
        assertEquals("{broken", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test public void recordsTakenAndAnExtendedMissOnTheDay() throws Exception {
        Model.Item taken = Host.save(Host.item(Model.SUPPLEMENT, "Vitamin", today));
        Model.Item missed = Host.item(Model.SUPPLEMENT, "Magnesium", today);
        // The rule's extend flag is expected to carry into the day's entry once the dose is marked
        // not taken.
        missed.rules.get(0).extend = true;
        Host.save(missed);
        start(new Intent());
        Host.tap(activity, "Vitamin");
        Host.choose(s(R.string.taken));
        Host.tap(activity, "Magnesium");
        Host.choose(s(R.string.not_taken));
        // Reads a fresh Store, so the assertions check what was actually saved.
        Model.Entry done = Model.entry(Host.store().find(taken.id), today);
        assertEquals(Model.DONE, done.status);
        assertEquals(today, done.completedOn);
        assertTrue(Model.entry(Host.store().find(missed.id), today).extend);
        // Toggling extend clears the flag, but the day keeps its missed label.
        Host.tap(activity, "Magnesium");
        Host.choose(s(R.string.extend_toggle));
        assertFalse(Model.entry(Host.store().find(missed.id), today).extend);
        assertTrue(shows(I18n.translate(activity, Model.label(Model.MISSED))));
    }

    @Test public void recordsRefuseWhatTheDayDoesNotAllow() throws Exception {
        Model.Item log = Host.save(Host.item(Model.LOG, "Sheets", today));
        // Due three days ahead, so tapping it today is refused with use_due_date.
        Host.save(Host.item(Model.TASK, "Cat food", today.plusDays(3)));
        Model.Item everyOther = Host.item(Model.SUPPLEMENT, "Zinc", today.minusDays(1));
        // Starting yesterday with every = 2, doses fall on yesterday and tomorrow, so tapping it
        // today gives no_dose.
        everyOther.rules.get(0).every = 2;
        Host.save(everyOther);
        start(new Intent());
        Host.tap(activity, "Cat food");
        assertEquals(s(R.string.use_due_date), ShadowToast.getTextOfLatestToast());
        Host.tap(activity, "Zinc");
        assertEquals(s(R.string.no_dose), ShadowToast.getTextOfLatestToast());
        // Picks day 20 after ›, a day for which the test expects no_future_log; the log must
        // record no entry.
        Host.tap(activity, "›");
        Host.tap(activity, "20");
        Host.tap(activity, "Sheets");
        assertEquals(s(R.string.no_future_log), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.store().find(log.id).entries.isEmpty());
    }

    @Test public void addsSeveralNamesAtOnceAndRefusesNone() throws Exception {
        // With the addFromWidget extra the add form is on screen at start, and its names field
        // follows its label.
        start(new Intent().putExtra("addFromWidget", true));
        EditText names = Host.field(activity, s(R.string.names_label));
        // An empty names field adds nothing, and the toast joins check_input with name_required.
        Host.tap(activity, s(R.string.add));
        assertEquals(s(R.string.check_input) + s(R.string.name_required), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.store().items.isEmpty());
        // A newline and the full-width comma both separate names. The repeated Fish oil is added
        // only once, so three names give 2 items.
        names.setText("Fish oil\nZinc，Fish oil");
        Host.tap(activity, s(R.string.add));
        List<Model.Item> items = Host.store().items;
        assertEquals(2, items.size());
        assertEquals(Model.SUPPLEMENT, items.get(1).kind);
        assertEquals(s(R.string.added_items, 2), ShadowToast.getTextOfLatestToast());
    }

    @Test public void deletesAnItemFromItsRow() throws Exception {
        Host.save(Host.item(Model.TASK, "Cat food", today));
        start(new Intent());
        Host.tap(activity, s(R.string.items));
        // The row's delete is reached through its accessibility dismiss action, which asks for
        // confirmation before anything is removed.
        Host.first(activity.getWindow().getDecorView(), SwipeDeleteRow.class).performAccessibilityAction(AccessibilityNodeInfo.ACTION_DISMISS, null);
        assertEquals(s(R.string.delete_item_title, "Cat food"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.store().items.isEmpty());
        assertEquals(s(R.string.item_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test public void renamesAndDeletesACategory() throws Exception {
        Model.Item item = Host.item(Model.LOG, "Sheets", today);
        item.category = "Home";
        Host.save(item);
        start(new Intent());
        Host.tap(activity, s(R.string.items));
        Host.tap(activity, s(R.string.manage_categories));
        Host.choose("Home");
        Host.choose(s(R.string.rename_category));
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("House");
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // Renaming updates both the category list and the item that used the old name.
        assertEquals(Arrays.asList("House"), Host.store().categories);
        assertEquals("House", Host.store().find(item.id).category);
        Host.tap(activity, s(R.string.manage_categories));
        Host.choose("House");
        Host.choose(s(R.string.delete_category));
        // Deleting the category leaves the item in place with an empty category.
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.store().categories.isEmpty());
        assertEquals("", Host.store().find(item.id).category);
    }

    @Config(qualifiers = "zh")
    @Test public void aChosenLanguageIsWhatTheAppShows() {
        start(new Intent());
        // A literal, because under the zh qualifier the settings label is shown in Chinese.
        Host.tap(activity, "设置");
        Host.tap(activity, I18n.languageName(activity));
        Host.choose("English");
        // The check runs on the recreated activity, after the language choice has been saved.
        controller.recreate();
        activity = controller.get();
        assertTrue(shows("Settings"));
    }

    @Test public void aPageColourIsSavedAndUsed() {
        start(new Intent());
        Host.tap(activity, s(R.string.settings));
        Host.tap(activity, s(R.string.page_color));
        Host.choose(s(R.string.rose));
        // Rose is expected to map to MORANDI[3] as the accent.
        assertEquals(Palette.MORANDI[3], Palette.accent(activity));
        // The content view's first child carries the page background.
        ColorDrawable page = (ColorDrawable) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getBackground();
        // The page colour is the accent mixed with white at .96.
        assertEquals(Palette.mix(Palette.MORANDI[3], android.graphics.Color.WHITE, .96f), page.getColor());
    }

    @Test public void aReminderTimeArmsItsAlarm() {
        start(new Intent());
        Host.tap(activity, s(R.string.settings));
        Host.tap(activity, s(R.string.set_time));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 7:30 and confirms, as a user would; the hour is then read back from the settings
        // preferences.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(7, app().getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("hour", 0));
        assertTrue(shows(s(R.string.reminder_time, 7, 30)));
        // Saving the time leaves two alarms scheduled with AlarmManager.
        assertEquals(2, shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test public void anExportImportsIntoAnEmptyStoreAndABrokenFileChangesNothing() throws Exception {
        Model.Item item = Host.item(Model.TASK, "Cat food", today);
        item.category = "Home";
        Host.save(item);
        File backup = temp.newFile();
        start(new Intent());
        Host.tap(activity, s(R.string.settings));
        Host.tap(activity, s(R.string.export_backup));
        // Answers the activity's pending result request with the temp file's URI, so the export is
        // written there.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        assertEquals(s(R.string.backup_exported), ShadowToast.getTextOfLatestToast());
        // Ends the first activity and deletes the store file, so the import lands in an empty
        // store.
        close();
        new File(app().getFilesDir(), "life-calendar-v1.json").delete();
        start(new Intent());
        Host.tap(activity, s(R.string.settings));
        Host.tap(activity, s(R.string.import_backup));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // The import waits for a confirmation dialog before it changes the store.
        Host.press(AlertDialog.BUTTON_POSITIVE);
        Store store = Host.store();
        // The imported item keeps its id, and the category list is restored.
        assertEquals(item.id, store.items.get(0).id);
        assertEquals(Arrays.asList("Home"), store.categories);
        // A second import skips the item whose id is already there.
        Host.tap(activity, s(R.string.import_backup));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Host.store().items.size());

        // A file whose format field differs is refused with backup_format and leaves the store's
        // single item untouched.
        Files.write(backup.toPath(), "{\"format\":\"other\"}".getBytes(StandardCharsets.UTF_8));
        Host.tap(activity, s(R.string.import_backup));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        assertEquals(s(R.string.backup_format), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Host.store().items.size());
    }

    @Test public void anAvailableUpdateShowsTheBannerThatOpensTheUpdatePage() throws Exception {
        Updater updater = Updater.get(app());
        // The release is set on the singleton before the activity starts, so the banner is built
        // from it. Its sha256 is 64 hex characters and its bytes field is 10.
        updater.release = new Updater.Release("{\"schema\":1,\"applicationId\":\"cn.ixdalin.lifecalendar\",\"versionCode\":16,"
                + "\"versionName\":\"0.4.11\",\"url\":\"https://appfeed.example/download/16.apk\",\"sha256\":\"" + "ab".repeat(32)
                + "\",\"bytes\":10,\"minSdk\":26}");
        updater.state = Updater.State.AVAILABLE;
        start(new Intent());
        assertEquals(s(R.string.update_banner, "0.4.11"), ((android.widget.TextView) activity.findViewById(R.id.open_update_page)).getText().toString());
        // Clicking the banner starts UpdateActivity inside the app.
        activity.findViewById(R.id.open_update_page).performClick();
        assertEquals(UpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
