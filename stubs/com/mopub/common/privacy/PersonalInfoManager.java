// Stand-in for the MoPub SDK's com.mopub.common.privacy.PersonalInfoManager (ads SDK, not served
// here): no consent is needed, so no consent dialog is ever shown; loading one reports a failure.
package com.mopub.common.privacy;

import android.os.Handler;
import android.os.Looper;

import com.mopub.mobileads.MoPubErrorCode;

public class PersonalInfoManager {

    public void subscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
        // The consent status never changes here, so the listener is never called.
    }

    public boolean shouldShowConsentDialog() {
        return false;
    }

    public void loadConsentDialog(final ConsentDialogListener consentDialogListener) {
        if (consentDialogListener != null) {
            new Handler(Looper.getMainLooper()).post(
                    () -> consentDialogListener.onConsentDialogLoadFailed(MoPubErrorCode.INTERNAL_ERROR));
        }
    }

    public boolean showConsentDialog() {
        return false;
    }
}
