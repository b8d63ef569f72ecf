package feed.reader.app.models;

/**
 * Mutable holder for a feed's counts, title and flags. Both flags default to false unless the
 * three-argument constructor sets them.
 */
public class FeedOptions {

    private int totalCount;
    private int unreadCount;
    private String title;
    private boolean autoUpdate = false;
    private boolean notify = false;

    public FeedOptions() {
    }

    public FeedOptions(String title) {
        this.title = title;
    }

    public FeedOptions(String title, boolean autoUpdate, boolean notify) {
        this.title = title;
        this.autoUpdate = autoUpdate;
        this.notify = notify;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public String getTitle() {
        return title;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public boolean isNotify() {
        return notify;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
