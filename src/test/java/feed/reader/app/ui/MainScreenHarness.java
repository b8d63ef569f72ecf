package feed.reader.app.ui;

import feed.reader.app.database.DatabaseReset;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mopub.nativeads.MoPubRecyclerAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.fenmero.kenya.OnlineActivity;
import org.fenmero.kenya.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import feed.reader.app.adapters.CursorRecyclerAdapter;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.ui.fragments.EntryListFragment;

/** Starts the app as the launcher does and reads what the main screen shows. */
public final class MainScreenHarness {

    /**
     * Static helpers only.
     */
    private MainScreenHarness() {
    }

    public static void resetDatabase() throws Exception {
        DatabaseReset.reset();
    }

    /** Runs posted work until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10000 ms. Each pass first idles the main looper so that posted results
        // get delivered. The 20 ms sleep lets work on other threads advance in real time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean ok;
            try {
                // A RuntimeException here (views or adapter not there yet, a failed cast) counts
                // as "not yet", so conditions may dereference freely. Checked exceptions, such as
                // a missing reflected field, are not caught and fail at once.
                ok = condition.call();
            } catch (RuntimeException e) {
                ok = false;
            }
            // A null result counts as false.
            if (Boolean.TRUE.equals(ok)) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that becomes true
            // at the last moment still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Launches OnlineActivity and returns the MainActivity it starts, with its drawer loaded. */
    public static MainActivity launch() throws Exception {
        try {
            // Picasso finds its context through its ContentProvider, which Robolectric does not start
            com.squareup.picasso.Picasso.setSingletonInstance(
                    new com.squareup.picasso.Picasso.Builder(RuntimeEnvironment.getApplication()).build());
        } catch (IllegalStateException alreadySet) {
        }
        final ActivityController<OnlineActivity> launcher = Robolectric.buildActivity(OnlineActivity.class).setup();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(launcher.get()).getNextStartedActivity()) != null);
        // The launcher must start MainActivity. Any other screen fails here, rather than later
        // with a confusing wait.
        if (!MainActivity.class.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("launcher started " + next[0]);
        }
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // The drawer counts as loaded once it has at least one group.
        waitFor(() -> drawerAdapter(main) != null && drawerAdapter(main).getGroupCount() > 0);
        return main;
    }

    public static ExpandableListView drawerList(MainActivity main) {
        return main.findViewById(R.id.drawer_list);
    }

    public static ExpandableListAdapter drawerAdapter(MainActivity main) {
        return drawerList(main).getExpandableListAdapter();
    }

    /** The drawer's rows as shown: groups, then the feeds of expanded groups indented, each "title (count)" when counted. */
    public static List<String> drawerRows(MainActivity main) {
        ExpandableListView list = drawerList(main);
        ExpandableListAdapter adapter = drawerAdapter(main);
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // With a null convertView the adapter builds a fresh row, so the text can be read
            // without any layout.
            rows.add(rowText(adapter.getGroupView(g, list.isGroupExpanded(g), null, list)));
            for (int c = 0; list.isGroupExpanded(g) && c < adapter.getChildrenCount(g); c++) {
                rows.add("  " + rowText(adapter.getChildView(g, c, false, null, list)));
            }
        }
        return rows;
    }

    private static String rowText(View row) {
        String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
        TextView count = row.findViewById(R.id.count);
        // A hidden count gives the bare title, for example "All items" instead of "All items (3)".
        return count.getVisibility() == View.VISIBLE ? title + " (" + count.getText() + ")" : title;
    }

    /** The drawer row whose text starts with title ("title" or "title (n)"), or null. */
    public static String drawerRow(MainActivity main, String title) {
        for (String row : drawerRows(main)) {
            // trim drops the two-space indent, so feed rows match as well as groups.
            String t = row.trim();
            // Matching title + " (" keeps "Local" from matching a row such as "Local news".
            if (t.equals(title) || t.startsWith(title + " (")) {
                return t;
            }
        }
        return null;
    }

    /** Taps a group (category) row, or a feed row, of the drawer, and lets the drawer close. */
    public static void tapDrawer(final MainActivity main, final String title) throws Exception {
        waitFor(() -> drawerRow(main, title) != null);
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START, false);
        ExpandableListView list = drawerList(main);
        ExpandableListAdapter adapter = drawerAdapter(main);
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (title.equals(titleOf(adapter.getGroupView(g, false, null, list)))) {
                long packed = ExpandableListView.getPackedPositionForGroup(g);
                // The flat position differs from the group index once earlier groups are expanded.
                // For example, if group 0 is expanded with 2 children, group 1 sits at flat
                // position 3.
                int flat = list.getFlatListPosition(packed);
                list.performItemClick(null, flat, adapter.getGroupId(g));
                closeDrawer(main);
                return;
            }
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // A child has a flat position only while its group is expanded. Groups that were
                // searched stay expanded after this call.
                if (!list.isGroupExpanded(g)) {
                    list.expandGroup(g);
                }
                if (title.equals(titleOf(adapter.getChildView(g, c, false, null, list)))) {
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(null, flat, adapter.getChildId(g, c));
                    closeDrawer(main);
                    return;
                }
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    private static String titleOf(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    /** Finishes the drawer's closing (the page changes when the drawer is closed). */
    public static void closeDrawer(MainActivity main) {
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        // Closed without animation, and then idled so the page change that follows the close runs
        // now.
        drawerLayout.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The entry list on screen (inside the page's pager), once loaded. */
    public static EntryListFragment entryList(final MainActivity main) throws Exception {
        // Ready only when the page's view exists and its adapter has a cursor, meaning the first
        // load has finished.
        waitFor(() -> main.getCurrentEntryListPage() != null && main.getCurrentEntryListPage().getView() != null
                && listAdapter(main) != null && listAdapter(main).getCursor() != null);
        return main.getCurrentEntryListPage();
    }

    /** Lays the window out tall enough for every drawer row and list row to be created. */
    public static void layout(MainActivity main) {
        View root = main.getWindow().getDecorView();
        // Exactly 1080 by 4000 px, tall enough that the lists create a view for every row the
        // tests use.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    /** The app's adapter of the list on screen, inside the native-ads wrapper that the list shows. */
    public static CursorRecyclerAdapter listAdapter(MainActivity main) throws Exception {
        Fragment page = main.getCurrentEntryListPage();
        RecyclerView list = page.getView().findViewById(R.id.entry_list);
        // Reads the library's private field by name. If the library renames it,
        // NoSuchFieldException is thrown, and waitFor passes that through instead of retrying.
        Field original = MoPubRecyclerAdapter.class.getDeclaredField("originalAdapter");
        original.setAccessible(true);
        return (CursorRecyclerAdapter) original.get((MoPubRecyclerAdapter) list.getAdapter());
    }

    /** The titles of the list's rows, from the cursor the list shows. */
    public static List<String> listTitles(MainActivity main) throws Exception {
        entryList(main);
        Cursor cursor = listAdapter(main).getCursor();
        List<String> titles = new ArrayList<>();
        // moveToPosition returns false past the last row, which ends the loop. An empty cursor
        // gives an empty list.
        for (int i = 0; cursor.moveToPosition(i); i++) {
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        return titles;
    }

    /** Waits until the list shows the given titles (after a reload). */
    public static void waitForList(final MainActivity main, final List<String> expected) throws Exception {
        waitFor(() -> expected.equals(listTitles(main)));
    }

    public static String title(MainActivity main) {
        CharSequence title = main.getSupportActionBar().getTitle();
        // A missing title reads as "".
        return title == null ? "" : title.toString();
    }

    public static DatabaseHelper db() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }
}
