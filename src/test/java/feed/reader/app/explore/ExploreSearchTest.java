/*
 * Exercises the feed search tab of ExploreActivity against a local HTTP server started through
 * ExploreTestSupport. setUp builds a new activity for each test and keeps its result list and
 * progress view. search types a query, presses the button and idles the main looper until the
 * progress view is hidden. The tests cover a word search over the catalog, a feed URL that is
 * previewed and then subscribed, and queries that end with no results.
 */
package feed.reader.app.explore;

import static feed.reader.app.explore.ExploreTestSupport.count;
import static feed.reader.app.explore.ExploreTestSupport.row;
import static feed.reader.app.explore.ExploreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.fenmero.kenya.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.ui.ExploreActivity;
import feed.reader.app.ui.fragments.ExplorePreviewFragment;

/** Search and add: the feed search tab against the stand-in feed-search service. */
@RunWith(RobolectricTestRunner.class)
public class ExploreSearchTest {

    private HttpServer server;
    private ExploreActivity explore;
    private RecyclerView results;
    private View progress;

    @Before
    public void setUp() throws Exception {
        ExploreTestSupport.resetDatabase();
        server = ExploreTestSupport.startServer();
        // The activity is built after the server starts, so AppConfig already points its searches
        // at the server.
        explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        results = explore.findViewById(R.id.recycler_view_list);
        progress = explore.findViewById(R.id.progress);
    }

    @After
    public void tearDown() throws Exception {
        ExploreTestSupport.stopServer(server);
        ExploreTestSupport.resetDatabase();
    }

    /**
     * The search counts as done when the progress view is no longer visible; waitFor fails after
     * 10 s.
     */
    private void search(String query) throws InterruptedException {
        ((TextView) explore.findViewById(R.id.editTextQuery)).setText(query);
        explore.findViewById(R.id.btnSearch).performClick();
        waitFor("the search of " + query, () -> progress.getVisibility() != View.VISIBLE);
    }

    /**
     * Returns the text of the TextView with the given id inside a bound row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void wordListsTheCatalogsMatchingFeeds() throws Exception {
        // "news" matches three feeds, listed in the order asserted below.
        search("news");
        assertEquals(3, count(results));
        assertEquals("Science Weekly", text(row(results, 0), R.id.feedTitle));
        assertEquals("Football Round-up", text(row(results, 1), R.id.feedTitle));
        assertEquals("Space Daily", text(row(results, 2), R.id.feedTitle));
        // The feed URL shown is built on the server's base URL, because the server serves that
        // feed.
        assertEquals(ExploreTestSupport.baseUrl(server) + "/feeds/space-daily.xml", text(row(results, 2), R.id.feedURL));
        assertEquals("https://space.example.com", text(row(results, 2), R.id.feedWebsite));
    }

    @Test
    public void feedUrlPreviewsItsItemsAndAddSubscribesIt() throws Exception {
        String url = ExploreTestSupport.baseUrl(server) + "/feeds/tech-notes.xml";
        // A full feed URL as query yields one result for that feed.
        search(url);
        assertEquals(1, count(results));
        row(results, 0).findViewById(R.id.viewRoot).performClick();
        // Clicking a row shows the preview as a dialog fragment tagged feedPreview.
        waitFor("the preview dialog", () -> explore.getSupportFragmentManager().findFragmentByTag("feedPreview") != null);

        ExplorePreviewFragment preview = (ExplorePreviewFragment) explore.getSupportFragmentManager()
                .findFragmentByTag("feedPreview");
        AlertDialog dialog = (AlertDialog) preview.getDialog();
        assertEquals("Tech Notes", ((TextView) dialog.findViewById(R.id.header_title)).getText().toString());
        RecyclerView items = dialog.findViewById(R.id.preview_list);
        // The preview's items arrive after the dialog is shown, so the test waits for both rows.
        waitFor("the preview", () -> count(items) == 2);
        assertEquals("Ten years of a tiny text editor", text(row(items, 0), R.id.preview_title));
        assertEquals("Reading feeds without an account", text(row(items, 1), R.id.preview_title));

        // The positive button subscribes the feed; the database row is checked once it appears.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        waitFor("the subscription", () -> db.isFeedExists(url));
        try (Cursor c = db.getDatabase().rawQuery(
                "SELECT title, site_url, category_id FROM feed WHERE url = ?", new String[]{url})) {
            assertTrue(c.moveToFirst());
            assertEquals("Tech Notes", c.getString(0));
            assertEquals("https://tech.example.com", c.getString(1));
            assertEquals(4, c.getInt(2)); // no category chosen: Uncategorised
        }
        // The dialog is dismissed after a successful add.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyQueryDoesNothingAndBadUrlEndsWithNoResults() throws Exception {
        search("news");
        assertEquals(3, count(results));

        // an empty query clears the results and starts no search
        search("   ");
        // A blank query of spaces leaves the list empty.
        assertEquals(0, count(results));
        // GONE rather than just not VISIBLE shows that no search was started.
        assertEquals(View.GONE, progress.getVisibility());

        // a URL that is no feed: the search finds nothing, the direct fetch gets a 404
        search(ExploreTestSupport.baseUrl(server) + "/feeds/missing.xml");
        // Both lookups come back empty, so no row is listed.
        assertEquals(0, count(results));

        // a word no feed matches
        search("zebra");
        assertEquals(0, count(results));
    }
}
