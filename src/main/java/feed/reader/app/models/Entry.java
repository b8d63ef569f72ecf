/*
 * Plain data holder for one feed item: ids, title, author, the date both as text and as
 * milliseconds, links, image, content and excerpt, plus read and bookmark flags. It has no logic
 * beyond its constructors and accessors.
 */
package feed.reader.app.models;

/**
 * One item of a feed, as stored in the entries table.
 */
public class Entry {

    /**
     * Stays 0 until setId is called, because neither constructor assigns it.
     */
    private int id;
    private int feedId;
    private String title;
    private String author;
    private String date;
    /**
     * Epoch milliseconds kept next to the date text. EntryDetailFragment shows the stored date
     * text instead when the stored millisecond value is 0.
     */
    private long dateMillis;
    private String url;
    private String imageUrl;
    private String content;
    private String excerpt;
    /**
     * Defaults to true, so the no-argument and nine-argument constructors, which take no read
     * state, both give an unread entry.
     */
    private boolean unread = true;
    private boolean bookmark;

    public Entry() {
    }

    /**
     * Short form with read and bookmark state only. Author, dates, image, content and excerpt stay
     * null or 0.
     */
    public Entry(int feedId, String title, String url, boolean unread, boolean bookmark) {
        this.feedId = feedId;
        this.title = title;
        this.url = url;
        this.unread = unread;
        this.bookmark = bookmark;
    }

    public Entry(int feedId, String title, String author, String date, long dateMillis, String url,
                 String imageUrl, String content, String excerpt) {
        this.feedId = feedId;
        this.title = title;
        this.author = author;
        this.date = date;
        this.dateMillis = dateMillis;
        this.url = url;
        this.imageUrl = imageUrl;
        this.content = content;
        this.excerpt = excerpt;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getFeedId() { return feedId; }
    public void setFeedId(int feedId) { this.feedId = feedId; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getAuthor() { return author; }
    public String getDate() { return date; }
    public long getDateMillis() { return dateMillis; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getImageUrl() { return imageUrl; }
    public String getContent() { return content; }
    public String getExcerpt() { return excerpt; }

    public boolean isUnread() { return unread; }
    public void setUnread(boolean unread) { this.unread = unread; }

    public boolean isBookmarked() { return bookmark; }
    public void setBookmark(boolean bookmark) { this.bookmark = bookmark; }
}
