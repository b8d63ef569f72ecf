/*
 * Serializable item of a feed list or preview, carrying url, title, description, icon, site, date,
 * image, category title and link, plus an order used for sorting and an update time. Every field
 * starts null or zero and changes only through its setter.
 */
package feed.reader.app.models;

import java.io.Serializable;

public class Feed implements Serializable, Comparable {

    /**
     * A fixed stream id, so serialized Feeds read back only while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private int order = 0;
    private String url = null;
    private String title = null;
    private String description = null;
    private String iconUrl = null;

    private String siteUrl = null;
    /**
     * Held as free text with no parsing, while the numeric time lives in updatedAt.
     */
    private String date = null;

    private long updatedAt = 0;
    private String imageUrl = null;
    private String categoryTitle = null;
    private String link = null;

    /**
     * Subtracts the two orders to get a negative, zero or positive result. For example, order 2
     * against 5 gives -3, so lower orders sort first.
     */
    public int compareByOrder(Feed f) {
        return (this.order - f.getOrder());
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Lets Collections.sort order Feeds by their order; the cast means any other type in the
     * comparison throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return this.compareByOrder((Feed) o);
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public int getOrder() {
        return order;
    }
}
