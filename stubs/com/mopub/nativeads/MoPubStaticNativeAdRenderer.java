// Stand-in for the MoPub SDK's com.mopub.nativeads.MoPubStaticNativeAdRenderer (ads SDK, not served
// here): keeps its binder; no ad is ever rendered.
package com.mopub.nativeads;

/**
 * Only keeps its binder; the SDK's renderer inflates ad views from it and fills them.
 */
public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {
    private final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
