// Stand-in for the MoPub SDK's com.mopub.common.privacy.ConsentStatusChangeListener (ads SDK, not served here).
package com.mopub.common.privacy;

public interface ConsentStatusChangeListener {
    void onConsentStateChange(ConsentStatus oldConsentStatus, ConsentStatus newConsentStatus,
                              boolean canCollectPersonalInformation);
}
