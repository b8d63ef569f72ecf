/*
 * Exports the subscriptions to OPML from the ExploreActivity menu, then imports that file back
 * into an emptied feed table. setUp inserts the four fixed categories itself, and the test adds a
 * Science category with one feed in it and one feed left without a category. pick answers each
 * document picker with a temporary file, as if the user had chosen it. The exported XML is checked
 * for nesting by category, and the import is then checked by adding one feed from its preview and
 * the rest with "subscribe to all".
 */
package feed.reader.app.explore;

import static feed.reader.app.explore.ExploreTestSupport.count;
import static feed.reader.app.explore.ExploreTestSupport.row;
import static feed.reader.app.explore.ExploreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.fenmero.kenya.R;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.FeedOptions;
import feed.reader.app.ui.ExploreActivity;

/** OPML: export writes the subscriptions; importing that file subscribes them. */
@RunWith(RobolectricTestRunner.class)
public class ExploreOpmlTest {

    /**
     * Gives each test a fresh directory for the OPML file, which is removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        ExploreTestSupport.resetDatabase();
        server = ExploreTestSupport.startServer();
        // Reports external storage as mounted, so any code that checks the storage state goes on
        // with the export and import.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Inserted in this order; the check that a feed without a category is imported into
        // category 4 relies on these rows.
        for (String fixed : new String[]{"All items", "Bookmarks", "YouTube", "Uncategorised"}) {
            db.insertCategory(new FeedOptions(fixed));
        }
    }

    @After
    public void tearDown() throws Exception {
        ExploreTestSupport.stopServer(server);
        ExploreTestSupport.resetDatabase();
    }

    /**
     * Returns the category_id of the feed with that url, or -1 when there is no such row, so a
     * missing feed fails the equality checks instead of throwing.
     */
    private int categoryOf(String url) {
        try (Cursor c = db.getDatabase().rawQuery("SELECT category_id FROM feed WHERE url = ?", new String[]{url})) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** Picks the menu item and answers the document picker it opens with file. */
    private static void pick(ExploreActivity explore, int menuItem, String action, File file) {
        ShadowActivity shadow = shadowOf(explore);
        shadow.clickMenuItem(menuItem);
        // peek leaves the started intent in place, and its action shows which picker the menu item
        // asked for.
        Intent picker = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        // Delivers RESULT_OK with the file's URI as data to the same request.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void exportWritesTheSubscriptionsAndImportingThemSubscribesThem() throws Exception {
        String base = ExploreTestSupport.baseUrl(server);
        String science = base + "/feeds/science-weekly.xml";
        String tech = base + "/feeds/tech-notes.xml";
        int scienceCategory = (int) db.insertCategory(new FeedOptions("Science"));
        // Science Weekly is moved into the new Science category; Tech Notes keeps the default
        // category given by insertFeed.
        db.updateFeedCategory((int) db.insertFeed("Science Weekly", science, "https://science.example.org"), scienceCategory);
        db.insertFeed("Tech Notes", tech, "https://tech.example.com");

        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        View progress = explore.findViewById(R.id.progress);
        File opml = folder.newFile("subscriptions.opml");

        pick(explore, R.id.menu_export_opml, Intent.ACTION_CREATE_DOCUMENT, opml);
        // The progress view is hidden once the export has finished writing the file.
        waitFor("the export", () -> progress.getVisibility() != View.VISIBLE);
        // Parsed with the XML parser, so the outline elements keep the nesting written to the
        // file.
        Document doc = Jsoup.parse(new String(Files.readAllBytes(opml.toPath()), StandardCharsets.UTF_8), "",
                Parser.xmlParser());
        Element scienceOutline = doc.selectFirst("outline[xmlUrl=" + science + "]");
        assertEquals("Science Weekly", scienceOutline.attr("title"));
        assertEquals("https://science.example.org", scienceOutline.attr("htmlUrl"));
        // A feed with a category sits inside an outline titled with the category name.
        assertEquals("Science", scienceOutline.parent().attr("title"));
        // A feed without a category sits directly under body.
        assertEquals("body", doc.selectFirst("outline[xmlUrl=" + tech + "]").parent().tagName());

        // without the subscriptions: importing the file lists them; one is added from its preview
        // into its category, "subscribe to all" adds the rest
        db.getDatabase().delete("feed", null, null);
        pick(explore, R.id.menu_import_opml, Intent.ACTION_GET_CONTENT, opml);
        RecyclerView list = explore.findViewById(R.id.recycler_view_list);
        // Both conditions are needed: the progress view can be hidden before the list adapter
        // holds the two imported feeds.
        waitFor("the import", () -> progress.getVisibility() != View.VISIBLE && count(list) == 2);
        // The row order is not fixed by the test, so it looks up which row holds Science Weekly.
        int scienceRow = "Science Weekly".equals(((TextView) row(list, 0).findViewById(R.id.feedTitle)).getText().toString()) ? 0 : 1;
        row(list, scienceRow).findViewById(R.id.viewRoot).performClick();
        waitFor("the preview", () -> explore.getSupportFragmentManager().findFragmentByTag("feedPreview") != null);
        AlertDialog preview = (AlertDialog) ((DialogFragment) explore.getSupportFragmentManager()
                .findFragmentByTag("feedPreview")).getDialog();
        // The preview's positive button subscribes the feed.
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the added feed", () -> db.isFeedExists(science));
        // The imported feed goes back into Science, the category it was nested under in the file.
        assertEquals(scienceCategory, categoryOf(science));

        shadowOf(explore).clickMenuItem(R.id.menu_import_all);
        waitFor("the subscriptions", () -> db.isFeedExists(tech));
        // Tech Notes had no category outline, so it lands in category 4.
        assertEquals(4, categoryOf(tech));
        // Exactly two rows: "subscribe to all" did not add Science Weekly a second time.
        assertEquals(2, db.getAllFeeds().size());
    }
}
