/*
 * Checks how a tapped search result gets played, depending on the stored player option. Option "0"
 * starts YoutubePlayerActivity with the video's id in the "video_id" extra, and option "1" sends
 * an ACTION_VIEW intent for the watch URL. Every test runs against the stub server started in
 * setUp, with the YouTube terms already accepted so searches run at once. The third test calls
 * YoutubePlayerActivity.onError directly: a network error starts nothing, another error opens the
 * video outside once, and after the outside activity returns, later errors stay in the app.
 */
package feed.reader.app.youtube;

import static feed.reader.app.youtube.YoutubeTestSupport.byTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.youtube.player.StandInYouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import feed.reader.app.ui.YoutubePlayerActivity;
import feed.reader.app.ui.YoutubeSearchActivity;
import feed.reader.app.util.AppPreferences;
import org.fenmero.kenya.R;

/** Play: a tapped video opens in YoutubePlayerActivity or outside the app, as the player option says. */
@RunWith(RobolectricTestRunner.class)
public class YoutubePlayTest {

    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // startServer also resets the database, so no state carries over between tests.
        server = YoutubeTestSupport.startServer();
        // Without accepted terms a search waits on the terms dialog instead of listing results, as
        // YoutubeSearchTest's terms test shows.
        AppPreferences.setAcceptYoutubeTerms(app, true);
    }

    @After
    public void tearDown() {
        // stopServer accepts a null server, so teardown still works when setUp failed before
        // assigning it.
        YoutubeTestSupport.stopServer(server);
    }

    /** Searches query, taps the first video and returns the intent that the tap started. */
    private static Intent tapFirstResult(YoutubeSearchActivity activity, String query) throws Exception {
        // Waits for exactly one result, so the query must match a single catalog video; the tests
        // expect it to be "Baking soft bread rolls".
        RecyclerView list = YoutubeSearchTest.search(activity, query, 1);
        // Rows are created only by a layout pass; without it getChildAt(0) returns null.
        YoutubeTestSupport.layout(list.getRootView());
        list.getChildAt(0).findViewById(R.id.viewRoot).performClick();
        // getNextStartedActivity removes the intent it returns, so a later call yields the next
        // started activity or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static StandInYouTubePlayer player(YoutubePlayerActivity activity) throws Exception {
        // The private field is read by reflection, so renaming youTubePlayer in the activity
        // breaks this helper at run time, not at compile time.
        Field field = YoutubePlayerActivity.class.getDeclaredField("youTubePlayer");
        field.setAccessible(true);
        return (StandInYouTubePlayer) field.get(activity);
    }

    @Test
    public void theBuiltInPlayerPlaysTheTappedVideo() throws Exception {
        AppPreferences.setYouTubePlayerOption(app, "0");
        String videoId = byTitle("videos", "Baking soft bread rolls").getString("id");
        Intent intent = tapFirstResult(YoutubeSearchTest.openSearch(), "bread");
        assertEquals(YoutubePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(videoId, intent.getStringExtra("video_id"));

        YoutubePlayerActivity player = Robolectric.buildActivity(YoutubePlayerActivity.class, intent).setup().get();
        // Runs posted main-thread work so the player has been given its video before its id is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(videoId, player(player).getVideoId());
    }

    @Test
    public void theOtherOptionHandsTheVideoToYoutubeOrTheBrowser() throws Exception {
        AppPreferences.setYouTubePlayerOption(app, "0");
        YoutubeSearchActivity activity = YoutubeSearchTest.openSearch();
        shadowOf(activity).clickMenuItem(R.id.menu_player_options);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the options list is the outside-the-app choice; the click must store "1",
        // which the next line checks.
        options.getListView().performItemClick(null, 1, 1);
        assertEquals("1", AppPreferences.getYouTubePlayerOption(app));

        String videoId = byTitle("videos", "Baking soft bread rolls").getString("id");
        Intent intent = tapFirstResult(activity, "bread");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.youtube.com/watch?v=" + videoId, intent.getDataString());
    }

    @Test
    public void aPlayerErrorOpensTheVideoOutsideOnceButANetworkErrorDoesNot() throws Exception {
        Intent start = new Intent(app, YoutubePlayerActivity.class).putExtra("video_id", "abc123");
        YoutubePlayerActivity activity = Robolectric.buildActivity(YoutubePlayerActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // A network error is left to the in-app player, so nothing is started.
        activity.onError(YouTubePlayer.ErrorReason.NETWORK_ERROR);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other error, here INTERNAL_ERROR, hands the video to an outside activity.
        activity.onError(YouTubePlayer.ErrorReason.INTERNAL_ERROR);
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.youtube.com/watch?v=abc123", external.getDataString());

        // back from the external player: later errors stay in the app
        shadowOf(activity).receiveResult(external, android.app.Activity.RESULT_OK, null);
        // The returned result resets the once-only hand-off, so this error must not start a second
        // outside activity.
        activity.onError(YouTubePlayer.ErrorReason.INTERNAL_ERROR);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
