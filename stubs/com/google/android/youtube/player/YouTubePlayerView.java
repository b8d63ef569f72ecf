// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayerView
// (the API talks to the YouTube host app, not available here): initialising always succeeds, reported
// later through onInitializationSuccess with a StandInYouTubePlayer (the same one for this view).
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private final StandInYouTubePlayer player = new StandInYouTubePlayer();

    public YouTubePlayerView(Context context) {
        super(context);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        // developerKey goes unchecked here, unlike the real API.
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onInitializationSuccess(YouTubePlayerView.this, player, false));
    }
}
