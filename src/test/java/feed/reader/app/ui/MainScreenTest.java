/*
 * Robolectric tests of the main screen as a user would work it: the start page, browsing drawer
 * rows, entry actions from the context menu, list options and drawer edits. Most tests launch
 * MainActivity and then call addTechFeeds, which adds a category with two feeds and four timed
 * entries and asks for a drawer refresh. Actions go through the fragments' own menu callbacks with
 * RoboMenuItem or RoboMenu objects, and results are checked in the drawer counts, the list order
 * and the database. Counts read "Title (n)" for n unread entries; a row with no unread entries
 * shows its bare title.
 */
package feed.reader.app.ui;

import static feed.reader.app.ui.MainScreenHarness.db;
import static feed.reader.app.ui.MainScreenHarness.drawerRow;
import static feed.reader.app.ui.MainScreenHarness.drawerRows;
import static feed.reader.app.ui.MainScreenHarness.entryList;
import static feed.reader.app.ui.MainScreenHarness.launch;
import static feed.reader.app.ui.MainScreenHarness.listTitles;
import static feed.reader.app.ui.MainScreenHarness.tapDrawer;
import static feed.reader.app.ui.MainScreenHarness.title;
import static feed.reader.app.ui.MainScreenHarness.waitFor;
import static feed.reader.app.ui.MainScreenHarness.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.fenmero.kenya.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import feed.reader.app.models.Entry;
import feed.reader.app.models.FeedOptions;
import feed.reader.app.ui.fragments.EntryListFragment;
import feed.reader.app.ui.fragments.EntryListFragmentFactory;
import feed.reader.app.ui.fragments.NavigationDrawerFragment;
import feed.reader.app.util.AppPreferences;

/** The start and the main screen: drawer, entry lists and their actions. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    /**
     * Kept in fields by addTechFeeds so that later steps can refer to the category and feeds by
     * id.
     */
    private long techId;
    private int feedA;
    private int feedB;

    @Before
    public void setUp() throws Exception {
        MainScreenHarness.resetDatabase();
        app = RuntimeEnvironment.getApplication();
        // the state after the first sync: the All items page does not fetch the seeded feeds
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("app_first_time_syncing", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        MainScreenHarness.resetDatabase();
    }

    /** A category "Tech" with feeds "Alpha" (3 entries, one bookmarked) and "Beta" (1 entry). */
    private void addTechFeeds() {
        // Feed ids are cast to int because the drawer and getFeed lookups in these tests take
        // ints.
        techId = db().insertCategory(new FeedOptions("Tech"));
        feedA = (int) db().insertFeed("Alpha", "http://localhost:1/alpha.xml", "http://alpha.example");
        feedB = (int) db().insertFeed("Beta", "http://localhost:1/beta.xml", "http://beta.example");
        // Both feeds move into Tech and are kept out of automatic syncs, since their URLs point at
        // a port that serves nothing here.
        db().getDatabase().execSQL("UPDATE feed SET category_id = ?, auto_update = 0 WHERE _id IN (?, ?)",
                new Object[]{techId, feedA, feedB});
        // Times are spaced so that newest first gives A3, B1, A2, A1, which the list assertions
        // rely on.
        long now = System.currentTimeMillis();
        addEntry(feedA, "A1", now - 3000);
        addEntry(feedA, "A2", now - 2000);
        addEntry(feedA, "A3", now - 1000);
        addEntry(feedB, "B1", now - 1500);
        db().getDatabase().execSQL("UPDATE entries SET bookmark = 1 WHERE title = ?", new Object[]{"A2"});
        // Expanding the category in the database makes its feeds visible as drawer child rows.
        db().getDatabase().execSQL("UPDATE category SET isExpanded = 1 WHERE _id = ?", new Object[]{techId});
        AppPreferences.toggleRefreshAll(app);
    }

    private void addEntry(int feedId, String title, long millis) {
        // Each entry gets a distinct link built from its title, and its text and excerpt are
        // derived from the title as well.
        db().insertEntry(app, new Entry(feedId, title, "", "", millis, "http://e.example/" + title, "",
                title + " text", title + " excerpt"));
    }

    @Test
    public void startShowsAllItemsWithTheSeededDrawer() throws Exception {
        MainActivity main = launch();

        assertEquals(app.getString(R.string.nav_drawer_all_items), title(main));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("frag1"));
        // the seeded categories, Uncategorised expanded with the seeded feeds
        assertEquals("All items", drawerRows(main).get(0));
        assertNotNull(drawerRow(main, "Bookmarks"));
        assertNotNull(drawerRow(main, "YouTube"));
        assertNotNull(drawerRow(main, "Uncategorised"));
        assertTrue(db().getAllFeeds().size() > 0);
        assertNotNull(drawerRow(main, db().getAllFeeds().get(0).getTitle()));
        // ads on: the list goes through the native-ads wrapper (listTitles reads it) and the banner
        // slot holds an AdMob banner, shown once its load has failed with no fill
        assertEquals(Collections.emptyList(), listTitles(main));
        ViewGroup bannerSlot = ((ViewGroup) main.findViewById(R.id.bannerLayoutBottom));
        ViewGroup bannerContainer = (ViewGroup) bannerSlot.getChildAt(0);
        assertTrue(bannerContainer.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        assertEquals(View.VISIBLE, bannerContainer.getVisibility());
        // the per-run state: the rater ran once (counting this launch), the periodic sync is scheduled
        assertFalse(AppPreferences.isPopupAppRater(main));
        // Launching once counts one rater launch, which is too few for the rater popup.
        assertEquals(1, AppPreferences.getAppRaterLaunchCount(main));
        // cancelAllForTag returns how many jobs it cancelled, so 1 means that exactly one periodic
        // sync was scheduled. It also clears the job before the next test.
        assertEquals(1, com.evernote.android.job.JobManager.instance().cancelAllForTag(feed.reader.app.jobs.PeriodicSyncJob.TAG));
    }

    @Test
    public void browseCategoryFeedAndBookmarks() throws Exception {
        MainActivity main = launch();
        addTechFeeds();
        waitFor(() -> drawerRow(main, "Tech") != null);
        // All four entries are unread, so All items shows 4 and Alpha shows its 3.
        assertEquals("All items (4)", drawerRow(main, "All items"));
        assertEquals("Alpha (3)", drawerRow(main, "Alpha"));
        waitForList(main, Arrays.asList("A3", "B1", "A2", "A1"));

        tapDrawer(main, "Tech");
        assertEquals("Tech", title(main));
        // The category page merges both feeds, in the same newest-first order as All items.
        waitForList(main, Arrays.asList("A3", "B1", "A2", "A1"));

        tapDrawer(main, "Beta");
        assertEquals("Beta", title(main));
        waitForList(main, Collections.singletonList("B1"));

        tapDrawer(main, "Bookmarks");
        assertEquals("Bookmarks", title(main));
        waitForList(main, Collections.singletonList("A2"));

        // no bookmark is above A2, so the newer entries outside the bookmarks stay unread
        contextAction(main, "A2", R.id.context_selection_toggle_above_read);
        assertTrue(db().getEntryById(idOf("A3")).isUnread());
        assertTrue(db().getEntryById(idOf("B1")).isUnread());
    }

    /** Long-presses the row with this title and picks a context menu item. */
    private void contextAction(MainActivity main, String title, int itemId) throws Exception {
        EntryListFragment list = entryList(main);
        // The row index comes from the titles currently listed, so the title must be on screen.
        int row = listTitles(main).indexOf(title);
        androidx.recyclerview.widget.RecyclerView recycler = list.getView().findViewById(R.id.entry_list);
        // Scrolling and idling bind the row's view holder, since findViewHolderForAdapterPosition
        // returns null for an unbound row.
        recycler.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        // The long-press stands in for the user opening the context menu. Then the item is passed
        // to the fragment's handler directly.
        recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        list.onContextItemSelected(new RoboMenuItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void entryActionsChangeTheListAndTheDrawerCounts() throws Exception {
        MainActivity main = launch();
        addTechFeeds();
        tapDrawer(main, "Alpha");
        waitForList(main, Arrays.asList("A3", "A2", "A1"));

        // Marking A3 read drops Alpha from 3 to 2 and All items from 4 to 3.
        contextAction(main, "A3", R.id.context_selection_toggle_unread); // read
        waitFor(() -> "Alpha (2)".equals(drawerRow(main, "Alpha")));
        assertEquals("All items (3)", drawerRow(main, "All items"));
        contextAction(main, "A3", R.id.context_selection_toggle_unread); // unread again
        waitFor(() -> "Alpha (3)".equals(drawerRow(main, "Alpha")));

        contextAction(main, "A1", R.id.context_selection_toggle_favorite);
        assertTrue(db().getEntryById(idOf("A1")).isBookmarked());
        // A2 was bookmarked already, so bookmarking A1 gives 2.
        waitFor(() -> "Bookmarks (2)".equals(drawerRow(main, "Bookmarks")));

        // In the Alpha list the order is A3, A2, A1, so only A3 becomes read and A2 itself stays
        // unread.
        contextAction(main, "A2", R.id.context_selection_toggle_above_read); // only A3 is above A2
        waitFor(() -> "Alpha (2)".equals(drawerRow(main, "Alpha")));
        assertFalse(db().getEntryById(idOf("A3")).isUnread());
        assertTrue(db().getEntryById(idOf("A2")).isUnread());

        // search (on submit) narrows the list and sets the subtitle; back clears it
        EntryListFragment list = entryList(main);
        RoboMenu menu = new RoboMenu(main);
        menu.add(0, R.id.action_search, 0, "search").setActionView(new SearchView(main));
        // onPrepareOptionsMenu wires the fragment's query listener to the SearchView, which is why
        // the menu is built by hand first.
        list.onPrepareOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(" A1 ", true);
        waitForList(main, Collections.singletonList("A1"));
        // The subtitle shows "A1" although the submitted query has spaces around it.
        assertEquals("A1", main.getSupportActionBar().getSubtitle().toString());
        // Back closes the search before it would leave the screen, restoring the full list.
        main.onBackPressed();
        waitForList(main, Arrays.asList("A3", "A2", "A1"));

        // mark all as read, confirmed in the dialog
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_mark_all_as_read));
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Alpha has no unread entries left, so its row drops the count, while B1 keeps All items
        // at 1.
        waitFor(() -> "Alpha".equals(drawerRow(main, "Alpha")));
        assertEquals("All items (1)", drawerRow(main, "All items"));
    }

    /**
     * Takes the first row with this title. The entry must exist, and addTechFeeds keeps the titles
     * unique.
     */
    private int idOf(String title) {
        android.database.Cursor c = db().getDatabase().rawQuery("SELECT _id FROM entries WHERE title = ?", new String[]{title});
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    @Test
    public void listOptionsUnreadOnlyOldestFirstAndCompactLayout() throws Exception {
        MainActivity main = launch();
        addTechFeeds();
        // Marking A2 read makes the unread-only default leave it out.
        db().getDatabase().execSQL("UPDATE entries SET unread = 0 WHERE title = ?", new Object[]{"A2"});
        tapDrawer(main, "Alpha");
        EntryListFragmentFactory page = (EntryListFragmentFactory) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        waitForList(main, Arrays.asList("A3", "A1")); // unread only is the default
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_unread));
        // Toggling unread-only switches the stored view mode to all entries.
        assertEquals("all_entries", AppPreferences.getViewMode(main));
        waitForList(main, Arrays.asList("A3", "A2", "A1"));

        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_oldest));
        // Oldest first reverses the timestamps, giving A1, A2, A3.
        waitForList(main, Arrays.asList("A1", "A2", "A3"));

        // The layout is flipped from whatever it was, so the test holds for either starting value.
        boolean compact = AppPreferences.isCompactLayout(main);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_layout));
        assertEquals(!compact, AppPreferences.isCompactLayout(main));
        waitForList(main, Arrays.asList("A1", "A2", "A3"));
        androidx.recyclerview.widget.RecyclerView recycler = entryList(main).getView().findViewById(R.id.entry_list);
        assertEquals(!compact, imageComesLast(recycler.getChildAt(0))); // the compact row has its image last
    }

    /**
     * Walks the row's views depth first in layout order and tells whether the image comes after
     * the title. Children are pushed in reverse so that they pop first to last, e.g. ids [row,
     * title, image] give 2 > 1, true. A row with no imageView yields -1, false.
     */
    private static boolean imageComesLast(android.view.View row) {
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        java.util.ArrayDeque<android.view.View> stack = new java.util.ArrayDeque<>();
        stack.push(row);
        while (!stack.isEmpty()) {
            android.view.View v = stack.pop();
            ids.add(v.getId());
            if (v instanceof android.view.ViewGroup) {
                android.view.ViewGroup g = (android.view.ViewGroup) v;
                for (int i = g.getChildCount() - 1; i >= 0; i--) stack.push(g.getChildAt(i));
            }
        }
        return ids.indexOf(R.id.imageView) > ids.indexOf(R.id.titleTextView);
    }

    /** A context menu item of the drawer list for the row with this title. */
    private RoboMenuItem drawerItem(MainActivity main, int itemId, String title) {
        // Builds the context info the fragment reads to find the row, in place of a real
        // long-press.
        final ExpandableListView list = MainScreenHarness.drawerList(main);
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        long packed = -1;
        // Groups and children are all scanned and the last match wins; with no match, packed stays
        // -1.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (title.equals(((FeedOptions) adapter.getGroup(g)).getTitle())) {
                packed = ExpandableListView.getPackedPositionForGroup(g);
            }
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (title.equals(((feed.reader.app.models.Article) adapter.getChild(g, c)).getTitle())) {
                    packed = ExpandableListView.getPackedPositionForChild(g, c);
                }
            }
        }
        // The packed position encodes group and child; the id argument is 0 because the lookup
        // does not need it.
        final ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(list, packed, 0);
        // RoboMenuItem has no menu info of its own, so getMenuInfo is overridden to hand the
        // fragment this row.
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** Long-presses the drawer row titled title and returns the items of the context menu it shows. */
    private static List<String> longPressMenu(MainActivity main, String title) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        MainScreenHarness.layout(main);
        ExpandableListView list = MainScreenHarness.drawerList(main);
        // Only rows that have views are searched, so the title must be visible in the open drawer.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowTitle = list.getChildAt(i).findViewById(R.id.title);
            if (rowTitle != null && title.equals(rowTitle.getText().toString())) {
                list.getChildAt(i).performLongClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Under Robolectric the context menu shows as a platform AlertDialog, so its items are
        // read from the dialog's list adapter.
        ListAdapter items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) items.getItem(i)).getTitle()));
        }
        // Dismissing the menu lets the next call read its own dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    @Test
    public void drawerDeletesFeedsAndCategoriesAndOpensEditDialogs() throws Exception {
        MainActivity main = launch();
        addTechFeeds();
        waitFor(() -> drawerRow(main, "Tech") != null);
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Share is offered for a feed, not for a category
        String share = app.getString(R.string.context_nav_share);
        // Tech is a category and Alpha a feed, so the share item must appear only for Alpha.
        assertFalse(longPressMenu(main, "Tech").contains(share));
        assertTrue(longPressMenu(main, "Alpha").contains(share));

        drawer.onContextItemSelected(drawerItem(main, R.id.context_nav_preference, "Tech"));
        shadowOf(Looper.getMainLooper()).idle();
        // The category preference opens a fragment shown as a dialog under the tag "fragCat".
        assertTrue(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragCat")).getShowsDialog());
        drawer.onContextItemSelected(drawerItem(main, R.id.context_nav_preference, "Alpha"));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment feedDialog = main.getSupportFragmentManager().findFragmentByTag("fragFeed");
        assertNotNull(feedDialog);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragCat")).dismiss();
        ((DialogFragment) feedDialog).dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        drawer.onContextItemSelected(drawerItem(main, R.id.context_nav_un_subscribe, "Beta"));
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> drawerRow(main, "Beta") == null);
        // Beta is gone from the database as well as from the drawer.
        assertNull(db().getFeed(feedB));

        drawer.onContextItemSelected(drawerItem(main, R.id.context_nav_delete_category, "Tech"));
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> drawerRow(main, "Tech") == null);
        // its feed went to Uncategorised, which lists it
        int alphaRow = drawerRows(main).indexOf("  Alpha (3)");
        assertTrue(alphaRow > drawerRows(main).indexOf("Uncategorised"));
        assertFalse(db().getAllCategories().toString().contains("Tech"));
    }
}
