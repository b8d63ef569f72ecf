/*
 * Checks the YouTube page of MainActivity: each subscribed channel or playlist, stored as a
 * youtube_type row, gets a tab whose video list is loaded from the stub server. Tests subscribe
 * directly through DatabaseHelper, open MainActivity on the YouTube page through the stored drawer
 * position, then select a tab and wait for its rows. They cover channel paging and playlist
 * listing, a tab that appears after returning from ExploreActivity, loading held back until the
 * terms are accepted, and CursorVideoAdapter hiding the fields a reused row's new stored video
 * lacks.
 */
package feed.reader.app.youtube;

import static feed.reader.app.youtube.YoutubeTestSupport.byTitle;
import static feed.reader.app.youtube.YoutubeTestSupport.catalog;
import static feed.reader.app.youtube.YoutubeTestSupport.layout;
import static feed.reader.app.youtube.YoutubeTestSupport.settle;
import static feed.reader.app.youtube.YoutubeTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import feed.reader.app.adapters.CursorVideoAdapter;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Story;
import feed.reader.app.ui.ExploreActivity;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.util.AppPreferences;
import org.fenmero.kenya.R;

/** The YouTube page: a tab per subscribed channel or playlist, listing its videos from the service. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeVideoPageTest {

    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // startServer resets the database, so each test starts with no subscriptions.
        server = YoutubeTestSupport.startServer();
        AppPreferences.setAcceptYoutubeTerms(app, true);
    }

    @After
    public void tearDown() {
        YoutubeTestSupport.stopServer(server);
    }

    /** Subscribes (adds a youtube_type row, as explore's "Add" does) to a catalog channel or playlist. */
    private void subscribe(String kind, String title) throws Exception {
        Story type = new Story();
        // byTitle throws an AssertionError when no catalog entry has that title, so catalog
        // changes fail here.
        type.setYoutubeId(byTitle(kind, title).getString("id"));
        type.setTitle(title);
        // Only "channels" is stored as a channel; any other kind is stored as a playlist.
        type.setChannel(kind.equals("channels"));
        DatabaseHelper.getInstance(app).insertYouTubeType(type);
    }

    /** Starts the main screen on the YouTube page (the page the drawer last showed). */
    private MainActivity openYoutubePage() {
        // Must be stored before the activity is built, since the page is chosen at startup.
        AppPreferences.setLastNavDrawerPosition(app, 3);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Selects the YouTube page's tab titled title and returns its video list, once it has count rows or more. */
    private static RecyclerView openTab(MainActivity activity, String title, int count) throws Exception {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Selects each tab whose text equals title; with no match the current tab stays
            // selected and the wait below reads its list instead.
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) tabs.getTabAt(i).select();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A frame is laid out so the selected page has its view and list sized.
        layout(activity.getWindow().getDecorView());
        RecyclerView list = activity.getCurrentYoutubePage().getView().findViewById(R.id.video_list);
        // The adapter may still be null before loading; ">=" is used because a tall first layout
        // can already have fetched the next page.
        waitUntil(count + " videos of " + title, () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= count);
        // A second layout creates rows for the data that just arrived, so texts() has children to
        // read.
        layout(activity.getWindow().getDecorView());
        return list;
    }

    /**
     * Unlike YoutubeSearchTest.rowTexts this does no layout; callers lay out first.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void aChannelTabPagesItsVideosAndAPlaylistTabListsItsItems() throws Exception {
        subscribe("channels", "Kitchen Basics");
        subscribe("playlists", "Bread and baking");
        String channelId = byTitle("channels", "Kitchen Basics").getString("id");
        List<JSONObject> newestFirst = new ArrayList<>();
        for (JSONObject video : catalog("videos")) {
            if (video.getString("channelId").equals(channelId)) newestFirst.add(video);
        }
        // Sorts descending by publishedAt as text, which is chronological for timestamps of one
        // fixed format; a missing value becomes "" and sorts last.
        newestFirst.sort((a, b) -> b.optString("publishedAt").compareTo(a.optString("publishedAt")));

        MainActivity activity = openYoutubePage();

        // 10 is the size of the first page.
        RecyclerView channel = openTab(activity, "Kitchen Basics", 10);
        JSONObject first = newestFirst.get(0);
        // The tab lists the channel's newest video first.
        assertEquals(first.getString("title"), texts(channel, R.id.title).get(0));
        assertEquals(YoutubeSearchTest.shownDuration(first), texts(channel, R.id.duration).get(0));
        assertEquals(YoutubeSearchTest.shownViews(first), texts(channel, R.id.views).get(0));

        // the next page comes on scrolling to the end (a tall first layout may have asked for it already)
        channel.scrollToPosition(9);
        layout(activity.getWindow().getDecorView());
        channel.scrollBy(0, 10);
        // Done when the list holds every catalog video of the channel, that is every page.
        waitUntil("the next page", () -> channel.getAdapter().getItemCount() == newestFirst.size());

        JSONArray items = byTitle("playlists", "Bread and baking").getJSONArray("videos");
        Set<String> itemTitles = new HashSet<>();
        for (JSONObject video : catalog("videos")) {
            for (int i = 0; i < items.length(); i++) {
                // Collects the titles of the videos whose ids the playlist lists.
                if (items.getString(i).equals(video.getString("id"))) itemTitles.add(video.getString("title"));
            }
        }
        RecyclerView playlist = openTab(activity, "Bread and baking", items.length());
        assertEquals(items.length(), playlist.getAdapter().getItemCount());
        List<String> shown = texts(playlist, R.id.title);
        // Only laid-out rows are compared, as a subset; the size check keeps an empty list from
        // passing containsAll.
        assertTrue(shown.size() > 0 && itemTitles.containsAll(shown));
    }

    @Test
    public void aPlaylistAddedFromTheMenuGetsItsTabOnReturn() throws Exception {
        subscribe("channels", "Kitchen Basics");
        MainActivity activity = openYoutubePage();
        openTab(activity, "Kitchen Basics", 10);

        // The "frag3" fragment's option handler is called directly with a menu item carrying the
        // subscribe id.
        activity.getSupportFragmentManager().findFragmentByTag("frag3").onOptionsItemSelected(new RoboMenuItem(R.id.menu_subscribe));
        ShadowActivity.IntentForResult explore = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ExploreActivity.class.getName(), explore.intent.getComponent().getClassName());
        // receiveResult below finds the pending request by its intent and delivers the result
        // under this request code.
        assertEquals(2500, explore.requestCode);
        // explore's "Add" stores the playlist; back on the YouTube page its tab is there and lists it
        subscribe("playlists", "Bread and baking");
        // Even a cancelled result makes the page reread its subscriptions and add the new tab.
        shadowOf(activity).receiveResult(explore.intent, Activity.RESULT_CANCELED, null);
        int items = byTitle("playlists", "Bread and baking").getJSONArray("videos").length();
        assertEquals(items, openTab(activity, "Bread and baking", items).getAdapter().getItemCount());
    }

    @Test
    public void acceptingTheTermsLoadsTheOpenTab() throws Exception {
        // Overrides the acceptance that setUp stored.
        AppPreferences.setAcceptYoutubeTerms(app, false);
        subscribe("channels", "Kitchen Basics");
        MainActivity activity = openYoutubePage();
        // Nothing should load, so the test lets work settle rather than wait for a count.
        settle();
        RecyclerView list = activity.getCurrentYoutubePage().getView().findViewById(R.id.video_list);
        // The open tab's list stays empty while the terms are unaccepted.
        assertEquals(0, list.getAdapter().getItemCount());

        DialogFragment terms = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("legalDocsFragment");
        ((AlertDialog) terms.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting alone must load the already open tab, with no new selection.
        waitUntil("the tab's videos", () -> list.getAdapter().getItemCount() >= 10);
    }

    @Test
    public void aRecycledRowShowsOnlyWhatItsNewStoredVideoHas() throws Exception {
        MainActivity activity = openYoutubePage();
        MatrixCursor cursor = new MatrixCursor(new String[]{"videoId", "title", "channel_title", "date",
                "date_millis", "duration", "views", "thumb"});
        // Rows run bare, full, bare, so the same holder is bound to each kind in turn.
        cursor.addRow(new Object[]{"b2", "Bare", "", "2026-11-01T00:00:00Z", 0L, "", "", ""});
        cursor.addRow(new Object[]{"a1", "Full", "Kitchen Basics", "2026-11-01T00:00:00Z", 0L, "4:13", "1,000", ""});
        cursor.addRow(new Object[]{"b2", "Bare", "", "2026-11-01T00:00:00Z", 0L, "", "", ""});
        CursorVideoAdapter adapter = new CursorVideoAdapter(activity, R.layout.list_item_video, cursor);
        // With the channel not hidden, its visibility depends only on the stored channel_title.
        adapter.setHideChannel(false);
        // one row holder bound in turn to each stored video, as the list recycles it
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        View row = holder.itemView;
        // onBindViewHolder reads the cursor's current row, so the cursor must be moved before each
        // bind.
        cursor.moveToPosition(0);
        adapter.onBindViewHolder(holder, cursor);
        cursor.moveToPosition(1);
        adapter.onBindViewHolder(holder, cursor);
        assertEquals(View.VISIBLE, row.findViewById(R.id.viewContainer).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.duration).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.channel).getVisibility());
        cursor.moveToPosition(2);
        adapter.onBindViewHolder(holder, cursor);
        // Each bind sets visibility again, so the empty fields of the last row hide what the full
        // row showed.
        assertEquals(View.GONE, row.findViewById(R.id.viewContainer).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.duration).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.channel).getVisibility());
    }
}
