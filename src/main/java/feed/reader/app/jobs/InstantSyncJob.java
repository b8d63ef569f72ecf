package feed.reader.app.jobs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import feed.reader.app.MyApplication;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Article;
import feed.reader.app.parser.FeedParser;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkHelper;
import feed.reader.app.util.NotificationHelper;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import timber.log.Timber;

import org.fenmero.kenya.R;

/**
 * Syncs one feed, one category's feeds or all feeds now, from the extras "id" (long) and
 * "is_category" (boolean). Category 1 (all items) and id -1 mean all feeds. The start and the end
 * are broadcast as "SYNC_START" and "SYNC_FINISH" with the "id" (long), the end also when a feed
 * fails.
 */
public class InstantSyncJob extends Job {

    public static final String TAG = "instant_sync_job";

    private static final int NOTIFICATION_ID = 1;

    @Override
    protected Result onRunJob(Params params) {
        // Missing extras default to id -1 and is_category true, which syncs all feeds.
        return syncFeeds(getContext(), params.getExtras().getLong("id", -1),
                params.getExtras().getBoolean("is_category", true));
    }

    public static int scheduleInstantJob(PersistableBundleCompat extras) {
        // Runs as soon as possible instead of within a time window. schedule() returns the job id.
        return new JobRequest.Builder(TAG)
                .setExtras(extras)
                .startNow()
                .build()
                .schedule();
    }

    /** Fetches and stores the chosen feeds; runs on the job's background thread. */
    static Result syncFeeds(Context context, long id, boolean isCategory) {
        // The flag is set and the start is sent before any work. The finally block always clears
        // the flag and sends SYNC_FINISH, so listeners see both.
        AppPreferences.setIsSyncing(context, true);
        sendSyncBroadcast(context, "SYNC_START", id);
        try {
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            OkHttpClient client = NetworkHelper.applyTimeoutsAndCookies(
                    MyApplication.getInstance().getHttpClient(), true, 10, 10);
            FeedParser parser = new FeedParser();

            // Feeds are fetched one after another. A failing feed is logged inside fetchFeed and
            // does not stop the rest.
            for (Article feed : pickFeeds(db, id, isCategory)) {
                fetchFeed(context, client, parser, feed);
            }

            // Trimmed after every feed is stored and before counting, so only entries that remain
            // are counted.
            db.deleteExcessEntries(context);

            // New unread entries are the rise over the count stored at the last update.
            int unread = db.getUnreadCount(false);
            int lastUnread = AppPreferences.getLastUnreadEntriesCount(context);
            // Stored even when the count fell, so the next rise is measured from here. For
            // example, stored 12 and now 20 notifies 8. When notifications are off, the count
            // still moves.
            AppPreferences.setLastUnreadEntriesCount(context, unread);
            if (unread > lastUnread && AppPreferences.isNotificationEnabled(context)) {
                showNewUnreadNotification(context, unread - lastUnread);
            }
            return Result.SUCCESS;
        } catch (Exception e) {
            // Any error outside fetchFeed fails the whole job.
            Timber.e("syncFeeds() error= %s", e.getMessage());
            return Result.FAILURE;
        } finally {
            AppPreferences.setIsSyncing(context, false);
            sendSyncBroadcast(context, "SYNC_FINISH", id);
        }
    }

    private static List<Article> pickFeeds(DatabaseHelper db, long id, boolean isCategory) {
        List<Article> feeds;
        // -1 means all feeds whatever is_category says. Category 1 means all feeds as well.
        if (id == -1 || (isCategory && id == 1)) {
            feeds = db.getAllFeeds();
        } else if (isCategory) {
            feeds = db.getAllFeedsByCategory(id);
        } else {
            Article feed = db.getFeed(id);
            // An unknown feed id syncs nothing instead of failing.
            feeds = feed != null ? Collections.singletonList(feed) : null;
        }
        // Never null, so when nothing is found the loop just runs zero times.
        return feeds != null ? feeds : new ArrayList<Article>();
    }

    /** One feed: a failed request or an unreadable body leaves its entries as they were. */
    private static void fetchFeed(Context context, OkHttpClient client, FeedParser parser, Article feed) {
        Response response = null;
        try {
            response = client.newCall(new Request.Builder().url(feed.getUrl()).build()).execute();
            // A non-2xx reply is only logged, and the feed's stored entries stay.
            if (response.isSuccessful()) {
                String charset = AppUtils.detectCharset(response.headers());
                // Without a charset in the headers, FeedParser decodes the body itself.
                if (TextUtils.isEmpty(charset)) {
                    parser.parseXml(context, feed.getFeedId(), feed.getUrl(), response.body().byteStream(), null, true);
                } else {
                    parser.parseXml(context, feed.getFeedId(), feed.getUrl(), response.body().byteStream(), charset, false);
                }
            } else {
                Timber.w("fetchFeed() code= %d feedUrl= %s", response.code(), feed.getUrl());
            }
        } catch (Exception e) {
            Timber.w("fetchFeed() error= %s feedUrl= %s", e.getMessage(), feed.getUrl());
        } finally {
            // Closing releases the connection, also after a parse error.
            if (response != null) {
                response.close();
            }
        }
    }

    private static void showNewUnreadNotification(Context context, int count) {
        // Opens the app's launcher activity, like tapping its icon. NEW_TASK is needed because
        // this starts from outside an activity.
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with UPDATE_CURRENT, so every notification reuses one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // count both picks the plural form and fills the placeholder, for example 1 gives the
        // singular and 8 the plural.
        String text = context.getResources().getQuantityString(R.plurals.sync_new_unread_articles, count, count);

        NotificationHelper helper = new NotificationHelper(context);
        // The same id every time, so a newer notification replaces the last one instead of adding
        // another.
        helper.showNotification(NOTIFICATION_ID, helper.buildNotification(pendingIntent, text, true));
    }

    private static void sendSyncBroadcast(Context context, String action, long id) {
        // setPackage limits delivery to this app's receivers.
        context.sendBroadcast(new Intent(action).putExtra("id", id).setPackage(context.getPackageName()));
    }
}
