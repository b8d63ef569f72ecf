/*
 * Tests ShareDialog, SimpleShareDialog and the drawer's share entry. Each test shows a dialog,
 * finds its GridView of ShareTarget cells, and checks that a long press shows the target's name as
 * a toast. It then clicks the ANDROID cell and unwraps the ACTION_SEND intent from the started
 * chooser, so its subject and text can be compared with what the dialog was given.
 */
package feed.reader.app.ui.fragments;

import static feed.reader.app.ui.fragments.DialogHost.find;
import static feed.reader.app.ui.fragments.DialogHost.idle;
import static feed.reader.app.ui.fragments.DialogHost.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.fenmero.kenya.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import feed.reader.app.AppConfig;
import feed.reader.app.enums.ShareTarget;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.util.AppUtils;

/** ShareDialog and SimpleShareDialog: the ShareTarget grid, and the system target's send intent. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogsTest {

    /** Shows the dialog, taps target and returns the send intent inside the started chooser. */
    private static Intent shareWith(AppCompatActivity activity, DialogFragment fragment, ShareTarget target) {
        // This overload shows a fragment first and then hands its dialog to the other overload;
        // the drawer test passes an already shown dialog directly.
        return shareWith(activity, show(activity, fragment).getDialog(), target);
    }

    private static Intent shareWith(AppCompatActivity activity, Dialog dialog, ShareTarget target) {
        // The grid is searched for in the dialog's decor view. It must hold one cell per
        // ShareTarget, so a target's ordinal is used as its position.
        GridView grid = find(dialog.getWindow().getDecorView(), GridView.class);
        assertEquals(ShareTarget.values().length, grid.getAdapter().getCount());
        int position = target.ordinal();

        // the long press that shows the name is consumed, so no click follows on release
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position));
        // The toast must carry the target's name string.
        assertEquals(activity.getString(target.getNameResId()), ShadowToast.getTextOfLatestToast());

        // getView with no view to reuse builds a fresh cell, whose label must be the same name.
        TextView cell = (TextView) grid.getAdapter().getView(position, null, grid);
        assertEquals(activity.getString(target.getNameResId()), cell.getText().toString());
        grid.performItemClick(cell, position, position);
        idle();
        // Clicking the cell must close the dialog and start a chooser that wraps the send intent
        // in EXTRA_INTENT.
        assertFalse(dialog.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void shareDialogSendsSubjectAndBodyThroughSystemTarget() {
        AppCompatActivity activity = DialogHost.startActivity();
        Bundle args = AppUtils.buildShareBundle("Big news", "http://news.test/1", "", "http://news.test/1", "");

        Intent send = shareWith(activity, ShareDialog.newInstance(args), ShareTarget.ANDROID);

        // The subject is the first argument to buildShareBundle.
        assertEquals("Big news", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // the body with the share-via text after it
        assertEquals(activity.getString(R.string.share_via, "http://news.test/1", AppConfig.getShareViaText()),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareAppInTheDrawerSendsTheStoreLink() throws Exception {
        // MainActivity needs the reset database; the click uses the real share view from the
        // drawer, and the dialog is looked up by its fragment tag.
        DialogHost.resetDatabase();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onHeaderFooterItemClick(main.findViewById(R.id.share));
        idle();
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("shareDialog")).getDialog();

        Intent send = shareWith(main, dialog, ShareTarget.ANDROID);

        // The body is the app's store page for this package, formatted through the same share_via
        // string.
        assertEquals(main.getString(R.string.share_via, "https://play.google.com/store/apps/details?id="
                + main.getPackageName(), AppConfig.getShareViaText()), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void simpleShareDialogSendsAppNameAndBody() {
        AppCompatActivity activity = DialogHost.startActivity();
        Bundle args = new Bundle();
        // Only shareBody is given; the subject is expected to be the app_name string.
        args.putString("shareBody", "Try this reader");

        Intent send = shareWith(activity, SimpleShareDialog.newInstance(args), ShareTarget.ANDROID);

        assertEquals(activity.getString(org.fenmero.kenya.R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Try this reader", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
