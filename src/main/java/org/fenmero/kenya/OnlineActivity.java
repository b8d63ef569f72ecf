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
     * Database work runs on a background thread; only scheduling the sync job and starting
     * MainActivity are posted back to the UI thread, after the reset has finished. If any step
     * throws, the stack trace is printed and MainActivity is not started.
     */
    private void initAndStart() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Context mContext = MyApplication.getInstance().getApplicationContext();
                    // First-run database setup must come before counting unread entries and
                    // resetting state, since both read the database.
                    if (AppPreferences.isAppFirstTimeDatabase(mContext)) {
                        DatabaseManager.initializeDatabase(mContext);
                    }
                    DatabaseManager.setLastUnreadEntriesCount(mContext);
                    OnlineActivity.resetAppState();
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
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainIntent.setClass(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Each group sits in its own try, so one failure does not skip the rest of the reset.
     */
    private static void resetAppState() {
        try {
            Context mContext = MyApplication.getInstance().getApplicationContext();
            AppPreferences.setIsSyncing(mContext, false);
            AppPreferences.setInitiateRemoteConfig(mContext, true);
            AppPreferences.setLastNavDrawerPosition(mContext, 1);
            AppPreferences.setIsPopupAppRater(mContext, true);
            AppPreferences.setFindFavicon(mContext, true);
            AppPreferences.setYoutubeTypesUpdated(mContext, false);
            try {
                AppConfig.init();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                List<Article> feeds = DatabaseHelper.getInstance(mContext).getAllFeeds();
                if (!(feeds == null || feeds.isEmpty())) {
                    for (Article f : feeds) {
                        AppPreferences.setIsFeedRefreshed(mContext, f.getFeedId(), false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                List<FeedOptions> categories = DatabaseHelper.getInstance(mContext).getCategoryList();
                if (!(categories == null || categories.isEmpty())) {
                    for (FeedOptions cat : categories) {
                        long categoryId = cat.getId();
                        AppPreferences.setIsCategoryRefreshed(mContext, categoryId, false);
                        AppPreferences.setSelectedEntryId(mContext, categoryId, 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                DatabaseHelper.getInstance(mContext).markAllRecentRead();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Stored video rows are dropped first, then each video type's refreshed flag and
                // page token are reset.
                DatabaseManager.truncateYoutubeVideoTable(mContext);
                List<Story> videoTypes = DatabaseHelper.getInstance(mContext).getYouTubeTypesByQuery("SELECT * FROM youtube_type");
                if (videoTypes != null && !videoTypes.isEmpty()) {
                    for (Story v : videoTypes) {
                        AppPreferences.setIsVideoTypeRefreshed(mContext, v.getStoryId(), false);
                        AppPreferences.setNextPageToken(mContext, v.getStoryId(), "");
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
            // With readAgain false, only preferences not yet set receive their defaults; a failure
            // is printed so startup still continues.
            PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initAndStart();
    }
}
