package feed.reader.app.models;

/**
 * Mutable article record. Without arguments it starts as read, unstarred and visible, with ids 0
 * and null strings.
 */
public class Article {

    private int feedId;
    private String title;
    private String url;
    private String summary;
    private boolean read = true;
    private boolean starred = false;
    private boolean visible = true;
    private String author;

    private int articleId;

    private int position;


    public Article() {}

    /**
     * feedId, author and position are not set here and keep their defaults.
     */
    public Article(int articleId, String title, String url, String summary,
                   boolean read, boolean starred, boolean visible) {
        this.articleId = articleId;
        this.title = title;
        this.url = url;
        this.summary = summary;
        this.read = read;
        this.starred = starred;
        this.visible = visible;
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

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getArticleId() {
        return articleId;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public String getTitle() {
        return title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isRead() {
        return read;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isStarred() {
        return starred;
    }

    public String getAuthor() {
        return author;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getSummary() {
        return summary;
    }

    public String getUrl() {
        return url;
    }

    public int getPosition() {
        return position;
    }
}
