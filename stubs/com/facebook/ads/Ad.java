// Stand-in for Facebook Audience Network's com.facebook.ads.Ad (ads SDK, not served here): the ad
// passed to listener callbacks.
package com.facebook.ads;

public interface Ad {
    void loadAd();

    void destroy();
}
