/*
 * Stores and queries a feed reader's data in one SQLite database: categories, feeds, feed entries,
 * and video types with their videos. getInstance hands out one process-wide helper, and every
 * query goes through getDatabase, which caches a writable connection in a static field and reopens
 * it after close. Each data method is synchronized on that single instance, so calls from
 * different threads run one at a time. Writes check for an existing row first and then insert or
 * update it, while list readers map cursor rows onto model objects and return an empty list for no
 * rows but null on error. Category ids 1 and 2 get special handling in the count and mark-read
 * queries.
 */
package feed.reader.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import timber.log.Timber;
import feed.reader.app.models.Article;
import feed.reader.app.models.Entry;
import feed.reader.app.models.FeedOptions;
import feed.reader.app.models.FeedTable;
import feed.reader.app.models.Story;
import feed.reader.app.models.YoutubeVideo;
import feed.reader.app.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle follows SQLiteOpenHelper: onCreate runs on a fresh database file, onUpgrade when the
 * stored version is lower than DATABASE_VERSION, and both end up rebuilding every table from
 * scratch.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes existing installs run onUpgrade. onUpgrade calls onCreate, which
	 * drops and recreates all tables, so the stored rows are lost.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "RssReader.db";

	// TABLE: category
	private static final String TABLE_CATEGORY = "category";
	/**
	 * getCategoryList reads SELECT * by position, so these position notes must stay in step with
	 * the column order in the CREATE TABLE statement.
	 */
	private static final String KEY_CATEGORY_ROWID = "_id"; // 0 integer
	private static final String KEY_CATEGORY_TITLE = "title"; // 1 text
	private static final String KEY_CATEGORY_AUTO_UPDATE = "autoUpdate"; // 2 integer
	private static final String KEY_CATEGORY_IS_EXPANDED = "isExpanded"; // 3 integer

	// TABLE: feed
	private static final String TABLE_FEED = "feed";
	private static final String KEY_FEED_ROWID = "_id";
	/**
	 * Both views and the category queries join on this column, so every feed row needs it to show
	 * up under a category.
	 */
	private static final String KEY_FEED_CATEGORY_ID = "category_id";
	private static final String KEY_FEED_TITLE = "title";
	private static final String KEY_FEED_URL = "url";
	private static final String KEY_FEED_SITE_URL = "site_url";
	private static final String KEY_FEED_ICON_URL = "icon_url";
	private static final String KEY_FEED_IS_AUTO_UPDATE = "auto_update";
	private static final String KEY_FEED_HAS_ICON = "has_icon";
	private static final String KEY_FEED_IS_SHOW_THUMBNAILS = "show_thumbnails";

	// TABLE: entries
	private static final String TABLE_ENTRIES = "entries";
	private static final String KEY_ENTRY_ROWID = "_id"; // 0 integer
	private static final String KEY_ENTRY_FEED_ID = "feed_id"; // 1 integer
	private static final String KEY_ENTRY_TITLE = "title"; // 2 text
	private static final String KEY_ENTRY_AUTHOR = "author"; // 3 text
	private static final String KEY_ENTRY_DATE = "date"; // 4 text
	private static final String KEY_ENTRY_DATE_MILLIS = "date_millis"; // 5 long
	private static final String KEY_ENTRY_URL = "url"; // 6 text
	private static final String KEY_ENTRY_IMAGE_URL = "image_url"; // 7 text
	private static final String KEY_ENTRY_CONTENT = "content"; // 8 text
	private static final String KEY_ENTRY_EXCERPT = "excerpt"; // 9 text
	/**
	 * Defaults to 1 in the schema, so an inserted entry starts unread. The unread counts are SUMs
	 * of this column, which only works while it holds 0 or 1.
	 */
	private static final String KEY_ENTRY_UNREAD = "unread"; // 10 integer
	/**
	 * Set to 1 when a single entry or a block of entries is marked read, and cleared by
	 * markAllRecentRead and markEntriesRead.
	 */
	private static final String KEY_ENTRY_RECENT_READ = "recent_read"; // 11 integer
	private static final String KEY_ENTRY_BOOKMARK = "bookmark"; // 12 integer

	// TABLE: youtube_video
	private static final String TABLE_YOUTUBE_VIDEO = "youtube_video";
	private static final String KEY_YOUTUBE_VIDEO_ROWID = "_id"; // 0 integer
	private static final String KEY_YOUTUBE_VIDEO_TYPE_ID = "type_id"; // 1 integer
	private static final String KEY_YOUTUBE_VIDEO_ID = "videoId"; // 2 text
	private static final String KEY_YOUTUBE_VIDEO_TITLE = "title"; // 3 text
	private static final String KEY_YOUTUBE_VIDEO_CHANNEL_TITLE = "channel_title"; // 4 text
	private static final String KEY_YOUTUBE_VIDEO_DATE = "date"; // 5 text
	private static final String KEY_YOUTUBE_VIDEO_DATE_MILLIS = "date_millis"; // 6 long
	private static final String KEY_YOUTUBE_VIDEO_DURATION = "duration"; // 7 text
	private static final String KEY_YOUTUBE_VIDEO_VIEWS = "views"; // 8 text
	private static final String KEY_YOUTUBE_VIDEO_THUMB = "thumb"; // 9 text

	// TABLE: youtube_type
	private static final String TABLE_YOUTUBE_TYPE = "youtube_type";
	private static final String KEY_YOUTUBE_TYPE_ROWID = "_id"; // 0 integer
	private static final String KEY_YOUTUBE_TYPE_UNIQUE_ID = "uniqueId"; // 1 text
	private static final String KEY_YOUTUBE_TYPE_TITLE = "title"; // 2 text
	private static final String KEY_YOUTUBE_TYPE_IS_CHANNEL = "isChannel"; // 3 integer
	private static final String KEY_YOUTUBE_TYPE_IS_NOTIFY = "isNotify"; // 4 integer
	/**
	 * Defaults to -1 when the row is created. insertYouTubeType never writes it, so new types keep
	 * -1 until something else sets it.
	 */
	private static final String KEY_YOUTUBE_TYPE_ORDER = "_order"; // 5 integer

	/**
	 * Lazily created by getInstance and shared for the whole process.
	 */
	private static DatabaseHelper instance;
	/**
	 * Static cache of the open connection that getDatabase hands out. close clears it so the next
	 * getDatabase call opens a fresh one.
	 */
	private static SQLiteDatabase database;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The helper keeps the application context rather than the caller's context, for example an
	 * Activity. The singleton lives as long as the process, so it should not hold on to a
	 * short-lived screen.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}

		return instance;
	}

	/**
	 * Reuses the cached connection while it is open. If the connection is null or was closed
	 * elsewhere, it fetches a writable one from SQLiteOpenHelper. That call may run onCreate or
	 * onUpgrade the first time.
	 */
	public synchronized SQLiteDatabase getDatabase() {
		if (database == null || !database.isOpen()) {
			database = getWritableDatabase();
		}
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The views and tables are dropped first because onUpgrade calls this method on a database
		// that already has them. The views below are created without IF NOT EXISTS and would fail
		// if they were still present.
		db.execSQL("DROP VIEW IF EXISTS unread_feeds;");
		db.execSQL("DROP VIEW IF EXISTS unread_categories;");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEED + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRIES + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_YOUTUBE_VIDEO + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_YOUTUBE_TYPE + ";");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CATEGORY + "(" + KEY_CATEGORY_ROWID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
		+ KEY_CATEGORY_TITLE + " TEXT NOT NULL, "
		+ KEY_CATEGORY_AUTO_UPDATE + " INTEGER DEFAULT 0, "
		+ KEY_CATEGORY_IS_EXPANDED + " INTEGER DEFAULT 0" + ")");

		// The feed table's SQL comes from FeedTable. The unread_feeds and unread_categories views
		// below read its _id, category_id, title, site_url, icon_url and has_icon columns, so that
		// table must define all of them.
		db.execSQL(FeedTable.CREATE_TABLE_SQL);

		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ENTRIES + " (" + KEY_ENTRY_ROWID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
				+ KEY_ENTRY_FEED_ID + " INTEGER NOT NULL,"
				+ KEY_ENTRY_TITLE + " TEXT,"
				+ KEY_ENTRY_AUTHOR + " TEXT,"
				+ KEY_ENTRY_DATE + " TEXT,"
				+ KEY_ENTRY_DATE_MILLIS + " LONG,"
				+ KEY_ENTRY_URL + " TEXT,"
				+ KEY_ENTRY_IMAGE_URL + " TEXT,"
				+ KEY_ENTRY_CONTENT + " TEXT,"
				+ KEY_ENTRY_EXCERPT + " TEXT,"
				+ KEY_ENTRY_UNREAD + " INTEGER DEFAULT 1,"
				+ KEY_ENTRY_RECENT_READ + " INTEGER DEFAULT 0,"
				+ KEY_ENTRY_BOOKMARK + " INTEGER DEFAULT 0" + ")");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_YOUTUBE_VIDEO + " (" + KEY_YOUTUBE_VIDEO_ROWID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ KEY_YOUTUBE_VIDEO_TYPE_ID + " INTEGER NOT NULL,"
			+ KEY_YOUTUBE_VIDEO_ID + " TEXT,"
			+ KEY_YOUTUBE_VIDEO_TITLE + " TEXT,"
			+ KEY_YOUTUBE_VIDEO_CHANNEL_TITLE + " TEXT,"
			+ KEY_YOUTUBE_VIDEO_DATE + " TEXT,"
			+ KEY_YOUTUBE_VIDEO_DATE_MILLIS + " LONG,"
			+ KEY_YOUTUBE_VIDEO_DURATION + " TEXT,"
			+ KEY_YOUTUBE_VIDEO_VIEWS + " TEXT,"
			+ KEY_YOUTUBE_VIDEO_THUMB + " TEXT" + ")");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_YOUTUBE_TYPE + " (" + KEY_YOUTUBE_TYPE_ROWID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ KEY_YOUTUBE_TYPE_UNIQUE_ID + " TEXT NOT NULL,"
			+ KEY_YOUTUBE_TYPE_TITLE + " TEXT NOT NULL,"
			+ KEY_YOUTUBE_TYPE_IS_CHANNEL + " INTEGER NOT NULL,"
			+ KEY_YOUTUBE_TYPE_IS_NOTIFY + " INTEGER DEFAULT 0,"
			+ KEY_YOUTUBE_TYPE_ORDER + " INTEGER NOT NULL DEFAULT -1" + ")");
		 
		// One row per feed, with the feed's unread entries summed. With LEFT JOIN, a feed that has
		// no entries still appears, but its SUM is NULL rather than 0.
		db.execSQL("CREATE VIEW unread_feeds AS SELECT " + TABLE_FEED + "." + KEY_FEED_ROWID + " AS " + KEY_FEED_ROWID +
				", " + KEY_FEED_CATEGORY_ID + ", " + TABLE_FEED + "." + KEY_FEED_TITLE + " AS " + KEY_FEED_TITLE +
			    ", " + KEY_FEED_SITE_URL + ", " + KEY_FEED_ICON_URL + ", " + KEY_FEED_HAS_ICON + ", SUM(" + TABLE_ENTRIES + "." + KEY_ENTRY_UNREAD + ")" +
			    " AS " + KEY_ENTRY_UNREAD + " FROM " + TABLE_FEED + " LEFT JOIN " + TABLE_ENTRIES + " ON (" + TABLE_ENTRIES + "." + KEY_ENTRY_FEED_ID + 
			    " = " + TABLE_FEED + "." + KEY_FEED_ROWID + ") GROUP BY " + TABLE_FEED + "." + KEY_FEED_ROWID + ", " + TABLE_FEED + "." + KEY_FEED_TITLE + ";");
		
		// Same idea one level up: categories are joined to feeds and then to entries, so each
		// category row carries the sum of unread flags across all its feeds' entries.
		db.execSQL("CREATE VIEW unread_categories AS SELECT " + TABLE_CATEGORY + "." + KEY_CATEGORY_ROWID + " AS " + KEY_CATEGORY_ROWID + 
			    ", " + TABLE_CATEGORY + "." + KEY_CATEGORY_TITLE + " AS " + KEY_CATEGORY_TITLE + ", " + TABLE_CATEGORY + "." + KEY_CATEGORY_IS_EXPANDED +
				" AS " + KEY_CATEGORY_IS_EXPANDED + ", SUM(" + TABLE_ENTRIES + "." + KEY_ENTRY_UNREAD + ") AS " + KEY_ENTRY_UNREAD + " FROM " + TABLE_CATEGORY + 
				" LEFT JOIN " + TABLE_FEED + " ON (" + TABLE_FEED + "." + KEY_FEED_CATEGORY_ID + " = " + TABLE_CATEGORY + "." + KEY_CATEGORY_ROWID + ") LEFT JOIN " + 
				TABLE_ENTRIES + " ON (" + TABLE_ENTRIES + "." + KEY_ENTRY_FEED_ID + " = " + TABLE_FEED + "." + KEY_FEED_ROWID + ") GROUP BY " + TABLE_CATEGORY + "." + 
				KEY_CATEGORY_ROWID + ", " + TABLE_CATEGORY + "." + KEY_CATEGORY_TITLE + ";");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 used different table and view names. Those are dropped here, and any error is
		// printed and ignored so the rebuild below still runs. Every upgrade path, from any old
		// version, ends in the full rebuild.
		if (oldVersion == 1) {
			try {
				db.execSQL("DROP VIEW IF EXISTS cats_unread;");
				db.execSQL("DROP VIEW IF EXISTS feeds_unread;");
				db.execSQL("DROP TABLE IF EXISTS categories;");
				db.execSQL("DROP TABLE IF EXISTS articles;");
				db.execSQL("DROP TABLE IF EXISTS countries;");
				db.execSQL("DROP TABLE IF EXISTS suggestions;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		onCreate(db);
	}

	@Override
	public synchronized void close() {
		super.close();
		if(database != null && database.isOpen()) {
			database.close();
			database = null;
		}
	}

	/**
	 * ------------------ TABLE_CATEGORY ------------------------
	 */

	public synchronized List<FeedOptions> getAllCategories() {
		List<FeedOptions> categories = new ArrayList<>();
		Cursor cursor = null;
		try {
			// The CASE expression gives ids 1, 2 and 3 the sort keys 0, 1 and 2, id 4 the key
			// 100000, and every other id the key 3; ties are then broken by title. Example: ids 5
			// "Zed", 4 "Misc", 1 and 6 "Alpha" come out as 1, 6 Alpha, 5 Zed, 4 Misc.
			String orderBy = "CASE category." + KEY_CATEGORY_ROWID + " WHEN 1 THEN 0 WHEN 2 THEN 1 WHEN 3 THEN 2 WHEN "
					+ String.valueOf(4) + " THEN 100000 ELSE 3 END, category." + KEY_CATEGORY_TITLE;

			cursor = getDatabase().query("category LEFT JOIN feed ON (feed.category_id = category._id) LEFT JOIN entries ON (entries.feed_id = feed._id)",
					new String[]{"category._id AS _id", "category.title AS title", "category.isExpanded AS isExpanded", "SUM(entries.unread) AS unread"},
					null, null, "category._id, category.title", null, orderBy);

			if (cursor.moveToFirst()) {
				do {
					FeedOptions feedOptions = new FeedOptions();
					int idx = cursor.getColumnIndex("_id");
					feedOptions.setId(cursor.getInt(idx));

					idx = cursor.getColumnIndex(KEY_CATEGORY_TITLE);
					feedOptions.setTitle(cursor.getString(idx));

					idx = cursor.getColumnIndex(KEY_CATEGORY_IS_EXPANDED);
					// A category counts as expanded only when the column holds exactly 1.
					feedOptions.setExpanded(cursor.getInt(idx) == 1);

					idx = cursor.getColumnIndex(KEY_ENTRY_UNREAD);
					feedOptions.setUnreadCount(cursor.getInt(idx));

					categories.add(feedOptions);
				} while (cursor.moveToNext());
			}
			return categories;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Lists only categories whose id is above 3. Id 4 comes first, then the rest sorted by title.
	 * Title sorting uses SQLite's default binary collation, so uppercase letters sort before
	 * lowercase. Cursor positions follow the projection array: 0 id, 1 title, 2 autoUpdate.
	 */
	public synchronized List<FeedOptions> getCategoriesOrdered() {
		List<FeedOptions> categories = new ArrayList<>();
		Cursor cursor = null;
		try {
			String orderBy = "CASE " + KEY_CATEGORY_ROWID + " WHEN " + String.valueOf(4) + " THEN 1 ELSE 2 END, " + KEY_CATEGORY_TITLE;

			cursor = getDatabase().query(TABLE_CATEGORY, new String[]{KEY_CATEGORY_ROWID, KEY_CATEGORY_TITLE, KEY_CATEGORY_AUTO_UPDATE},
					KEY_CATEGORY_ROWID + " > " + String.valueOf(3), null, null, null, orderBy);

			if (cursor.moveToFirst()) {
				do {
					FeedOptions category = new FeedOptions();
					category.setId(cursor.getInt(0));
					category.setTitle(cursor.getString(1));
					category.setAutoUpdate(cursor.getInt(2) == 1);

					categories.add(category);
				} while (cursor.moveToNext());
			}
			return categories;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Returns every category row, including ids 1 to 3. It reads columns 0 to 2 by position from
	 * SELECT *, which relies on the table's column order.
	 */
	public synchronized List<FeedOptions> getCategoryList() {
		List<FeedOptions> categories = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery("SELECT * FROM " + TABLE_CATEGORY, null);

			if (cursor.moveToFirst()) {
				do {
					FeedOptions category = new FeedOptions();
					category.setId(cursor.getInt(0));
					category.setTitle(cursor.getString(1));
					category.setAutoUpdate(cursor.getInt(2) == 1);

					categories.add(category);
				} while (cursor.moveToNext());
			}
			return categories;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Looks up a single category by primary key. moveToNext on a fresh cursor lands on the first
	 * row, so this returns that row, or null when there is no match or the query fails.
	 */
	public synchronized FeedOptions getCategory(long categoryId) {
		Cursor cursor = null;
		try {
			cursor = getDatabase().query(TABLE_CATEGORY,
					new String[]{KEY_CATEGORY_ROWID, KEY_CATEGORY_TITLE, KEY_CATEGORY_AUTO_UPDATE, KEY_CATEGORY_IS_EXPANDED},
					KEY_CATEGORY_ROWID + " = ? ", new String[]{String.valueOf(categoryId)}, null, null, null, null);

			if (cursor.moveToNext()) {
				// The constructor already receives title and flags, and the setters below write
				// the same values again. The id is only set through setId.
				FeedOptions category = new FeedOptions(cursor.getString(1), cursor.getInt(2) == 1, cursor.getInt(3) == 1);
				category.setId(cursor.getInt(0));
				category.setTitle(cursor.getString(1));
				category.setAutoUpdate(cursor.getInt(2) == 1);
				category.setExpanded(cursor.getInt(3) == 1);
				return category;
			}

			return null;
		} catch (Exception e) {
			Timber.d("getCategory() error= %s", e.getMessage());
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Returns the new row id. It returns -1 when a category with the same title already exists,
	 * ignoring case, or when the insert throws. Only the title is written; autoUpdate and
	 * isExpanded take their schema default of 0.
	 */
	public synchronized long insertCategory(FeedOptions category) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_CATEGORY_TITLE, category.getTitle());

			if (!isCategoryExists(category.getTitle())) {
				return getDatabase().insertOrThrow(TABLE_CATEGORY, null, cv);
			}
		} catch (Exception e) {
			Timber.d("addCategory() error= %s", e.getMessage());
		}
		return -1;
	}

	/**
	 * Loads the whole category list and compares titles with equalsIgnoreCase, so "News" and
	 * "news" count as the same. If the list is null or empty, or the comparison throws, the answer
	 * is false.
	 */
	private synchronized boolean isCategoryExists(String title) {
		try {
			List<FeedOptions> categories = getCategoryList();
			if ((categories != null) && (!categories.isEmpty())) {
				for (FeedOptions category : categories) {
					if (category.getTitle().equalsIgnoreCase(title))
						return true;
				}
			}
		} catch (Exception e) {
			Timber.d("isCategoryExists() error= %s", e.getMessage());
		}
		return false;
	}

	/**
	 * Clears the recent-read flag on every entry that has it. Android stores Boolean values as 0
	 * and 1, which is why the where clause compares with 1.
	 */
	public synchronized void markAllRecentRead() {
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_ENTRY_RECENT_READ, false);
			getDatabase().update(TABLE_ENTRIES, cv, KEY_ENTRY_RECENT_READ + " = ?", new String[]{String.valueOf(1)});
		} catch (Exception e) {
			Timber.d("updateAllRecentRead() error= %s", e.getMessage());
		}
	}

	/**
	 * ------------------ TABLE_FEED ------------------------
	 */

	public synchronized List<Article> getAllFeeds() {
		List<Article> feedsList = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = getDatabase().query(TABLE_FEED,
					new String[]{KEY_FEED_ROWID, KEY_FEED_CATEGORY_ID, KEY_FEED_TITLE, KEY_FEED_URL, KEY_FEED_SITE_URL,
							KEY_FEED_IS_AUTO_UPDATE, KEY_FEED_HAS_ICON, KEY_FEED_IS_SHOW_THUMBNAILS}, null, null, null, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					Article feed = new Article();
					feed.setFeedId(cursor.getInt(0));
					feed.setCategoryId(cursor.getInt(1));
					feed.setTitle(cursor.getString(2));
					feed.setUrl(cursor.getString(3));
					feed.setSiteUrl(cursor.getString(4));
					feed.setAutoUpdate(cursor.getInt(5) == 1);
					feed.setHasIcon(cursor.getInt(6) == 1);
					feed.setShowThumbnails(cursor.getInt(7) == 1);

					feedsList.add(feed);
				} while (cursor.moveToNext());
			}

			return feedsList;
		} catch (Exception e) {
			Timber.d("getAllFeeds() error= %s", e.getMessage());
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Same mapping as getAllFeeds, but filtered to one category id.
	 */
	public synchronized List<Article> getAllFeedsByCategory(long id) {
		List<Article> feedsList = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = getDatabase().query(TABLE_FEED,
					new String[]{KEY_FEED_ROWID, KEY_FEED_CATEGORY_ID, KEY_FEED_TITLE, KEY_FEED_URL, KEY_FEED_SITE_URL,
							KEY_FEED_IS_AUTO_UPDATE, KEY_FEED_HAS_ICON, KEY_FEED_IS_SHOW_THUMBNAILS}, KEY_FEED_CATEGORY_ID + " = ?",
					new String[]{String.valueOf(id)}, null, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					Article feed = new Article();
					feed.setFeedId(cursor.getInt(0));
					feed.setCategoryId(cursor.getInt(1));
					feed.setTitle(cursor.getString(2));
					feed.setUrl(cursor.getString(3));
					feed.setSiteUrl(cursor.getString(4));
					feed.setAutoUpdate(cursor.getInt(5) == 1);
					feed.setHasIcon(cursor.getInt(6) == 1);
					feed.setShowThumbnails(cursor.getInt(7) == 1);

					feedsList.add(feed);
				} while (cursor.moveToNext());
			}
			return feedsList;
		} catch (Exception e) {
			Timber.d("getAllFeedsByCategory() error= %s", e.getMessage());
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Same as getAllFeeds, but this method also provides unread count info
	 * 
	 * @param 	categoryId the category id
	 * @return 	the list of only the feeds in the given category
	 */
	public synchronized List<Article> getFeedsWithUnread(int categoryId) {
		List<Article> feedsList = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("feed LEFT JOIN entries ON (entries.feed_id = feed._id)",
					new String[]{"feed._id AS _id", "feed.category_id AS category_id", "feed.title AS title", "feed.site_url AS site_url",
					"feed.icon_url AS icon_url", "feed.has_icon AS has_icon", "SUM(entries.unread) AS unread"},
					"feed.category_id = ?", new String[]{String.valueOf(categoryId)}, "feed._id, feed.title", null, "LOWER(feed.title)");

			if (cursor.moveToFirst()) {
				do {
					Article feed = new Article();
					int idx = cursor.getColumnIndex("_id");
					feed.setFeedId(cursor.getInt(idx));

					idx = cursor.getColumnIndex("category_id");
					feed.setCategoryId(cursor.getInt(idx));

					idx = cursor.getColumnIndex("title");
					feed.setTitle(cursor.getString(idx));

					idx = cursor.getColumnIndex("site_url");
					feed.setSiteUrl(cursor.getString(idx));

					idx = cursor.getColumnIndex("icon_url");
					feed.setIconUrl(cursor.getString(idx));

					idx = cursor.getColumnIndex("has_icon");
					feed.setHasIcon(cursor.getInt(idx) == 1);

					idx = cursor.getColumnIndex("unread");
					feed.setUnreadCount(cursor.getInt(idx));

					feedsList.add(feed);
				} while (cursor.moveToNext());
			}
			return feedsList;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Any matching row makes getCount positive, and getCount is what makes the query run. On error
	 * the method returns false, the same answer as for an empty category.
	 */
	public synchronized boolean hasFeeds(int catId) {
		Cursor cursor = null;
		boolean hasRow = false;
		try {
			cursor = getDatabase().rawQuery("SELECT 1 FROM feed WHERE category_id = ?", new String[]{String.valueOf(catId)});
			hasRow = cursor.getCount() > 0;
		} catch (Exception e) {
			Timber.d("hasFeeds() error= %s", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return hasRow;
	}

	/**
	 * Returns the feed with this primary key, or null when it is missing or the query fails. The
	 * constructor values are overwritten by the setters with the same cursor values, and the id is
	 * only set by setFeedId.
	 */
	public synchronized Article getFeed(long id) {
		Cursor cursor = null;
		try {
			cursor = getDatabase().query(TABLE_FEED,
					new String[]{KEY_FEED_ROWID, KEY_FEED_CATEGORY_ID, KEY_FEED_TITLE, KEY_FEED_URL, KEY_FEED_SITE_URL,
							KEY_FEED_IS_AUTO_UPDATE, KEY_FEED_HAS_ICON, KEY_FEED_IS_SHOW_THUMBNAILS}, KEY_FEED_ROWID + " = ? ",
					new String[]{String.valueOf(id)}, null, null, null, null);

			if (cursor.moveToNext()) {
				Article feed = new Article(cursor.getInt(1), cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getInt(5) == 1, cursor.getInt(6) == 1, cursor.getInt(7) == 1);
				feed.setFeedId(cursor.getInt(0));
				feed.setCategoryId(cursor.getInt(1));
				feed.setTitle(cursor.getString(2));
				feed.setUrl(cursor.getString(3));
				feed.setSiteUrl(cursor.getString(4));
				feed.setAutoUpdate(cursor.getInt(5) == 1);
				feed.setHasIcon(cursor.getInt(6) == 1);
				feed.setShowThumbnails(cursor.getInt(7) == 1);
				return feed;
			}

			return null;
		} catch (Exception e) {
			Timber.d("getFeed() error= %s", e.getMessage());
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Moves a feed to another category by rewriting its category_id. Its entries follow it
	 * automatically, because category membership is always derived through the feed.
	 */
	public synchronized void updateFeedCategory(int feedId, int catId) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_FEED_CATEGORY_ID, catId);
			getDatabase().update(TABLE_FEED, cv, KEY_FEED_ROWID + " = ?", new String[]{String.valueOf(feedId)});
		} catch (Exception e) {
			Timber.d("updateFeedCategory() error= %s feedId= %s", e.getMessage(), feedId);
		}
	}

	/**
	 * Works as an upsert keyed on url. A new url is inserted and its row id returned. A known url
	 * has its title and site url rewritten, and -1 is returned, the same value as a failure.
	 * category_id is not set on insert, so it takes whatever default FeedTable.CREATE_TABLE_SQL
	 * defines.
	 */
	public synchronized long insertFeed(String title, String url, String siteUrl) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_FEED_TITLE, title);
			cv.put(KEY_FEED_URL, url);
			cv.put(KEY_FEED_SITE_URL, siteUrl);

			if (!isFeedExists(url)) {
				return getDatabase().insertOrThrow(TABLE_FEED, null, cv);
			} else {
				updateFeed(getDatabase(), title, url, siteUrl);
			}
		} catch (Exception e) {
			Timber.d("insertFeed() error= %s", e.getMessage());
		}
		return -1;
	}

	/**
	 * Matches rows on url and rewrites title and site url. Putting the url back in is a no-op,
	 * because it equals the match key.
	 */
	private synchronized void updateFeed(SQLiteDatabase db, String title, String url, String siteUrl) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_FEED_TITLE, title);
			cv.put(KEY_FEED_URL, url);
			cv.put(KEY_FEED_SITE_URL, siteUrl);
			db.update(TABLE_FEED, cv, KEY_FEED_URL + " = ?", new String[]{url});
		} catch (Exception e) {
			Timber.d("updateFeed() error= %s", e.getMessage());
		}
	}

	public synchronized void updateFeedIconData(int feedId, String iconUrl) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_FEED_ICON_URL, iconUrl);
			// has_icon is set true only for a non-empty iconUrl, so passing null or "" clears the
			// flag while also storing that value as the icon url.
			cv.put(KEY_FEED_HAS_ICON, !TextUtils.isEmpty(iconUrl));
			getDatabase().update(TABLE_FEED, cv, KEY_FEED_ROWID + " = ?", new String[]{String.valueOf(feedId)});
		} catch (Exception e) {
			Timber.d("updateFeedIconData() error= %s feedId= %s", e.getMessage(), feedId);
		}
	}
	
	/**
	 * Counts feed rows with this exact url. An error is logged and reported as false, so
	 * insertFeed would then go on and try an insert.
	 */
	public synchronized boolean isFeedExists(String url) {
		try {
			if (DatabaseUtils.queryNumEntries(getDatabase(), TABLE_FEED, KEY_FEED_URL + " = ?", new String[]{url}) <= 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			Timber.d("isFeedExists() error= %s", e.getMessage());
		}
		return false;
	}

	/**
	 * ------------------ TABLE_ENTRIES ------------------------
	 */

	public synchronized void insertEntry(Context context, Entry entry) {
		try {
			String title = entry.getTitle();
			// An empty or null title is replaced with the platform's "untitled" string with angle
			// brackets removed, or with the literal "untitled" if looking up that resource throws.
			if (TextUtils.isEmpty(title)) {
				try {// use the system placeholder title without angle brackets
					title = context.getString(android.R.string.untitled).replaceAll("<", "").replaceAll(">", "");
				} catch (Exception e) {
					title = "untitled";
				}
			}

			ContentValues cv = new ContentValues();
			cv.put(KEY_ENTRY_FEED_ID, entry.getFeedId());
			cv.put(KEY_ENTRY_TITLE, title);
			cv.put(KEY_ENTRY_AUTHOR, entry.getAuthor());
			cv.put(KEY_ENTRY_DATE, entry.getDate());
			cv.put(KEY_ENTRY_DATE_MILLIS, entry.getDateMillis());
			cv.put(KEY_ENTRY_URL, entry.getUrl());
			cv.put(KEY_ENTRY_IMAGE_URL, entry.getImageUrl());
			cv.put(KEY_ENTRY_CONTENT, entry.getContent());
			cv.put(KEY_ENTRY_EXCERPT, entry.getExcerpt());
			
			// isEntryTitleDateExists compares entry.getTitle() itself, not the placeholder title
			// worked out above.
			if ((!isEntryUrlExists(entry)) && (!isEntryTitleDateExists(entry))) {
				getDatabase().insertOrThrow(TABLE_ENTRIES, null, cv);
			} else {
				updateEntry(context, entry);
			}
		} catch (Exception e) {
			Timber.d("insertEntry() error= %s", e.getMessage());
		}
	}

	/**
	 * Builds the same values as insertEntry, including the placeholder title, and writes them to
	 * rows with the same feed id and url. Read and bookmark flags are not in the values, so a
	 * refreshed article keeps its read state.
	 */
	private synchronized void updateEntry(Context context, Entry entry) {
		try {
			String title = entry.getTitle();
			ContentValues cv = new ContentValues();
			if (TextUtils.isEmpty(title)) {
				try {// use the system placeholder title without angle brackets
					title = context.getString(android.R.string.untitled).replaceAll("<", "").replaceAll(">", "");
				} catch (Exception e) {
					title = "untitled";
				}
			}

			cv.put(KEY_ENTRY_FEED_ID, entry.getFeedId());
			cv.put(KEY_ENTRY_TITLE, title);
			cv.put(KEY_ENTRY_AUTHOR, entry.getAuthor());
			cv.put(KEY_ENTRY_DATE, entry.getDate());
			cv.put(KEY_ENTRY_DATE_MILLIS, entry.getDateMillis());
			cv.put(KEY_ENTRY_URL, entry.getUrl());
			cv.put(KEY_ENTRY_IMAGE_URL, entry.getImageUrl());
			cv.put(KEY_ENTRY_CONTENT, entry.getContent());
			cv.put(KEY_ENTRY_EXCERPT, entry.getExcerpt());

			getDatabase().update(TABLE_ENTRIES, cv, KEY_ENTRY_FEED_ID + " = ? AND " + KEY_ENTRY_URL + " = ?",
					new String[]{String.valueOf(entry.getFeedId()), entry.getUrl()});
		} catch (Exception e) {
			Timber.d("updateEntryList() error= %s", e.getMessage());
		}
	}
	
	/**
	 * Loads the id, feed, title, url and the unread and bookmark flags of one entry. Content and
	 * dates are not read. Returns null when nothing matches or on error.
	 */
	public synchronized Entry getEntryById(int entryId) {
		Cursor cursor = null;
		try {
			cursor = getDatabase().query(TABLE_ENTRIES, new String[]{KEY_ENTRY_ROWID, KEY_ENTRY_FEED_ID, KEY_ENTRY_TITLE, KEY_ENTRY_URL,
					KEY_ENTRY_UNREAD, KEY_ENTRY_BOOKMARK}, KEY_ENTRY_ROWID + " = ?", new String[]{String.valueOf(entryId)}, null, null, null, null);
			if (cursor.moveToNext()) {
				Entry entry = new Entry(
						cursor.getInt(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getInt(4) == 1,
						cursor.getInt(5) == 1);
				entry.setId(cursor.getInt(0));
				entry.setFeedId(cursor.getInt(1));
				entry.setTitle(cursor.getString(2));
				entry.setUrl(cursor.getString(3));
				entry.setUnread(cursor.getInt(4) == 1);
				entry.setBookmark(cursor.getInt(5) == 1);
				return entry;
			}
		} catch (Exception e) {
			Timber.d("getEntry() error= %s", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Matches url across all feeds. If several feeds hold the same url, the first row the cursor
	 * returns is used.
	 */
	public synchronized Entry getEntryByUrl(String url) {
		Cursor cursor = null;
		try {
			cursor = getDatabase().query(TABLE_ENTRIES, new String[]{KEY_ENTRY_ROWID, KEY_ENTRY_FEED_ID, KEY_ENTRY_TITLE, KEY_ENTRY_URL,
					KEY_ENTRY_UNREAD, KEY_ENTRY_BOOKMARK}, KEY_ENTRY_URL + " = ?", new String[]{url}, null, null, null, null);
			if (cursor.moveToNext()) {
				Entry entry = new Entry(
						cursor.getInt(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getInt(4) == 1,
						cursor.getInt(5) == 1);
				entry.setId(cursor.getInt(0));
				entry.setFeedId(cursor.getInt(1));
				entry.setTitle(cursor.getString(2));
				entry.setUrl(cursor.getString(3));
				entry.setUnread(cursor.getInt(4) == 1);
				entry.setBookmark(cursor.getInt(5) == 1);
				return entry;
			}
		} catch (Exception e) {
			Timber.d("getEntry() error= %s", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
	
	/**
	 * Duplicate test scoped to one feed, so the same url in two different feeds counts as two
	 * entries.
	 */
	private synchronized boolean isEntryUrlExists(Entry entry) {
		try {
			if (DatabaseUtils.queryNumEntries(getDatabase(), TABLE_ENTRIES,
					KEY_ENTRY_FEED_ID + " = ? AND " + KEY_ENTRY_URL + " = ?",
					new String[]{String.valueOf(entry.getFeedId()), entry.getUrl()}) <= 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			Timber.d("isEntryUrlExists() error= %s", e.getMessage());
		}
		return false;
	}

	/**
	 * Second duplicate test for items that change url between fetches. date_millis is bound as its
	 * decimal string and compared against the stored value.
	 */
	private synchronized boolean isEntryTitleDateExists(Entry entry) {
		try {
			if (DatabaseUtils.queryNumEntries(getDatabase(), TABLE_ENTRIES,
					KEY_ENTRY_FEED_ID + " = ? AND " + KEY_ENTRY_TITLE + " = ? AND " + KEY_ENTRY_DATE_MILLIS + " = ?",
					new String[]{String.valueOf(entry.getFeedId()), entry.getTitle(), String.valueOf(entry.getDateMillis())}) <= 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			Timber.d("isEntryTitleDateExists() error= %s", e.getMessage());
		}
		return false;
	}

	/**
	 * @return the ids of all entries, newest first
	 */
	private synchronized List<Entry> getAllEntries() {
		List<Entry> entries = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Rows with equal date_millis are ordered by ascending _id, which keeps the order, and
			// therefore which entries deleteExcessEntries removes, stable.
			cursor = getDatabase().query(TABLE_ENTRIES, new String[]{KEY_ENTRY_ROWID}, null, null,
					null, null, KEY_ENTRY_DATE_MILLIS + " DESC, " + KEY_ENTRY_ROWID);
			if (cursor.moveToFirst()) {
				do {
					Entry entry = new Entry();
					entry.setId(cursor.getInt(0));
					entries.add(entry);
				} while (cursor.moveToNext());
			}
			return entries;
		} catch (Exception e) {
			Timber.d("getAllEntries() error= %s", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
	
	/**
	 * Deletes the oldest entries beyond the configured storage limit.
	 *
	 * @param context for fetch item storage limit
	 */
	public synchronized void deleteExcessEntries(Context context) {
		// The limit comes from preferences as a string and is parsed outside the try block. A
		// non-numeric value throws NumberFormatException to the caller before anything is deleted.
		int limit = Integer.parseInt(AppPreferences.getItemsStorageLimit(context));
		try {
			List<Entry> entries = getAllEntries();
			// if there are some articles and their number exceeds the set limit
			if ((entries != null) && (!entries.isEmpty()) && (entries.size() > limit)) {
				// Everything after the first limit rows of the newest-first list is deleted, one
				// statement per row. Example: 120 entries with limit 100 gives lastKeptIndex 99,
				// so indices 100 to 119, the 20 oldest, are removed. A limit of 0 removes every
				// entry.
				int lastKeptIndex = limit - 1;
				for (int i = 0; i < entries.size(); i++) {
					if (i > lastKeptIndex) {
						Entry entry = entries.get(i);
						deleteEntry(entry.getId());
					}
				}
			}
		} catch (Exception e) {
			Timber.d("deleteExcessEntries() error= %s", e.getMessage());
		}
	}

	private synchronized void deleteEntry(int id) {
		try {
			getDatabase().delete(TABLE_ENTRIES, KEY_ENTRY_ROWID + " = ?", new String[]{String.valueOf(id)});
		} catch (Exception e) {
			Timber.d("deleteEntry() error= %s", e.getMessage());
		}
	}

	/**
	 * Marking an entry read also sets recent_read to 1, and marking it unread clears it. Returns
	 * the number of rows changed: 1 for an existing id, 0 for an unknown id or an error.
	 */
	public synchronized int updateEntryUnreadById(int id, boolean unread) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_ENTRY_UNREAD, unread);
			cv.put(KEY_ENTRY_RECENT_READ, !unread);
			return getDatabase().update(TABLE_ENTRIES, cv, KEY_ENTRY_ROWID + " = ?", new String[]{String.valueOf(id)});
		} catch (Exception e) {
			Timber.d("updateEntryUnreadById() error= %s", e.getMessage());
		}
		return 0;
	}
	
	/**
	 * Only the bookmark flag changes; the read state is left alone. Returns rows changed, or 0 on
	 * error.
	 */
	public synchronized int updateEntryBookmarkById(int id, boolean bookmark) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_ENTRY_BOOKMARK, bookmark);
			return getDatabase().update(TABLE_ENTRIES, cv, KEY_ENTRY_ROWID + " = ?", new String[]{String.valueOf(id)});
		} catch (Exception e) {
			Timber.d("updateEntryBookmarkById() error= %s", e.getMessage());
		}
		return 0;
	}

	/**
	 * Counts distinct urls among unread entries, so an article stored under two feeds is counted
	 * once. COUNT(DISTINCT) skips NULL urls. With bookmarks true, only bookmarked unread entries
	 * are counted.
	 */
	public synchronized int getUnreadCount(boolean bookmarks) {
		Cursor cursor = null;
		try {
			if (bookmarks) {
				cursor = getDatabase().query(TABLE_ENTRIES, new String[]{"COUNT(DISTINCT " + KEY_ENTRY_URL + ")"},
						KEY_ENTRY_UNREAD + " = 1 AND " + KEY_ENTRY_BOOKMARK + " = 1", new String[]{}, null, null, null);
			} else {
				cursor = getDatabase().query(TABLE_ENTRIES, new String[]{"COUNT(DISTINCT " + KEY_ENTRY_URL + ")"},
						KEY_ENTRY_UNREAD + " = 1", new String[]{}, null, null, null);
			}
			cursor.moveToFirst();
			return cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return 0;
	}
	
	/**
	 * Sums the unread flags, so unlike getUnreadCount, duplicate urls each count. For a category,
	 * id 1 uses no filter at all (every entry), id 2 keeps only bookmarked entries, and any other
	 * id takes entries whose feed belongs to that category. When isCategory is false, id is a feed
	 * id.
	 */
	public synchronized int getUnreadEntryCount(long id, boolean isCategory) {
		Cursor cursor = null;
		try {
			if (isCategory) {
				String[] selectionArgs = null;
				String selectionClause = null;

				if ((1L == id) || (2L == id)) {
					if (2L == id) {
						selectionClause = KEY_ENTRY_BOOKMARK + " = 1";
					}
				} else {
					selectionClause = KEY_ENTRY_FEED_ID + " IN " + "(SELECT " + KEY_FEED_ROWID
							+ " FROM " + TABLE_FEED + " WHERE " + KEY_FEED_CATEGORY_ID + " = ?)";
					selectionArgs = new String[]{String.valueOf(id)};
				}

				cursor = getDatabase().query(TABLE_ENTRIES, new String[]{"SUM(" + KEY_ENTRY_UNREAD + ")"},
						selectionClause, selectionArgs, null, null, null);
			} else {
				cursor = getDatabase().query(TABLE_ENTRIES, new String[]{"SUM(" + KEY_ENTRY_UNREAD + ")"},
						KEY_ENTRY_FEED_ID + " = ?", new String[]{String.valueOf(id)},
						null, null, null);
			}

			cursor.moveToFirst();
			return cursor.getInt(0);
		} catch (Exception e) {
			Timber.d("getUnreadEntryCount() error= %s", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return 0;
	}

	/**
	 * Uses the same id rules as getUnreadEntryCount: for category id 1 the selection stays null,
	 * so every entry in the table is updated. Both unread and recent_read are cleared, and the
	 * return value is the number of rows updated, or 0 on error.
	 */
	public synchronized int markEntriesRead(long id, boolean isCategory) {
		ContentValues cv = new ContentValues();
		try {
			if (isCategory) { // everything read
				cv.put(KEY_ENTRY_UNREAD, false);
				cv.put(KEY_ENTRY_RECENT_READ, false);

				String selectionClause = null;
				String[] selectionArgs = null;
				if ((1L == id) || (2L == id)) {
					if (2L == id) {
						selectionClause = KEY_ENTRY_BOOKMARK + " = 1";
					}
				} else {
					selectionClause = KEY_ENTRY_FEED_ID + " IN " + "(SELECT " + KEY_FEED_ROWID
							+ " FROM " + TABLE_FEED + " WHERE " + KEY_FEED_CATEGORY_ID + " = ?)";
					selectionArgs = new String[] { String.valueOf(id) };
				}

				return getDatabase().update(TABLE_ENTRIES, cv, selectionClause, selectionArgs);
			} else { // all read from a specific feed
				cv.put(KEY_ENTRY_UNREAD, false);
				cv.put(KEY_ENTRY_RECENT_READ, false);
				return getDatabase().update(TABLE_ENTRIES, cv, KEY_ENTRY_FEED_ID + " = ?", new String[]{String.valueOf(id)});
			}
		} catch(Exception e) {
			Timber.d("markEntriesRead() error= %s", e.getMessage());
		}
		return 0;
	}

	/**
	 * Marks as read the unread entries listed before a given entry in the current sort order,
	 * setting recent_read to 1 on each. The comparison is strict, so the anchor entry and any
	 * entry with the same date_millis are left unread. If entryId does not exist, the subquery
	 * yields NULL and no row matches.
	 */
	public synchronized int markAboveEntriesRead(Context context, int entryId, long feedOrCategoryId, boolean isCategory) {
		ContentValues cv = new ContentValues();
		String operator;
		// Oldest-first lists place earlier timestamps above the anchor, so "<" is used;
		// newest-first lists use ">". Example: with newest first and the anchor's date_millis at
		// 1000, unread entries at 1500 and 2000 are marked read, while one at 900 stays unread.
		if (AppPreferences.isOldestFirst(context)) {
			operator = "<";
		} else {
			operator = ">";
		}
		try {
			if (isCategory) { // everything read					
				cv.put(KEY_ENTRY_UNREAD, false);
				cv.put(KEY_ENTRY_RECENT_READ, true);

				// Ids 1 and 2 are not filtered by category: 1 covers every feed and 2 only
				// bookmarked entries, which matches how getUnreadEntryCount treats them.
				if ((feedOrCategoryId == 1L) || (feedOrCategoryId == 2L)) {
					return getDatabase().update(TABLE_ENTRIES, cv,
							KEY_ENTRY_DATE_MILLIS + operator + " (SELECT " + KEY_ENTRY_DATE_MILLIS + " FROM "
									+ TABLE_ENTRIES + " WHERE " + KEY_ENTRY_ROWID + " = ?) AND " + KEY_ENTRY_UNREAD + (" = 1")
									+ ((2L == feedOrCategoryId) ? " AND " + KEY_ENTRY_BOOKMARK + " = 1" : ""),
							new String[] { String.valueOf(entryId) });
				} else {
					return getDatabase().update(TABLE_ENTRIES, cv,
							KEY_ENTRY_DATE_MILLIS + operator + " (SELECT " + KEY_ENTRY_DATE_MILLIS + " FROM "
									+ TABLE_ENTRIES + " WHERE " + KEY_ENTRY_ROWID + " = ?) AND " + KEY_ENTRY_UNREAD + (" = 1")
									+ " AND " + KEY_ENTRY_FEED_ID + " IN " + "(SELECT " + KEY_FEED_ROWID + " FROM " + TABLE_FEED
									+ " WHERE " + KEY_FEED_CATEGORY_ID + " = ?)",
							new String[] { String.valueOf(entryId), String.valueOf(feedOrCategoryId) });
				}

			} else { // all read from a specific feed
				cv.put(KEY_ENTRY_UNREAD, false);
				cv.put(KEY_ENTRY_RECENT_READ, true);
				return getDatabase().update(TABLE_ENTRIES, cv,
						KEY_ENTRY_DATE_MILLIS + operator + " (SELECT " + KEY_ENTRY_DATE_MILLIS + " FROM "
								+ TABLE_ENTRIES + " WHERE " + KEY_ENTRY_ROWID + " = ?) AND " + KEY_ENTRY_UNREAD + " = 1"
								+ " AND " + KEY_ENTRY_FEED_ID + " = ?",
						new String[]{String.valueOf(entryId), String.valueOf(feedOrCategoryId)});
			}
		} catch(Exception e) {
			Timber.d("markAboveEntriesRead() error= %s", e.getMessage());
		}
		return 0;
	}

	/**
	 * ------------------ TABLE_YOUTUBE_TYPE ------------------------
	 */

	public synchronized Story getYouTubeType(long id) {
		Cursor cursor = null;
		try {
			cursor = getDatabase().query(TABLE_YOUTUBE_TYPE,
					new String[]{KEY_YOUTUBE_TYPE_ROWID, KEY_YOUTUBE_TYPE_UNIQUE_ID, KEY_YOUTUBE_TYPE_TITLE, KEY_YOUTUBE_TYPE_IS_CHANNEL,
							KEY_YOUTUBE_TYPE_IS_NOTIFY, KEY_YOUTUBE_TYPE_ORDER}, KEY_YOUTUBE_TYPE_ROWID + " = ? ",
					new String[]{String.valueOf(id)}, null, null, null, null);

			if (cursor.moveToNext()) {
				Story story = new Story(cursor.getString(1), cursor.getString(2), cursor.getInt(3) == 1,
						cursor.getInt(4) == 1, cursor.getInt(5));
				story.setStoryId(cursor.getInt(0));
				story.setYoutubeId(cursor.getString(1));
				story.setTitle(cursor.getString(2));
				story.setChannel(cursor.getInt(3) == 1);
				story.setNotify(cursor.getInt(4) == 1);
				story.setOrder(cursor.getInt(5));
				return story;
			}
		} catch (Exception e) {
			Timber.d("getYouTubeType() error= %s", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Runs caller-supplied SQL as given. The result must follow youtube_type's column order, for
	 * example SELECT * FROM youtube_type: position 0 is id, 1 uniqueId, 2 title, 3 isChannel and 5
	 * order. Position 4 (isNotify) is skipped, so the returned stories keep the default notify
	 * value.
	 */
	public synchronized List<Story> getYouTubeTypesByQuery(String query) {
		List<Story> itemList = new ArrayList<>();
		Cursor cursor = null;

		try {
			cursor = getDatabase().rawQuery(query, null);

			if (cursor.moveToFirst()) {
				do {
					Story story = new Story();
					story.setStoryId(cursor.getInt(0));
					story.setYoutubeId(cursor.getString(1));
					story.setTitle(cursor.getString(2));
					story.setChannel(cursor.getInt(3) == 1);
					story.setOrder(cursor.getInt(5));

					itemList.add(story);
				} while (cursor.moveToNext());
			}
			return itemList;
		} catch (Exception e) {
			Timber.d("getYouTubeTypes() error= %s", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Works as an upsert keyed on uniqueId. A new type returns its row id, while an existing one
	 * is updated and -1 is returned, as it is on failure. isNotify and _order are not written, so
	 * new rows get 0 and -1 and existing rows keep their values.
	 */
	public synchronized long insertYouTubeType(Story youtubeType) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_YOUTUBE_TYPE_UNIQUE_ID, youtubeType.getYoutubeId());
			cv.put(KEY_YOUTUBE_TYPE_TITLE, youtubeType.getTitle());
			cv.put(KEY_YOUTUBE_TYPE_IS_CHANNEL, youtubeType.isChannel());
			if (!isYoutubeTypeExists(youtubeType)) {
				return getDatabase().insertOrThrow(TABLE_YOUTUBE_TYPE, null, cv);
			} else {
				updateYouTubeType(youtubeType);
			}
		} catch (Exception e) {
			Timber.d("insertYouTubeType() error= %s", e.getMessage());
		}
		return -1;
	}

	/**
	 * Matches on uniqueId alone. String.valueOf turns a null id into the text "null" before it is
	 * bound.
	 */
	public synchronized boolean isYoutubeTypeExists(Story youtubeType) {
		try {
			if (DatabaseUtils.queryNumEntries(getDatabase(), TABLE_YOUTUBE_TYPE, KEY_YOUTUBE_TYPE_UNIQUE_ID + " = ?",
					new String[]{String.valueOf(youtubeType.getYoutubeId())}) <= 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			Timber.d("isYoutubeTypeExists() error= %s", e.getMessage());
		}
		return false;
	}

	/**
	 * Rewrites title and isChannel for rows with this uniqueId. Notification and order settings
	 * stay as they are.
	 */
	public synchronized void updateYouTubeType(Story youtubeType) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_YOUTUBE_TYPE_UNIQUE_ID, youtubeType.getYoutubeId());
			cv.put(KEY_YOUTUBE_TYPE_TITLE, youtubeType.getTitle());
			cv.put(KEY_YOUTUBE_TYPE_IS_CHANNEL, youtubeType.isChannel());
			getDatabase().update(TABLE_YOUTUBE_TYPE, cv, KEY_YOUTUBE_TYPE_UNIQUE_ID + " = ?", new String[]{youtubeType.getYoutubeId()});
		} catch (Exception e) {
			Timber.d("updateYouTubeType() error= %s", e.getMessage());
		}
	}

	/**
	 * ------------------ TABLE_YOUTUBE_VIDEO ------------------------
	 */

	public synchronized void insertVideo(YoutubeVideo video) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_YOUTUBE_VIDEO_TYPE_ID, video.getTypeId());
			cv.put(KEY_YOUTUBE_VIDEO_ID, video.getVideoId());
			cv.put(KEY_YOUTUBE_VIDEO_TITLE, video.getTitle());
			cv.put(KEY_YOUTUBE_VIDEO_CHANNEL_TITLE, video.getChannelTitle());
			cv.put(KEY_YOUTUBE_VIDEO_DATE, video.getDate());
			cv.put(KEY_YOUTUBE_VIDEO_DATE_MILLIS, video.getDateMillis());
			cv.put(KEY_YOUTUBE_VIDEO_DURATION, video.getDuration());
			cv.put(KEY_YOUTUBE_VIDEO_VIEWS, video.getViews());
			cv.put(KEY_YOUTUBE_VIDEO_THUMB, video.getThumbUrl());
			
			if (!isVideoExists(video)) {
				getDatabase().insertOrThrow(TABLE_YOUTUBE_VIDEO, null, cv);
			} else {
				updateVideo(video);
			}
		} catch (Exception e) {
			Timber.d("insertVideo() error= %s", e.getMessage());
		}
	}

	/**
	 * Same key as insertVideo, the type id plus the video id.
	 */
	private synchronized boolean isVideoExists(YoutubeVideo video) {
		try {
			if (DatabaseUtils.queryNumEntries(getDatabase(), TABLE_YOUTUBE_VIDEO,
					KEY_YOUTUBE_VIDEO_TYPE_ID + " = ? AND " + KEY_YOUTUBE_VIDEO_ID + " = ?",
					new String[]{String.valueOf(video.getTypeId()), video.getVideoId()}) <= 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			Timber.d("isVideoExists() error= %s", e.getMessage());
		}
		return false;
	}

	/**
	 * Rewrites every stored field of the matching row, including views and duration, which may
	 * change between fetches.
	 */
	private synchronized void updateVideo(YoutubeVideo video) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_YOUTUBE_VIDEO_TYPE_ID, video.getTypeId());
			cv.put(KEY_YOUTUBE_VIDEO_ID, video.getVideoId());
			cv.put(KEY_YOUTUBE_VIDEO_TITLE, video.getTitle());
			cv.put(KEY_YOUTUBE_VIDEO_CHANNEL_TITLE, video.getChannelTitle());
			cv.put(KEY_YOUTUBE_VIDEO_DATE, video.getDate());
			cv.put(KEY_YOUTUBE_VIDEO_DATE_MILLIS, video.getDateMillis());
			cv.put(KEY_YOUTUBE_VIDEO_DURATION, video.getDuration());
			cv.put(KEY_YOUTUBE_VIDEO_VIEWS, video.getViews());
			cv.put(KEY_YOUTUBE_VIDEO_THUMB, video.getThumbUrl());

			getDatabase().update(TABLE_YOUTUBE_VIDEO, cv, KEY_YOUTUBE_VIDEO_TYPE_ID + " = ? AND " + KEY_YOUTUBE_VIDEO_ID + " = ?",
					new String[]{String.valueOf(video.getTypeId()), video.getVideoId()});
		} catch (Exception e) {
			Timber.d("updateVideo() error= %s", e.getMessage());
		}
	}

	/**
	 * Removes all videos stored under one type and returns how many rows were deleted, or 0 on
	 * error. The type row in youtube_type is left in place.
	 */
	public synchronized int deleteYoutubeTypeVideos(int typeId) {
		try {
			return getDatabase().delete(TABLE_YOUTUBE_VIDEO, KEY_YOUTUBE_VIDEO_TYPE_ID + " = ?", new String[]{String.valueOf(typeId)});
		} catch (Exception e) {
			Timber.d("deleteYoutubeTypeVideos() error= %s", e.getMessage());
		}
		return 0;
	}
}
