package feed.reader.app.listeners;

/**
 * Callback that receives a country chosen from the list, by its name and code.
 */
public interface TextPairListener {

    void onTextPair(String name, String code);
}
