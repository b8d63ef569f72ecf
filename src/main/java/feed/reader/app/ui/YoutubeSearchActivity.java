/*
 * Shows the YouTube search screen with a toolbar, optional interstitial and banner ads, and a menu
 * for choosing the YouTube player mode and opening legal documents. onCreate builds the ads from
 * AppConfig, choosing between Facebook and AdMob separately for the interstitial and the banner,
 * and then installs the toolbar. The ad objects are kept in fields so onPause, onResume and
 * onDestroy can pause, resume and release them. A back press shows a loaded interstitial before
 * leaving.
 */
package feed.reader.app.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import feed.reader.app.AppConfig;
import feed.reader.app.ui.fragments.LegalDocsDialogFragment;
import feed.reader.app.util.AdLoader;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;

import org.fenmero.kenya.R;

public class YoutubeSearchActivity extends CommonActivity {
    /**
     * Created only when interstitial ads are enabled, so onDestroy checks it for null.
     */
    private Handler handler;
    private InterstitialAd admobInterstitialAd;
    private com.facebook.ads.InterstitialAd facebookInterstitialAd;

    /**
     * The AdMob banner, created only when banner ads use AdMob; onPause, onResume and onDestroy
     * forward to it.
     */
    private com.google.android.gms.ads.AdView adView;
    private AdView facebookBanner;
    /**
     * Holds the Facebook banner so onDestroy can empty it; it stays null when the AdMob banner is
     * used.
     */
    private RelativeLayout bannerContainer;

    @Override
    public void onBackPressed() {
        try {
            // A loaded interstitial is shown first and ad errors are ignored; then the normal back
            // handling and exit transition run.
            if (AppConfig.useFacebookInterstitial()) {
                if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded()) facebookInterstitialAd.show();
            } else if (admobInterstitialAd != null && admobInterstitialAd.isLoaded()) admobInterstitialAd.show();
        } catch (Exception ignored) {
        }
        try {
            super.onBackPressed();
        } catch (Exception ignored) {
        }
        AppUtils.finishTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so the window mode is set before any
        // content exists.
        AppUtils.setFullscreen(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_search);

        try {
            // A failure here leaves the screen without an interstitial but lets onCreate go on;
            // the banner block below has its own guard.
            if (AppConfig.isInterstitialAdsEnabled()) {
                handler = new Handler();
                if (AppConfig.useFacebookInterstitial()) {
                    String fbPlacementInterId = "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID";
                    facebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, fbPlacementInterId);
                    AdLoader.loadFacebookInterstitial(this, facebookInterstitialAd, handler, true);
                } else {
                    admobInterstitialAd = new InterstitialAd(this);
                    AdLoader.loadAdmobInterstitial(this, admobInterstitialAd, handler, true);
                }
            }
        } catch (Exception ignored) {
        }

        try {
            if (AppConfig.isBannerAdsEnabled()) {
                if (AppConfig.useFacebookBanner()) {
                    String fbPlacementBannerId = "YOUR_FACEBOOK_BANNER_PLACEMENT_ID";
                    boolean isTablet = AppUtils.isTablet(this);
                    // Tablets get the 90-high Facebook banner, phones the 50-high one.
                    AdSize bannerSize = isTablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50;
                    facebookBanner = new AdView(this, fbPlacementBannerId, bannerSize);
                    facebookBanner.loadAd();
                    bannerContainer = (RelativeLayout) findViewById(R.id.bannerLayoutBottom);
                    // If the layout has no bannerLayoutBottom, the banner is still loaded but
                    // never added to the screen.
                    if (bannerContainer != null) {
                        bannerContainer.addView(facebookBanner);
                    }
                } else {
                    // Unlike the Facebook banner, this one is handed to AdLoader.loadAdmobBanner
                    // without being added to bannerContainer here.
                    adView = new com.google.android.gms.ads.AdView(this);
                    AdLoader.loadAdmobBanner(this, adView);
                }
            }
        } catch (Exception ignored) {
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title is hidden, which leaves the toolbar to the up button and the menu items,
            // such as the search item prepared in onPrepareOptionsMenu.
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Each release has its own guard, so one failing ad does not skip the rest. The
            // Facebook banner is destroyed and removed from its container before super.onDestroy.
            if (adView != null) adView.destroy();
        } catch (Exception ignored) {
        }
        try {
            if (handler != null) handler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {
        }
        try {
            if (facebookBanner != null) {
                facebookBanner.destroy();
                facebookBanner = null;
            }
            if (bannerContainer != null) {
                bannerContainer.removeAllViews();
            }
            if (facebookInterstitialAd != null) facebookInterstitialAd.destroy();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item == null) return false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_player_options: {
                // The stored option must be a numeric string that indexes
                // pref_youtube_player_modes_entries; it becomes the checked item.
                final int selected = Integer.parseInt(AppPreferences.getYouTubePlayerOption(this));
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.youtube_player_options);
                builder.setSingleChoiceItems(getResources().getStringArray(R.array.pref_youtube_player_modes_entries), selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping the item already checked closes the dialog without saving. For
                        // example, with "1" stored, tapping item 2 saves "2" and closes.
                        if (selected == which) {
                            dialog.cancel();
                            return;
                        }
                        AppPreferences.setYouTubePlayerOption(YoutubeSearchActivity.this, String.valueOf(which));
                        dialog.cancel();
                    }
                });
                builder.show();
                return true;
            }

            case R.id.menu_youtube_terms: {
                try {
                    // Shown under the tag legalDocsFragment; any failure to show it is ignored and
                    // the item still counts as handled.
                    LegalDocsDialogFragment.newInstance(false).show(getSupportFragmentManager(), "legalDocsFragment");
                } catch (Exception ignored) {
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        try {
            if (adView != null) adView.pause();
        } catch (Exception ignored) {
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.action_search);
        // Runs each time the menu is prepared, so the search item is set up again on every
        // refresh.
        if (item != null) AppUtils.setupSearchMenuItem(this, item);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (adView != null) adView.resume();
        } catch (Exception ignored) {
        }
    }
}
