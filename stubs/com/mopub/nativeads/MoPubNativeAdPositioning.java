// Stand-in for the MoPub SDK's com.mopub.nativeads.MoPubNativeAdPositioning (ads SDK, not served
// here): server positioning, which here never places an ad.
package com.mopub.nativeads;

public class MoPubNativeAdPositioning {
    public static class MoPubServerPositioning {
        public MoPubServerPositioning() {
        }
    }
}
