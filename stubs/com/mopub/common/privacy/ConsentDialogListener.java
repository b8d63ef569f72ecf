// Stand-in for the MoPub SDK's com.mopub.common.privacy.ConsentDialogListener (ads SDK, not served here).
package com.mopub.common.privacy;

import com.mopub.mobileads.MoPubErrorCode;

public interface ConsentDialogListener {
    void onConsentDialogLoaded();

    void onConsentDialogLoadFailed(MoPubErrorCode moPubErrorCode);
}
