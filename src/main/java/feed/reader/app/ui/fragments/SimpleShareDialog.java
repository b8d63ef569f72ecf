package feed.reader.app.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import feed.reader.app.adapters.ShareTargetAdapter;
import feed.reader.app.enums.ShareTarget;
import feed.reader.app.util.AppUtils;
import org.fenmero.kenya.R;

/**
 * Share picker that sends the app name as the subject and the "shareBody" argument as the text,
 * without building any link.
 */
public class SimpleShareDialog extends DialogFragment {
    String body;
    String subject;

    public static SimpleShareDialog newInstance(Bundle bundle) {
        SimpleShareDialog fragment = new SimpleShareDialog();
        fragment.g(bundle);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // The subject is always the app name; no subject is read from the arguments.
        this.subject = a(R.string.app_name);
        if (j() != null) {
            this.body = j().getString("shareBody");
        }
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        final GridView shareGrid = new GridView(n());
        shareGrid.setLayoutParams(new AbsListView.LayoutParams(-1, -1));
        shareGrid.setHorizontalSpacing(AppUtils.dpToPx(n(), 16.0f));
        shareGrid.setVerticalSpacing(AppUtils.dpToPx(n(), 16.0f));
        shareGrid.setColumnWidth(AppUtils.dpToPx(n(), 42.0f));
        int padding = AppUtils.dpToPx(n(), 22.0f);
        shareGrid.setPadding(padding, padding, padding, padding);
        shareGrid.setClipToPadding(false);
        shareGrid.setSelector(android.R.color.transparent);
        shareGrid.setGravity(17);
        // -1 lets the grid fit as many 42dp columns as the width allows.
        shareGrid.setNumColumns(-1);
        if (AppUtils.hasJellyBeanMr1()) {
            // Forces left-to-right layout from Jelly Bean MR1 on, so icon positions match the enum
            // order even in right-to-left locales.
            shareGrid.setLayoutDirection(0);
        }
        shareGrid.setAdapter(new ShareTargetAdapter(n()));
        shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The grid position indexes straight into ShareTarget.values(), so the adapter
                // must list the targets in that same enum order.
                ShareTarget shareTarget = ShareTarget.values()[i];
                Bundle shareBundle = AppUtils.buildShareBundle(SimpleShareDialog.this.subject, SimpleShareDialog.this.body, "", "", "");
                if (shareTarget.name().equalsIgnoreCase(ShareTarget.ANDROID.name())) {
                    AppUtils.shareViaSystem(SimpleShareDialog.this.n(), shareBundle);
                } else {
                    AppUtils.shareToApp(SimpleShareDialog.this.n(), shareBundle, shareTarget.getPackageName());
                }
                SimpleShareDialog.this.b().dismiss();
            }
        });
        shareGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                AppUtils.showToast(SimpleShareDialog.this.n(), SimpleShareDialog.this.a(ShareTarget.values()[i].getNameResId()), false);
                // Returns false so the long press is not marked as consumed.
                return false;
            }
        });
        if (n() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(n());
            builder.b(shareGrid);
            builder.a(String.format("%s: %s", new Object[]{a(R.string.share), this.subject}));
            return builder.b();
        }
        return super.c(savedInstanceState);
    }
}
