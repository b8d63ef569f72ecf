// Stand-in for the MoPub SDK's com.mopub.mobileads.MoPubErrorCode (ads SDK, not served here).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL, INTERNAL_ERROR
}
