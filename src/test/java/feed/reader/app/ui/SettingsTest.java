/*
 * Robolectric tests of the settings screen and of theme switching. Each test resets the database,
 * builds SettingsActivity or the main screen, and drives list preferences through choose, which
 * clicks the preference's row and then the dialog entry. Assertions cover the summaries, whether
 * the sync interval is enabled, and how far off the last main-looper task is. The theme test
 * pauses and stops the main screen around the settings screen and later restarts and resumes it,
 * so a stored theme shows up as a new MainActivity instance.
 */
package feed.reader.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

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

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Resetting both before and after each test keeps database state from one test out of the
     * next.
     */
    @Before
    public void setUp() throws Exception {
        MainScreenHarness.resetDatabase();
    }

    @After
    public void tearDown() throws Exception {
        MainScreenHarness.resetDatabase();
    }

    /** Taps the preference in the settings list, then the entry with this value in its dialog. */
    private static void choose(SettingsActivity activity, String key, String value) {
        // The row is found by object identity against the adapter items; the loop has no bound, so
        // the key must name a ListPreference that is in the list.
        ListPreference pref = (ListPreference) activity.findPreference(key);
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        int row = 0;
        while (adapter.getItem(row) != pref) row++;
        // The row index serves as both position and id; no view is passed.
        list.performItemClick(null, row, row);
        // Idling lets the preference dialog open, so getLatestDialog returns it rather than an
        // older one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Dialog rows follow getEntryValues order, so a value's index there is its row; a value
        // not in the array gives -1.
        int index = Arrays.asList(pref.getEntryValues()).indexOf(value);
        dialog.getListView().performItemClick(null, index, index);
        // ListPreference closes its dialog from a runnable posted on the dialog's (attached) window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Minutes from now to the last task on the main looper (the periodic sync timer, if any). */
    private static long minutesToLastTask() {
        // Converts the last task's scheduled uptime to whole minutes from now, clamped at zero and
        // rounded: a task due 10,800,000 ms ahead gives 180, and one already due gives 0.
        long last = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis();
        return Math.round(Math.max(0, last - SystemClock.uptimeMillis()) / 60000.0);
    }

    @Test
    public void syncSettingsRescheduleOrCancelThePeriodicSync() {
        // setup() takes the activity through create, start and resume, so the preferences and
        // their summaries exist before they are read.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference interval = activity.findPreference("sync_interval_minutes");
        // With nothing stored, synchronization reads Always and the interval can be edited.
        assertEquals("Always", activity.findPreference("synchronization").getSummary().toString());
        assertTrue(interval.isEnabled());

        choose(activity, "synchronization", "SYNC_DISABLE");
        assertEquals("Off", activity.findPreference("synchronization").getSummary().toString());
        assertFalse(interval.isEnabled());
        // Turning sync off must leave no task scheduled ahead on the main looper.
        assertEquals(0, minutesToLastTask());

        choose(activity, "synchronization", "WIFI_ONLY");
        assertTrue(interval.isEnabled());
        choose(activity, "sync_interval_minutes", "180");
        assertEquals("3 hours", interval.getSummary().toString());
        // After the interval change, the furthest main-looper task is 180 minutes out, so the
        // periodic sync was rescheduled with the new value.
        assertEquals(180, minutesToLastTask());
    }

    @Test
    public void openingShowsStoredValuesAndDisablesTheIntervalWhileSyncIsOff() {
        // The values are committed before the activity is built, so it reads them while it is
        // created. Font size 3 must show as Large, and the ringtone, which is never set, as
        // Silent.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("synchronization", "SYNC_DISABLE").putString("entry_detail_font_size", "3").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertFalse(activity.findPreference("sync_interval_minutes").isEnabled());
        assertEquals("Off", activity.findPreference("synchronization").getSummary().toString());
        assertEquals("Large", activity.findPreference("entry_detail_font_size").getSummary().toString());
        assertEquals("Silent", activity.findPreference("notifications_ringtone").getSummary().toString());
    }

    private static boolean isLight(android.app.Activity activity) {
        TypedValue value = new TypedValue();
        // The AppCompat isLightTheme attribute is resolved from the activity's theme; nonzero data
        // means a light theme.
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void darkThemeFromSettingsOrTheThemeDialogRecreatesTheMainScreen() throws Exception {
        // The first main screen must start light.
        ActivityController<MainActivity> mainController = EntryDetailTest.launchMain();
        MainActivity first = mainController.get();
        assertTrue(isLight(first));

        // Settings, from the drawer footer
        View settingsRow = new View(first);
        // A bare View is enough here: only its id is set before it is handed to
        // onHeaderFooterItemClick.
        settingsRow.setId(R.id.settings);
        first.onHeaderFooterItemClick(settingsRow);
        Intent intent = shadowOf(first).getNextStartedActivity();
        // The main screen is paused and stopped as if the settings screen covered it, so restart
        // and resume can later replay the return to it.
        mainController.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        choose(settings.get(), "theme_app", "DARK");
        settings.pause().stop().destroy();
        // Returning and idling must leave the controller holding a different MainActivity that is
        // dark, which shows that the screen was recreated.
        mainController.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity second = mainController.get();
        assertNotSame(first, second);
        assertFalse(isLight(second));

        // the theme dialog, from the drawer footer
        View themesRow = new View(second);
        themesRow.setId(R.id.themes);
        // The theme dialog must recreate the main screen as well, this time back to light, without
        // passing through settings.
        second.onHeaderFooterItemClick(themesRow);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0); // Light
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(second, mainController.get());
        assertTrue(isLight(mainController.get()));
    }
}
