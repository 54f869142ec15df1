/*
 * Serves update checks and APK downloads from an in-memory release list, using a loopback
 * HttpServer on a port the system picks. check parses the posted JSON array, picks for each
 * package the highest release above the posted version name by numeric dotted comparison, and
 * replies with host and entries, or with 400 and the exception text on any failure. apk matches
 * the request path exactly against each release's path, or replies 404 with no body. The releases
 * are kept in a CopyOnWriteArrayList, so addRelease on the test thread and the handlers on the
 * server's thread can use it at the same time.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's app-update server, which CheckUpdateService asks for a newer build of
 * the app. A small HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1, on a free port:
 * <ul>
 * <li>POST {@link #CHECK_PATH} with {@code [{"package_name": …, "version_name": …}, …]} answers
 * {@code {"host": "http://127.0.0.1:<port>", "updated_apps": […]}}: for each asked package that has
 * a release newer than the posted version name, its newest release, as package_name, version_name,
 * version_code, apk (a path under host) and size.</li>
 * <li>GET {@code /apk/<package>_<version name>.apk} serves that release's bytes.</li>
 * </ul>
 * It holds the releases given to {@link #addRelease}. CheckUpdateService is pointed at it by the
 * system property {@code CheckUpdateService.PROPERTY_UPDATE_URL} set to {@link #checkUrl()}.
 */
public class UpdateServer {
    public static final String CHECK_PATH = "/m/app_ver_check/";
    private static final String APK_PATH = "/apk/";

    private static class Release {
        String packageName;
        String versionName;
        int versionCode;
        byte[] apk;

        String path() {
            return APK_PATH + packageName + "_" + versionName + ".apk";
        }
    }

    private final HttpServer mServer;
    private final List<Release> mReleases = new CopyOnWriteArrayList<>();

    private UpdateServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(CHECK_PATH, this::check);
        mServer.createContext(APK_PATH, this::apk);
    }

    public static UpdateServer start() throws IOException {
        UpdateServer server = new UpdateServer();
        server.mServer.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    public String host() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public String checkUrl() {
        return host() + CHECK_PATH;
    }

    public void addRelease(String packageName, String versionName, int versionCode, byte[] apk) {
        Release release = new Release();
        release.packageName = packageName;
        release.versionName = versionName;
        release.versionCode = versionCode;
        release.apk = apk;
        mReleases.add(release);
    }

    private void check(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONArray asked = new JSONArray(read(exchange.getRequestBody()));
            JSONArray updated = new JSONArray();
            for (int i = 0; i < asked.length(); i++) {
                JSONObject app = asked.getJSONObject(i);
                Release newest = newest(app.getString("package_name"), app.getString("version_name"));
                if (newest != null) {
                    JSONObject entry = new JSONObject();
                    entry.put("package_name", newest.packageName);
                    entry.put("version_name", newest.versionName);
                    entry.put("version_code", newest.versionCode);
                    entry.put("apk", newest.path());
                    entry.put("size", newest.apk.length);
                    updated.put(entry);
                }
            }
            answer.put("host", host());
            answer.put("updated_apps", updated);
        } catch (Exception e) {
            reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void apk(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (Release release : mReleases) {
            if (release.path().equals(path)) {
                reply(exchange, 200, "application/vnd.android.package-archive", release.apk);
                return;
            }
        }
        reply(exchange, 404, "text/plain", new byte[0]);
    }

    /** The newest release of the package whose version name is above the given one, or null. */
    private Release newest(String packageName, String versionName) {
        Release newest = null;
        for (Release release : mReleases) {
            if (release.packageName.equals(packageName)
                    && compareVersions(release.versionName, versionName) > 0
                    && (newest == null || compareVersions(release.versionName, newest.versionName) > 0)) {
                newest = release;
            }
        }
        return newest;
    }

    /** Compares dotted version names part by part, as numbers ("2.0.10" is above "2.0.9"). */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Integer.compare(part(pa, i), part(pb, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
