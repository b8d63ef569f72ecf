package feed.reader.app.listeners;

import feed.reader.app.models.Story;

/**
 * Callbacks of the explore YouTube list: a channel or playlist tapped, added, or its context menu
 * opened.
 */
public interface ItemActionListener {

    void onYouTubeTypeClicked(Story story);

    void onYouTubeTypeAdded(Story story);

    void onYoutubeContextMenuCreated(Story story);
}
