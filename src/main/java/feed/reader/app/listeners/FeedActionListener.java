package feed.reader.app.listeners;

import feed.reader.app.models.Feed;

/**
 * Callback fired when a feed is added or removed.
 */
public interface FeedActionListener {

    void onFeedAdded(Feed feed);

    void onFeedRemoved(Feed feed);
}
