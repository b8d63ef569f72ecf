package feed.reader.app.listeners;

import feed.reader.app.models.Story;

/**
 * Callback for open, star and share actions on a story.
 */
public interface ItemActionListener {

    void onItemOpened(Story story);

    void onItemStarred(Story story);

    void onItemShared(Story story);
}
