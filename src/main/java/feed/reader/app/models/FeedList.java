/*
 * Serializable, append-only collection of Feed objects with a loaded flag, a url lookup and
 * sorting by each feed's order. add and containsUrl are synchronized on the list, while size, get,
 * sortFeeds and the flag accessors are not.
 */
package feed.reader.app.models;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class FeedList implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Counts adds separately from the vector. Nothing removes feeds, so it equals feeds.size() as
     * long as every insertion goes through add().
     */
    private int count = 0;
    private boolean loaded = Boolean.FALSE;

    private List<Feed> feeds = new Vector<Feed>(0);

    public int size() {
        return count;
    }

    public Feed get(int i) {
        return feeds.get(i);
    }

    public synchronized void add(Feed feed) {
        feeds.add(feed);
        count += 1;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Feeds with a null url are skipped, and a null argument ends in the catch and matches nothing, so
     * false is returned in those cases.
     */
    public synchronized boolean containsUrl(String url) {
        try {
            for (int n = 0; n < size(); n++) {
                if (url.equals(get(n).getUrl())) {
                    return true;
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void sortFeeds() {
        try {
            // Collections.sort is stable, so feeds with equal order keep their insertion order.
            Collections.sort(feeds, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    // Any comparison failure, such as a null element, is logged and treated as
                    // equal, so the sort carries on.
                    try {
                        return ((Feed) o1).compareByOrder((Feed) o2);
                    } catch (Exception e) {
                        timber.log.Timber.d("compare() error= %s", e.getMessage());
                    }
                    return 0;
                }

            });
        } catch (Exception e) {
            timber.log.Timber.d("sort() error= %s", e.getMessage());
        }
    }
}
