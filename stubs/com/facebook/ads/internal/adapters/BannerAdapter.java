// Stand-in for Facebook Audience Network's internal com.facebook.ads.internal.adapters.BannerAdapter
// (ads SDK, not served here): only the type, named by com.facebook.ads.a.a_2.
package com.facebook.ads.internal.adapters;

public abstract class BannerAdapter {
}
