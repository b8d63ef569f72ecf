/*
 * Runs InstantSyncJob end to end against a local MockWebServer that serves RSS, with the database
 * reset before each test. Each test inserts feeds whose URLs point at the server and queues
 * responses. It then calls sync, which schedules the job with the same extras the entry list uses
 * and spins the main looper until that id's SYNC_FINISH broadcast arrives. The registered receiver
 * turns each SYNC_START and SYNC_FINISH into an "action:id" string in events, so tests can check
 * order and id. They then inspect stored entry counts, request paths, the syncing flag and posted
 * notifications.
 */
package feed.reader.app.jobs;

import feed.reader.app.database.DatabaseReset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evernote.android.job.util.support.PersistableBundleCompat;

import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.util.AppPreferences;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class InstantSyncJobTest {
    /**
     * Two RSS items with different links; tests join them to serve one or two items in a single
     * channel.
     */
    private static final String ITEM_A = "<item><title>First</title><link>http://news.test/1</link>"
            + "<description>One</description><pubDate>Mon, 07 Dec 2026 10:00:00 GMT</pubDate></item>";
    private static final String ITEM_B = "<item><title>Second</title><link>http://news.test/2</link>"
            + "<description>Two</description><pubDate>Tue, 08 Dec 2026 10:00:00 GMT</pubDate></item>";

    private Application app;
    private DatabaseHelper db;
    private MockWebServer server;
    /**
     * Written by the receiver and read by the polling loop; sync clears it first, so after a sync
     * it holds only that run's broadcasts.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -100 is recorded when a broadcast has no id extra, so a missing id shows up as a
            // mismatch rather than as a feed id.
            events.add(intent.getAction() + ":" + intent.getLongExtra("id", -100));
        }
    };

    @Before
    public void setUp() throws Exception {
        DatabaseReset.reset();
        app = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(app);
        server = new MockWebServer();
        server.start();
        IntentFilter filter = new IntentFilter("SYNC_START");
        filter.addAction("SYNC_FINISH");
        // Registered before any sync, because the job's broadcasts are the only signal the tests
        // wait on.
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static MockResponse rss(String items) {
        return new MockResponse().setHeader("Content-Type", "application/rss+xml; charset=utf-8")
                .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                        + "<title>News</title>" + items + "</channel></rss>");
    }

    private long addFeed(String path) {
        // The feed URL is the mock server's URL for the path, so the path seen in takeRequest
        // tells which feed was fetched.
        return db.insertFeed("News " + path, server.url(path).toString(), "http://news.test/");
    }

    /** Schedules the instant job as EntryListFragment does and waits for its SYNC_FINISH. */
    private void sync(long id, boolean isCategory) throws InterruptedException {
        events.clear();
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putLong("id", id);
        extras.putBoolean("is_category", isCategory);
        InstantSyncJob.scheduleInstantJob(extras);
        // The loop gives up after 10 seconds without failing, and a missed finish then shows in
        // the assertions that follow. Idling the main looper between sleeps is what delivers the
        // posted broadcasts to the receiver.
        long end = System.currentTimeMillis() + 10_000;
        while (!events.contains("SYNC_FINISH:" + id) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private int entryCount(long feedId) {
        try (Cursor c = db.getDatabase().rawQuery("SELECT COUNT(*) FROM entries WHERE feed_id = ?",
                new String[]{String.valueOf(feedId)})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void refreshFeedStoresItemsAndBroadcastsStartThenFinish() throws Exception {
        long feedId = addFeed("/rss");
        server.enqueue(rss(ITEM_A + ITEM_B));

        sync(feedId, false);

        // The list must equal exactly these two events in this order, so a duplicate broadcast or
        // a finish before the start fails.
        assertEquals(Arrays.asList("SYNC_START:" + feedId, "SYNC_FINISH:" + feedId), events);
        assertEquals("/rss", server.takeRequest().getPath());
        assertEquals(2, entryCount(feedId));
        assertEquals(false, AppPreferences.isSyncing(app));
    }

    @Test
    public void feedAnswering404OrNotXmlLeavesEntriesAndStillFinishes() throws Exception {
        long feedId = addFeed("/rss");
        server.enqueue(rss(ITEM_A + ITEM_B));
        sync(feedId, false);

        // A 404 and then a plain-text body: neither may add or remove entries, and each run must
        // still broadcast both start and finish.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("gone"));
        sync(feedId, false);
        assertEquals(Arrays.asList("SYNC_START:" + feedId, "SYNC_FINISH:" + feedId), events);
        assertEquals(2, entryCount(feedId));

        server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setBody("this is not a feed"));
        sync(feedId, false);
        assertEquals(Arrays.asList("SYNC_START:" + feedId, "SYNC_FINISH:" + feedId), events);
        assertEquals(2, entryCount(feedId));
        assertEquals(false, AppPreferences.isSyncing(app));
    }

    @Test
    public void categoryRefreshFetchesOnlyThatCategorysFeedsAndAllItemsFetchesAll() throws Exception {
        long uncategorised = addFeed("/a");
        long inCategory = addFeed("/b");
        // Puts the second feed in category 5; the first is left as inserted.
        db.updateFeedCategory((int) inCategory, 5);
        // Three responses cover one fetch for category 5 and two for the later run over every
        // feed.
        for (int i = 0; i < 3; i++) {
            server.enqueue(rss(ITEM_A));
        }

        sync(5, true);
        assertEquals(1, server.getRequestCount());
        assertEquals("/b", server.takeRequest().getPath());
        assertEquals(0, entryCount(uncategorised));
        assertEquals(1, entryCount(inCategory));

        // Id 1 with is_category true refreshes every feed: the request count goes from 1 to 3 as
        // both feeds are fetched.
        sync(1, true);
        assertEquals(3, server.getRequestCount());
        assertEquals(1, entryCount(uncategorised));
    }

    @Test
    public void notificationShowsNewUnreadCountOnlyWhenEnabled() throws Exception {
        long feedId = addFeed("/rss");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("notifications_new_unread_articles", false).commit();
        server.enqueue(rss(ITEM_A));
        // With the preference off, one new entry is stored but no notification is posted.
        sync(feedId, false);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("notifications_new_unread_articles", true).commit();
        server.enqueue(rss(ITEM_A + ITEM_B));
        // ITEM_A is already stored, so only ITEM_B is new. The text therefore reports 1 new unread
        // article, while the stored last unread count becomes 2, since both entries are unread.
        sync(feedId, false);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertTrue(String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT))
                .startsWith("1 new unread article"));
        assertEquals(2, AppPreferences.getLastUnreadEntriesCount(app));
    }
}
