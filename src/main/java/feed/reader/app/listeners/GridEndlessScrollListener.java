/*
 * Requests further pages for a RecyclerView laid out by a GridLayoutManager. Each scroll event
 * compares the unseen items left with a threshold of four and calls onLoadMore with the next page
 * number. The loading flag blocks repeat requests until the item total grows.
 */
package feed.reader.app.listeners;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class GridEndlessScrollListener extends RecyclerView.OnScrollListener {

    private int visibleThreshold = 4;
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = true;
    private int startingPage = 0;

    private GridLayoutManager gridLayoutManager;

    public GridEndlessScrollListener(GridLayoutManager gridLayoutManager) {
        this.gridLayoutManager = gridLayoutManager;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int firstVisibleItem = this.gridLayoutManager.findFirstVisibleItemPosition();
        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = this.gridLayoutManager.getItemCount();

        // A smaller total resets the page count to startingPage, and an empty list also re-arms
        // loading so the next growth counts as a finished load.
        if (totalItemCount < previousTotal) {
            this.currentPage = this.startingPage;
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // Example: total 20, 6 visible, first visible 10 gives 14 <= 14, so page 1 is requested.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }

    }
}
