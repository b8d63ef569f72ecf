package feed.reader.app.listeners;

/**
 * Callback for a changed item given by type and id. silentUpdate is passed through to the
 * listener.
 */
public interface ItemChangeListener {

    void onItemChanged(int type, long id, boolean silentUpdate);
}
