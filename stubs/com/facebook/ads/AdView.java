// Stand-in for Facebook Audience Network's com.facebook.ads.AdView (ads SDK, not served here): a
// banner view whose load gets no fill, so it stays empty.
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    private final String placementId;
    private final AdSize adSize;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    @Override
    public void loadAd() {
        // No fill: nothing is shown.
    }

    @Override
    public void destroy() {
        removeAllViews();
    }
}
