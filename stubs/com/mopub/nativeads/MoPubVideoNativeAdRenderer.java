// Stand-in for the MoPub SDK's com.mopub.nativeads.MoPubVideoNativeAdRenderer (ads SDK, not served
// here): keeps its binder; no ad is ever rendered.
package com.mopub.nativeads;

/**
 * Only keeps its binder; the SDK's renderer builds and fills video ad views from it.
 */
public class MoPubVideoNativeAdRenderer implements MoPubAdRenderer {
    private final MediaViewBinder mediaViewBinder;

    public MoPubVideoNativeAdRenderer(MediaViewBinder mediaViewBinder) {
        this.mediaViewBinder = mediaViewBinder;
    }
}
