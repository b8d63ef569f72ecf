/*
 * Dialog showing the YouTube terms and privacy text, with clickable links. Its argument decides
 * whether back or an outside tap can dismiss it. Accept stores the acceptance and then toggles the
 * refresh preference so listeners reload; decline or dismissal leaves the preferences unchanged.
 */
package feed.reader.app.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import feed.reader.app.util.AppPreferences;
import org.fenmero.kenya.R;

/**
 * The YouTube terms of service and privacy notice. Accepting stores youtube_terms_and_privacy
 * and toggles global_refresh so that the lists load; declining leaves it as it was.
 */
public class LegalDocsDialogFragment extends DialogFragment {

    /**
     * Keeps the cancelable flag in the arguments, so it survives recreation of the fragment.
     */
    public static LegalDocsDialogFragment newInstance(boolean cancelable) {
        LegalDocsDialogFragment fragment = new LegalDocsDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("cancelable", cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set on the DialogFragment, which applies its own flag to the dialog. Missing arguments
        // make the dialog not cancelable.
        setCancelable(getArguments() != null && getArguments().getBoolean("cancelable"));
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.youtube_terms_title)
                .setMessage(HtmlCompat.fromHtml(getString(R.string.youtube_terms_message), HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Acceptance is written before the toggle, so anything reacting to the
                        // toggle already sees the terms accepted.
                        AppPreferences.setAcceptYoutubeTerms(requireActivity(), true);
                        AppPreferences.toggleRefreshAll(requireActivity());
                    }
                })
                .setNegativeButton(R.string.decline, null)
                .create();
        // The message TextView only exists once the dialog is shown, so the link movement method
        // is attached here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView message = (TextView) ((AlertDialog) dialogInterface).findViewById(android.R.id.message);
                if (message != null) {
                    message.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });
        return dialog;
    }
}
