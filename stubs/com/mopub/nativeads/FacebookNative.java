// Stand-in for the MoPub Facebook adapter's com.mopub.nativeads.FacebookNative (ads SDK, not served
// here): keeps the video switch; no ad is ever loaded.
package com.mopub.nativeads;

public class FacebookNative {
    private static boolean videoEnabled;

    public static void setVideoEnabled(boolean videoEnabled) {
        FacebookNative.videoEnabled = videoEnabled;
    }
}
