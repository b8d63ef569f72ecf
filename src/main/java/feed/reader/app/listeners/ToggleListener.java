package feed.reader.app.listeners;

/**
 * Callback for a tab at tabPosition that was reselected.
 */
public interface ToggleListener {

    void onToggleChanged(int tabPosition, boolean reselected);
}
