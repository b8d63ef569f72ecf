package feed.reader.app.listeners;

/**
 * Callback for a drawer row chosen, given by its position, its feed or category id and whether it
 * is a category.
 */
public interface ItemChangeListener {

    void onItemChanged(int position, long id, boolean isCategory);
}
