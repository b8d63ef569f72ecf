package feed.reader.app.database.legacy;

import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

import feed.reader.app.database.DatabaseHelper;
import timber.log.Timber;

/**
 * Reads the subscriptions of the version-1 database (table categories: name, url, website), which
 * DatabaseManager.initializeDatabase carries over as feeds.
 */
public class CategoryRepository {

    private static final String TABLE = "categories";

    /** Feed urls of version 1 that are not carried over (none known). */
    public static final String[] FEED_URLS = {};

    public static boolean hasCategories(DatabaseHelper db) {
        try {
            // A missing table makes queryNumEntries throw, which ends up as false. An empty table
            // also gives false.
            return DatabaseUtils.queryNumEntries(db.getDatabase(), TABLE) > 0;
        } catch (Exception e) {
            // no version-1 table
            return false;
        }
    }

    public static List<Category> getCategories(DatabaseHelper db) {
        List<Category> categories = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Columns are requested in this order, so indices 0, 1, 2 below are name, url,
            // website.
            cursor = db.getDatabase().query(TABLE, new String[]{"name", "url", "website"}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                categories.add(new Category(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        } catch (Exception e) {
            // Rows read before the error are kept. The result is never null.
            Timber.d("getCategories() error= %s", e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return categories;
    }

    /** Drops the version-1 table once its subscriptions are carried over. */
    public static void cleanUp(DatabaseHelper db) {
        try {
            // IF EXISTS lets this run again, or run with no table, without error.
            db.getDatabase().execSQL("DROP TABLE IF EXISTS " + TABLE);
        } catch (Exception e) {
            Timber.d("cleanUp() error= %s", e.getMessage());
        }
    }
}
