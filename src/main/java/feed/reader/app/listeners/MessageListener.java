package feed.reader.app.listeners;

/**
 * Callback for plain messages and named entry actions.
 */
public interface MessageListener {

    void onMessage(String message);

    void onEntryAction(String actionName, String position, String message);

}
