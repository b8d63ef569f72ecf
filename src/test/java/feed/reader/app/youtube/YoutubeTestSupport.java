package feed.reader.app.youtube;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import feed.reader.app.AppConfig;
import feed.reader.app.database.DatabaseReset;
import feed.reader.stubserver.StubServer;

/** The stub server the YouTube tests point the app at, and waiting for background work. */
final class YoutubeTestSupport {

    /**
     * A relative path, resolved against the working directory, so the tests must run from the
     * folder that holds stubs/.
     */
    static final File DATA_DIR = new File("stubs/feed/reader/stubserver/data");

    private YoutubeTestSupport() {
    }

    /** Opens a fresh database, starts the stub server on a free port and points AppConfig's services at it. */
    static HttpServer startServer() throws Exception {
        // Reset first, so subscriptions stored by an earlier test don't add tabs to this one.
        DatabaseReset.reset();
        // Port 0 lets the system pick a free port. The port actually bound is read back from
        // getAddress.
        HttpServer server = StubServer.start(0, DATA_DIR);
        AppConfig.setServiceHost("http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    static void stopServer(HttpServer server) {
        // The host is cleared even when server is null, for example when startServer threw.
        AppConfig.setServiceHost(null);
        if (server != null) server.stop(0);
    }

    /** Runs the main looper until condition holds (background threads post their results there). */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline: background threads run in real time, which idle() does not
        // advance.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the deadline, so one that holds just as time runs
            // out still passes.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // idle() only runs what is already posted. The sleep gives background threads time to
            // post more.
            Thread.sleep(20);
        }
    }

    /** Lets the main looper and background tasks settle for a short while. */
    static void settle() throws InterruptedException {
        // Waits at least 25 × 20 ms = 0.5 s with no condition. It is meant for checks that nothing
        // happened.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Lays a view tree out at the screen's size (a frame drawn), so lists create their rows. */
    static void layout(View view) {
        int width = view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getResources().getDisplayMetrics().heightPixels;
        // Without a measure and layout pass a RecyclerView creates no child rows, so
        // getChildCount() stays 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** The first view of type in the tree under root (depth first), or null. */
    static <T extends View> T find(View root, Class<T> type) {
        // The root itself is tested first, so find(list, RecyclerView.class) returns list.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The catalog's entries of one kind ("channels", "playlists", "videos"). */
    static List<JSONObject> catalog(String kind) throws Exception {
        // Read from the folder the stub server serves, so expected values follow the data the app
        // receives.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(DATA_DIR, "youtube.json").toPath()),
                StandardCharsets.UTF_8));
        JSONArray array = json.getJSONArray(kind);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    /** The catalog entry of one kind whose title is title. */
    static JSONObject byTitle(String kind, String title) throws Exception {
        for (JSONObject entry : catalog(kind)) {
            // The first match wins. getString throws JSONException for an entry with no title.
            if (entry.getString("title").equals(title)) return entry;
        }
        throw new AssertionError("no " + kind + " titled " + title);
    }
}
