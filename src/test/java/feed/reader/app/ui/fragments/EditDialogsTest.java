/*
 * Tests CategoryEditDialog and FeedPreferenceFragment against the real DatabaseHelper. setUp
 * resets the database and starts a plain AppCompatActivity. Each test inserts rows, shows a dialog
 * through DialogHost.show, edits its views and presses the positive button through save. Stored
 * results are checked with waitUntil, which idles the looper and polls until the database shows
 * the change. The feed tests also open the nested add-category dialog and check that both the
 * spinner and the category table gain exactly one entry.
 */
package feed.reader.app.ui.fragments;

import static feed.reader.app.ui.fragments.DialogHost.idle;
import static feed.reader.app.ui.fragments.DialogHost.show;
import static feed.reader.app.ui.fragments.DialogHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.FeedOptions;
import org.fenmero.kenya.R;

/** Category and feed settings dialogs, saving into the real database. */
@RunWith(RobolectricTestRunner.class)
public class EditDialogsTest {

    /**
     * Both fields are replaced for each test: setUp resets the database before taking the helper
     * and starts a new host activity.
     */
    private DatabaseHelper db;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        DialogHost.resetDatabase();
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        activity = DialogHost.startActivity();
    }

    /**
     * Presses the positive button, then idles the looper so the dismissal and any work the click
     * posts run before the next assertion.
     */
    private static void save(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void categoryEditDialogRenamesAndSetsAutoUpdateButKeepsTitleWhenBlank() throws Exception {
        final long id = db.insertCategory(new FeedOptions("News"));

        Dialog dialog = show(activity, CategoryEditDialog.newInstance(id)).getDialog();
        // The dialog for an existing category hides the category container and leaves only the
        // title and the auto-update switch.
        assertEquals(View.GONE, dialog.findViewById(R.id.category_container).getVisibility());
        ((EditText) dialog.findViewById(R.id.title_edit_text)).setText("  World  ");
        ((Switch) dialog.findViewById(R.id.auto_update_switch)).setChecked(true);
        // Saving must close the dialog, trim "  World  " to "World" and turn auto update on.
        save(dialog);
        assertFalse(dialog.isShowing());
        waitUntil("renamed category", () -> "World".equals(db.getCategory(id).getTitle())
                && db.getCategory(id).isAutoUpdate());

        // A blank title is not saved; the switch still is.
        dialog = show(activity, CategoryEditDialog.newInstance(id)).getDialog();
        assertEquals("World", ((EditText) dialog.findViewById(R.id.title_edit_text)).getText().toString());
        ((EditText) dialog.findViewById(R.id.title_edit_text)).setText("   ");
        ((Switch) dialog.findViewById(R.id.auto_update_switch)).setChecked(false);
        save(dialog);
        // Waiting on the switch first means the save has landed; the blank title must then have
        // left "World" unchanged.
        waitUntil("auto update off", () -> !db.getCategory(id).isAutoUpdate());
        assertEquals("World", db.getCategory(id).getTitle());
    }

    @Test
    public void feedPreferenceRenamesMovesFeedAndAddsCategory() throws Exception {
        // The app's four built-in categories (ids 1-4); the spinner offers Uncategorised (4) and up.
        for (String builtIn : new String[]{"All items", "Bookmarks", "YouTube", "Uncategorised"}) {
            db.insertCategory(new FeedOptions(builtIn));
        }
        long news = db.insertCategory(new FeedOptions("News"));
        final long sport = db.insertCategory(new FeedOptions("Sport"));
        final long feedId = db.insertFeed("Daily", "http://daily.test/rss", "http://daily.test");
        // updateFeedCategory takes int ids, so the long ids are narrowed; the feed starts in News.
        db.updateFeedCategory((int) feedId, (int) news);

        Dialog dialog = show(activity, FeedPreferenceFragment.newInstance(feedId)).getDialog();
        Spinner spinner = dialog.findViewById(R.id.category_spinner);
        // The spinner opens on the feed's current category.
        assertEquals("News", spinner.getSelectedItem());

        // New category: added once (names compare without case) and offered in the spinner.
        int before = spinner.getAdapter().getCount();
        for (String name : new String[]{"Tech", "tech"}) {
            // Each pass opens the add-category dialog from the feed dialog, checks that its extra
            // options are hidden, types a name and saves; the second pass must add nothing.
            dialog.findViewById(R.id.button_new_category).performClick();
            idle();
            Dialog add = ShadowDialog.getLatestDialog();
            assertEquals(View.GONE, add.findViewById(R.id.others).getVisibility());
            ((EditText) add.findViewById(R.id.title_edit_text)).setText(name);
            save(add);
        }
        // The spinner and getCategoriesOrdered must both grow by exactly one, so the ordered list
        // holds as many rows as the spinner offers.
        assertEquals(before + 1, spinner.getAdapter().getCount());
        assertEquals(before + 1, db.getCategoriesOrdered().size());

        ((EditText) dialog.findViewById(R.id.title_edit_text)).setText("Daily World");
        // Sport is selected by its label, because its position depends on how the spinner orders
        // its items.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if ("Sport".equals(spinner.getAdapter().getItem(i))) spinner.setSelection(i);
        }
        save(dialog);
        // One save must store both the new title and the move to Sport.
        waitUntil("feed saved", () -> "Daily World".equals(db.getFeed(feedId).getTitle())
                && db.getFeed(feedId).getCategoryId() == sport);
    }

    @Test
    public void feedPreferenceOffersTheFirstAddedCategory() throws Exception {
        // Only the built-in categories 1-3: the spinner has nothing to offer yet.
        for (String builtIn : new String[]{"All items", "Bookmarks", "YouTube"}) {
            db.insertCategory(new FeedOptions(builtIn));
        }
        final long feedId = db.insertFeed("Daily", "http://daily.test/rss", "http://daily.test");

        // With nothing to offer, the feed dialog must still open and let a category be added.
        Dialog dialog = show(activity, FeedPreferenceFragment.newInstance(feedId)).getDialog();
        dialog.findViewById(R.id.button_new_category).performClick();
        idle();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.title_edit_text)).setText("Tech");
        save(add);
        // A newly added category is selected at once, so saving needs no further spinner change.
        assertEquals("Tech", ((Spinner) dialog.findViewById(R.id.category_spinner)).getSelectedItem());

        // The test relies on Tech being the first row getCategoriesOrdered returns, ahead of the
        // three categories inserted before it.
        final long tech = db.getCategoriesOrdered().get(0).getId();
        save(dialog);
        waitUntil("feed moved", () -> db.getFeed(feedId).getCategoryId() == tech);
    }
}
