/*
 * Carries one feed subscription as plain fields, each with a getter and a setter and no
 * validation. The fields line up with the columns of the feed table in FeedTable, apart from
 * notify, which has no field here, and unreadCount, which has no column there.
 */
package feed.reader.app.models;

/**
 * Mutable feed record. Without arguments it updates automatically, has no icon and shows
 * thumbnails, with ids 0 and null strings.
 */
public class Article {

    private int feedId;
    private String title;
    private String url;
    private String siteUrl;
    /**
     * Matches the auto_update column default of 1, just as hasIcon false and showThumbnails true
     * match has_icon 0 and show_thumbnails 1.
     */
    private boolean autoUpdate = true;
    private boolean hasIcon = false;
    private boolean showThumbnails = true;
    private String iconUrl;

    /**
     * Has no default here, so an Article built without arguments has category 0, while the table's
     * default is 4.
     */
    private int categoryId;

    private int unreadCount;


    /**
     * Leaves every field at the defaults above, to be filled through the setters.
     */
    public Article() {}

    /**
     * feedId, iconUrl and unreadCount are not set here and keep their defaults.
     */
    public Article(int categoryId, String title, String url, String siteUrl,
                   boolean autoUpdate, boolean hasIcon, boolean showThumbnails) {
        this.categoryId = categoryId;
        this.title = title;
        this.url = url;
        this.siteUrl = siteUrl;
        this.autoUpdate = autoUpdate;
        this.hasIcon = hasIcon;
        this.showThumbnails = showThumbnails;
    }

    public int getFeedId() {
        return feedId;
    }

    public void setFeedId(int feedId) {
        this.feedId = feedId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setHasIcon(boolean hasIcon) {
        this.hasIcon = hasIcon;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getTitle() {
        return title;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setShowThumbnails(boolean showThumbnails) {
        this.showThumbnails = showThumbnails;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean hasIcon() {
        return hasIcon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isShowThumbnails() {
        return showThumbnails;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public String getUrl() {
        return url;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
