/*
 * Runs one app-wide update flow: it fetches JSON release metadata, compares its version code with
 * the installed one, downloads the APK, and checks its size, SHA-256, package, version and signers
 * before marking it ready. Work runs on a single worker thread, results go into volatile fields,
 * and change posts listener calls to the main thread. A verified release's JSON is stored under
 * "ready", and the constructor re-verifies it so a finished download survives restarts. download
 * only runs after check reaches AVAILABLE, or after a failed download.
 */
package cn.ixdalin.lifecalendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Verifies update metadata, downloads its APK and cross-checks Android package identity and signer.
 */
public final class Updater {
    /**
     * check moves IDLE, CURRENT or ERROR to CHECKING, then to CURRENT, AVAILABLE, READY or ERROR;
     * download moves AVAILABLE to DOWNLOADING, then READY or ERROR.
     */
    public enum State { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, READY, ERROR }

    /**
     * readText aborts once the metadata body would pass 32768 bytes.
     */
    private static final int MAX_METADATA_BYTES = 32 * 1024;

    private static Updater instance;
    private final Context context;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write set lets listeners be added or removed from any thread while the main thread
     * iterates; adding the same listener twice has no effect.
     */
    private final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
    /**
     * These fields are written on the worker thread and read from the UI, so they are volatile.
     */
    volatile State state = State.IDLE;
    volatile String message = "";
    volatile String lastChecked = "";
    volatile Release release;
    volatile File readyFile;
    volatile int progress;
    /**
     * Counts 0 to 2 while fetching from the primary URL and 3 to 5 while fetching from the
     * fallback.
     */
    volatile int retryAttempt;
    private volatile Exception lastError;
    /**
     * String resource of the last failure, read by displayMessage, canRetryDownload and friendly;
     * it stays 0 until the first fail.
     */
    private volatile int errorKey;

    public static synchronized Updater get(Context context) {
        // Stores the application context, so the singleton holds no activity passed in.
        if (instance == null) instance = new Updater(context.getApplicationContext());
        return instance;
    }

    private Updater(Context context) {
        this.context = context;
        lastChecked = prefs().getString("lastChecked", "");
        String json = prefs().getString("ready", "");
        if (!json.isEmpty()) {
            // CHECKING makes check and download return early until re-verification finishes.
            state = State.CHECKING;
            worker.execute(() -> {
                try {
                    Release verified = new Release(json);
                    File file = target(verified);
                    // Drops the stored release if it is no longer newer than the installed app or
                    // its file is gone; any failure here, including verify, clears "ready" and
                    // returns to IDLE.
                    if (verified.code <= installedCode() || !file.isFile()) throw new IOException("stale");
                    verify(file, verified);
                    release = verified;
                    readyFile = file;
                    change(State.READY, s(R.string.update_ready));
                } catch (Exception e) {
                    prefs().edit().remove("ready").apply();
                    change(State.IDLE, "");
                }
            });
        }
    }

    String checkedAt() {
        try { return I18n.timestamp(context, Instant.parse(lastChecked)); }
        catch (Exception ignored) { return "—"; }
    }

    String displayMessage() {
        // Rebuilds the text on each call from errorKey, lastError and state, so it follows the
        // current language; other states translate the stored message.
        if (state == State.ERROR && errorKey != 0)
            return lastError == null ? s(errorKey) : s(errorKey, friendly(lastError));
        if (state == State.CURRENT) return I18n.s(context, R.string.up_to_date);
        if (state == State.CHECKING) return I18n.s(context, R.string.checking);
        if (state == State.READY) return I18n.s(context, R.string.update_ready);
        if (state == State.AVAILABLE && release != null)
            return I18n.s(context, R.string.new_version, release.version);
        return I18n.translate(context, message);
    }

    private void fail(int stringId, Exception error) {
        errorKey = stringId;
        lastError = error;
        change(State.ERROR, error == null ? s(stringId) : s(stringId, friendly(error)));
    }

    private String s(int stringId, Object... args) { return I18n.s(context, stringId, args); }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("updater", Context.MODE_PRIVATE);
    }

    String source() {
        // Only debug builds can point the check at a source stored in preferences.
        return BuildConfig.DEBUG
                ? prefs().getString("testSource", "https://appfeed.example/update.json")
                : "https://appfeed.example/update.json";
    }

    void listen(Runnable listener) { listeners.add(listener); }
    void unlisten(Runnable listener) { listeners.remove(listener); }

    private void change(State newState, String newMessage) {
        state = newState;
        message = newMessage;
        notifyListeners();
    }

    private void notifyListeners() {
        // Listeners receive no arguments and read the volatile fields on the main thread.
        main.post(() -> { for (Runnable listener : listeners) listener.run(); });
    }

    public void maybeCheck() {
        if (source().isEmpty()) return;
        // Skips automatic checks while checking, downloading, available or ready.
        if (state != State.IDLE && state != State.CURRENT && state != State.ERROR) return;
        // Checks at most once per 86,400,000 ms, which is 24 hours, counted from the last attempt
        // rather than the last success.
        if (System.currentTimeMillis() - prefs().getLong("lastAttempt", 0) > 86_400_000L) check();
    }

    synchronized void check() {
        // Synchronized with download, so the state test and the switch to CHECKING cannot
        // interleave with another call.
        if (state == State.CHECKING || state == State.DOWNLOADING) return;
        String source = source();
        if (source.isEmpty()) { fail(R.string.update_unconfigured, null); return; }
        change(State.CHECKING, s(R.string.checking));
        // The attempt time is saved before the request, so failed checks also count toward the
        // daily throttle.
        prefs().edit().putLong("lastAttempt", System.currentTimeMillis()).apply();
        worker.execute(() -> {
            try {
                Release fetched = new Release(readText(source));
                // This rejection, like a parse failure, happens before lastChecked is updated.
                if (fetched.minSdk > Build.VERSION.SDK_INT) throw new IOException("新版需要更高版本的安卓系统");
                lastChecked = Instant.now().toString();
                prefs().edit().putString("lastChecked", lastChecked).apply();
                // The installed version is at least as new, so any stored ready release is
                // discarded.
                if (fetched.code <= installedCode()) {
                    release = null; readyFile = null;
                    prefs().edit().remove("ready").apply();
                    change(State.CURRENT, s(R.string.up_to_date));
                    return;
                }
                release = fetched;
                File file = target(fetched);
                // A file already at the target path is reused if it verifies; otherwise it is
                // deleted, and a failed delete fails the check.
                if (file.isFile()) {
                    try {
                        verify(file, fetched);
                        readyFile = file;
                        prefs().edit().putString("ready", fetched.json).apply();
                        change(State.READY, s(R.string.update_ready));
                        return;
                    } catch (Exception stale) {
                        if (!file.delete()) throw new IOException("旧的下载文件无法清理，请稍后重试");
                        prefs().edit().remove("ready").apply();
                    }
                }
                readyFile = null;
                change(State.AVAILABLE, s(R.string.new_version, fetched.version));
            } catch (Exception e) { fail(R.string.check_failed, e); }
        });
    }

    boolean canRetryDownload() {
        // Only download failures allow a retry; a failed check leaves no way back to downloading
        // except a new check.
        return state == State.ERROR && errorKey == R.string.download_failed && release != null;
    }

    synchronized void download() {
        if ((state != State.AVAILABLE && !canRetryDownload()) || release == null) return;
        // Captured so that a later check replacing release cannot change the download in progress.
        Release selected = release;
        progress = 0;
        retryAttempt = 0;
        change(State.DOWNLOADING, s(R.string.downloading));
        worker.execute(() -> {
            File partial = null;
            try {
                File file = target(selected);
                // The target name is only ever created by renaming a verified ".part" file.
                partial = new File(file.getParentFile(), file.getName() + ".part");
                UpdateDownload.fetchWithFallback(selected.url, fallbackUrl(selected.url),
                        partial, selected.bytes, BuildConfig.DEBUG, (downloaded, retry) -> {
                    // For example, 3,000,000 of 12,000,000 bytes gives 25; listeners are notified
                    // only when the percent or the retry number changes.
                    int percent = (int) (downloaded * 100 / selected.bytes);
                    if (percent != progress || retryAttempt != retry) {
                        progress = percent; retryAttempt = retry; notifyListeners();
                    }
                });
                verify(partial, selected);
                if (!partial.renameTo(file)) throw new IOException("无法保存更新文件");
                readyFile = file;
                prefs().edit().putString("ready", selected.json).apply();
                change(State.READY, s(R.string.download_verified));
            } catch (Exception e) {
                // After a NetworkFailure the partial file is kept so a retry can resume it; other
                // failures, such as a bad range or hash, delete it so the next try starts over.
                if (!(e instanceof UpdateDownload.NetworkFailure) && partial != null && partial.exists()) partial.delete();
                fail(R.string.download_failed, e);
            }
        });
    }

    /**
     * Gives a fallback only for update-host URLs of the form /download/<digits>.apk with no query,
     * mapping /download/42.apk to /direct-download/42.apk; any other URL returns null, meaning no
     * fallback.
     */
    static String fallbackUrl(String value) throws Exception {
        URI uri = new URI(value);
        if (!"appfeed.example".equals(uri.getHost())
                || !uri.getPath().matches("/download/[0-9]+\\.apk") || uri.getQuery() != null)
            return null;
        return "https://appfeed.example" + uri.getPath().replace("/download/", "/direct-download/");
    }

    private File target(Release release) throws IOException {
        File directory = new File(context.getFilesDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建更新目录");
        // The name holds the version code and hash, so different releases never share a file.
        return new File(directory, "update-" + release.code + "-" + release.sha + ".apk");
    }

    long installedCode() throws PackageManager.NameNotFoundException {
        return version(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
    }

    private static long version(PackageInfo info) {
        // getLongVersionCode exists from API 28; older releases read the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    void verify(File file, Release expected) throws Exception {
        // The size is checked first, before the more costly hash.
        if (file.length() != expected.bytes) throw new IOException("安装包大小校验失败");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[32_768]; int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder();
        // Lowercase hex matches the sha that Release lowercases.
        for (byte b : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        if (!expected.sha.contentEquals(actual)) throw new IOException("安装包校验失败，请重新下载");
        PackageManager pm = context.getPackageManager();
        int signatureFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), signatureFlag);
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), signatureFlag);
        // The archive must be this app's package, exactly the advertised version code, newer than
        // the installed app, and installable on this device's API level.
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || version(archive) != expected.code || version(archive) <= version(installed)
                || archive.applicationInfo == null || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new IOException("安装包版本或应用标识不正确");
        // Both signer sets are compared as unordered sets of certificate strings, and any
        // difference rejects the file.
        if (!signers(archive).equals(signers(installed))) throw new IOException("安装包签名不一致，已停止更新");
    }

    private static Set<String> signers(PackageInfo info) throws IOException {
        // From API 28, when signingInfo is present, uses the current content signers, otherwise
        // the legacy signatures; an empty result makes verification fail.
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        if (signatures == null || signatures.length == 0) throw new IOException("无法核对签名");
        Set<String> result = new HashSet<>();
        for (Signature signature : signatures) result.add(signature.toCharsString());
        return result;
    }

    static void validateUrl(String value) throws Exception { UpdateDownload.validateUrl(value, BuildConfig.DEBUG); }
    /**
     * Metadata requests use offset 0, so they never send a Range header.
     */
    static HttpURLConnection open(String value) throws Exception { return UpdateDownload.open(value, 0, BuildConfig.DEBUG); }

    private static String readText(String url) throws Exception {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked before each write, so the buffer never grows past the cap.
                if (out.size() + read > MAX_METADATA_BYTES) throw new IOException("更新信息过大");
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } finally { connection.disconnect(); }
    }

    private String friendly(Exception e) {
        // Network failures keep the host in the message, and the label depends on whether the
        // failure came from a download.
        if (e instanceof UpdateDownload.NetworkFailure) return s(errorKey == R.string.download_failed
                ? R.string.connection_interrupted : R.string.network_error)
                + " (" + e.getMessage() + ")";
        if (e instanceof SocketException) return s(R.string.network_error);
        if (e instanceof UpdateDownload.InvalidResponse) return s(R.string.update_response_invalid);
        if (e instanceof SocketTimeoutException) return s(R.string.network_timeout);
        if (e instanceof UnknownHostException) return s(R.string.network_error);
        // Other exceptions with no message fall back to a generic try-later text.
        return e.getMessage() == null ? s(R.string.try_later) : I18n.error(context, e);
    }

    public static final class Release {
        final int code; final String version, url, sha, notes; final long bytes; final int minSdk; final String json;
        String notes(Locale locale) {
            try {
                JSONObject all = new JSONObject(json).optJSONObject("notesByLocale");
                // Uses the locale's language entry in "notesByLocale", then "en", then the
                // top-level notes; malformed JSON also falls back to notes.
                return all == null ? notes : all.optString(locale.getLanguage(), all.optString("en", notes));
            } catch (Exception ignored) { return notes; }
        }

        Release(String json) throws Exception {
            JSONObject object = new JSONObject(json);
            // Only schema 1 with this exact application id is accepted.
            if (object.getInt("schema") != 1
                    || !"cn.ixdalin.lifecalendar".equals(object.getString("applicationId")))
                throw new IOException("更新信息与此应用不匹配");
            code = object.getInt("versionCode"); version = object.getString("versionName");
            url = object.getString("url"); sha = object.getString("sha256").toLowerCase(Locale.ROOT);
            notes = object.optString("notes", ""); bytes = object.getLong("bytes");
            minSdk = object.getInt("minSdk"); this.json = json;
            // Requires a version code of at least 1, a version name of 1 to 40 characters, a
            // 64-character lowercase hex hash, 1 to 134,217,728 bytes (128 MiB), notes of at most
            // 4000 characters, and minSdk of at least API 26.
            if (code < 1 || version.isEmpty() || version.length() > 40 || !sha.matches("[a-f0-9]{64}")
                    || bytes < 1 || bytes > 134_217_728 || notes.length() > 4000
                    || minSdk < Build.VERSION_CODES.O) throw new IOException("更新信息不完整");
            // The APK URL must pass the same scheme and host rules as every download request.
            validateUrl(url);
        }
    }
}
