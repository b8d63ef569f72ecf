/*
 * The constructors fill only the title and, in the longest form, the two flags. id and unreadCount
 * start at 0 and get values only from their setters, and no setter checks its value.
 */
package feed.reader.app.models;

/**
 * Mutable holder for a category's id, unread count, title and flags. Both flags default to false
 * unless the three-argument constructor sets them.
 */
public class FeedOptions {

    private int unreadCount;
    private int id;
    private String title;
    private boolean autoUpdate = false;
    private boolean expanded = false;

    public FeedOptions() {
    }

    /**
     * Leaves both flags false and the id at 0.
     */
    public FeedOptions(String title) {
        this.title = title;
    }

    /**
     * The argument order is title, autoUpdate, expanded, and the two adjacent booleans are easy to
     * swap at a call site.
     */
    public FeedOptions(String title, boolean autoUpdate, boolean expanded) {
        this.title = title;
        this.autoUpdate = autoUpdate;
        this.expanded = expanded;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
