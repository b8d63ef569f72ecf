/*
 * Tests the YouTube tab of the Explore screen against an HttpServer started for each test by
 * YoutubeTestSupport. Each test accepts the YouTube terms, opens ExploreActivity on that tab,
 * types a query and presses search. It waits until the RecyclerView's adapter reaches the expected
 * count, then lays the views out so the cards can be read. Expected values come from
 * YoutubeTestSupport's catalog. Subscribing is checked by finding a youtube_type row whose YouTube
 * id matches the catalog id.
 */
package feed.reader.app.youtube;

import static feed.reader.app.youtube.YoutubeTestSupport.byTitle;
import static feed.reader.app.youtube.YoutubeTestSupport.catalog;
import static feed.reader.app.youtube.YoutubeTestSupport.layout;
import static feed.reader.app.youtube.YoutubeTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Story;
import feed.reader.app.ui.ExploreActivity;
import feed.reader.app.ui.fragments.ExploreYoutubeFragment;
import feed.reader.app.util.AppPreferences;
import org.fenmero.kenya.R;

/** Explore YouTube: search channels or playlists, preview one's videos, subscribe to it. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeExploreTest {

    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A fresh server runs for each test and is stopped in tearDown; the terms flag is set
        // before any activity is built.
        server = YoutubeTestSupport.startServer();
        AppPreferences.setAcceptYoutubeTerms(app, true);
    }

    @After
    public void tearDown() {
        YoutubeTestSupport.stopServer(server);
    }

    /** The YouTube tab of the explore screen, as the YouTube page's "subscribe" opens it. */
    private static View openYoutubeTab() {
        // The YOUTUBE_VIDEO_LIST extra opens the activity on the YouTube tab; the tab is returned
        // as the view of its ExploreYoutubeFragment.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExploreActivity.class)
                .putExtra("YOUTUBE_VIDEO_LIST", true);
        ExploreActivity activity = Robolectric.buildActivity(ExploreActivity.class, intent).setup().get();
        // Idling lets the fragments attach before they are scanned.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ExploreYoutubeFragment) return fragment.getView();
        }
        throw new AssertionError("no YouTube tab");
    }

    private static RecyclerView search(View tab, String query, int count) throws Exception {
        ((TextView) tab.findViewById(R.id.editTextQuery)).setText(query);
        tab.findViewById(R.id.btnSearch).performClick();
        RecyclerView list = tab.findViewById(R.id.recycler_view_list);
        // count is the number of results the caller expects; the wait on the adapter comes before
        // layout, because children only exist once items are bound and laid out.
        waitUntil("results of " + query, () -> list.getAdapter().getItemCount() == count);
        layout(list.getRootView());
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The youtube_type row (title = YouTube id) that the YouTube page makes a tab of, or null. */
    private static Story youtubeType(String youtubeId) {
        // All rows are scanned in stored order, and the first whose YouTube id matches is
        // returned.
        for (Story type : DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .getYouTubeTypesByQuery("SELECT * FROM youtube_type ORDER BY _order")) {
            if (type.getYoutubeId().equals(youtubeId)) return type;
        }
        return null;
    }

    @Test
    public void aChannelSearchPreviewsTheChannelsVideosAndAddsIt() throws Exception {
        JSONObject channel = byTitle("channels", "Night Sky Notes");
        List<String> newestFirst = new ArrayList<>();
        List<JSONObject> videos = catalog("videos");
        // publishedAt strings are compared in reverse, so later values come first; the preview
        // must list the channel's videos in this order.
        videos.sort((a, b) -> b.optString("publishedAt").compareTo(a.optString("publishedAt")));
        for (JSONObject video : videos) {
            if (video.getString("channelId").equals(channel.getString("id"))) newestFirst.add(video.getString("title"));
        }

        View tab = openYoutubeTab();
        RecyclerView list = search(tab, "night", 1);
        View card = list.getChildAt(0);
        assertEquals("Night Sky Notes", text(card, R.id.title));
        // The subscriber count is shown with a thousands separator.
        assertEquals("92,310", text(card, R.id.subscriberCount));
        // The video count must equal the number of catalog videos carrying this channel's id.
        assertEquals(String.valueOf(newestFirst.size()), text(card, R.id.videoCount));

        card.findViewById(R.id.viewRoot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView previewList = preview.findViewById(R.id.preview_list);
        // The preview fills its list asynchronously, so the count is awaited before layout.
        waitUntil("the preview", () -> previewList.getAdapter().getItemCount() == newestFirst.size());
        layout(previewList);
        // Only the rows that were laid out are compared, each against the same position in the
        // newest-first list.
        for (int i = 0; i < previewList.getChildCount(); i++) {
            assertEquals(newestFirst.get(i), text(previewList.getChildAt(i), R.id.title));
        }

        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike the playlist add, the new row is read right after idling, with no wait.
        Story added = youtubeType(channel.getString("id"));
        assertEquals("Night Sky Notes", added.getTitle());
        assertTrue(added.isChannel());
    }

    @Test
    public void aPlaylistSearchAddsThePlaylistFromItsCard() throws Exception {
        JSONObject playlist = byTitle("playlists", "Telescope basics");
        View tab = openYoutubeTab();
        tab.findViewById(R.id.btnTune).performClick();
        AlertDialog mode = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the mode dialog is taken as the playlist search, which the card assertions
        // below confirm.
        mode.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = search(tab, "telescope", 1);
        View card = list.getChildAt(0);
        assertEquals("Telescope basics", text(card, R.id.title));
        assertEquals("Night Sky Notes", text(card, R.id.channelTitle));
        assertEquals(String.valueOf(playlist.getJSONArray("videos").length()), text(card, R.id.videoCount));
        // Playlist cards hide the subscriber count.
        assertEquals(View.GONE, card.findViewById(R.id.subscriberCountContainer).getVisibility());

        card.findViewById(R.id.btnAdd).performClick();
        String playlistId = playlist.getString("id");
        // The add button's write is polled for, since the row does not exist straight after the
        // click.
        waitUntil("the new row", () -> youtubeType(playlistId) != null);
        Story added = youtubeType(playlistId);
        assertEquals("Telescope basics", added.getTitle());
        assertFalse(added.isChannel());
        // the explore screen refreshes its cards: this one now shows as added
        waitUntil("the card shown as added", () -> {
            // Each poll lays the list out again so the rebound card is read; the card counts as
            // added once its button's drawable came from the check-circle resource.
            layout(list.getRootView());
            ImageButton add = list.getChildAt(0).findViewById(R.id.btnAdd);
            return shadowOf(add.getDrawable()).getCreatedFromResId() == R.drawable.ic_check_circle_black_24dp;
        });
    }

    @Test
    public void searchResultsReachTheShownListOnlyOnTheUiThread() throws Exception {
        View tab = openYoutubeTab();
        RecyclerView list = tab.findViewById(R.id.recycler_view_list);
        ((TextView) tab.findViewById(R.id.editTextQuery)).setText("night");
        tab.findViewById(R.id.btnSearch).performClick();
        // the search runs in the background meanwhile; the list the grid shows must not change under it
        Thread.sleep(1500);
        assertEquals(0, list.getAdapter().getItemCount());
        waitUntil("the result", () -> list.getAdapter().getItemCount() == 1);
    }
}
