/*
 * Full-screen update page that builds its views in code and mirrors a shared Updater obtained from
 * Updater.get. While resumed it registers observer, so each Updater change runs refresh, which
 * maps the updater's state onto the status text, release notes, progress bar and the single action
 * button. That button checks, downloads or installs depending on the state. Installing needs a
 * ready file and the install-unknown-apps permission, and a trip to that settings screen is
 * tracked by waitingPermission. That flag and installAfterDownload both survive activity
 * recreation through the saved instance state.
 */
package cn.ixdalin.lifecalendar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Full-screen PGYER OTA update page. */
public final class UpdateActivity extends Activity {

    /**
     * Held in a field so listen and unlisten receive the same Runnable instance.
     */
    private final Runnable observer = this::refresh;
    private Updater updater;
    private TextView status, notes, last;
    private Button action, browser;
    private ProgressBar progress;
    /**
     * installAfterDownload asks refresh to launch the installer once the state reaches READY;
     * resumed holds that back while the page is not in front; waitingPermission marks a pending
     * return from the permission screen.
     */
    private boolean installAfterDownload, resumed, waitingPermission;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(I18n.wrap(base));
    }

    private String s(int id, Object... formatArgs) {
        return I18n.s(this, id, formatArgs);
    }

    /**
     * Example: at density 2.75, dp(22) is round(60.5) = 61 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size) {
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextSize(size);
        v.setTextColor(Color.rgb(36, 40, 38));
        v.setPadding(0, dp(10), 0, dp(10));
        return v;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        updater = Updater.get(this);
        // Restores both flags after recreation, for example when the page is rebuilt while the
        // user is on the permission screen.
        if (state != null) {
            installAfterDownload = state.getBoolean("installAfterDownload");
            waitingPermission = state.getBoolean("waitingPermission");
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int accent = Palette.accent(this);
        root.setBackgroundColor(Palette.mix(accent, Color.WHITE, .96f));
        // Padding is recomputed on each insets pass: the top and bottom system insets plus 12 dp,
        // with the sides fixed at 22 dp.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // Keep the full-screen OTA page clear of both status and gesture/navigation insets.
            root.setPadding(dp(22), insets.getSystemWindowInsetTop() + dp(12), dp(22),
                    insets.getSystemWindowInsetBottom() + dp(12));
            return insets;
        });
        Button back = new Button(this);
        back.setText(s(R.string.back_app));
        back.setAllCaps(false);
        back.setOnClickListener(v -> finish());
        root.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        // Zero height with weight 1 lets the scroll area take all the space below the back button.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(text(s(R.string.app_update), 24));
        content.addView(text(s(R.string.current_version, BuildConfig.VERSION_NAME), 15));
        status = text("", 18); content.addView(status);
        notes = text("", 15); content.addView(notes);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); content.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(10)));
        action = new Button(this);
        action.setAllCaps(false); action.setTextSize(16);
        action.setTextColor(Palette.onAccent(accent));
        GradientDrawable buttonFill = new GradientDrawable();
        buttonFill.setColor(accent);
        buttonFill.setCornerRadius(dp(12));
        action.setBackground(buttonFill);
        LinearLayout.LayoutParams actionParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        actionParams.topMargin = dp(18);
        content.addView(action, actionParams);
        // On AVAILABLE, or whenever a retry is allowed, starts a download and marks it for
        // automatic install. On READY it installs immediately; in any other state it runs a new
        // check.
        action.setOnClickListener(v -> {
            if (updater.state == Updater.State.AVAILABLE || updater.canRetryDownload()) {
                installAfterDownload = true; updater.download();
            } else if (updater.state == Updater.State.READY) install();
            else updater.check();
        });
        browser = new Button(this);
        browser.setTag("pgyer-update");
        browser.setAllCaps(false); browser.setText(s(R.string.browser_download));
        browser.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.pgyer.com/geleme-android")));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, s(R.string.browser_missing), Toast.LENGTH_LONG).show();
            }
        });
        content.addView(browser);
        last = text("", 12); content.addView(last);
        content.addView(text(s(R.string.update_help), 13));
        setContentView(root);
        // Request a fresh insets pass so the listener above applies the padding right away.
        root.requestApplyInsets();
        refresh();
        // A check starts on open only from IDLE or ERROR, so returning mid-download or with a
        // ready file restarts nothing.
        if (updater.state == Updater.State.IDLE || updater.state == Updater.State.ERROR) updater.check();
    }

    @Override public void onResume() {
        // On return from the settings screen, a granted permission arms the automatic install,
        // which the following refresh performs if the state is READY; otherwise the user is told
        // installation was denied.
        super.onResume(); resumed = true; updater.listen(observer);
        if (waitingPermission) {
            waitingPermission = false;
            if (getPackageManager().canRequestPackageInstalls()) installAfterDownload = true;
            else Toast.makeText(this, s(R.string.install_denied), Toast.LENGTH_LONG).show();
        }
        refresh();
    }

    /**
     * Unregistering before super.onPause stops updates from reaching a page that is no longer in
     * front.
     */
    @Override public void onPause() { resumed = false; updater.unlisten(observer); super.onPause(); }

    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("installAfterDownload", installAfterDownload);
        state.putBoolean("waitingPermission", waitingPermission);
    }

    private void refresh() {
        // Ignores calls made while finishing or before onCreate has created the views.
        if (isFinishing() || status == null) return;
        Updater.State state = updater.state;
        boolean busy = state == Updater.State.CHECKING || state == Updater.State.DOWNLOADING;
        // While downloading, shows the percentage, plus the retry count when reconnecting.
        // Otherwise it shows the updater's message, or the check prompt when that message is
        // empty.
        status.setText(state == Updater.State.DOWNLOADING
                ? (updater.retryAttempt > 0
                ? s(R.string.download_reconnecting, updater.progress, updater.retryAttempt)
                : s(R.string.download_progress, updater.progress))
                : (updater.message.isEmpty() ? s(R.string.check_new) : updater.displayMessage()));
        Updater.Release r = updater.release;
        // Example: a release of 15,728,640 bytes shows "15.0 MB" after the version line, followed
        // by the notes in the current locale.
        notes.setText(r != null && (state == Updater.State.AVAILABLE
                || state == Updater.State.DOWNLOADING || state == Updater.State.READY
                || state == Updater.State.ERROR)
                ? s(R.string.new_version, r.version) + " · "
                + String.format(I18n.locale(this), "%.1f MB", r.bytes / 1_048_576.0)
                + "\n\n" + r.notes(I18n.locale(this)) : "");
        browser.setVisibility(View.VISIBLE);
        // The bar shows only while checking or downloading, and is indeterminate during a check
        // because no percentage exists then.
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        progress.setIndeterminate(state == Updater.State.CHECKING);
        progress.setProgress(updater.progress);
        action.setEnabled(!busy); action.setAlpha(busy ? .5f : 1f);
        action.setText(state == Updater.State.AVAILABLE ? s(R.string.update_now)
                : state == Updater.State.READY ? s(R.string.install_update)
                : state == Updater.State.ERROR ? s(R.string.retry) : s(R.string.check_update));
        last.setText(updater.lastChecked.isEmpty() ? "" : s(R.string.last_checked, updater.checkedAt()));
        // The flag is cleared before install so a later refresh does not launch the installer a
        // second time.
        if (state == Updater.State.READY && installAfterDownload && resumed) { installAfterDownload = false; install(); }
    }

    private void install() {
        // A missing or deleted download file sends the updater back to checking.
        if (updater.readyFile == null || !updater.readyFile.isFile()) { updater.check(); return; }
        if (!getPackageManager().canRequestPackageInstalls()) {
            // Set before leaving for settings so onResume can act on the result; cleared again
            // when that screen cannot be opened.
            waitingPermission = true;
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException ex) {
                waitingPermission = false;
                Toast.makeText(this, s(R.string.allow_install), Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Builds a content URI under the package's ".updates" authority that names the downloaded
        // file, so the installer reads it through a content URI rather than a file path.
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(getPackageName() + ".updates")
                .appendPath(updater.readyFile.getName()).build();
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Also putting the URI in ClipData lets the read grant travel with the intent to the
        // installer.
        install.setClipData(ClipData.newRawUri(s(R.string.update_file), uri));
        try {
            startActivity(install);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, s(R.string.installer_missing), Toast.LENGTH_LONG).show();
        }
    }
}
