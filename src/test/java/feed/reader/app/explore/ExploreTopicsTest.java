/*
 * Drives the suggested topics tab of ExploreActivity and ExploreSuggestedFeedsActivity against a
 * local HTTP server started through ExploreTestSupport. The first test lists the topics, opens
 * one, subscribes a feed from its list and undoes it from the snackbar, reading the database after
 * each step. The second test switches the default locale to French and checks that choosing the
 * first locale by hand is not overwritten by the locale detected at start. The third checks that
 * the topic grid makes a given error view visible.
 */
package feed.reader.app.explore;

import static feed.reader.app.explore.ExploreTestSupport.count;
import static feed.reader.app.explore.ExploreTestSupport.row;
import static feed.reader.app.explore.ExploreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.Locale;

import org.fenmero.kenya.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Article;
import feed.reader.app.ui.ExploreActivity;
import feed.reader.app.ui.ExploreSuggestedFeedsActivity;
import feed.reader.app.views.GridAutoFitTopicsRV;

/** Suggested topics: the topics tab, a topic's feeds, subscribing and undo. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTopicsTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ExploreTestSupport.resetDatabase();
        // The server is started before the activity is built, so AppConfig already points the
        // app's services at it.
        server = ExploreTestSupport.startServer(); // icons come from the stand-in icon service
    }

    @After
    public void tearDown() throws Exception {
        ExploreTestSupport.stopServer(server);
        ExploreTestSupport.resetDatabase();
    }

    /**
     * Returns the text of the TextView with the given id inside a bound row.
     */
    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void topicOpensItsFeedsAndSubscribingAddsTheFeedUntilUndone() throws Exception {
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        ((ViewPager) explore.findViewById(R.id.view_pager)).setCurrentItem(2);

        // the locale's (English, the first of locales.json) topics, in suggestions.json's order
        RecyclerView topics = explore.findViewById(R.id.topic_list);
        // Page 2 of the pager is the topics tab; five topics are expected for the default locale.
        waitFor("topics", () -> count(topics) == 5);
        String[] names = {"News", "Technology", "Science", "Sports", "YouTube"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(row(topics, i), R.id.name));
        }

        // a topic opens ExploreSuggestedFeedsActivity, which lists that topic's feeds
        row(topics, 1).performClick();
        // Clicking Technology, row 1, starts another activity; its intent is read from the shadow.
        Intent intent = shadowOf(explore).getNextStartedActivity();
        assertEquals(ExploreSuggestedFeedsActivity.class.getName(), intent.getComponent().getClassName());
        // Building the activity from that intent passes it the chosen topic through the intent's
        // extras.
        ExploreSuggestedFeedsActivity suggested = Robolectric
                .buildActivity(ExploreSuggestedFeedsActivity.class, intent).setup().get();
        RecyclerView feeds = suggested.findViewById(R.id.recycler_view_list);
        waitFor("the topic's feeds", () -> count(feeds) == 2);
        assertEquals("Ars Technica", text(row(feeds, 0), R.id.feedTitle));
        assertEquals("Hacker News", text(row(feeds, 1), R.id.feedTitle));

        // subscribing: the feed is in the database, which the drawer lists
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // The feed URL of Hacker News, which is row 1 of the topic's feeds.
        String url = "https://news.ycombinator.com/rss";
        row(feeds, 1).findViewById(R.id.addFeed).performClick();
        waitFor("the subscription", () -> db.isFeedExists(url));
        // The only feed row holds the title and site URL from the suggestion.
        List<Article> all = db.getAllFeeds();
        assertEquals(1, all.size());
        assertEquals("Hacker News", all.get(0).getTitle());
        assertEquals("https://news.ycombinator.com", all.get(0).getSiteUrl());

        // the "added" snackbar's undo removes it again
        waitFor("the snackbar", () -> suggested.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        // The undo action is found through the Material snackbar action id once the snackbar has
        // been shown.
        TextView undo = suggested.findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(undo);
        undo.performClick();
        // Undo deletes the feed in the background, so the test waits until the URL is gone.
        waitFor("the undo", () -> !db.isFeedExists(url));
        assertTrue(db.getAllFeeds().isEmpty());
    }

    @Test
    public void theFirstLocaleStaysChosenOnADeviceInAnotherLanguage() throws Exception {
        // The device locale is saved here and restored in the finally block, so later tests keep
        // their locale even if this one fails.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.FRENCH);
        try {
            ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
            ((ViewPager) explore.findViewById(R.id.view_pager)).setCurrentItem(2);
            RecyclerView topics = explore.findViewById(R.id.topic_list);
            Spinner spinner = explore.findViewById(R.id.spinner);
            // the device's French (the third of locales.json) is chosen first
            waitFor("the French topics", () -> {
                // The spinner is laid out on every poll because, as its helper notes, layout
                // reports a changed selection to its listener.
                layout(spinner);
                // Position 2 is French, which has two topics.
                return spinner.getSelectedItemPosition() == 2 && count(topics) == 2;
            });

            // Picks the first locale, English, by hand.
            spinner.setSelection(0);
            // the topics load again; a detection run after it would move the spinner back
            for (int i = 0; i < 25; i++) {
                // About 25 rounds of layout, looper idle and a 20 ms sleep give any late detection
                // run time to move the spinner.
                layout(spinner);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(0, spinner.getSelectedItemPosition());
            // The selection stayed at 0, and the five English topics are listed again.
            assertEquals(5, count(topics));
        } finally {
            // Restores the locale saved at the start of the test.
            Locale.setDefault(device);
        }
    }

    /** Lays the spinner out, which reports a changed selection to its listener. */
    private static void layout(Spinner spinner) {
        // A fixed 1080 × 200 size makes the layout run in the test environment.
        spinner.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        spinner.layout(0, 0, 1080, 200);
    }

    @Test
    public void anErrorViewGivenToTheTopicGridIsShown() {
        GridAutoFitTopicsRV grid = new GridAutoFitTopicsRV(RuntimeEnvironment.getApplication());
        View error = new View(RuntimeEnvironment.getApplication());
        // The error view starts hidden, so the visibility check shows that setErrorView is what
        // made it visible.
        error.setVisibility(View.GONE);
        grid.setErrorView(error);
        assertEquals(View.VISIBLE, error.getVisibility());
    }
}
