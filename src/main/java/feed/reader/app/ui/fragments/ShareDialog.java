/*
 * Offers a grid of share targets for one item and sends its subject and body to the target the
 * user picks. onCreate copies the share fields from the arguments, and onCreateDialog strips HTML
 * from the subject for the title. When AppConfig enables dynamic links, a tap first asks Firebase
 * Dynamic Links for a short link built from the arguments. If that fails, resolveShareLink tries
 * AppUtils.shortenLink on a worker thread and shares on the UI thread. Otherwise the body is
 * shared directly, with Facebook receiving the raw arguments bundle.
 */
package feed.reader.app.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

import feed.reader.app.AppConfig;
import feed.reader.app.adapters.ShareTargetAdapter;
import feed.reader.app.enums.ShareTarget;
import feed.reader.app.util.AppUtils;
import org.fenmero.kenya.R;

public class ShareDialog extends DialogFragment {
    /**
     * The text that is shared; it is overwritten by a short link when one is obtained, or extended
     * with the "share via" text on the direct path.
     */
    String body;
    String image;
    String subject;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        GridView shareGrid = new GridView(getActivity());
        shareGrid.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        shareGrid.setHorizontalSpacing(0);
        shareGrid.setVerticalSpacing(AppUtils.dpToPx(getActivity(), 16.0f));
        shareGrid.setColumnWidth(AppUtils.dpToPx(getActivity(), 58.0f));
        int padding = AppUtils.dpToPx(getActivity(), 22.0f);
        shareGrid.setPadding(padding, padding, padding, padding);
        shareGrid.setClipToPadding(false);
        shareGrid.setSelector(android.R.color.transparent);
        shareGrid.setGravity(Gravity.CENTER);
        shareGrid.setNumColumns(GridView.AUTO_FIT);
        if (AppUtils.hasJellyBeanMr1()) {
            shareGrid.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        shareGrid.setAdapter(new ShareTargetAdapter(getActivity()));
        shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long id) {
                // The grid position is used as the ShareTarget ordinal, so the adapter must list
                // targets in enum declaration order.
                final ShareTarget shareTarget = ShareTarget.values()[position];
                if (AppConfig.isDynamicLinksEnabled()) {
                    ShareDialog.this.shareViaFirebase(ShareDialog.this.getActivity(), shareTarget);
                } else if (shareTarget.name().equalsIgnoreCase(ShareTarget.FACEBOOK.name())) {
                    AppUtils.shareToFacebook(ShareDialog.this.getActivity(), ShareDialog.this.getArguments(), shareTarget.getPackageName());
                } else {
                    // share_via is formatted with the current body and AppConfig's share-via text,
                    // and the result replaces body in place before the bundle is built.
                    ShareDialog.this.body = ShareDialog.this.getString(R.string.share_via, ShareDialog.this.body, AppConfig.getShareViaText());
                    Bundle shareBundle = AppUtils.buildShareBundle(ShareDialog.this.subject, ShareDialog.this.body, "", "", "");
                    if (shareTarget.name().equalsIgnoreCase(ShareTarget.ANDROID.name())) {
                        AppUtils.shareViaSystem(ShareDialog.this.getActivity(), shareBundle);
                    } else {
                        AppUtils.shareToApp(ShareDialog.this.getActivity(), shareBundle, shareTarget.getPackageName());
                    }
                }
                // Dismissal happens right after the tap; on the Firebase path the share itself
                // happens later, in the completion callback.
                ShareDialog.this.getDialog().dismiss();
            }
        });
        shareGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                AppUtils.showToast(ShareDialog.this.getActivity(), ShareDialog.this.getString(ShareTarget.values()[i].getNameResId()), false);
                return true;
            }
        });
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            try {
                // Converts an HTML subject to plain text, e.g. "A &amp; <b>B</b>" becomes "A & B";
                // if parsing throws, the subject is kept unchanged.
                this.subject = Jsoup.parse(this.subject, "", Parser.htmlParser()).text();
            } catch (Exception e) {
            }
            builder.setView(shareGrid);
            // The title reads as the localized "share" word, a colon, then the plain-text subject.
            builder.setTitle(String.format("%s: %s", getString(R.string.share), this.subject));
            return builder.create();
        }
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Builds the long link from the arguments and requests a short dynamic link. Passing the
     * activity to addOnCompleteListener scopes the callback to that activity, so the listener is
     * removed once it stops.
     */
    private void shareViaFirebase(final Activity activity, final ShareTarget shareTarget) {
        Uri shareUri = AppUtils.buildShareLink(getArguments());
        FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(shareUri).buildShortDynamicLink().addOnCompleteListener(activity, new OnCompleteListener<ShortDynamicLink>() {
            @Override
            public void onComplete(Task<ShortDynamicLink> task) {
                if (task.isSuccessful()) {
                    // An empty short link leaves body as it was; otherwise the short link becomes
                    // the whole shared body.
                    String link = task.getResult().getShortLink().toString();
                    task.getResult().getPreviewLink().toString();
                    if (!TextUtils.isEmpty(link)) {
                        ShareDialog.this.body = link;
                    }
                    Bundle shareBundle = AppUtils.buildShareBundle(ShareDialog.this.subject, ShareDialog.this.body, "", "", "");
                    if (shareTarget.name().equalsIgnoreCase(ShareTarget.FACEBOOK.name())) {
                        AppUtils.shareToFacebook(activity, shareBundle, shareTarget.getPackageName());
                    } else if (shareTarget.name().equalsIgnoreCase(ShareTarget.ANDROID.name())) {
                        AppUtils.shareViaSystem(activity, shareBundle);
                    } else {
                        AppUtils.shareToApp(activity, shareBundle, shareTarget.getPackageName());
                    }
                    return;
                }
                // On failure the long link becomes the body, which resolveShareLink then tries to
                // shorten by another route.
                ShareDialog.this.body = shareUri.toString();
                ShareDialog.this.resolveShareLink(activity, shareTarget);
            }
        });
    }

    // Fallback when no dynamic link was built: use the shortened link's "id" if one comes back
    private void resolveShareLink(final Activity activity, final ShareTarget shareTarget) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // shortenLink runs on this worker thread. A missing "id" makes optString
                        // return "", so body stays the long link.
                        JSONObject shareInfo = AppUtils.shortenLink(ShareDialog.this.body);
                        if (shareInfo != null) {
                            String link = shareInfo.optString("id").trim();
                            if (!TextUtils.isEmpty(link)) {
                                ShareDialog.this.body = link;
                            }
                        }
                        // Sharing is posted back to the UI thread, picking the same three routes
                        // as the Firebase success branch.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Bundle shareBundle = AppUtils.buildShareBundle(ShareDialog.this.subject, ShareDialog.this.body, "", "", "");
                                    if (shareTarget.name().equalsIgnoreCase(ShareTarget.FACEBOOK.name())) {
                                        AppUtils.shareToFacebook(activity, shareBundle, shareTarget.getPackageName());
                                    } else if (shareTarget.name().equalsIgnoreCase(ShareTarget.ANDROID.name())) {
                                        AppUtils.shareViaSystem(activity, shareBundle);
                                    } else {
                                        AppUtils.shareToApp(activity, shareBundle, shareTarget.getPackageName());
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            }).start();
        } catch (Exception e) {
        }
    }

    /**
     * The same bundle supplies the share fields in onCreate and is reused by buildShareLink and
     * shareToFacebook.
     */
    public static ShareDialog newInstance(Bundle bundle) {
        ShareDialog fragment = new ShareDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Missing keys default to "", so the fields are never null after onCreate when
            // arguments exist.
            this.subject = getArguments().getString("shareSubject", "");
            this.body = getArguments().getString("shareBody", "");
            this.image = getArguments().getString("shareImage", "");
        }
    }
}
