/*
 * Serializable plain record for one category, holding its id, name, image id and sort order, each
 * with a getter and a setter and no checks.
 */
package feed.reader.app.models;

import java.io.Serializable;

public class Category implements Serializable {

    /**
     * An explicit value keeps the stream id from being computed from the class shape, so it must
     * be changed by hand if the fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private int categoryId;
    private String name;
    private String imageId;
    private int sortOrder;

    public int getCategoryId() {
        return categoryId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getName() {
        return name;
    }

    public String getImageId() {
        return imageId;
    }
}
