package cn.ixdalin.lifecalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** What the host does in the start and in tests: what Robolectric cannot tell by itself, and a user's taps. */
final class Host {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Robolectric keeps statics between tests: a new Application gets a new Updater. */
    static void freshUpdater() throws Exception {
        Field instance = Updater.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static String sha256(File file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }

    /**
     * Robolectric parses an APK's manifest but cannot read its signature. As the host, it reports
     * the APK's signer (read with java.util.jar) for the installed app and for the archive at the
     * paths that Updater downloads it to, and lets the app request installs.
     */
    static void trustUpdate(File apk) throws Exception {
        Signature signer;
        try (JarFile jar = new JarFile(apk, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
            signer = new Signature(entry.getCertificates()[0].getEncoded());
        }
        PackageManager pm = app().getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), 0);
        archive.signatures = new Signature[]{signer};
        shadowOf(pm).getInternalMutablePackageInfo(app().getPackageName()).signatures = new Signature[]{signer};
        File file = new File(new File(app().getFilesDir(), "updates"),
                "update-" + archive.getLongVersionCode() + "-" + sha256(apk) + ".apk");
        shadowOf(pm).setPackageArchiveInfo(file.getPath(), archive);
        shadowOf(pm).setPackageArchiveInfo(file.getPath() + ".part", archive);
        shadowOf(pm).setCanRequestPackageInstalls(true);
    }

    /** Runs the main looper until done holds, or for 15 seconds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean busy() {
        Updater.State state = Updater.get(app()).state;
        return state == Updater.State.CHECKING || state == Updater.State.DOWNLOADING;
    }

    /** The last shown TextView, in drawing order, whose text is text, else the last that contains it, or null. */
    static TextView find(View view, String text) {
        TextView exact = last(view, text, true);
        return exact != null ? exact : last(view, text, false);
    }

    private static TextView last(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        TextView found = shown != null && (exact ? shown.equals(text) : shown.contains(text)) ? (TextView) view : null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView child = last(((ViewGroup) view).getChildAt(i), text, exact);
                if (child != null) found = child;
            }
        return found;
    }

    /** The first view of the type, in drawing order, or null. */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T child = first(((ViewGroup) view).getChildAt(i), type);
                if (child != null) return child;
            }
        return null;
    }

    /** A user's tap on the text: the nearest view that takes clicks gets it. */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("Nothing on screen says " + text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the option of the latest list dialog that contains text. */
    static void choose(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().contains(text)) { shadowOf(dialog).clickOnItem(i); shadowOf(Looper.getMainLooper()).idle(); return; }
        throw new AssertionError("No option says " + text);
    }

    /** Presses a button of the latest dialog. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The field that follows its label. */
    static EditText field(Activity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        ViewGroup parent = (ViewGroup) view.getParent();
        return (EditText) parent.getChildAt(parent.indexOfChild(view) + 1);
    }

    static Store store() throws Exception { return new Store(app()); }

    static Model.Item save(Model.Item item) throws Exception {
        Store store = store();
        store.items.add(item);
        store.save();
        return item;
    }

    static Model.Item item(String kind, String name, LocalDate start) {
        Model.Item item = new Model.Item();
        item.kind = kind;
        item.name = name;
        item.due = start;
        Model.Rule rule = new Model.Rule();
        rule.start = start;
        if (Model.SUPPLEMENT.equals(kind)) item.rules.add(rule);
        return item;
    }
}
