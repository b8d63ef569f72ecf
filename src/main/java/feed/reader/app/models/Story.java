package feed.reader.app.models;

import java.io.Serializable;

/**
 * Serializable story record. The no-argument constructor leaves it unread and unstarred, with
 * every string null.
 */
public class Story implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean read;
    private String title;
    private String url;
    private boolean starred;

    private int position;
    private int storyId;

    private String author;
    private String summary;
    private String publishedDate;
    private String content;
    private String imageUrl;
    private String category;


    public Story() {
    }

    /**
     * storyId and the detail fields stay at their defaults and must be set separately.
     */
    public Story(String title, String url, boolean read, boolean starred, int position) {
        this.title = title;
        this.url = url;
        this.read = read;
        this.starred = starred;
        this.position = position;
    }

    public int getStoryId() {
        return storyId;
    }

    public void setStoryId(int storyId) {
        this.storyId = storyId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getTitle() {
        return title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getUrl() {
        return url;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return summary;
    }

    public void setPublishedDate(String publishedDate) {
        this.publishedDate = publishedDate;
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Only the read flag has a getter. starred and position can be set but are not readable from
     * outside.
     */
    public boolean isRead() {
        return read;
    }
}
