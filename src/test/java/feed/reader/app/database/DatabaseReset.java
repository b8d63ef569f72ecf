package feed.reader.app.database;

import java.lang.reflect.Field;

/** DatabaseHelper is a process-wide singleton; each Robolectric test has a new application and files. */
public final class DatabaseReset {

    private DatabaseReset() {
    }

    /** Closes the helper of the test before and forgets it, so the next getInstance opens a new database. */
    public static void reset() throws Exception {
        // Both static fields are cleared. A DatabaseHelper held in either one is closed first. A
        // missing field name throws NoSuchFieldException.
        for (String name : new String[]{"instance", "database"}) {
            Field f = DatabaseHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            Object value = f.get(null);
            if (value instanceof DatabaseHelper) {
                ((DatabaseHelper) value).close();
            }
            // A null field makes the next getInstance build a helper on the current test's
            // application.
            f.set(null, null);
        }
    }
}
