/*
 * Loads and auto-shows full-screen ads from two networks, and places a bottom banner in the
 * activity. Each interstitial loader attaches a listener and then asks the matching IfDue method
 * whether to request an ad. That method consults isAdDue, which compares the last-shown time in
 * AppPreferences with the configured interval. The listeners write that timestamp when an ad is
 * shown. On a load failure they schedule a retry through the caller's Handler. When a load
 * succeeds, the ad is shown at once unless the caller suppresses auto-show or the app is not in
 * the foreground.
 */
package feed.reader.app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import feed.reader.app.AppConfig;
import feed.reader.app.MyApplication;

import org.fenmero.kenya.R;

public class AdLoader {

    /**
     * The listener captures activity, handler and interstitialAd, so retries and auto-show act on
     * the same ad object that the caller passed in.
     */
    public static void loadFacebookInterstitial(Activity activity, InterstitialAd interstitialAd, Handler handler, boolean suppressAutoShow) {
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                try {
                    // This timestamp starts the interval that isAdDue enforces, so no further
                    // request is made until enough minutes have passed.
                    AppPreferences.setInterstitialAdLastShown(activity, System.currentTimeMillis());
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError error) {
                try {
                    // Clearing every pending callback and message on this handler means repeated
                    // errors leave one queued retry instead of a growing pile.
                    handler.removeCallbacksAndMessages(null);
                    // The retry after 30 seconds goes through the interval check again, rather
                    // than loading unconditionally.
                    handler.postDelayed(() -> loadFacebookIfDue(activity, interstitialAd), 30000);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (!suppressAutoShow) {
                    try {
                        // Showing is skipped when the app is in the background; the loaded ad
                        // stays cached, and loadFacebookIfDue will not request another while it is
                        // loaded.
                        if (MyApplication.getInstance().isInForeground() && interstitialAd.isAdLoaded())
                            interstitialAd.show();
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        };
        interstitialAd.setAdListener(interstitialAdListener);
        loadFacebookIfDue(activity, interstitialAd);
    }

    /**
     * The ad unit id must be set before the first loadAd call, which is why it comes before
     * loadAdmobIfDue at the end.
     */
    public static void loadAdmobInterstitial(Activity activity, com.google.android.gms.ads.InterstitialAd interstitialAd, Handler handler, boolean suppressAutoShow) {
        interstitialAd.setAdUnitId(AppConfig.getInterstitialAdUnitId());
        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                try {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> loadAdmobIfDue(activity, interstitialAd), 30000);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdOpened() {
                try {
                    // The interval is only recorded while AdMob is enabled. When disabled,
                    // loadAdmobIfDue ignores the interval anyway.
                    if (AppConfig.isAdmobEnabled())
                        AppPreferences.setInterstitialAdLastShown(activity, System.currentTimeMillis());
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onAdLoaded() {
                if (!suppressAutoShow) {
                    try {
                        if (MyApplication.getInstance().isInForeground() && interstitialAd.isLoaded())
                            interstitialAd.show();
                    } catch (Exception ignored) {
                    }
                }
            }
        };
        interstitialAd.setAdListener(adListener);
        loadAdmobIfDue(activity, interstitialAd);
    }

    /**
     * The banner sits in a new FrameLayout that is pinned to the bottom of the bannerLayoutBottom
     * view.
     */
    public static void loadAdmobBanner(Activity activity, AdView adView) {
        ViewGroup container = new FrameLayout(activity);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The container stays hidden until the first listener callback. Both success and failure
        // reveal it, so it only waits for the first answer.
        container.setVisibility(View.GONE);
        ((RelativeLayout) activity.findViewById(R.id.bannerLayoutBottom)).addView(container);
        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                try {
                    container.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onAdLoaded() {
                try {
                    container.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
            }
        };
        adView.setAdUnitId(AppConfig.getBannerAdUnitId());
        // Tablets get the fixed BANNER size, and other devices get SMART_BANNER, which adapts to
        // the screen width.
        adView.setAdSize(AppUtils.isTablet(activity) ? AdSize.BANNER : AdSize.SMART_BANNER);
        adView.setAdListener(adListener);
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    private static boolean isAdDue(Context ctx) {
        boolean adDue = false;
        try {
            long mInterstitialAdLastShown = AppPreferences.getInterstitialAdLastShown(ctx);
            // Elapsed time is truncated to whole minutes, and the absolute value keeps a clock
            // that moved backwards from giving a negative gap. For example, a gap of 125,000 ms
            // gives 2, which is not due when the interval is 3.
            int mins = (int) (Math.abs(System.currentTimeMillis() - mInterstitialAdLastShown) / DateUtils.MINUTE_IN_MILLIS);
            // A stored value of 0 means no ad has been shown yet, so the first ad is due
            // immediately.
            if (mins >= AppConfig.getInterstitialIntervalMinutes() || mInterstitialAdLastShown == 0) {
                adDue = true;
            }
        } catch (Exception ignored) {
        }
        // If reading preferences or config throws, the result stays false and no request is made.
        return adDue;
    }

    private static void loadFacebookIfDue(Context ctx, InterstitialAd interstitialAd) {
        if (isAdDue(ctx)) {
            if (interstitialAd != null) {
                // A new request is made only when interstitialAd.isAdLoaded() is false.
                if (!interstitialAd.isAdLoaded()) {
                    interstitialAd.loadAd();
                }
            }
        }
    }

    /**
     * Requests only when no load is in flight and no ad is cached, so overlapping calls from
     * retries and callers do not stack requests.
     */
    private static void loadAdmobIfDue(Context ctx, com.google.android.gms.ads.InterstitialAd interstitialAd) {
        try {
            if (AppConfig.isAdmobEnabled()) {
                if (isAdDue(ctx) && interstitialAd != null) {
                    if (!interstitialAd.isLoading()) {
                        if (!interstitialAd.isLoaded()) {
                            // A load is requested only when both isLoading() and isLoaded() are false.
                            interstitialAd.loadAd(new AdRequest.Builder().build());
                        }
                    }
                }
            } else {
                // In this branch the interval is not consulted at all, and only the loading and
                // loaded guards apply.
                if (interstitialAd != null) {
                    if (!interstitialAd.isLoading()) {
                        if (!interstitialAd.isLoaded()) {
                            interstitialAd.loadAd(new AdRequest.Builder().build());
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }
}
