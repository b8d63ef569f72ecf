/*
 * Shares one text body to a target picked from the share-target grid, using the app name as the
 * subject. Unlike ShareDialog it builds no links, and Facebook gets the same bundle and package
 * route as any other app. The dialog closes right after a target is chosen.
 */
package feed.reader.app.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import feed.reader.app.adapters.ShareTargetAdapter;
import feed.reader.app.enums.ShareTarget;
import feed.reader.app.util.AppUtils;
import org.fenmero.kenya.R;

public class SimpleShareDialog extends DialogFragment {
    /**
     * Read from "shareBody" without a default, so it is null when that key is absent.
     */
    String body;
    String subject;

    public static SimpleShareDialog newInstance(Bundle bundle) {
        SimpleShareDialog fragment = new SimpleShareDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subject is always the app name; no subject is read from the arguments.
        this.subject = getString(R.string.app_name);
        if (getArguments() != null) {
            this.body = getArguments().getString("shareBody");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final GridView shareGrid = new GridView(getActivity());
        shareGrid.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        shareGrid.setHorizontalSpacing(0);
        // Columns are 58dp wide with 16dp between rows and 22dp padding all round.
        // setClipToPadding(false) lets items draw into that padding when the grid scrolls.
        shareGrid.setVerticalSpacing(AppUtils.dpToPx(getActivity(), 16.0f));
        shareGrid.setColumnWidth(AppUtils.dpToPx(getActivity(), 58.0f));
        int padding = AppUtils.dpToPx(getActivity(), 22.0f);
        shareGrid.setPadding(padding, padding, padding, padding);
        shareGrid.setClipToPadding(false);
        shareGrid.setSelector(android.R.color.transparent);
        shareGrid.setGravity(Gravity.CENTER);
        // AUTO_FIT lets the grid fit as many 58dp columns as the width allows.
        shareGrid.setNumColumns(GridView.AUTO_FIT);
        if (AppUtils.hasJellyBeanMr1()) {
            // Forces left-to-right so the target order stays the same in right-to-left locales.
            shareGrid.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        shareGrid.setAdapter(new ShareTargetAdapter(getActivity()));
        shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // As in ShareDialog, the grid position is used as the ShareTarget ordinal.
                ShareTarget shareTarget = ShareTarget.values()[position];
                Bundle shareBundle = AppUtils.buildShareBundle(SimpleShareDialog.this.subject, SimpleShareDialog.this.body, "", "", "");
                // The ANDROID target opens the system share flow; every other target is sent to
                // its own package name.
                if (shareTarget.name().equalsIgnoreCase(ShareTarget.ANDROID.name())) {
                    AppUtils.shareViaSystem(SimpleShareDialog.this.getActivity(), shareBundle);
                } else {
                    AppUtils.shareToApp(SimpleShareDialog.this.getActivity(), shareBundle, shareTarget.getPackageName());
                }
                SimpleShareDialog.this.getDialog().dismiss();
            }
        });
        shareGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The long press shows the target's name as a toast, which helps identify
                // icon-only cells.
                AppUtils.showToast(SimpleShareDialog.this.getActivity(), SimpleShareDialog.this.getString(ShareTarget.values()[i].getNameResId()), false);
                // Returns true so the long press is consumed and no click follows on release.
                return true;
            }
        });
        // When no activity is attached, the default Dialog is returned instead of the grid.
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(shareGrid);
            builder.setTitle(String.format("%s: %s", getString(R.string.share), this.subject));
            return builder.create();
        }
        return super.onCreateDialog(savedInstanceState);
    }
}
