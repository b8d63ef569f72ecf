// Stand-in for the MoPub Facebook adapter's com.mopub.nativeads.FacebookAdRenderer (ads SDK, not
// served here): keeps its binder; no ad is ever rendered.
package com.mopub.nativeads;

public class FacebookAdRenderer implements MoPubAdRenderer {
    private final ViewBinder viewBinder;

    public FacebookAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
