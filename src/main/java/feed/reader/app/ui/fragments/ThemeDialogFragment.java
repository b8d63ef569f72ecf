/*
 * Single-choice dialog listing the Theme values, with the stored theme preselected. Picking one
 * stores it and closes the dialog; cancel keeps the stored theme.
 */
package feed.reader.app.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import feed.reader.app.common.Theme;
import feed.reader.app.util.AppPreferences;
import org.fenmero.kenya.R;

/**
 * Lets the user choose one of the app Themes; the choice is stored in theme_app, whose listeners
 * (MainActivity) apply it.
 */
public class ThemeDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Theme[] themes = Theme.values();
        // Names are matched to Theme.values() by index, so theme_names must list the same themes
        // in declaration order.
        String[] names = getResources().getStringArray(R.array.theme_names);
        // Stays 0, the first theme, when the stored name matches none of the themes.
        int checked = 0;
        String current = AppPreferences.getAppTheme(requireActivity());
        for (int i = 0; i < themes.length; i++) {
            if (themes[i].name().equals(current)) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.choose_theme)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the preference is written here; applying the new theme is left to
                        // whatever listens to it.
                        AppPreferences.setAppTheme(requireActivity(), themes[which]);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
