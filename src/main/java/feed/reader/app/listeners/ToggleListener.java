package feed.reader.app.listeners;

/**
 * Callback for a toggle identified by toggleId and its new value.
 */
public interface ToggleListener {

    void onToggleChanged(int toggleId, boolean toggleValue);
}
