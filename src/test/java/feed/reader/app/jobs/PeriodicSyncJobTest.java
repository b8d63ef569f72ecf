/*
 * Checks how PeriodicSyncJob follows the sync preferences by advancing the main looper's simulated
 * clock instead of waiting in real time. setSync writes the mode and the interval, and
 * schedulePeriodicJob is called again after each change. syncFinishedAfter then lets a span of
 * simulated time pass and reports whether a periodic sync, broadcast with id -1, finished.
 */
package feed.reader.app.jobs;

import feed.reader.app.database.DatabaseReset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import feed.reader.app.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PeriodicSyncJobTest {
    private Application app;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same "action:id" record as the instant job test uses; periodic runs carry id -1.
            events.add(intent.getAction() + ":" + intent.getLongExtra("id", -100));
        }
    };

    @Before
    public void setUp() throws Exception {
        DatabaseReset.reset();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("SYNC_START");
        filter.addAction("SYNC_FINISH");
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void setSync(String synchronization, String intervalMinutes) {
        // Both values are stored as strings, the interval as minutes in text, and commit writes
        // them before the job is scheduled.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("synchronization", synchronization)
                .putString("sync_interval_minutes", intervalMinutes).commit();
    }

    /** Lets the given time pass on the main looper, then waits up to 10 s for a sync to finish. */
    private boolean syncFinishedAfter(Duration duration) throws InterruptedException {
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        // A started sync broadcasts SYNC_START at once; then its SYNC_FINISH is awaited longer.
        long start = System.currentTimeMillis();
        // The deadline is 1 second while no broadcast has come, so a quiet span returns false
        // quickly. It becomes 10 seconds once SYNC_START is seen, giving a started sync time to
        // finish. The limit is recomputed on each pass, so it stretches as soon as events fills.
        while (!events.contains("SYNC_FINISH:-1")
                && System.currentTimeMillis() < start + (events.isEmpty() ? 1_000 : 10_000)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return events.contains("SYNC_FINISH:-1");
    }

    @Test
    public void intervalComesFromThePreferenceAndOffCancels() throws Exception {
        setSync("SYNC_ENABLE", "30");
        PeriodicSyncJob.schedulePeriodicJob();

        // With a 30-minute interval nothing runs after 29 minutes. One more minute reaches 30 and
        // a sync finishes, and a further 30 minutes gives the next run.
        assertEquals(false, syncFinishedAfter(Duration.ofMinutes(29)));
        assertTrue(syncFinishedAfter(Duration.ofMinutes(1)));
        assertTrue(syncFinishedAfter(Duration.ofMinutes(30)));

        setSync("SYNC_DISABLE", "30");
        PeriodicSyncJob.schedulePeriodicJob();
        // Rescheduling with SYNC_DISABLE leaves no run in two hours, four times the interval.
        assertEquals(false, syncFinishedAfter(Duration.ofHours(2)));
    }

    @Test
    public void wifiOnlyWaitsForAnUnmeteredNetwork() throws Exception {
        setSync("WIFI_ONLY", "15");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network: 16 minutes, past the 15-minute interval, must pass without a
        // sync.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        PeriodicSyncJob.schedulePeriodicJob();

        assertEquals(false, syncFinishedAfter(Duration.ofMinutes(16)));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once the active network is Wi-Fi, 30 more seconds are enough for the waiting run to
        // finish.
        assertTrue(syncFinishedAfter(Duration.ofSeconds(30)));
    }
}
