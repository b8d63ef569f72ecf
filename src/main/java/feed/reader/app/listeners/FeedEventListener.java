package feed.reader.app.listeners;

import feed.reader.app.models.Article;
import feed.reader.app.models.Feed;

/**
 * Callbacks of the explore feed list: a feed tapped, its context menu opened, or a feed added.
 */
public interface FeedEventListener {
    void onFeedClicked(Feed feed);

    void onExploreFeedContextMenuCreated(Feed feed);

    void onFeedAdded(Article article);
}
