// Part of the stand-in for the YouTube Android Player API (the API talks to the YouTube host app,
// not available here): the player handed over on initialisation. It plays nothing; it keeps the
// video it was told to cue or load, its style, control flags and fullscreen state, and reports a
// fullscreen change to its OnFullscreenListener, as the real player does.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

public class StandInYouTubePlayer implements YouTubePlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnFullscreenListener fullscreenListener;
    private PlayerStateChangeListener playerStateChangeListener;
    private PlayerStyle playerStyle = PlayerStyle.DEFAULT;
    private int fullscreenControlFlags;
    private boolean fullscreen;
    private String videoId;

    StandInYouTubePlayer() {
    }

    @Override
    public void setOnFullscreenListener(OnFullscreenListener listener) {
        fullscreenListener = listener;
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        playerStateChangeListener = listener;
    }

    @Override
    public void setPlayerStyle(PlayerStyle style) {
        playerStyle = style;
    }

    @Override
    public void setFullscreenControlFlags(int controlFlags) {
        fullscreenControlFlags = controlFlags;
    }

    @Override
    public void setFullscreen(final boolean fullscreen) {
        if (this.fullscreen == fullscreen) return;
        this.fullscreen = fullscreen;
        handler.post(() -> {
            if (fullscreenListener != null) fullscreenListener.onFullscreen(fullscreen);
        });
    }

    /**
     * Cueing or loading never calls the state listener here; the real player reports onLoading and
     * onLoaded.
     */
    @Override
    public void cueVideo(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public void loadVideo(String videoId) {
        this.videoId = videoId;
    }

    /** The video last cued or loaded (stand-in only). */
    public String getVideoId() {
        return videoId;
    }

    /** Whether the player is in fullscreen (stand-in only). */
    public boolean isFullscreen() {
        return fullscreen;
    }
}
