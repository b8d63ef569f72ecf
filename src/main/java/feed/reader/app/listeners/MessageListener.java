package feed.reader.app.listeners;

/**
 * Callbacks of a video row: tapped, or its context menu opened.
 */
public interface MessageListener {

    void onVideoClicked(String videoId);

    void onVideoContextMenuCreated(String videoId, String title, String thumbnailUrl);

}
