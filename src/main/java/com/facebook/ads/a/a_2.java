package com.facebook.ads.a;

import android.view.View;

import com.facebook.ads.AdError;
import com.facebook.ads.internal.adapters.BannerAdapter;

/**
 * Every callback takes the BannerAdapter instance first; overloads of a differ only by trailing argument.
 */
public interface a_2
{

    void a(final BannerAdapter data);


    void a(final BannerAdapter data, final View view);

    void a(final BannerAdapter data, final AdError error);

    void b(final BannerAdapter data);

    void c(final BannerAdapter data);

    void d(final BannerAdapter data);
}
