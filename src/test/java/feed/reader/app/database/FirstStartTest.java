/*
 * Robolectric tests of first-run database setup. Each test calls
 * DatabaseManager.initializeDatabase on a fresh DatabaseHelper, reads back the categories, feeds
 * and YouTube types it wrote, and checks the first-start preference flag. The default locale picks
 * which country's defaults are written, so each test sets it before initializing and tearDown
 * restores it. DatabaseReset runs before and after every test so that the helper singleton does
 * not carry one test's database into the next.
 */
package feed.reader.app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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

/** First start: DatabaseManager.initializeDatabase on an empty database, as OnlineActivity runs it. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    private Application app;
    /**
     * The JVM default locale from before the test; tests change this process-wide value, so
     * tearDown puts it back.
     */
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        // Clears any helper left by an earlier test before this test's application is taken.
        DatabaseReset.reset();
        app = RuntimeEnvironment.getApplication();
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
        // Closes the helper this test used before reset clears the singleton fields.
        DatabaseHelper.getInstance(app).close();
        DatabaseReset.reset();
    }

    private List<Story> youtubeTypes(DatabaseHelper db) {
        // Lowest _id first, so types.get(0) is the row with id 1 that is checked below.
        return db.getYouTubeTypesByQuery("SELECT * FROM youtube_type ORDER BY _id");
    }

    @Test
    public void firstStartMakesCategoriesDefaultFeedsAndYoutubeTypesOfTheCountry() {
        Locale.setDefault(Locale.US);
        // On a new app the first-start flag is set; the last assertion checks that
        // initializeDatabase clears it.
        assertTrue(AppPreferences.isAppFirstTimeDatabase(app));

        DatabaseManager.initializeDatabase(app);

        DatabaseHelper db = DatabaseHelper.getInstance(app);
        String[] titles = {"All items", "Bookmarks", "YouTube", "Uncategorised"};
        // Ids 1 to 4 are fixed, and only Uncategorised (4) starts expanded.
        for (int id = 1; id <= 4; id++) {
            FeedOptions category = db.getCategory(id);
            assertEquals(titles[id - 1], category.getTitle());
            assertEquals(id, category.getId());
            assertEquals(id == 4, category.isExpanded());
        }
        assertEquals(4, db.getCategoryList().size());
        // the drawer's order: 1, 2, 3, user categories, 4 last
        db.insertEntry(app, new Entry(db.getAllFeeds().get(0).getFeedId(), "t", "", "", 1, "https://example.org/t", "", "", ""));
        // One entry in the first default feed gives Uncategorised an unread count of 1; with no
        // user categories it comes fourth, after the three fixed ones.
        List<FeedOptions> drawer = db.getAllCategories();
        assertEquals(4, drawer.get(3).getId());
        assertEquals(1, drawer.get(3).getUnreadCount());

        List<Article> feeds = db.getAllFeeds();
        List<String> urls = new ArrayList<>();
        for (Article feed : feeds) {
            urls.add(feed.getUrl());
            assertEquals(4, feed.getCategoryId()); // Uncategorised
        }
        // The US set has three feeds, all in category 4, and the per-category query must agree
        // with that.
        assertEquals(3, feeds.size());
        assertTrue(urls.contains("https://feeds.npr.org/1001/rss.xml"));
        assertEquals(3, db.getAllFeedsByCategory(4).size());

        List<Story> types = youtubeTypes(db);
        assertEquals(3, types.size());
        Story nasa = types.get(0);
        assertEquals(1, nasa.getStoryId());
        assertEquals("UCLA_DiR1FfKNvjuUpBHmylQ", nasa.getYoutubeId()); // uniqueId
        assertEquals("NASA", nasa.getTitle()); // display title
        assertTrue(nasa.isChannel()); // a channel
        assertFalse(types.get(2).isChannel()); // "PL..." is a playlist
        // Looking the type up by id must return the same row as the ordered query.
        assertEquals("UCLA_DiR1FfKNvjuUpBHmylQ", db.getYouTubeType(1).getYoutubeId());

        // With the flag cleared, a later initializeDatabase call adds nothing, as the next test
        // checks.
        assertFalse(AppPreferences.isAppFirstTimeDatabase(app));
    }

    @Test
    public void otherCountryGetsItsOwnDefaultsAndUnknownCountryTheFirstListed() throws Exception {
        // Locale.UK selects the British defaults, whose first feed and first YouTube type both
        // differ from the US ones.
        Locale.setDefault(Locale.UK);
        DatabaseManager.initializeDatabase(app);
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        assertEquals("https://feeds.bbci.co.uk/news/rss.xml", db.getAllFeeds().get(0).getUrl());
        assertEquals("UC16niRr50-MSBwiO3YDb3RA", youtubeTypes(db).get(0).getYoutubeId());

        // the flag is cleared: a second start adds nothing
        DatabaseManager.initializeDatabase(app);
        // Still four categories and two feeds: the UK set has two feeds and the second call
        // inserted nothing.
        assertEquals(4, db.getCategoryList().size());
        assertEquals(2, db.getAllFeeds().size());

        // a fresh database on a device of an unlisted country takes the first ("US") defaults
        db.close();
        // A fresh install is simulated by closing the helper, deleting the file, clearing the
        // singleton and setting the flag again, since with the flag cleared the call above added
        // nothing.
        app.deleteDatabase("RssReader.db");
        DatabaseReset.reset();
        AppPreferences.setAppFirstTimeDatabase(app, true);
        // France has no defaults of its own, so the result must match the US set: three feeds with
        // NASA first.
        Locale.setDefault(Locale.FRANCE);
        DatabaseManager.initializeDatabase(app);
        db = DatabaseHelper.getInstance(app);
        assertEquals(3, db.getAllFeeds().size());
        assertEquals("NASA", youtubeTypes(db).get(0).getTitle());
    }
}
