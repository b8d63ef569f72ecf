/*
 * Holds the SQL that creates the feed table if it does not already exist. Running it on a database
 * that already has the table changes nothing, so new columns need a separate step.
 */
package feed.reader.app.models;

import android.provider.BaseColumns;

public class FeedTable {

    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + "feed"
            + "("
            + BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
            // default category id
            + "category_id INTEGER DEFAULT " + String.valueOf(4) + ","
            + "title TEXT,"
            + "url TEXT,"
            + "site_url TEXT,"
            + "auto_update INTEGER DEFAULT 1,"
            + "icon_url TEXT,"
            + "has_icon INTEGER DEFAULT 0,"
            + "show_thumbnails INTEGER DEFAULT 1,"
            + "notify INTEGER DEFAULT 0"
            + ")";

}
