package feed.reader.app.listeners;

import feed.reader.app.models.Feed;

/**
 * Callbacks of a feed preview row: tapped, or its context menu opened.
 */
public interface FeedActionListener {

    void onPreviewItemClicked(Feed feed);

    void onPreviewItemContextMenuCreated(Feed feed);
}
