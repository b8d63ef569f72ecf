// Stand-in for the MoPub SDK's com.mopub.common.privacy.ConsentStatus (ads SDK, not served here).
package com.mopub.common.privacy;

public enum ConsentStatus {
    EXPLICIT_YES, EXPLICIT_NO, UNKNOWN
}
