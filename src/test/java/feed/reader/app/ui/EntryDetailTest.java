/*
 * Exercises EntryDetailActivity, a pager with one entry per page. It is reached both through a
 * real tap in the main screen's list and by starting it directly with the extras the list sends.
 * addEntries seeds one feed with three unread entries, and open builds the detail screen for one
 * of them. currentPage, pageTitle and pageWeb read the shown page's title view and web view. Tests
 * check the "n of m" title, read marking, volume-key paging, the stored font size and its text
 * zoom, and search narrowing the pages. launchMain keeps the MainActivity controller so a test can
 * pause and later resume that screen.
 */
package feed.reader.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Entry;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.views.CustomWebView;

import org.fenmero.kenya.OnlineActivity;
import org.fenmero.kenya.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EntryDetailTest {
    private Application app;
    private DatabaseHelper db;
    private int feedId;

    @After
    public void tearDown() throws Exception {
        // Reset after each test as well, so rows written here are not left in the shared database.
        MainScreenHarness.resetDatabase();
    }

    @Before
    public void setUp() throws Exception {
        MainScreenHarness.resetDatabase();
        app = RuntimeEnvironment.getApplication();
    }

    /** A feed "Daily News" with three unread entries. */
    private void addEntries() {
        // The helper is fetched here, after setUp's reset, and db is only set in this method, so
        // idOf and isUnread need addEntries to have run.
        db = DatabaseHelper.getInstance(app);
        feedId = (int) db.insertFeed("Daily News", "http://news.test/feed", "http://news.test");
        // Newest first (the default order): "Third" (row 0), "Second" (row 1), "First" (row 2).
        String[] titles = {"First", "Second", "Third"};
        for (int i = 0; i < titles.length; i++) {
            // The dates 1000L * (i + 1) give 1000, 2000 and 3000 ms, which is what makes "Third"
            // the newest.
            db.insertEntry(app, new Entry(feedId, titles[i], "Ann", "d" + i, 1000L * (i + 1),
                    "http://news.test/" + i, null, "<p>Body of " + titles[i] + "</p>", "x"));
        }
    }

    private int idOf(String title) {
        // Titles are unique in the seeded data, so the first match is the wanted entry.
        try (Cursor c = db.getDatabase().rawQuery("SELECT _id FROM entries WHERE title = ?", new String[]{title})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private boolean isUnread(int id) {
        try (Cursor c = db.getDatabase().rawQuery("SELECT unread FROM entries WHERE _id = ?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return c.getInt(0) == 1;
        }
    }

    /** Starts the detail screen with the extras EntryListFragment gives for a feed's entry. */
    private EntryDetailActivity open(int entryId) {
        // The feed id goes as a long with is_category false, so the pages are that one feed's
        // entries.
        Intent intent = new Intent(app, EntryDetailActivity.class)
                .putExtra("position", 5)
                .putExtra("entry_id", entryId)
                .putExtra("id", (long) feedId)
                .putExtra("is_category", false)
                .putExtra("search_query", "");
        ActivityController<EntryDetailActivity> controller = Robolectric.buildActivity(EntryDetailActivity.class, intent).setup();
        // Idling runs the work that setup posted, so the pager's page and its web view are filled
        // before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private Fragment currentPage(EntryDetailActivity activity) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private String pageTitle(EntryDetailActivity activity) {
        return ((TextView) currentPage(activity).getView().findViewById(R.id.entry_title)).getText().toString();
    }

    private CustomWebView pageWeb(EntryDetailActivity activity) {
        return currentPage(activity).getView().findViewById(R.id.entry_content);
    }

    /** Starts the app as the launcher does; the controller recreates or resumes the main screen. */
    static ActivityController<MainActivity> launchMain() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("app_first_time_syncing", false).commit(); // no first sync of the seeded feeds
        try { // Picasso finds its context through a ContentProvider, which Robolectric does not start
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).build());
        } catch (IllegalStateException alreadySet) {
        }
        ActivityController<OnlineActivity> launcher = Robolectric.buildActivity(OnlineActivity.class).setup();
        Intent[] next = new Intent[1];
        // next[0] is set inside the lambda, and the array lets the lambda pass out the intent that
        // OnlineActivity started; MainActivity is then built from it.
        MainScreenHarness.waitFor(() -> (next[0] = shadowOf(launcher.get()).getNextStartedActivity()) != null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        // Waiting for the "All items" row means the drawer has loaded before the test seeds
        // entries.
        MainScreenHarness.waitFor(() -> MainScreenHarness.drawerRow(main.get(), "All items") != null);
        return main;
    }

    @Test
    public void readFromTheListMarksReadMovesToNextAndTheCountFollows() throws Exception {
        // "Largest", as Settings stores it; the start and the list keep it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("entry_detail_font_size", "4").commit();
        ActivityController<MainActivity> mainController = launchMain();
        MainActivity main = mainController.get();
        addEntries();
        // The entries were added after launch; the test then waits until the list shows all three,
        // newest first, and the drawer counts 3 unread.
        AppPreferences.toggleRefreshAll(app);
        MainScreenHarness.waitForList(main, Arrays.asList("Third", "Second", "First"));
        MainScreenHarness.waitFor(() -> "All items (3)".equals(MainScreenHarness.drawerRow(main, "All items")));

        // a tap on "Second" in the list opens the detail screen
        RecyclerView list = MainScreenHarness.entryList(main).getView().findViewById(R.id.entry_list);
        // Adapter position 1 is "Second", the middle of the newest-first order.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The main screen is paused and stopped while the detail screen runs, and later restarted,
        // as when moving between the two.
        mainController.pause().stop();
        ActivityController<EntryDetailActivity> detail = Robolectric.buildActivity(EntryDetailActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        EntryDetailActivity activity = detail.get();

        assertEquals("Second", pageTitle(activity));
        assertEquals("Daily News", ((TextView) currentPage(activity).getView().findViewById(R.id.entry_feed_title)).getText().toString());
        assertTrue(shadowOf(pageWeb(activity)).getLastLoadDataWithBaseURL().data.contains("<p>Body of Second</p>"));
        // "Second" is the second of three pages, and showing its page has already marked it read.
        assertEquals("2 of 3", activity.getSupportActionBar().getTitle().toString());
        assertFalse(isUnread(idOf("Second")));
        // The "4" font size stored before launch gives a text zoom of 145.
        assertEquals(145, pageWeb(activity).getSettings().getTextZoom());

        // the volume keys move to the next entry only with use_volume_keys on
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // use_volume_keys is still off, so the first volume-down is ignored and the page stays on
        // "Second".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Second", pageTitle(activity));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_volume_keys", true).commit();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("First", pageTitle(activity));
        assertEquals("3 of 3", activity.getSupportActionBar().getTitle().toString());
        assertFalse(isUnread(idOf("First")));
        // Only pages that were shown are marked read: "Third" was not shown and stays unread.
        assertTrue(isUnread(idOf("Third")));

        // back on the list, the drawer's unread count follows
        detail.pause().stop().destroy();
        // Restarting the main screen makes the drawer follow the change: two of three entries are
        // read, leaving "All items (1)".
        mainController.restart().resume();
        MainScreenHarness.waitFor(() -> "All items (1)".equals(MainScreenHarness.drawerRow(main, "All items")));
    }

    @Test
    public void fontSizeChoiceIsStoredAndResizesThePage() {
        addEntries();
        EntryDetailActivity activity = open(idOf("Third"));
        // With no size stored yet, the page starts at zoom 100.
        assertEquals(100, pageWeb(activity).getSettings().getTextZoom());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_font_size));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Before any choice, the dialog shows position 2 checked.
        assertEquals(2, list.getCheckedItemPosition());
        // Picking position 4 stores "4" and re-zooms the shown page to 145 without moving to
        // another entry.
        list.performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("4", PreferenceManager.getDefaultSharedPreferences(app).getString("entry_detail_font_size", null));
        assertEquals("Third", pageTitle(activity));
        assertEquals(145, pageWeb(activity).getSettings().getTextZoom());
    }

    @Test
    public void searchPagesOnlyThroughEntriesWhoseTitleOrContentMatches() {
        addEntries();
        // Id 1 with is_category true is All items. The query "of Sec" occurs only in the content
        // "Body of Second", so the pager holds that one entry.
        Intent intent = new Intent(app, EntryDetailActivity.class)
                .putExtra("position", 1).putExtra("entry_id", idOf("Second")).putExtra("id", 1L)
                .putExtra("is_category", true).putExtra("search_query", "of Sec"); // All items, searched
        EntryDetailActivity activity = Robolectric.buildActivity(EntryDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Second", pageTitle(activity));
        // "1 of 1": the search leaves a single page, although All items has three entries.
        assertEquals("1 of 1", activity.getSupportActionBar().getTitle().toString());
    }
}
