/*
 * Tests ThemeDialogFragment on a plain AppCompatActivity. choose shows the dialog and clicks the
 * row at the theme's ordinal, then checks that the dialog closed and that getAppTheme returns the
 * theme's name. The test reopens the dialog to check that the stored theme is the one checked.
 */
package feed.reader.app.ui.fragments;

import static feed.reader.app.ui.fragments.DialogHost.idle;
import static feed.reader.app.ui.fragments.DialogHost.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import feed.reader.app.common.Theme;
import feed.reader.app.util.AppPreferences;

/** ThemeDialogFragment: shows the stored theme and stores the chosen one in theme_app. */
@RunWith(RobolectricTestRunner.class)
public class ThemeDialogTest {

    private static void choose(AppCompatActivity activity, Theme theme) {
        AlertDialog dialog = (AlertDialog) show(activity, new ThemeDialogFragment()).getDialog();
        ListView list = dialog.getListView();
        // Using the ordinal as the row position requires the dialog's rows to follow Theme's
        // declaration order.
        list.performItemClick(list.getAdapter().getView(theme.ordinal(), null, list), theme.ordinal(), theme.ordinal());
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(theme.name(), AppPreferences.getAppTheme(activity));
    }

    @Test
    public void choosingAThemeStoresIt() {
        AppCompatActivity activity = DialogHost.startActivity();
        // Before any choice, the stored theme reads as LIGHT.
        assertEquals(Theme.LIGHT.name(), AppPreferences.getAppTheme(activity));

        choose(activity, Theme.DARK);

        // The next dialog starts on the stored theme.
        AlertDialog dialog = (AlertDialog) show(activity, new ThemeDialogFragment()).getDialog();
        assertEquals(Theme.DARK.ordinal(), dialog.getListView().getCheckedItemPosition());
        // The open dialog is dismissed before choose shows a new one, and choosing LIGHT restores
        // the starting theme.
        dialog.dismiss();
        choose(activity, Theme.LIGHT);
    }
}
