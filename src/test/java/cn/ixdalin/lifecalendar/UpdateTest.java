/*
 * Exercises the updater end to end against a local HTTP feed serving a built APK: the update page
 * checks, downloads, verifies and hands the file to the installer through a content provider.
 * Further tests pin the release checks, the URL rules and fallback mapping, and UpdateDownload's
 * resume logic against a raw socket server that scripts each HTTP answer byte for byte. Each test
 * gets a fresh updater and its own feed, whose address goes into the updater's testSource
 * preference before anything runs, and the feed is stopped afterwards.
 */
package cn.ixdalin.lifecalendar;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.UpdateFeed;

import static cn.ixdalin.lifecalendar.Host.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Holds the copied APK and the download targets; JUnit deletes it after each test.
     */
    @Rule public final TemporaryFolder temp = new TemporaryFolder();
    private File apk;
    private UpdateFeed feed;

    /**
     * Port 0 lets the system pick a free port; the feed hashes the APK once when it starts but
     * reads the file anew for each download.
     */
    @Before public void feed() throws Exception {
        Host.freshUpdater();
        apk = temp.newFile();
        // Works on a copy, so a test may corrupt it without touching the build output.
        Files.copy(Paths.get("target/aapt/update-16.apk"), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        feed = new UpdateFeed(apk.toPath(), 16, "0.4.11", 0);
        app().getSharedPreferences("updater", 0).edit().putString("testSource", feed.url()).apply();
        Host.trustUpdate(apk);
    }

    @After public void stop() { feed.stop(); }

    /** Opens the page, which checks, and taps update now; returns what the page started. */
    private Intent update() throws Exception {
        // setup() takes the activity through resume, which starts the check, and busy is then
        // polled until the check ends.
        UpdateActivity page = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        Host.until(() -> !Host.busy());
        assertEquals(Updater.State.AVAILABLE, Updater.get(app()).state);
        // Tapping update now starts the download; once that settles the page has started either
        // the install activity or nothing.
        Host.tap(page, I18n.s(page, R.string.update_now));
        Host.until(() -> !Host.busy());
        return shadowOf(page).getNextStartedActivity();
    }

    @Test public void thePageDownloadsVerifiesAndInstallsThroughTheProvider() throws Exception {
        // A verified download ends READY and starts an ACTION_VIEW intent whose content URI reads
        // back the APK byte for byte; a name the provider does not hold gives
        // FileNotFoundException.
        Intent install = update();
        assertEquals(Updater.State.READY, Updater.get(app()).state);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        try (InputStream in = app().getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
        assertThrows(FileNotFoundException.class, () -> app().getContentResolver().openInputStream(
                Uri.parse("content://cn.ixdalin.lifecalendar.updates/missing.apk")));
    }

    @Test public void aWrongHashFailsTheDownloadAndInstallsNothing() throws Exception {
        // Flipping one bit after the feed has hashed the file makes the served bytes differ from
        // the published SHA-256, so verification fails: the state is ERROR, no install starts, and
        // the message wraps the hash error in the download failure text.
        byte[] bytes = Files.readAllBytes(apk.toPath());
        bytes[bytes.length - 1] ^= 1;
        Files.write(apk.toPath(), bytes);
        assertNull(update());
        assertEquals(Updater.State.ERROR, Updater.get(app()).state);
        assertEquals(I18n.s(app(), R.string.download_failed, I18n.s(app(), R.string.hash_error)), Updater.get(app()).displayMessage());
    }

    @Test public void aReleaseMustFitThisApp() throws Exception {
        // org.json accepts the single quotes; the 64 upper-case hex digits come back lower case.
        String good = "{'schema':1,'applicationId':'cn.ixdalin.lifecalendar','versionCode':16,'versionName':'0.4.11',"
                + "'url':'https://appfeed.example/download/16.apk','sha256':'" + "AB".repeat(32) + "','bytes':10,'minSdk':26}";
        assertEquals("ab".repeat(32), new Updater.Release(good).sha);
        // Each pair swaps one valid part for a bad one and expects IOException: another
        // application id, non-hex hash characters, minSdk 25, a size of 0, and plain http for the
        // download url.
        for (String[] bad : new String[][]{{"cn.ixdalin.lifecalendar", "other.app"}, {"AB", "XY"}, {"'minSdk':26", "'minSdk':25"},
                {"'bytes':10", "'bytes':0"}, {"https://appfeed", "http://appfeed"}})
            assertThrows(bad[0], java.io.IOException.class, () -> new Updater.Release(good.replace(bad[0], bad[1])));
    }

    @Test public void urlsAcceptPlainHttpOnlyForTheDebugLoopbackAndFallBackOnlyForTheFeed() throws Exception {
        // Plain http passes only for the loopback address with the flag set, while https to a
        // public host passes without it; the refused cases are loopback http without the flag,
        // http to a public host even with it, and a URL carrying user info.
        UpdateDownload.validateUrl("http://127.0.0.1:8765/update.json", true);
        UpdateDownload.validateUrl("https://appfeed.example/update.json", false);
        for (String[] refused : new String[][]{{"http://127.0.0.1:8765/update.json", "false"},
                {"http://appfeed.example/update.json", "true"}, {"https://user@appfeed.example/update.json", "true"}})
            assertThrows(refused[0], UpdateDownload.InvalidResponse.class, () -> UpdateDownload.validateUrl(refused[0], Boolean.parseBoolean(refused[1])));
        // The fallback swaps download for direct-download on the feed host only; another host or a
        // query string gives null.
        assertEquals("https://appfeed.example/direct-download/12.apk", Updater.fallbackUrl("https://appfeed.example/download/12.apk"));
        assertNull(Updater.fallbackUrl("https://other.example/download/12.apk"));
        assertNull(Updater.fallbackUrl("https://appfeed.example/download/12.apk?x=1"));
    }

    /** A loopback server that gives each connection the next answer as written, then closes it; it keeps the Range asked. */
    private static String serve(List<String> ranges, String... answers) throws Exception {
        // The socket is bound on the loopback address with a free port and a backlog of eight
        // before the thread starts, so the returned URL accepts connections at once.
        ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = server) {
                // Each answer serves exactly one accepted connection, in order, and the socket
                // then closes, so the client sees a dropped connection whenever an answer holds
                // fewer body bytes than its Content-Length.
                for (String answer : answers) try (Socket socket = s.accept()) {
                    Scanner request = new Scanner(socket.getInputStream(), "ISO-8859-1");
                    String range = null;
                    // Reads request header lines up to the blank line that ends them; a request
                    // without Range adds null to ranges.
                    for (String line; !(line = request.nextLine()).isEmpty(); )
                        if (line.startsWith("Range: ")) range = line.substring(7);
                    ranges.add(range);
                    OutputStream out = socket.getOutputStream();
                    out.write(answer.getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
            } catch (Exception ignored) { }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/app.apk";
    }

    @Test public void aDownloadResumesWithRangeChecksContentRangeAndRetriesADroppedConnection() throws Exception {
        File file = temp.newFile();
        List<String> ranges = new ArrayList<>();
        // The first answer promises ten bytes and drops after five; the retry asks for the rest.
        String url = serve(ranges, "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n01234",
                "HTTP/1.1 206 Partial\r\nContent-Range: bytes 5-9/10\r\nContent-Length: 5\r\n\r\n56789");
        // After the drop at five bytes, the retry asks from byte 5, and the 206 answer for bytes
        // 5-9 of 10 completes the file; the progress callback is ignored.
        UpdateDownload.fetch(url, file, 10, true, (bytes, retry) -> { });
        assertEquals("0123456789", new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
        assertEquals("bytes=5-", ranges.get(1));

        // A file already holding four bytes makes fetch ask from byte 4, and an answer whose
        // Content-Range starts at 0 is refused with InvalidResponse rather than appended.
        Files.write(file.toPath(), "0123".getBytes(StandardCharsets.ISO_8859_1));
        String wrong = serve(ranges, "HTTP/1.1 206 Partial\r\nContent-Range: bytes 0-9/10\r\nContent-Length: 10\r\n\r\n0123456789");
        assertThrows(UpdateDownload.InvalidResponse.class, () -> UpdateDownload.fetch(wrong, file, 10, true, (bytes, retry) -> { }));
        assertEquals("bytes=4-", ranges.get(2));
    }
}
