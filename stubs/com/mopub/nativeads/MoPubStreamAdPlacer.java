// Stand-in for the MoPub SDK's com.mopub.nativeads.MoPubStreamAdPlacer (ads SDK, not served here):
// ad loads get no fill, so no ad is placed and every position and count is the app's own.
package com.mopub.nativeads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MoPubStreamAdPlacer {
    private final List<MoPubAdRenderer> adRenderers = new ArrayList<>();
    private MoPubNativeAdLoadedListener adLoadedListener;
    private int itemCount;

    public MoPubStreamAdPlacer(Activity activity) {
    }

    public void registerAdRenderer(MoPubAdRenderer adRenderer) {
        adRenderers.add(adRenderer);
    }

    public void setAdLoadedListener(MoPubNativeAdLoadedListener listener) {
        adLoadedListener = listener;
    }

    public void loadAds(String adUnitId, RequestParameters requestParameters) {
        // No fill: no ad is loaded, so the listener's onAdLoaded is never called.
    }

    public void destroy() {
        adRenderers.clear();
        adLoadedListener = null;
    }

    public void setItemCount(int originalCount) {
        itemCount = originalCount;
    }

    public void placeAdsInRange(int startPosition, int endPosition) {
    }

    public boolean isAd(int position) {
        return false;
    }

    /**
     * Always the count it was given, since no ad is placed; the SDK adds the ads it placed.
     */
    public int getAdjustedCount(int originalCount) {
        return originalCount;
    }

    public int getOriginalPosition(int position) {
        return position;
    }

    public int getAdjustedPosition(int originalPosition) {
        return originalPosition;
    }

    public View getAdView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
