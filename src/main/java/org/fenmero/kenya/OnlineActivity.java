/*
 * Launch screen that prepares stored state off the main thread, then hands over to MainActivity.
 * onCreate loads preference defaults and calls initAndStart, whose worker thread initializes the
 * database on first run, records the unread count and runs resetAppState to clear per-session
 * flags for feeds, categories and video types. Only after that work returns does it post to the UI
 * thread to schedule the periodic sync and open the main screen. An exception thrown in the worker
 * before that post is only printed, so navigation never happens and this screen stays open.
 */
package org.fenmero.kenya;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;

import feed.reader.app.AppConfig;
import feed.reader.app.MyApplication;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.DatabaseManager;
import feed.reader.app.jobs.PeriodicSyncJob;
import feed.reader.app.models.Article;
import feed.reader.app.models.FeedOptions;
import feed.reader.app.models.Story;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.util.AppPreferences;

import java.util.List;

public class OnlineActivity extends AppCompatActivity {
    /**
     * Database and preference work runs on a plain background thread; job scheduling and the
     * activity switch are posted back to the UI thread with runOnUiThread.
     */
    private void initAndStart() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Context context = MyApplication.getInstance().getApplicationContext();
                    // The database is set up only while the first-time flag is set; later launches
                    // go straight to counting unread entries.
                    if (AppPreferences.isAppFirstTimeDatabase(context)) {
                        DatabaseManager.initializeDatabase(context);
                    }
                    DatabaseManager.setLastUnreadEntriesCount(context);
                    OnlineActivity.resetAppState();
                    // Posted only after resetAppState returns, so MainActivity starts with the
                    // reset preferences already written.
                    OnlineActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            PeriodicSyncJob.schedulePeriodicJob();
                            OnlineActivity.this.startMainActivity();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void startMainActivity() {
        Intent mainIntent = new Intent();
        // CLEAR_TASK with NEW_TASK drops any existing task, and finish() then closes this screen,
        // so Back from the main screen cannot return here.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainIntent.setClass(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Each step has its own try block, so a failure in one (for example the config init) is
     * printed and the remaining steps still run.
     */
    private static void resetAppState() {
        try {
            Context context = MyApplication.getInstance().getApplicationContext();
            AppPreferences.setIsSyncing(context, false);
            AppPreferences.setInitiateRemoteConfig(context, true);
            AppPreferences.setLastNavDrawerPosition(context, 1);
            AppPreferences.setIsPopupAppRater(context, true);
            AppPreferences.setFindFavicon(context, true);
            AppPreferences.setYoutubeTypesUpdated(context, false);
            try {
                AppConfig.init();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                List<Article> feeds = DatabaseHelper.getInstance(context).getAllFeeds();
                // A null or empty feed list skips the loop instead of failing.
                if (!(feeds == null || feeds.isEmpty())) {
                    for (Article feed : feeds) {
                        AppPreferences.setIsFeedRefreshed(context, feed.getFeedId(), false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                List<FeedOptions> categories = DatabaseHelper.getInstance(context).getCategoryList();
                if (!(categories == null || categories.isEmpty())) {
                    for (FeedOptions category : categories) {
                        long categoryId = category.getId();
                        AppPreferences.setIsCategoryRefreshed(context, categoryId, false);
                        // Each category's selected entry goes back to 0 along with its refresh
                        // flag.
                        AppPreferences.setSelectedEntryId(context, categoryId, 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                DatabaseHelper.getInstance(context).markAllRecentRead();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The stored videos are truncated first; each type then gets its refresh flag
                // cleared and an empty next-page token, so paging starts again from the first
                // page.
                DatabaseManager.truncateYoutubeVideoTable(context);
                List<Story> videoTypes = DatabaseHelper.getInstance(context).getYouTubeTypesByQuery("SELECT * FROM youtube_type");
                if (videoTypes != null && !videoTypes.isEmpty()) {
                    for (Story videoType : videoTypes) {
                        AppPreferences.setIsVideoTypeRefreshed(context, videoType.getStoryId(), false);
                        AppPreferences.setNextPageToken(context, videoType.getStoryId(), "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // With readAgain false, the XML defaults are written only if they have not been
            // applied before, so later launches keep user-changed values.
            PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initAndStart();
    }
}
