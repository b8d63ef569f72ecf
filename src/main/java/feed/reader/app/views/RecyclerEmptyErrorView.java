/*
 * Keeps a RecyclerView and a separate empty view in step. An observer on the current adapter
 * re-runs updateEmptyView after changes, inserts and removals, and setAdapter, setEmptyView and
 * setVisibility re-run it as well. The visibility a caller asks for is stored apart from the one
 * actually applied, so hiding the list because it is empty does not lose that request.
 */
package feed.reader.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows its empty view (and hides itself) while its adapter has no items.
 */
public class RecyclerEmptyErrorView extends RecyclerView {

    private View emptyView;
    /**
     * The visibility last asked for through setVisibility, which may differ from the one applied
     * while the adapter is empty.
     */
    private int visibility;

    private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public RecyclerEmptyErrorView(Context context) {
        super(context);
    }

    public RecyclerEmptyErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerEmptyErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    {
        // Instance initializers run after the super constructor returns, so this picks up any
        // visibility that constructor applied.
        visibility = getVisibility();
    }

    private void updateEmptyView() {
        // Nothing happens until both an empty view and an adapter are set; both setters call this,
        // so either may be set first.
        if (emptyView != null && getAdapter() != null) {
            final boolean empty = getAdapter().getItemCount() == 0;
            // The empty view shows only when the list is empty and was asked to be VISIBLE.
            // Example: 0 items and VISIBLE give empty view VISIBLE and list GONE; 5 items give
            // empty view GONE and list VISIBLE.
            emptyView.setVisibility(empty && visibility == VISIBLE ? VISIBLE : GONE);
            // Calls super so the stored request is not overwritten and this method is not
            // re-entered through the override below.
            super.setVisibility(empty || visibility != VISIBLE ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter oldAdapter = getAdapter();
        // Unregisters from the old adapter so that its later changes no longer toggle the views
        // for the new adapter.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    @Override
    public void setVisibility(int visibility) {
        // The request is applied, then stored, then updateEmptyView may override it with GONE
        // while the list is empty.
        super.setVisibility(visibility);
        this.visibility = visibility;
        updateEmptyView();
    }
}
