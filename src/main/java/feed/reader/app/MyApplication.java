package feed.reader.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import timber.log.Timber;

/**
 * The application: one instance, one shared OkHttp client, foreground tracking and a cache of
 * typefaces loaded from the assets.
 */
public class MyApplication extends Application {

    /**
     * Null until onCreate runs, so getInstance returns null to code that runs earlier in the
     * process.
     */
    private static MyApplication instance;
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    private OkHttpClient httpClient;
    private int startedActivities;

    public static synchronized MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Plants only when no tree is planted yet, so an earlier plant does not make every line
        // log twice.
        if (Timber.treeCount() == 0) Timber.plant(new Timber.DebugTree());
        // The job library needs its manager and creator in place before it runs scheduled jobs,
        // which can happen right after a process restart.
        com.evernote.android.job.JobManager.create(this).addJobCreator(new feed.reader.app.jobs.SyncJobCreator());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            // Started minus stopped. When one activity opens another, the new one starts before
            // the old one stops, so the count never dips to zero mid-switch.
            @Override public void onActivityStarted(Activity activity) { startedActivities++; }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { startedActivities--; }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** The one OkHttp client of the app; callers derive clients with other timeouts from it. */
    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            // Built under the lock on first use, so two threads can't each create a client with
            // its own connection pool.
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    /** True while at least one activity of the app is started (visible). */
    public boolean isInForeground() {
        return startedActivities > 0;
    }

    /** A typeface from the assets, loaded once per path. */
    public static Typeface getTypeface(Context context, String assetPath) {
        // Holding the lock means each path is loaded only once, even when several threads ask at
        // the same time.
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                typefaces.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
