package feed.reader.app.database.legacy;

/**
 * A subscription of the version-1 database (table categories): its name, feed url and website.
 */
public class Category {

    private final String name;
    private final String url;
    private final String website;

    /**
     * Values as read from the version-1 row. A null column gives a null field.
     */
    public Category(String name, String url, String website) {
        this.name = name;
        this.url = url;
        this.website = website;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getWebsite() {
        return website;
    }
}
