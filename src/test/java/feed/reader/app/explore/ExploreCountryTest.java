/*
 * Drives the country tab of ExploreActivity against a local HTTP server that ExploreTestSupport
 * starts and points AppConfig at. Typing a filter into the country search narrows the list to one
 * row. Clicking that row starts a new ExploreActivity whose intent carries the country code, and
 * that activity is then built from the intent to check its title, tabs and feed list. A second
 * test recreates the activity first and checks that the picker still starts the same intent.
 */
package feed.reader.app.explore;

import static feed.reader.app.explore.ExploreTestSupport.count;
import static feed.reader.app.explore.ExploreTestSupport.row;
import static feed.reader.app.explore.ExploreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.fenmero.kenya.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import feed.reader.app.ui.ExploreActivity;

/** Country: picking a country shows that country's feeds. */
@RunWith(RobolectricTestRunner.class)
public class ExploreCountryTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ExploreTestSupport.resetDatabase();
        // The server is started before any activity is built, so the app's service host is already
        // set when the screens load.
        server = ExploreTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        ExploreTestSupport.stopServer(server);
        ExploreTestSupport.resetDatabase();
    }

    @Test
    public void pickingACountryShowsItsFeeds() throws Exception {
        // setUp has already run, so the activity talks to the server; page 3 of the pager is the
        // country tab.
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        ((ViewPager) explore.findViewById(R.id.view_pager)).setCurrentItem(3);

        EditText search = explore.findViewById(R.id.country_picker_search);
        // The partial name "keny" is expected to leave exactly one country, which the waitFor
        // below checks.
        search.setText("keny");
        RecyclerView countries = explore.findViewById(R.id.country_picker_recycler_view);
        waitFor("the filtered countries", () -> count(countries) == 1);
        row(countries, 0).performClick();

        // The click starts an activity rather than changing this one, so the started intent is
        // read from the shadow.
        Intent intent = shadowOf(explore).getNextStartedActivity();
        assertEquals("KE", intent.getStringExtra("country_code"));
        // Building a second ExploreActivity from that intent puts it in its single-country mode:
        // Kenya as title and two tabs, the first labelled RSS feed.
        ExploreActivity kenya = Robolectric.buildActivity(ExploreActivity.class, intent).setup().get();
        assertEquals("Kenya", kenya.getSupportActionBar().getTitle().toString());
        TabLayout tabs = kenya.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("RSS feed", tabs.getTabAt(0).getText().toString());

        RecyclerView feeds = kenya.findViewById(R.id.recycler_view_list);
        // The country's feeds load in the background; waitFor idles the main looper until both
        // rows are bound.
        waitFor("the country's feeds", () -> count(feeds) == 2);
        assertEquals("BBC Swahili", ((TextView) row(feeds, 0).findViewById(R.id.feedTitle)).getText().toString());
        // Rows keep the order in which the feeds are served: BBC Swahili first, BBC News - Africa
        // second.
        assertEquals("BBC News - Africa", ((TextView) row(feeds, 1).findViewById(R.id.feedTitle)).getText().toString());
    }

    @Test
    public void pickingACountryStillWorksAfterTheScreenIsRecreated() throws Exception {
        ActivityController<ExploreActivity> controller = Robolectric.buildActivity(ExploreActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.view_pager)).setCurrentItem(3);
        // as after a rotation: the system makes the country tab again with its empty constructor
        ExploreActivity explore = controller.recreate().get();

        ((EditText) explore.findViewById(R.id.country_picker_search)).setText("keny");
        RecyclerView countries = explore.findViewById(R.id.country_picker_recycler_view);
        waitFor("the filtered countries", () -> count(countries) == 1);
        row(countries, 0).performClick();

        Intent intent = shadowOf(explore).getNextStartedActivity();
        // A null here would mean the recreated country tab no longer starts an activity on click.
        assertNotNull(intent);
        assertEquals("KE", intent.getStringExtra("country_code"));
    }
}
