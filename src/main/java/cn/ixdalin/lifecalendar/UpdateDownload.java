/*
 * Downloads a file of known length over HTTP(S) into a local file, resuming from the bytes the
 * file already holds. fetch runs transfer up to three times and re-reads the file length before
 * each attempt, so a partial body carries over. fetchWithFallback repeats that cycle on a second
 * URL. open follows redirects by hand and validates every hop. A NetworkFailure is retried and
 * keeps the partial file; an InvalidResponse or a plain IOException ends the download at once.
 */
package cn.ixdalin.lifecalendar;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

final class UpdateDownload {
    /**
     * Receives the byte count reached so far and the current attempt number; fetch calls it before
     * each attempt and transfer calls it after every chunk it writes.
     */
    interface Progress { void report(long bytes, int retry); }

    static final class InvalidResponse extends IOException {
        InvalidResponse(String message) { super(message); }
    }

    static final class NetworkFailure extends IOException {
        /**
         * Host of the failing connection, or empty for the one-argument constructor; it also
         * appears in the message, as in "SocketTimeoutException @ host".
         */
        final String host;

        NetworkFailure(Throwable cause) { this(cause, ""); }
        NetworkFailure(Throwable cause, String host) {
            super(cause.getClass().getSimpleName() + " @ " + host, cause);
            this.host = host;
        }
    }

    static void fetch(String url, File file, long total, boolean debug, Progress progress) throws Exception {
        // A file longer than total cannot be a prefix of the expected body, so it is truncated and
        // the download starts from zero.
        if (file.length() > total) try (RandomAccessFile out = new RandomAccessFile(file, "rw")) { out.setLength(0); }
        // Runs attempts 0, 1 and 2, retrying only NetworkFailure after waits of 1 s and then 2 s;
        // the third failure propagates, and other exceptions leave at once.
        for (int attempt = 0; attempt < 3; attempt++) {
            long offset = file.length();
            progress.report(offset, attempt);
            // A file that already holds total bytes needs no request, though progress is still
            // reported first.
            if (offset == total) return;
            try { transfer(url, file, total, offset, attempt, debug, progress); return; }
            catch (NetworkFailure e) { if (attempt == 2) throw e; Thread.sleep((attempt + 1) * 1_000L); }
        }
    }

    /**
     * Retries from the fallback URL into the same file, so saved bytes are resumed, and reports
     * retries as 3 to 5. A null fallback rethrows the primary failure.
     */
    static void fetchWithFallback(String primary, String fallback, File file, long total, boolean debug,
                                  Progress progress) throws Exception {
        try { fetch(primary, file, total, debug, progress); }
        catch (NetworkFailure e) {
            if (fallback == null) throw e;
            fetch(fallback, file, total, debug, (bytes, retry) -> progress.report(bytes, retry + 3));
        }
    }

    private static void transfer(String url, File file, long total, long offset, int attempt, boolean debug,
                                 Progress progress) throws Exception {
        HttpURLConnection conn = open(url, offset, debug);
        boolean append;
        try {
            int status = conn.getResponseCode();
            // A 206 must cover exactly the missing tail; with offset 400 and total 1000 the header
            // has to read "bytes 400-999/1000".
            if (status == HttpURLConnection.HTTP_PARTIAL) {
                String expected = "bytes " + offset + "-" + (total - 1) + "/" + total;
                if (!expected.equals(conn.getHeaderField("Content-Range"))) throw new InvalidResponse("Invalid Content-Range");
            } else {
                // A 200 carries the whole body, so writing restarts at byte 0 and append becomes
                // false, which overwrites the file.
                offset = 0;
            }
            long responseLength = conn.getContentLengthLong();
            // When the server sends a Content-Length (-1 means none), it must equal the remaining
            // bytes, for example 600 for offset 400 of 1000.
            if (responseLength >= 0 && responseLength != total - offset) throw new InvalidResponse("Unexpected Content-Length");
            append = offset > 0;
            InputStream in;
            try { in = conn.getInputStream(); } catch (IOException e) { throw new NetworkFailure(e, conn.getURL().getHost()); }
            try (InputStream stream = in; FileOutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[32_768];
                long downloaded = offset;
                int read;
                while (true) {
                    try { read = stream.read(buffer); }
                    catch (IOException e) { throw new NetworkFailure(e, conn.getURL().getHost()); }
                    if (read == -1) break;
                    // The check runs before the write, so the file never grows past total.
                    if (downloaded + read > total) throw new InvalidResponse("Response exceeds expected size");
                    out.write(buffer, 0, read);
                    downloaded += read;
                    progress.report(downloaded, attempt);
                }
                out.getFD().sync();
                // A short body counts as a network failure and is resumed on the next attempt.
                if (downloaded != total) throw new NetworkFailure(new EOFException("Incomplete response"), conn.getURL().getHost());
            }
        } finally {
            conn.disconnect();
        }
    }

    static void validateUrl(String value, boolean debug) throws Exception {
        URI uri = new URI(value);
        boolean loopback = debug && "http".equalsIgnoreCase(uri.getScheme())
                && ("127.0.0.1".equals(uri.getHost()) || "10.0.2.2".equals(uri.getHost()));
        if (!("https".equalsIgnoreCase(uri.getScheme()) || loopback) || uri.getHost() == null
                || uri.getUserInfo() != null || uri.getFragment() != null)
            throw new InvalidResponse("HTTPS required");
    }

    static HttpURLConnection open(String value, long offset, boolean debug) throws Exception {
        String url = value;
        // Allows the first request plus five redirects; a sixth redirect ends the loop with "Too
        // many redirects".
        for (int redirects = 0; redirects < 6; redirects++) {
            validateUrl(url, debug);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // Redirects are followed by hand so that validateUrl checks each target before it is
            // contacted.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Geleme-Updater/2");
            // Identity encoding keeps Content-Length and Content-Range in raw file bytes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            int status;
            try { status = connection.getResponseCode(); }
            catch (SSLHandshakeException e) { connection.disconnect(); throw e; }
            catch (IOException e) { connection.disconnect(); throw new NetworkFailure(e, connection.getURL().getHost()); }
            if (status >= 300 && status < 400) {
                String next = connection.getHeaderField("Location");
                connection.disconnect();
                if (next == null) throw new InvalidResponse("Missing redirect");
                // A relative Location is resolved against the current URL.
                url = new URL(new URL(url), next).toString();
                continue;
            }
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL) {
                // A 206 to a request without Range is rejected. With a positive offset, a 200 is
                // accepted, and transfer then restarts from zero.
                if (offset == 0 && status != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new InvalidResponse("Unexpected partial response");
                }
                return connection;
            }
            connection.disconnect();
            IOException httpError = new IOException("HTTP " + status);
            // 408, 500, 502, 503 and 504 are treated as transient and retried; any other status,
            // such as 404, fails immediately as a plain IOException.
            if (status == HttpURLConnection.HTTP_CLIENT_TIMEOUT || status == HttpURLConnection.HTTP_INTERNAL_ERROR
                    || status == HttpURLConnection.HTTP_BAD_GATEWAY || status == HttpURLConnection.HTTP_UNAVAILABLE
                    || status == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
                throw new NetworkFailure(httpError, connection.getURL().getHost());
            throw httpError;
        }
        throw new InvalidResponse("Too many redirects");
    }
}
