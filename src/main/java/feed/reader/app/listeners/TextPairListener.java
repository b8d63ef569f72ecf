package feed.reader.app.listeners;

/**
 * Callback that receives a string key and value pair.
 */
public interface TextPairListener {

    void onTextPair(String key, String value);
}
