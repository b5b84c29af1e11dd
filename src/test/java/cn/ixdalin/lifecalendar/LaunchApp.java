package cn.ixdalin.lifecalendar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start. Robolectric, the app's host here, starts the activity that the manifest
 * names as launcher, the way a launcher does; taps the views whose texts -Dlaunch.taps lists
 * (comma-separated), opening the app's activities that a tap starts; then saves a screenshot of
 * the window to target/screenshot.png and prints the texts on screen and the outside activities
 * started. -Dupdate.source points the debug updater at a feed; -Dupdate.apk is the APK it serves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class LaunchApp {
    @Test public void start() throws Exception {
        Application app = Host.app();
        String source = System.getProperty("update.source"), apk = System.getProperty("update.apk");
        if (source != null) app.getSharedPreferences("updater", Context.MODE_PRIVATE).edit().putString("testSource", source).apply();
        if (apk != null) Host.trustUpdate(new File(apk));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Activity activity = open(launch.setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        for (String tap : System.getProperty("launch.taps", "").split(",")) {
            if (tap.isEmpty()) continue;
            Activity shown = activity;
            Host.until(() -> Host.find(shown.getWindow().getDecorView(), tap) != null);
            System.out.println("Tap: " + tap);
            Host.tap(activity, tap);
            Host.until(() -> !Host.busy());
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) activity = open(next);
                else started(next);
            }
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen of " + activity.getClass().getName() + ", saved to " + file.getAbsolutePath() + ":");
        print(window);
    }

    private static Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        Host.until(() -> !Host.busy());
        return activity;
    }

    /** An activity outside the app, such as the installer; a content URI is read back. */
    private static void started(Intent intent) throws Exception {
        System.out.println("Started outside the app: " + intent);
        if (intent.getData() == null || !"content".equals(intent.getData().getScheme())) return;
        File copy = File.createTempFile("read", ".bin");
        copy.deleteOnExit();
        try (InputStream in = Host.app().getContentResolver().openInputStream(intent.getData())) { Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
        System.out.println("  " + intent.getData() + " reads " + copy.length() + " bytes, SHA-256 " + Host.sha256(copy));
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
