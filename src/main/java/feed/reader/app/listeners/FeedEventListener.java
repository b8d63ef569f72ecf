package feed.reader.app.listeners;

import feed.reader.app.models.Article;
import feed.reader.app.models.Feed;

/**
 * Callback for changes to feeds and articles.
 */
public interface FeedEventListener {
    void onFeedChanged(Feed feed);

    void onFeedDeleted(Feed feed);

    void onArticleChanged(Article article);
}
