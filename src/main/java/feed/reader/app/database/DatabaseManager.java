/*
 * Seeds, migrates, prunes and deletes rows in the app's SQLite database through the DatabaseHelper
 * singleton. initializeDatabase runs only while the first-time preference is set: it inserts
 * default categories plus locale-matched feeds and YouTube types read from a bundled JSON asset,
 * or, when legacy categories exist, keeps their non-default URLs as feeds in place of the default
 * feeds. The public delete methods each start a background thread that removes child rows first,
 * then the parent row, clears that item's preference keys and, after a one-second pause, toggles
 * the refresh-all preference. truncateYoutubeVideoTable rebuilds the video table once its newest
 * id passes a fixed limit, and setLastUnreadEntriesCount stores the unread count in preferences
 * off the calling thread.
 */
package feed.reader.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import feed.reader.app.database.legacy.Category;
import feed.reader.app.database.legacy.CategoryRepository;
import feed.reader.app.models.Article;
import feed.reader.app.models.FeedOptions;
import feed.reader.app.models.Story;
import feed.reader.app.models.YoutubeVideo;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import timber.log.Timber;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.fenmero.kenya.R;

/**
 * The private helpers marked synchronized static all lock on this class, so they run one at a time
 * against each other, but they do not lock out the DatabaseHelper methods called directly, such as
 * insertFeed or deleteYoutubeTypeVideos.
 */
public class DatabaseManager {

    /**
     * Returns the new row id from insertOrThrow, or -1 when the insert throws for any reason;
     * insertDefaultCategories compares each result against -1 to decide whether seeding is
     * finished.
     */
    private static long insertCategory(final String categoryName, final boolean isExpanded, final DatabaseHelper db) {
        try {
            final ContentValues values = new ContentValues();
            values.put("title", categoryName);
            values.put("isExpanded", isExpanded);

            return db.getDatabase().insertOrThrow("category", null, values);
        } catch (Exception e) {
			Timber.d("insertCategory() error= %s", e.getMessage());
            return -1;
        }
    }
    
    /**
     * Reads only the _id of the newest youtube_video row, ordered by _id descending with limit 1,
     * so the list holds at most one item. Returns an empty list when the table has no rows and
     * null when the query throws, for example when the table is missing; truncateYoutubeVideoTable
     * tells these two cases apart.
     */
    private synchronized static List<YoutubeVideo> getOneVideo(final DatabaseHelper db) {
        Cursor c = null;
        final List<YoutubeVideo> videos = new ArrayList<>();

        try {
                // only the latest video
                c = db.getDatabase().query("youtube_video", new String[]{"_id"}, null, null, null, null, "_id DESC", "1");

                // looping through all rows and adding to list
                if (c.moveToFirst()) {
                        do {
                                final YoutubeVideo video = new YoutubeVideo();
                                video.setId(c.getInt(0)); // video id
                                videos.add(video);
                        } while (c.moveToNext());
                }
        } catch (Exception e) {
                Timber.d("getOneVideo() error= %s", e.getMessage());

                return null;
        } finally {
                // Closing in finally releases the cursor on the success path and after the early
                // null return alike.
                if (c != null) {
                        c.close();
                }
        }

        return videos;
    }
    
    
    /**
     * Does nothing unless the first-time database preference is true; insertDefaultCategories
     * clears that flag only when all four default categories are inserted, so a partial failure
     * makes the next call seed again.
     */
    public static void initializeDatabase(final Context context) {
        if (AppPreferences.isAppFirstTimeDatabase(context)) {
            try {
                final DatabaseHelper db = DatabaseHelper.getInstance(context);

                // if categories
                if(CategoryRepository.hasCategories(db)) {

                    // Legacy categories take the migration path: the defaults go in without
                    // default feeds, and each qualifying legacy URL becomes a feed in their place.
                    final List<Category> categories = CategoryRepository.getCategories(db);

                    if(categories!=null && !categories.isEmpty()) {

                        // default categories and YouTube defaults, without default feeds
                        insertAllDefaults(context, db, false);

                        // iterate categories
                        for (final Category category : categories) {

                            // A legacy URL already in CategoryRepository.FEED_URLS is skipped, so
                            // only URLs outside that list are copied; cleanUp runs after each
                            // copied feed, and if none is copied it never runs.
                            if(!AppUtils.isUrlListed(category.getUrl(), CategoryRepository.FEED_URLS)) {
                                db.insertFeed(category.getName(), category.getUrl(), category.getWebsite());
                                CategoryRepository.cleanUp(db);
                            }
                        }

                        // Returning here skips the insertAllDefaults call below, which would
                        // otherwise add the default feeds on top of the migrated ones.
                        return;
                    }
                }

                // Reached when there are no legacy categories or their list is null or empty, so a
                // fresh install gets default categories, feeds and YouTube types.
                insertAllDefaults(context, db, true);
            } catch (Exception e) {
                    // open db and insert defaults
                    try {
                        // Any exception on the paths above falls back to a full seed with feeds; a
                        // second failure here is swallowed and only the first error is logged.
                        final DatabaseHelper db = DatabaseHelper.getInstance(context);
                        insertAllDefaults(context, db, true);
                    } catch (Exception ignore) {

                    }
                    
					Timber.d("initializeDatabase() error= %s", e.getMessage());
            }
        }
    }

    /**
     * Inserts the four navigation categories, with only the uncategorised one expanded, and sets
     * the first-time flag to true if any insert returned -1. For example, if only the bookmarks
     * insert fails, the flag stays true and initializeDatabase seeds again on its next call.
     */
    private static void insertDefaultCategories(final Context context, final DatabaseHelper db) {
        // categories
        boolean allItemsAdded = -1 != insertCategory(context.getString(R.string.nav_drawer_all_items), false, db);
        boolean bookmarksAdded = -1 != insertCategory(context.getString(R.string.nav_drawer_bookmarks), false, db);
        boolean youtubeAdded = -1 != insertCategory(context.getString(R.string.nav_drawer_youtube), false, db);
        boolean uncategorisedAdded = -1 != insertCategory(context.getString(R.string.nav_drawer_uncategorised), true, db);

        // keep track of database creation flag
        AppPreferences.setAppFirstTimeDatabase(context, !(allItemsAdded && bookmarksAdded && youtubeAdded && uncategorisedAdded));
    }

    /**
     * Categories are inserted first, then feeds and YouTube types from the asset; includeFeeds
     * controls only the feeds, and YouTube defaults are attempted either way.
     */
    private static void insertAllDefaults(final Context context, final DatabaseHelper db, final boolean includeFeeds) {
        insertDefaultCategories(context, db);
        insertDefaults(context, db, includeFeeds);
    }

    /**
     * Runs on a new thread and returns at once. Feeds of the category are reassigned to category
     * id 4 before the category row is deleted, so no feed keeps pointing at the removed id; the
     * refreshed-category preference key is removed even when the delete affected no rows.
     */
    public static void deleteCategoryFromDatabase(final Context context, final FeedOptions category) {

        try {
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        final DatabaseHelper db = DatabaseHelper.getInstance(context);

                        // The same category id keys the delete and the preference below.
                        final List<Article> feeds = db.getAllFeedsByCategory(category.getId());

                        // A null or empty feed list skips reassignment and goes straight to
                        // deleting the category.
                        if (feeds!=null && !feeds.isEmpty()) {
                            // A statement is compiled, bound, run and closed per feed, so each
                            // reassignment is a separate UPDATE; a failure on any feed jumps to
                            // the outer catch and skips the category delete entirely.
                            for (final Article feed : feeds) {
                                // move all feeds from deleted category to no category
                                SQLiteStatement stmt = db.getDatabase().compileStatement("UPDATE feed SET category_id = ? WHERE _id = ?");

                                // bindLong in same order as SQL query
                                stmt.bindLong(1, 4);
                                stmt.bindLong(2, feed.getFeedId());

                                stmt.execute();
                                stmt.close();
                            }
                        }

                        // deleteCategory returns 0 on error as well as on no match, which
                        // suppresses the refresh toggle below.
                        final int numberDeleted = deleteCategory(category, db);

                        // remove is refreshed feed preference key (for this refreshed category)
                        final String categoryRefreshedKey = "is_category_refreshed_" + String.valueOf(category.getId());
                        // Example: category id 12 gives the key is_category_refreshed_12.
                        AppPreferences.removePrefKey(context, categoryRefreshedKey);

                        // The one-second sleep runs on this background thread, so the caller is
                        // not delayed; toggleRefreshAll fires only when at least one category row
                        // was removed.
                        if (numberDeleted > 0) {
                            // short delay before refreshing
                            try {
                                Thread.sleep(1000); // 1 second
                            } catch (Exception ignore) {

                            }

                            // signal that everything should be refreshed
                            AppPreferences.toggleRefreshAll(context);
                        }

                    } catch (final Exception e) {
                        Timber.d("deleteCategoryFromDatabase() run() error= %s", e.getMessage());
                    }
                }
            });

            // The thread is not joined, so callers cannot tell when the delete finished or whether
            // it failed; errors inside run() are only logged.
            thread.start();

        } catch (final Exception e) {
            // Only failures while creating or starting the thread reach this catch; errors inside
            // run() are handled by the inner catch.
            Timber.d("deleteCategoryFromDatabase() error= %s", e.getMessage());
        }
    }

    /**
     * Deletes a feed's entries and then the feed itself on a background thread, requesting a full
     * refresh afterwards when the feed row was removed.
     */
    public static void deleteFeedFromDatabase(final Context context, final Article feed) {

        try {
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        final DatabaseHelper db = DatabaseHelper.getInstance(context);

                        // Example: a feed with 10 entries gets 10 from deleteFeedEntries, so the
                        // feed is deleted; a feed with none gets 0 and hasEntries is false, so it
                        // is deleted too; the feed is kept only when the entry delete returns 0
                        // while entries remain, as when that delete threw.
                        boolean shouldDeleteFeed = true;

                        // delete the feed only when its entries were removed or it has none left
                        if (deleteFeedEntries(feed, db) <= 0 && hasEntries(feed.getFeedId(), db)) {
                            shouldDeleteFeed = false;
                        }

                        // delete feed
                        if (shouldDeleteFeed) {
                            final int numberDeleted = deleteFeed(feed, db);

                            // remove is refreshed feed preference key (for this refreshed feed)
                            final String feedRefreshedKey = "is_feed_refreshed_" + String.valueOf(feed.getFeedId());
                            // The key is removed only when deletion was attempted, so a kept feed
                            // keeps its refreshed flag; feed id 5 gives is_feed_refreshed_5.
                            AppPreferences.removePrefKey(context, feedRefreshedKey);

                            if (numberDeleted > 0) {
                                // short delay before refreshing
                                try {
                                    Thread.sleep(1000); // 1 second
                                } catch (Exception ignore) {

                                }

                                // signal that everything should be refreshed
                                AppPreferences.toggleRefreshAll(context);
                            }
                        }

                    } catch (final Exception e) {
                        Timber.d("deleteFeedFromDatabase() run() error= %s", e.getMessage());
                    }
                }
            });

            thread.start();

        } catch (final Exception e) {
            Timber.d("deleteFeedFromDatabase() error= %s", e.getMessage());
        }
    }

    /**
     * Follows the same steps as deleteFeedFromDatabase for a YouTube type: its videos are deleted
     * through DatabaseHelper, then the youtube_type row, then its two preference keys.
     */
    public static void deleteYouTubeTypeFromDatabase(final Context context, final Story youtubeType) {
        try {
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        final DatabaseHelper db = DatabaseHelper.getInstance(context);

                        // The type survives only when removing its videos deleted nothing and
                        // hasVideos still finds some; since hasVideos returns false on a query
                        // error, an error there lets the delete proceed.
                        boolean shouldDelete = true;

                        // keep the type while it still has videos and nothing was removed
                        if (db.deleteYoutubeTypeVideos(youtubeType.getStoryId()) <= 0 && hasVideos(youtubeType.getStoryId(), db)) {
                            shouldDelete = false;
                        }

                        // delete type
                        if (shouldDelete) {
                            final int numberDeleted = deleteYoutubeType(youtubeType, db);

                            // remove is refreshed preference key (for this video type)
                            final String videoTypeRefreshedKey = "is_video_type_refreshed_" + String.valueOf(youtubeType.getStoryId());
                            AppPreferences.removePrefKey(context, videoTypeRefreshedKey);

                            // also remove next page token for this type
                            final String nextPageTokenKey = "youtube_next_page_token" + String.valueOf(youtubeType.getStoryId());

                            // For type id 7 the keys are is_video_type_refreshed_7 and
                            // youtube_next_page_token7, the latter with no separator before the
                            // id.
                            AppPreferences.removePrefKey(context, nextPageTokenKey);

                            if (numberDeleted > 0) {
                                // short delay before refreshing
                                try {
                                        Thread.sleep(1000); // 1 second
                                } catch (Exception ignore) {

                                }

                                // signal that everything should be refreshed
                                AppPreferences.toggleRefreshAll(context);
                            }
                        }

                    } catch (final Exception e) {
                        Timber.d("deleteYouTubeTypeFromDatabase() run() error= %s", e.getMessage());
                    }
                }
            });

            thread.start();

        } catch (final Exception e) {
            Timber.d("deleteYouTubeTypeFromDatabase() error= %s", e.getMessage());
        }
    }

    /**
     * Deletes the category row by id and returns the number of rows removed, which is 0 both when
     * no row matched and when the delete threw.
     */
    private synchronized static int deleteCategory(final FeedOptions category, final DatabaseHelper db) {

        try {
            // ok to delete
            return db.getDatabase().delete("category", "_id = ?", new String[]{String.valueOf(category.getId())});
        } catch (Exception e) {
			Timber.d("deleteCategory() error= %s", e.getMessage());
        }

        return 0;
    }

    /**
     * Same contract as deleteCategory, against youtube_type keyed by the story id.
     */
    private synchronized static int deleteYoutubeType(final Story youtubeType, final DatabaseHelper db) {

        try {
            // ok to delete
            return db.getDatabase().delete("youtube_type", "_id = ?", new String[]{String.valueOf(youtubeType.getStoryId())});
        } catch (Exception e) {
			Timber.d("deleteYoutubeType() error= %s", e.getMessage());
        }

        return 0;
    }
    
    /**
     * Counts unread entries on a background thread and stores the result in preferences; the
     * caller returns before the value is written, and an error from getUnreadCount skips the
     * write.
     */
    public static void setLastUnreadEntriesCount(final Context context) {
        try {
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        final DatabaseHelper db = DatabaseHelper.getInstance(context);

                        final int unread = db.getUnreadCount(false);
                        AppPreferences.setLastUnreadEntriesCount(context, unread);

                    } catch (final Exception e) {
						Timber.d("setLastUnreadEntriesCount(0) error= %s", e.getMessage());
                    }
                }
            });

            thread.start();

        } catch (final Exception e) {
			Timber.d("setLastUnreadEntriesCount() error= %s", e.getMessage());
        }
    }

    /**
     * Reads default_feeds.json from the app assets as UTF-8, picks the entry of its defaults array
     * whose id matches the device country code, and inserts that entry's feeds when includeFeeds
     * is set, then its YouTube sources.
     */
    private static void insertDefaults(final Context context, final DatabaseHelper db, final boolean includeFeeds) {

        InputStream inputStream = null;

        // json array of defaults
        String json = null;

        try {
            inputStream = context.getAssets().open("default_feeds.json");

            json = IOUtils.toString(inputStream, "UTF-8");
        } catch (Exception e) {
			// If the asset cannot be opened or read, json stays null and the parse below fails
			// into the outer catch, so nothing is inserted.
			Timber.d("insertDefaults() error= %s", e.getMessage());
        } finally {
            try {
                // closeQuietly ignores a null stream, which is what it receives when open itself
                // threw.
                IOUtils.closeQuietly(inputStream);
            } catch (Exception ignore) {

            }
        }

        try {
            final JSONObject jsonObject = new JSONObject(json);

            // "defaults" array
            final JSONArray defaultsArray = jsonObject.getJSONArray("defaults");

            // isNull(0) is true for an empty array, so an empty defaults array skips all seeding.
            // The locale choice falls back to index 0: with ids [aa, bb], country code bb selects
            // index 1, while any unlisted code selects the first entry.
            if(!defaultsArray.isNull(0) && defaultsArray.length()>0) {

                // array to hold locale ids which will
                // be searched for the current country code
                final List<String> localeIds = new ArrayList<>();

                // iterate locales
                for (int x = 0; x < defaultsArray.length(); x++) {

                    final JSONObject locale = defaultsArray.getJSONObject(x);

                    // locale id
                    localeIds.add(locale.getString("id"));
                }

                // use the defaults matching the country code, else the first ones
                final String countryCode = AppUtils.getCountryCode();

                // default feeds location in array
                final int localeIndex = localeIds.contains(countryCode) ? localeIds.indexOf(countryCode) : 0;

                // localeDefaults
                final JSONObject localeDefaults = defaultsArray.getJSONObject(localeIndex);

                // DEFAULT FEEDS?
                if(includeFeeds) {

                    // feedsArray
                    final JSONArray feedsArray = localeDefaults.getJSONArray("feeds");

                    // if feeds available
                    if(!feedsArray.isNull(0) && feedsArray.length()>0) {
                        // iterate feeds array for Default Feeds
                        for (int x = 0; x < feedsArray.length(); x++) {

                            // Each feed has its own try, so a malformed entry is logged and
                            // skipped while the rest are inserted; a missing feeds array, by
                            // contrast, throws to the outer catch and so also skips the YouTube
                            // defaults.
                            try {

                                final JSONObject feedObj = feedsArray.getJSONObject(x);

                                // feed name
                                final String name = feedObj.getString("name");

                                // feed url (xml feed)
                                final String url = feedObj.getString("url");

                                // feed website
                                String web = feedObj.getString("web");

                                // add http protocol to goo.gl links
                                if (!web.startsWith("http")) {
                                    // Example: a web value abc is stored as the prefix on this
                                    // line followed by abc; a value already starting with http,
                                    // including https, is kept as is.
                                    web = "http://goo.gl/" + web;
                                }

                                // insert default feeds
                                db.insertFeed(name, url, web);
                            } catch (Exception e) {
                                Timber.d("feedsArray error= %s", e.getMessage());
                            }
                        }
                    }
                }

                // DEFAULT YOUTUBE?
                // youtubeArray
                final JSONArray youtubeArray = localeDefaults.getJSONArray("youtube");

                // if youtube available
                if(!youtubeArray.isNull(0) && youtubeArray.length()>0) {
                    // iterate youtube array for Default YouTube IDs
                    for (int x = 0; x < youtubeArray.length(); x++) {

                        // As with feeds, each YouTube item is isolated so one bad object does not
                        // stop the rest.
                        try {
                            
                            final JSONObject youtubeObj = youtubeArray.getJSONObject(x);

                            // youtube id
                            final String id = youtubeObj.getString("id");

                            // youtube name (title)
                            final String name = youtubeObj.getString("name");

                            // is channel
                            final boolean isChannel = !id.startsWith("PL");

                            // An id starting with PL is stored as a non-channel, every other id as
                            // a channel.
                            final Story youtubeStory = new Story();

                            // youtube id (can be channel id or playlist id)
                            youtubeStory.setYoutubeId(id);

                            // youtube name (title)
                            youtubeStory.setTitle(name);

                            // is channel?
                            youtubeStory.setChannel(isChannel);

                            // insert default youtube IDs
                            db.insertYouTubeType(youtubeStory);
                        } catch (Exception e) {
                            Timber.d("youtubeArray error= %s", e.getMessage());
                        }
                    }
                }
            }
            } catch (Exception e) {
                    Timber.d("insertDefaults(1) error= %s", e.getMessage());
            }
    }

    
    /**
     * Deletes all entries of the feed and returns how many were removed; 0 means none existed or
     * the delete threw, which deleteFeedFromDatabase tells apart with hasEntries.
     */
    private synchronized static int deleteFeedEntries(final Article feed, final DatabaseHelper db) {

        try {
            // ok to delete
            return db.getDatabase().delete("entries", "feed_id = ?", new String[]{String.valueOf(feed.getFeedId())});
        } catch (Exception e) {
			Timber.d("deleteFeedEntries() error= %s", e.getMessage());
        }

        return 0;
    }
    
    /**
     * Runs on the calling thread. When the newest video id exceeds 150000 it drops and recreates
     * youtube_video, discarding every stored video; an empty table is left alone, and a failed
     * query or any exception leads to CREATE TABLE IF NOT EXISTS so the table is present
     * afterwards.
     */
    public static void truncateYoutubeVideoTable(final Context context) {
        try {
            final DatabaseHelper db = DatabaseHelper.getInstance(context);
            
            // test for truncating youtube video table based on limit 150 000 items
            final List<YoutubeVideo> videos = getOneVideo(db);
            
            // test at least one entry
            if(videos!=null && !videos.isEmpty()) {
                
                // getOneVideo limits the query to one row, so this loop runs at most once.
                // Example: a newest _id of 150001 triggers the rebuild, 150000 does not.
                for (final YoutubeVideo video : videos) {
                    
                    // limit
                    if(video.getId()>150000) {
                        
                        // truncate youtube video table
                        db.getDatabase().execSQL("DROP TABLE IF EXISTS youtube_video;");
                        // This schema string appears three times in the method; the copies must
                        // stay identical or the table's columns would depend on which path created
                        // it.
                        db.getDatabase().execSQL("CREATE TABLE IF NOT EXISTS youtube_video (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, type_id INTEGER NOT NULL,videoId TEXT,title TEXT,channel_title TEXT,date TEXT,date_millis LONG,duration TEXT,views TEXT,thumb TEXT)");
                        
                    }
                }
            } else {
                // query failed, so make sure the table exists
                if(videos==null) {
                    // create table
                    db.getDatabase().execSQL("CREATE TABLE IF NOT EXISTS youtube_video (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, type_id INTEGER NOT NULL,videoId TEXT,title TEXT,channel_title TEXT,date TEXT,date_millis LONG,duration TEXT,views TEXT,thumb TEXT)");
                }
            }
            
        } catch (Exception e) {
            Timber.d("truncateYoutubeVideoTable() error= %s", e.getMessage());
            // make sure the table exists
            try {
                final DatabaseHelper db = DatabaseHelper.getInstance(context);
                // Fallback for any exception above, including one from the DROP or CREATE, so a
                // rebuild interrupted between its two statements still ends with the table
                // present.
                db.getDatabase().execSQL("CREATE TABLE IF NOT EXISTS youtube_video (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, type_id INTEGER NOT NULL,videoId TEXT,title TEXT,channel_title TEXT,date TEXT,date_millis LONG,duration TEXT,views TEXT,thumb TEXT)");
            } catch (Exception ignore) {

            }
        }
    }
    
    /**
     * Reports whether any entries row has this feed_id, using the row count of a SELECT 1 query.
     */
    private synchronized static boolean hasEntries(final int feedId, final DatabaseHelper db) {
        Cursor cursor = null;

        try { 
            final String query = "SELECT 1 FROM entries WHERE feed_id = ?";
            cursor = db.getDatabase().rawQuery(query, new String[]{String.valueOf(feedId)});

            return cursor.getCount() > 0;
        } catch (Exception e) {
			Timber.d("hasEntries() error= %s", e.getMessage());
        } finally {
            // The cursor is closed on every path. Returning false after an error lets
            // deleteFeedFromDatabase go ahead and delete the feed.
            if (cursor != null) cursor.close();
        }

        return false;
    }

    /**
     * Removes the feed row by id and returns the affected count, 0 on error;
     * deleteFeedFromDatabase toggles the refresh only when this is positive.
     */
    private synchronized static int deleteFeed(final Article feed, final DatabaseHelper db) {

        try {
            // ok to delete
            return db.getDatabase().delete("feed", "_id = ?", new String[]{String.valueOf(feed.getFeedId())});
        } catch (Exception e) {
			Timber.d("deleteFeed() error= %s", e.getMessage());
        }

        return 0;
    }

    /**
     * Works like hasEntries, but checks youtube_video rows for one type id.
     */
    private synchronized static boolean hasVideos(final int typeId, final DatabaseHelper db) {
        Cursor cursor = null;

        try {
            final String query = "SELECT 1 FROM youtube_video WHERE type_id = ?";
            // A query error returns false, which lets the type be deleted.
            cursor = db.getDatabase().rawQuery(query, new String[]{String.valueOf(typeId)});

            return cursor.getCount() > 0;
        } catch (Exception e) {
			Timber.d("hasVideos() error= %s", e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        return false;
    }
}
