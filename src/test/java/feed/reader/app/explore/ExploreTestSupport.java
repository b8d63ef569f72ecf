package feed.reader.app.explore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import feed.reader.app.AppConfig;
import feed.reader.app.database.DatabaseReset;
import feed.reader.stubserver.StubServer;

/** What the explore tests share: the stub server, a fresh database, waiting for background work. */
final class ExploreTestSupport {

    private ExploreTestSupport() {
    }

    /** Starts the stub server on a free port and points the app's services at it. */
    static HttpServer startServer() throws Exception {
        // Port 0 lets the system pick a free port; the data directory is relative to the working
        // directory.
        HttpServer server = StubServer.start(0, new File("stubs/feed/reader/stubserver/data"));
        AppConfig.setServiceHost(baseUrl(server));
        return server;
    }

    static void stopServer(HttpServer server) {
        // The service host is cleared before stopping. The null check covers a setUp that failed
        // before the server was assigned.
        AppConfig.setServiceHost(null);
        if (server != null) server.stop(0);
    }

    static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void resetDatabase() throws Exception {
        DatabaseReset.reset();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // This gives a limit of 10 s. The condition is still checked once after the limit, then
        // fail throws and ends the loop.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling runs the results that background work has posted, so the condition sees them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static int count(RecyclerView list) {
        // A list with no adapter yet counts as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The bound row view at position (lays the list out tall enough to bind it). */
    static View row(RecyclerView list, int position) {
        // A 20000 px tall layout binds many rows at once. findViewHolderForAdapterPosition returns
        // null for a row that was not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) fail("no row " + position);
        return holder.itemView;
    }
}
