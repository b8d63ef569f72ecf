/*
 * Drives YoutubeSearchActivity against the stub server: typing in the toolbar's SearchView shows
 * suggestions, submitting lists the matching videos, scrolling to the end fetches the next page, a
 * second search replaces the list only once its reply reaches the main thread, and search waits
 * for the terms to be accepted. The static helpers (open, search, waitForResults, rowTexts,
 * shownDuration, shownViews) are shared with YoutubePlayTest and YoutubeVideoPageTest. The last
 * test binds VideoAdapter rows by hand to check that a reused row hides the fields its new video
 * lacks.
 */
package feed.reader.app.youtube;

import static feed.reader.app.youtube.YoutubeTestSupport.byTitle;
import static feed.reader.app.youtube.YoutubeTestSupport.layout;
import static feed.reader.app.youtube.YoutubeTestSupport.settle;
import static feed.reader.app.youtube.YoutubeTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import feed.reader.app.adapters.SuggestionCursorAdapter;
import feed.reader.app.adapters.VideoAdapter;
import feed.reader.app.models.YoutubeVideo;
import feed.reader.app.ui.YoutubeSearchActivity;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.TimeUtils;
import org.fenmero.kenya.R;

/** YouTube search: a query lists the matching videos, suggestions come while typing. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeSearchTest {

    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Terms are not set here: each test sets them itself, because one needs them refused.
        server = YoutubeTestSupport.startServer();
    }

    @After
    public void tearDown() {
        YoutubeTestSupport.stopServer(server);
    }

    private static SearchView searchView(YoutubeSearchActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The search field is the action view of the toolbar menu's search item, so the activity's
        // menu must exist before this is called.
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    private static RecyclerView list(YoutubeSearchActivity activity) {
        return activity.findViewById(R.id.recycler_view_list);
    }

    /** The text of view id in each laid-out row of the list. */
    static List<String> rowTexts(RecyclerView list, int id) {
        // Lays out first so the list has rows; only laid-out rows are read, not every adapter
        // item, so a long list yields just the rows on screen.
        layout(list.getRootView());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must hold a TextView with that id, or this throws.
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** A duration and a view count as the video rows show them. */
    static String shownDuration(JSONObject video) throws Exception {
        // If formatDuration gave "04:13" the row shows "4:13"; only the first character is
        // checked, so "00:45" becomes "0:45".
        String duration = TimeUtils.formatDuration(video.getString("duration"));
        return duration.startsWith("0") ? duration.substring(1) : duration;
    }

    static String shownViews(JSONObject video) throws Exception {
        // The pattern groups by thousands with the default locale's separator: viewCount "1234567"
        // gives "1,234,567". A non-numeric viewCount throws NumberFormatException.
        return new DecimalFormat("#,###,###").format(Long.parseLong(video.getString("viewCount")));
    }

    static YoutubeSearchActivity openSearch() {
        return open(new Intent(RuntimeEnvironment.getApplication(), YoutubeSearchActivity.class));
    }

    /** Starts the search screen and draws its first frame (the search field takes the focus). */
    static YoutubeSearchActivity open(Intent intent) {
        // as on a phone that the user touches: cleared focus stays cleared
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // setup() takes the activity through create, start and resume.
        YoutubeSearchActivity activity = Robolectric.buildActivity(YoutubeSearchActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first idle runs the work setup posted; this layout draws a frame so the search field
        // takes focus, and the next idle runs what that posted.
        layout(activity.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits for count results shown, that is with the search's progress bar hidden again. */
    static RecyclerView waitForResults(YoutubeSearchActivity activity, int count) throws Exception {
        RecyclerView list = list(activity);
        View progress = activity.findViewById(R.id.progress);
        View loadMore = activity.findViewById(R.id.loadMoreBar);
        // All three must hold: an item count matched while a bar still shows could change again.
        // Equality is exact, so too many results times out after ten seconds instead of passing.
        waitUntil(count + " results", () -> list.getAdapter().getItemCount() == count
                && progress.getVisibility() != View.VISIBLE && loadMore.getVisibility() != View.VISIBLE);
        return list;
    }

    /** Searches query in the activity's search field and waits for count results. */
    static RecyclerView search(YoutubeSearchActivity activity, String query, int count) throws Exception {
        // Submitting with true fires the query-submit path as pressing search would.
        searchView(activity).setQuery(query, true);
        return waitForResults(activity, count);
    }

    @Test
    public void typingSuggestsAndSubmittingListsTheMatchingVideos() throws Exception {
        AppPreferences.setAcceptYoutubeTerms(app, true);
        YoutubeSearchActivity activity = openSearch();
        SearchView searchView = searchView(activity);

        // Passing false only changes the text, so only suggestions are fetched, not results.
        searchView.setQuery("sou", false);
        waitUntil("suggestions", () -> searchView.getSuggestionsAdapter().getCount() > 0);
        SuggestionCursorAdapter suggestions = (SuggestionCursorAdapter) searchView.getSuggestionsAdapter();
        List<String> suggested = new ArrayList<>();
        for (int i = 0; i < suggestions.getCount(); i++) suggested.add(suggestions.getSuggestion(i));
        // Pins both the suggestions and their order; "how to bake a sourdough loaf" shows that
        // "sou" matches inside the text, not only at its start.
        assertEquals(Arrays.asList("soups and stews", "how to bake a sourdough loaf",
                "tomato soup in twenty minutes", "lentil soup for cold days"), suggested);

        // Exactly two catalog videos match "soup", and the list must show exactly those two.
        RecyclerView list = search(activity, "soup", 2);
        assertEquals(Arrays.asList("Tomato soup in twenty minutes", "Lentil soup for cold days"),
                rowTexts(list, R.id.title));
        JSONObject tomato = byTitle("videos", "Tomato soup in twenty minutes");
        assertEquals(shownDuration(tomato), rowTexts(list, R.id.duration).get(0));
        assertEquals(shownViews(tomato), rowTexts(list, R.id.views).get(0));
        // The channel is shown here because the search screen's rows keep it visible.
        assertEquals("Kitchen Basics", rowTexts(list, R.id.channel).get(0));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        AppPreferences.setAcceptYoutubeTerms(app, true);
        YoutubeSearchActivity activity = openSearch();
        // every video of the channel says "A video by Kitchen Basics": 14 videos, 10 a page
        RecyclerView list = search(activity, "kitchen basics", 10);
        layout(list.getRootView());
        // Brings the tenth row, the last of the first page, into the laid-out rows before
        // scrolling.
        list.scrollToPosition(9);
        layout(list.getRootView());
        // A small real scroll gives the list a scroll event at its end, which asks for the next
        // page.
        list.scrollBy(0, 10);
        // 10 from the first page plus the 4 left on the second page.
        waitForResults(activity, 14);
    }

    @Test
    public void aSecondSearchReplacesTheFirstOnlyWhenItsResultsArrive() throws Exception {
        AppPreferences.setAcceptYoutubeTerms(app, true);
        YoutubeSearchActivity activity = openSearch();
        // "kitchen basics" has a second page, "soup" has none
        RecyclerView list = search(activity, "kitchen basics", 10);
        searchView(activity).setQuery("soup", true);
        // Sleeping without idling lets the background reply arrive while nothing posted to the
        // main thread runs.
        Thread.sleep(1500);
        // the reply is in, but the list the screen shows changes only on the main thread
        assertEquals(10, list.getAdapter().getItemCount());
        // waitUntil idles the main looper, so the posted replacement now runs.
        waitUntil("the second results", () -> list.getAdapter().getItemCount() == 2);
        // and with no next page of "soup", none is asked for once the rows are laid out
        assertEquals(View.GONE, activity.findViewById(R.id.loadMoreBar).getVisibility());
    }

    @Test
    public void searchWaitsForTheYoutubeTermsToBeAccepted() throws Exception {
        AppPreferences.setAcceptYoutubeTerms(app, false);
        YoutubeSearchActivity activity = openSearch();
        searchView(activity).setQuery("soup", true);
        // Nothing should load, so there is no count to wait for; settle just gives background work
        // time.
        settle();
        DialogFragment terms = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("legalDocsFragment");
        assertNotNull(terms);
        // No results while the terms are unaccepted.
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertFalse(AppPreferences.isYoutubeTermsAccepted(app));

        ((AlertDialog) terms.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted, which stores the acceptance.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPreferences.isYoutubeTermsAccepted(app));
        // The query is submitted again and must now reach the two soup results.
        search(activity, "soup", 2);
    }

    @Test
    public void aRecycledRowShowsOnlyWhatItsNewVideoHas() throws Exception {
        YoutubeSearchActivity activity = openSearch();
        // full carries channel, duration and view text; bare has those as empty strings.
        YoutubeVideo full = new YoutubeVideo("a1", "Full", "2026-11-01T00:00:00Z", 0, "Kitchen Basics", "4:13", "1,000", "");
        YoutubeVideo bare = new YoutubeVideo("b2", "Bare", "2026-11-01T00:00:00Z", 0, "", "", "", "");
        // The order bare, full, bare checks that full shows the fields bare hid, and that bare
        // hides them again after full.
        VideoAdapter videoAdapter = new VideoAdapter(activity, Arrays.asList(bare, full, bare));
        // With the channel not hidden, its visibility depends only on the video's own channel
        // text.
        videoAdapter.setHideChannel(false);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter) videoAdapter;
        // one row holder bound in turn to each video, as the list recycles it
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(activity), 0);
        View row = holder.itemView;
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.viewContainer).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.duration).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.channel).getVisibility());
        adapter.bindViewHolder(holder, 2);
        // Visibility is set on every bind, not only when a field is present, so the row drops what
        // full showed.
        assertEquals(View.GONE, row.findViewById(R.id.viewContainer).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.duration).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.channel).getVisibility());
    }
}
