package feed.reader.app.listeners;

/**
 * Callback that receives the pager position of an entry and the count of entries.
 */
public interface IntPairListener {

    void onIntPair(int position, int count);
}
