/*
 * Robolectric tests of the main screen's pull-to-refresh, its YouTube pages, the drawer's header
 * and footer entries and the app rater. Each test starts from an emptied database and with the
 * first-sync flag off, then drives MainActivity or a sibling activity through direct callback
 * calls. It checks the result in three places: the harness readers (drawer rows, list titles,
 * title), the database and AppPreferences. Fragment transactions, dialogs and listeners settle
 * only after the main looper is idled, so most steps idle it or wait on a condition before
 * asserting.
 */
package feed.reader.app.ui;

import static feed.reader.app.ui.MainScreenHarness.db;
import static feed.reader.app.ui.MainScreenHarness.entryList;
import static feed.reader.app.ui.MainScreenHarness.launch;
import static feed.reader.app.ui.MainScreenHarness.tapDrawer;
import static feed.reader.app.ui.MainScreenHarness.title;
import static feed.reader.app.ui.MainScreenHarness.waitFor;
import static feed.reader.app.ui.MainScreenHarness.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.fenmero.kenya.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import feed.reader.app.UpdateChecker;
import feed.reader.app.models.Story;
import feed.reader.app.models.YoutubeVideo;
import feed.reader.app.ui.fragments.YoutubeListFragment;
import feed.reader.app.util.AppPreferences;

/** Refresh, the YouTube tabs, the kept page and the app rater. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenPagesTest {

    /**
     * Read by the assertions that compare against string resources or write preferences before any
     * activity exists.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        MainScreenHarness.resetDatabase();
        app = RuntimeEnvironment.getApplication();
        // With the flag off, the first launch does not fetch the seeded feeds, so only the feeds
        // each test adds get requests.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("app_first_time_syncing", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Emptying the database again keeps rows from one test out of the next, whatever order
        // JUnit picks.
        MainScreenHarness.resetDatabase();
    }

    @Test
    public void pullToRefreshRunsTheInstantSyncAndShowsNewEntries() throws Exception {
        MockWebServer server = new MockWebServer();
        String rss = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local</title>"
                + "<link>http://local.example</link><description>d</description>"
                + "<item><title>Fresh one</title><link>http://local.example/1</link>"
                + "<pubDate>Mon, 07 Dec 2026 10:00:00 GMT</pubDate><description>x</description></item>"
                + "<item><title>Fresh two</title><link>http://local.example/2</link>"
                + "<pubDate>Tue, 08 Dec 2026 10:00:00 GMT</pubDate><description>y</description></item>"
                + "</channel></rss>";
        // Exactly one response is queued, so the test expects one request for the feed during the
        // refresh.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/rss+xml").setBody(rss));
        server.start();
        try {
            MainActivity main = launch();
            // The feed is added after launch, so it reaches the drawer only after the refresh-all
            // toggle below.
            long feedId = db().insertFeed("Local", server.url("/feed.xml").toString(), "http://local.example");
            // auto_update = 0 keeps the feed out of automatic syncs, so its entries can only come
            // from the pull-to-refresh below.
            db().getDatabase().execSQL("UPDATE feed SET auto_update = 0 WHERE _id = ?", new Object[]{feedId});
            AppPreferences.toggleRefreshAll(main);
            waitFor(() -> MainScreenHarness.drawerRow(main, "Local") != null);
            tapDrawer(main, "Local");
            // Before the refresh the feed has no stored entries, so its list must be empty.
            waitForList(main, new ArrayList<String>());

            entryList(main).onRefresh();
            // The item with the later pubDate comes first, because the list is newest first.
            waitForList(main, Arrays.asList("Fresh two", "Fresh one"));
            // takeRequest returns the request the server received, which proves the refresh
            // fetched the feed's URL rather than reading cached rows.
            assertEquals("/feed.xml", server.takeRequest().getPath());
            // The drawer count rises to the two new unread entries.
            waitFor(() -> "Local (2)".equals(MainScreenHarness.drawerRow(main, "Local")));
        } finally {
            server.shutdown();
        }
    }

    /**
     * Reads the tab captions left to right, in the form assertEquals compares against
     * typesInOrder.
     */
    private static List<String> tabs(MainActivity main) {
        TabLayout tabLayout = main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        }
        return titles;
    }

    /**
     * The database's own order of the YouTube types by _order, which the tabs must match.
     */
    private static List<String> typesInOrder() {
        List<String> titles = new ArrayList<>();
        for (Story s : db().getYouTubeTypesByQuery("SELECT * FROM youtube_type ORDER BY _order")) {
            titles.add(s.getTitle());
        }
        return titles;
    }

    /** The first row's title in the list of the YouTube page's selected tab, or null. */
    private static String firstVideo(MainActivity main) {
        // Lays the views out first, because RecyclerView attaches no child rows until a layout
        // pass has run.
        MainScreenHarness.layout(main);
        RecyclerView list = main.getCurrentYoutubePage().getView().findViewById(R.id.video_list);
        return list.getChildCount() == 0 ? null
                : ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void youtubeTabsFollowTheTypeOrderAndTheManagerReordersThem() throws Exception {
        MainActivity main = launch();
        List<String> types = typesInOrder();
        assertTrue(types.size() >= 2);
        // a stored video for each type, which its tab lists
        for (Story type : db().getYouTubeTypesByQuery("SELECT * FROM youtube_type ORDER BY _order")) {
            // Gives each type one video titled "Video of <type>", so firstVideo can tell which
            // type a tab is showing.
            db().insertVideo(new YoutubeVideo(type.getStoryId(), "v" + type.getStoryId(), "Video of " + type.getTitle(),
                    type.getTitle(), "", 0, "", "", ""));
        }

        main.onHeaderFooterItemClick(main.findViewById(R.id.youtube));
        // "frag3" is the YouTube page's tag, and its tabs exist only once they number as many as
        // the types.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("frag3") != null && tabs(main).size() == types.size());
        assertEquals(app.getString(R.string.nav_drawer_youtube), title(main));
        assertEquals(types, tabs(main));
        waitFor(() -> ("Video of " + types.get(0)).equals(firstVideo(main)));

        // the menu opens the type manager for result 3000
        YoutubeListFragment page = (YoutubeListFragment) main.getSupportFragmentManager().findFragmentByTag("frag3");
        // The preference menu item is expected to start the type manager for a result.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preference));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(YoutubeTypeManagerActivity.class.getName(), started.getComponent().getClassName());

        // The manager is built from the intent that was actually started, so it gets the same
        // extras.
        Activity manager = Robolectric.buildActivity(YoutubeTypeManagerActivity.class, started).setup().get();
        DragListView dragList = manager.findViewById(R.id.drag_list_view);
        DragItemAdapter<?, ?> adapter = (DragItemAdapter<?, ?>) dragList.getRecyclerView().getAdapter();
        assertEquals(types.size(), adapter.getItemCount());
        // drag the first row to the end
        adapter.changeItemPosition(0, types.size() - 1);
        // No touch drag takes place, so the view's private drag listener is fetched by reflection
        // and told that the drag ended. That is the callback expected to save the new order.
        Field listener = DragListView.class.getDeclaredField("mDragListListener");
        listener.setAccessible(true);
        ((DragListView.DragListListener) listener.get(dragList)).onItemDragEnded(0, types.size() - 1);

        List<String> reordered = new ArrayList<>(types.subList(1, types.size()));
        reordered.add(types.get(0));
        // The saved _order now matches the moved rows, e.g. [Y, Z, X].
        assertEquals(reordered, typesInOrder());

        // Even a cancelled result from the manager must rebuild the tabs from the saved order.
        page.onActivityResult(3000, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reordered, tabs(main));
        // the first tab now lists the videos of the type that moved up, not those of the one before
        waitFor(() -> ("Video of " + reordered.get(0)).equals(firstVideo(main)));
    }

    @Test
    public void themeChangeKeepsTheYoutubePage() throws Exception {
        MainActivity main = launch();
        main.onHeaderFooterItemClick(main.findViewById(R.id.youtube));
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("frag3") != null);

        // Changing theme_app is the preference change the open main screen reacts to.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("theme_app", "DARK").commit();
        shadowOf(Looper.getMainLooper()).idle();
        // the page to reopen is kept where onCreate reads it, not in the player option
        assertEquals(3, AppPreferences.getLastNavDrawerPosition(main));
        assertEquals("0", AppPreferences.getYouTubePlayerOption(main));
    }

    @Test
    public void aClosedMainScreenNoLongerFollowsThemeChanges() throws Exception {
        // The full lifecycle runs through destroy, so any preference listener the screen
        // registered should be gone before the change below.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // The position is set by hand; if a destroyed screen still stored its page, this value
        // would change.
        AppPreferences.setLastNavDrawerPosition(app, 3);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme_app", "DARK").commit();
        shadowOf(Looper.getMainLooper()).idle();
        // the closed screen neither stores its page to reopen nor restarts
        assertEquals(3, AppPreferences.getLastNavDrawerPosition(app));
    }

    @Test
    public void raterAsksAfterEnoughLaunchesAndDaysAndNoThanksStopsIt() throws Exception {
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Four calls, i = 1 to 4, each counting one launch.
        for (int i = 1; i < 5; i++) {
            new UpdateChecker(activity).check(false);
        }
        assertEquals(4, AppPreferences.getAppRaterLaunchCount(activity));
        assertTrue(AppPreferences.getAppRaterDateFirstLaunch(activity) > 0);
        // A dialog may exist from an earlier call, so the check is only that nothing is showing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // enough launches but not enough days
        new UpdateChecker(activity).check(false);
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // Moves the first launch back 4 × 24 × 3600 × 1000 = 345,600,000 ms, i.e. four days, after
        // which the sixth check shows the dialog.
        AppPreferences.setAppRaterDateFirstLaunch(activity, System.currentTimeMillis() - 4L * 24 * 3600 * 1000);
        new UpdateChecker(activity).check(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button is the one expected to switch the rater off for good.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPreferences.isDisableAppRater(activity));

        // The old dialog is dismissed, so a showing latest dialog after the next check could only
        // be a new one.
        dialog.dismiss();
        new UpdateChecker(activity).check(false);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // "rate" opens the store page
        AppPreferences.setIsDisableAppRater(activity, false);
        new UpdateChecker(activity).check(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertNotNull(store);
        // The store intent's data must end with this app's package id.
        assertTrue(store.getDataString().endsWith("id=" + activity.getPackageName()));
    }

    @Test
    public void drawerHeaderAndFooterItemsOpenTheirScreensAndDialogs() throws Exception {
        MainActivity main = launch();
        // Pairs of a drawer view id, kept as a string, and the class name of the activity it
        // should start.
        String[][] screens = {
                {String.valueOf(R.id.about), AboutActivity.class.getName()},
                {String.valueOf(R.id.settings), "feed.reader.app.ui.SettingsActivity"},
                {String.valueOf(R.id.subscribe), "feed.reader.app.ui.ExploreActivity"}};
        for (String[] screen : screens) {
            main.onHeaderFooterItemClick(main.findViewById(Integer.parseInt(screen[0])));
            // getNextStartedActivity takes intents in start order, so each click must be checked
            // before the next one.
            assertEquals(screen[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.onHeaderFooterItemClick(main.findViewById(R.id.themes));
        main.onHeaderFooterItemClick(main.findViewById(R.id.share));
        // The theme and share entries show dialog fragments, which are added only when the looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("theme"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("shareDialog"));

        // AboutActivity is built on its own to check the name and version text it shows.
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(app.getString(R.string.app_name),
                ((android.widget.TextView) about.findViewById(R.id.about_name)).getText().toString());
        assertTrue(((android.widget.TextView) about.findViewById(R.id.about_version)).getText().toString().endsWith("1.0"));
    }
}
