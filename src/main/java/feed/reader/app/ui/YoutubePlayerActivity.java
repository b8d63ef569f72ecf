/*
 * Plays one YouTube video in an embedded player that fills the window, and falls back to an
 * external app or the browser when playback fails. onCreate sets up an optional interstitial ad,
 * reads the video id and then initializes the player view. onInitializationSuccess applies the
 * orientation, fullscreen and style settings and loads the video. onFullscreen and
 * onConfigurationChanged keep fullscreen and screen orientation in step in the automatic modes.
 * Request codes 2000 and 1500 tie the init error dialog and openVideo to onActivityResult, where
 * canPlay is cleared so a second external hand-off does not happen.
 */
package feed.reader.app.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.List;

import feed.reader.app.AppConfig;
import feed.reader.app.enums.OrientationMode;
import feed.reader.app.util.AdLoader;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.VolumeController;

public class YoutubePlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnFullscreenListener,
        YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener {
    /**
     * Read by the switches in onInitializationSuccess, onFullscreen and onConfigurationChanged,
     * which expect it to be non-null, so readIntentExtras must run first.
     */
    private OrientationMode orientationMode;
    private YouTubePlayer.PlayerStyle playerStyle;

    private String videoId;

    private YouTubePlayerView playerView;
    /**
     * Set only after initialization succeeds and null before that, hence the null checks in
     * onConfigurationChanged.
     */
    private YouTubePlayer youTubePlayer;

    // cleared once the video has been handed over to an external player
    private boolean canPlay = true;

    /**
     * Created only when ads are enabled; onDestroy clears its pending callbacks.
     */
    private Handler handler;
    private com.facebook.ads.InterstitialAd facebookInterstitialAd;
    private InterstitialAd admobInterstitialAd;

    private String buildWatchUrl(final String videoId) {
        return "http://www.youtube.com/watch?v=" + videoId;
    }

    private void readIntentExtras() {
        // Null when the starting intent has no video_id extra; the value is passed on unchanged to
        // loadVideo and openVideo.
        videoId = getIntent().getStringExtra("video_id");

        // Neither field is filled from the intent, so each takes this default while it is still
        // null.
        if (playerStyle == null) playerStyle = YouTubePlayer.PlayerStyle.DEFAULT;

        if (orientationMode == null) orientationMode = OrientationMode.AUTO;
    }

    // Player listener methods

    @Override
    public void onLoading() {
    }

    @Override
    public void onLoaded(String loadedVideoId) {
    }

    @Override
    public void onAdStarted() {
    }

    @Override
    public void onVideoEnded() {
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason reason) {
        // fall back to an external player unless the error is a network problem
        if (!canPlay || YouTubePlayer.ErrorReason.NETWORK_ERROR.equals(reason)) return;
        // For example, a playback error other than NETWORK_ERROR before any hand-off opens the
        // video externally. After the user returns from that app, canPlay is false and later
        // errors are ignored.
        openVideo(videoId);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // A recoverable error shows the service's dialog with request code 2000, and
        // onActivityResult then initializes the player again. Other failures only show a toast,
        // and the player stays empty.
        if (result.isUserRecoverableError())
            result.getErrorDialog(this, 2000).show();
        else {
            String errMsg = String.format("There was an error initializing the YouTubePlayer (%s)", result.toString());
            AppUtils.showToast(this, errMsg, true);
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        youTubePlayer = player;
        player.setOnFullscreenListener(this);
        player.setPlayerStateChangeListener(this);

        // The landscape-only and portrait-only modes lock the orientation and start fullscreen
        // with a different control flag value than the automatic modes. Plain AUTO leaves the
        // player inline until a rotation or the user changes it.
        switch (orientationMode) {
            case AUTO_START_WITH_LANDSCAPE:
                player.setFullscreenControlFlags(15);
                player.setFullscreen(true);
                break;

            case AUTO:
                player.setFullscreenControlFlags(15);
                break;

            case ONLY_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                player.setFullscreenControlFlags(10);
                player.setFullscreen(true);
                break;

            case ONLY_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                player.setFullscreenControlFlags(10);
                player.setFullscreen(true);
                break;
        }

        YouTubePlayer.PlayerStyle youtubePlayerStyle = YouTubePlayer.PlayerStyle.DEFAULT;
        // Maps the stored style onto the player's style; DEFAULT and any other value keep the
        // DEFAULT set above.
        switch (playerStyle) {
            case CHROMELESS:
                youtubePlayerStyle = YouTubePlayer.PlayerStyle.CHROMELESS;
                break;

            case MINIMAL:
                youtubePlayerStyle = YouTubePlayer.PlayerStyle.MINIMAL;
                break;
        }

        player.setPlayerStyle(youtubePlayerStyle);

        // The video is loaded only when the player was not restored.
        if (!wasRestored) {
            player.loadVideo(videoId);
        }
    }

    @Override
    public void onFullscreen(boolean isFullScreen) {
        // In the automatic modes, entering fullscreen requests sensor landscape and leaving it
        // requests sensor portrait. The locked modes keep the orientation set at init.
        switch (orientationMode) {
            case AUTO_START_WITH_LANDSCAPE:
            case AUTO:
                if (isFullScreen)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
        }
    }

    public void openVideo(final String videoId) {
        try {
            final Uri watchUri = Uri.parse(buildWatchUrl(videoId));
            // The vnd.youtube scheme targets an installed YouTube app; queryIntentActivities
            // checks whether any activity accepts it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
            List<ResolveInfo> list = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // With no handler, the intent is replaced by the web watch URL and given to
            // AppUtils.openWithPackage with the YouTube app package, then started below.
            if (list.size() == 0) {
                intent = new Intent(Intent.ACTION_VIEW, watchUri);
                AppUtils.openWithPackage(this, intent, "com.google.android.youtube");
            }
            // Request code 1500 marks this hand-off so onActivityResult can clear canPlay when the
            // user comes back.
            startActivityForResult(intent, 1500);
        } catch (Exception ex) {
            try {
                final Uri watchUri = Uri.parse(buildWatchUrl(videoId));
                final Intent intent = new Intent(Intent.ACTION_VIEW, watchUri);
                startActivityForResult(intent, 1500);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onVideoStarted() {
        // Window flags are applied again whenever playback starts, as in onCreate and after volume
        // key presses.
        AppUtils.applyWindowFlags(this);
    }

    // Activity overrides

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // returning from the recoverable initialization error dialog
            case 2000:
                playerView.initialize(AppConfig.getYoutubeApiKey(), this);
                break;

            // returning from the external player
            case 1500:
                // Stops onError from opening the external player a second time.
                canPlay = false;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // The interstitial is shown only if it has already loaded. Ad errors are swallowed, so
            // super.onBackPressed and finishTransition still run.
            if (AppConfig.useFacebookAds()) {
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
    public void onConfigurationChanged(final Configuration newConf) {
        super.onConfigurationChanged(newConf);
        // In the automatic modes, rotating to landscape enters fullscreen and rotating to portrait
        // leaves it, once the player exists. Other orientation values change nothing.
        switch (orientationMode) {
            case AUTO_START_WITH_LANDSCAPE:
            case AUTO:
                if (newConf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (youTubePlayer != null) youTubePlayer.setFullscreen(true);
                } else if (newConf.orientation == Configuration.ORIENTATION_PORTRAIT)
                    if (youTubePlayer != null) youTubePlayer.setFullscreen(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ad setup has its own try, so an ad failure does not stop the player from being created
        // below.
        try {
            if (AppConfig.isAdsEnabled()) {
                handler = new Handler();
                if (AppConfig.useFacebookAds()) {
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
        // Must come before initialize, because the success callback reads videoId, orientationMode
        // and playerStyle.
        readIntentExtras();
        playerView = new YouTubePlayerView(this);
        playerView.initialize(AppConfig.getYoutubeApiKey(), this);
        // The player view is added on top of the window content at full width and height, with a
        // black background.
        addContentView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        playerView.setBackgroundResource(android.R.color.black);
        AppUtils.applyWindowFlags(this);
    }

    @Override
    protected void onDestroy() {
        // Pending callbacks on the handler are dropped and the Facebook interstitial is released
        // before super.onDestroy. Each step ignores its own failure.
        try {
            if (handler != null) handler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {
        }
        try {
            if (facebookInterstitialAd != null) facebookInterstitialAd.destroy();
        } catch (Exception ignored) {
        }
        try {
            super.onDestroy();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Volume keys are handled here and consumed by returning true, so super never sees
            // them. Every other key goes to super unchanged.
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                VolumeController.adjustVolume(this, false, true);
                break;
            }

            case KeyEvent.KEYCODE_VOLUME_UP: {
                VolumeController.adjustVolume(this, true, true);
                break;
            }

            default:
                return super.onKeyDown(keyCode, event);
        }
        AppUtils.applyWindowFlags(this);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Screen settings and status are refreshed on every resume, including the return from an
        // external player.
        AppUtils.refreshScreenSettings(this);
        AppUtils.refreshStatus();
    }
}
