// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubeIntents
// (the API talks to the YouTube host app, not available here): builds ACTION_VIEW intents for the
// YouTube web URLs of a video, a channel or a playlist.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {
    private YouTubeIntents() {
    }

    public static Intent createPlayVideoIntent(Context context, String videoId) {
        return viewIntent("https://www.youtube.com/watch?v=" + videoId);
    }

    public static Intent createChannelIntent(Context context, String channelId) {
        return viewIntent("https://www.youtube.com/channel/" + channelId);
    }

    public static Intent createOpenPlaylistIntent(Context context, String playlistId) {
        return viewIntent("https://www.youtube.com/playlist?list=" + playlistId);
    }

    private static Intent viewIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
