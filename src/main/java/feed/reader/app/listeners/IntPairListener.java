package feed.reader.app.listeners;

/**
 * Callback that receives an integer key and value pair.
 */
public interface IntPairListener {

    void onIntPair(int key, int value);
}
