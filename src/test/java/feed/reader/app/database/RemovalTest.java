/*
 * Checks that deleting a feed, a category or a YouTube type through DatabaseManager removes the
 * right rows and leaves unrelated ones alone. Each test first seeds rows directly through
 * DatabaseHelper. It then calls the DatabaseManager delete method and waits for the global_refresh
 * preference to turn true before reading the database back. Every test starts and ends with
 * DatabaseReset.reset, and setUp initialises the database through DatabaseManager before taking
 * the DatabaseHelper singleton that the tests and the manager share.
 */
package feed.reader.app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import feed.reader.app.models.Article;
import feed.reader.app.models.Entry;
import feed.reader.app.models.FeedOptions;
import feed.reader.app.models.Story;
import feed.reader.app.util.AppPreferences;

/** Removing a feed, a category and a YouTube type through DatabaseManager, as the drawer and Explore do. */
@RunWith(RobolectricTestRunner.class)
public class RemovalTest {

    private Application app;
    private DatabaseHelper db;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Resetting before initializing gives each test a fresh database, and initializeDatabase
        // must run before getInstance so the helper sees the initialised schema.
        DatabaseReset.reset();
        app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeDatabase(app);
        db = DatabaseHelper.getInstance(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() throws Exception {
        // The helper is closed before the reset so the next test's setUp opens it again.
        db.close();
        DatabaseReset.reset();
    }

    /**
     * Counts rows of table that match the where clause, with args bound to its ? placeholders in
     * order.
     */
    private long count(String table, String where, String... args) {
        return DatabaseUtils.queryNumEntries(db.getDatabase(), table, where, args);
    }

    /** The deletions run on their own thread and toggle global_refresh when done. */
    private void awaitRefreshSignal() throws InterruptedException {
        // Polls at most 100 times with 100 ms sleeps, about 10 s, and stops as soon as the flag
        // reads true.
        for (int i = 0; i < 100 && !prefs.getBoolean("global_refresh", false); i++) Thread.sleep(100);
        assertTrue("global_refresh was not toggled", prefs.getBoolean("global_refresh", false));
    }

    @Test
    public void deletingAFeedRemovesItsEntriesAndItsRow() throws Exception {
        int feedId = (int) db.insertFeed("Doomed", "https://example.org/doomed", "https://example.org/");
        // A second feed with its own entry shows that the deletion is limited to the doomed feed's
        // feed_id.
        int keptId = (int) db.insertFeed("Kept", "https://example.org/kept", "https://example.org/");
        db.insertEntry(app, new Entry(feedId, "a", "", "", 1, "https://example.org/a", "", "x", "x"));
        db.insertEntry(app, new Entry(feedId, "b", "", "", 2, "https://example.org/b", "", "x", "x"));
        db.insertEntry(app, new Entry(keptId, "c", "", "", 3, "https://example.org/c", "", "x", "x"));
        // Setting the refreshed flag makes sure the preference key exists, so the final check
        // shows that deletion removes the key rather than just clearing it.
        AppPreferences.setIsFeedRefreshed(app, feedId, true);
        // The feed is passed to the manager as the database returns it.
        Article feed = db.getFeed(feedId);

        DatabaseManager.deleteFeedFromDatabase(app, feed);
        awaitRefreshSignal();

        assertNull(db.getFeed(feedId));
        assertEquals(0, count("entries", "feed_id = ?", String.valueOf(feedId)));
        // The other feed's single entry must survive.
        assertEquals(1, count("entries", "feed_id = ?", String.valueOf(keptId)));
        assertFalse(prefs.contains("is_feed_refreshed_" + feedId));
    }

    @Test
    public void deletingACategoryMovesItsFeedsToUncategorised() throws Exception {
        FeedOptions newCategory = new FeedOptions("News");
        int catId = (int) db.insertCategory(newCategory);
        int feedId = (int) db.insertFeed("In News", "https://example.org/news", "https://example.org/");
        db.updateFeedCategory(feedId, catId);
        int otherId = (int) db.insertFeed("Elsewhere", "https://example.org/else", "https://example.org/");
        // Category 3 is a control: this feed is outside the deleted category and must keep its
        // category.
        db.updateFeedCategory(otherId, 3);

        // the drawer passes the category as DatabaseHelper reads it
        DatabaseManager.deleteCategoryFromDatabase(app, db.getCategory(catId));
        awaitRefreshSignal();

        assertNull(db.getCategory(catId));
        // The feed from the deleted category ends in category 4, the Uncategorised one that the
        // test name refers to.
        assertEquals(4, db.getFeed(feedId).getCategoryId());
        assertEquals(3, db.getFeed(otherId).getCategoryId());
        assertEquals(4, db.getCategoryList().size()); // the four fixed ones stay
    }

    @Test
    public void deletingAYoutubeTypeRemovesItsVideosAndItsRow() throws Exception {
        // Takes the lowest-_id YouTube type that the initialised database already holds; get(0)
        // throws if the table is empty.
        Story type = db.getYouTubeTypesByQuery("SELECT * FROM youtube_type ORDER BY _id").get(0);
        for (String videoId : new String[]{"v1", "v2"}) {
            ContentValues cv = new ContentValues();
            // Videos are inserted straight into youtube_video, linked through type_id to the
            // type's story id.
            cv.put("type_id", type.getStoryId());
            cv.put("videoId", videoId);
            db.getDatabase().insert("youtube_video", null, cv);
        }

        DatabaseManager.deleteYouTubeTypeFromDatabase(app, type);
        awaitRefreshSignal();

        assertNull(db.getYouTubeType(type.getStoryId()));
        // Both seeded videos, v1 and v2, must be gone along with the type row.
        assertEquals(0, count("youtube_video", "type_id = ?", String.valueOf(type.getStoryId())));
    }
}
