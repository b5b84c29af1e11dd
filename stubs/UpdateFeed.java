/*
 * Stand-in for the app's update feed, a server that cannot be had here. It listens on the loopback
 * address and serves, for one APK file given at start:
 *   GET /update.json           the release that Updater.Release reads: schema 1, applicationId,
 *                              versionCode and versionName as given, the APK's url, its size and
 *                              SHA-256 (computed from the file at start), minSdk 26 and notes;
 *   GET /download/<code>.apk   the APK as it is on disk now, whole (200) or from a Range
 *                              "bytes=<start>-" (206 with Content-Range), as UpdateDownload asks.
 * Start: java stubs/UpdateFeed.java <apk> <versionCode> <versionName> [port]
 * A debug build reads it through the "testSource" setting of the "updater" preferences.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateFeed {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private final HttpServer server;
    private final Path apk;
    private final String path;

    public UpdateFeed(Path apk, int versionCode, String versionName, int port) throws Exception {
        this.apk = apk;
        path = "/download/" + versionCode + ".apk";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] release = ("{\"schema\":1,\"applicationId\":\"cn.ixdalin.lifecalendar\",\"versionCode\":" + versionCode
                + ",\"versionName\":\"" + versionName + "\",\"url\":\"" + base + path + "\",\"sha256\":\"" + sha
                + "\",\"bytes\":" + Files.size(apk) + ",\"minSdk\":26,\"notes\":\"" + versionName + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        server.createContext("/update.json", exchange -> send(exchange, 200, release.length, out -> out.write(release)));
        server.createContext(path, this::download);
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json"; }

    public void stop() { server.stop(0); }

    interface Body { void write(OutputStream out) throws IOException; }

    private static void send(HttpExchange exchange, int status, long length, Body body) throws IOException {
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) { body.write(out); }
    }

    private void download(HttpExchange exchange) throws IOException {
        if (!path.equals(exchange.getRequestURI().getPath())) { send(exchange, 404, 0, out -> { }); return; }
        try (RandomAccessFile file = new RandomAccessFile(apk.toFile(), "r")) {
            long total = file.length(), start = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher matcher = range == null ? null : RANGE.matcher(range);
            boolean partial = matcher != null && matcher.matches();
            if (partial) {
                start = Long.parseLong(matcher.group(1));
                if (start >= total) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                    send(exchange, 416, 0, out -> { });
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (total - 1) + "/" + total);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            file.seek(start);
            send(exchange, partial ? 206 : 200, total - start, out -> {
                byte[] buffer = new byte[32_768];
                for (int read; (read = file.read(buffer)) != -1; ) out.write(buffer, 0, read);
            });
        }
    }

    public static void main(String[] args) throws Exception {
        UpdateFeed feed = new UpdateFeed(Path.of(args[0]), Integer.parseInt(args[1]), args[2],
                args.length > 3 ? Integer.parseInt(args[3]) : 8765);
        System.out.println("Update feed: " + feed.url());
    }
}
