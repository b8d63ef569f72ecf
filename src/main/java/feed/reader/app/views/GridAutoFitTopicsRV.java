package feed.reader.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import org.fenmero.kenya.R;

public class GridAutoFitTopicsRV extends RecyclerView {

    // ***************************************** DECLARATIONS ********************************************

    private GridLayoutManager layoutManager;
    private View emptyView;
    private int visibility;
    private boolean hasError;
    private View errorView;
    /**
     * columnWidth stays -1 unless set in XML, and only a positive value turns on column fitting.
     */
    private int itemWidth, itemSpacing, columnWidth = -1;

    // **************************************** ADAPTER OBSERVER *************************************

    private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {

        // Item count only changes through these three events, so they are enough to keep the empty
        // view in step.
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

    public GridAutoFitTopicsRV(Context context) {
        super(context);
        init(context, null);
    }

    public GridAutoFitTopicsRV(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GridAutoFitTopicsRV(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    {
        // Runs after the super constructor, so it picks up any visibility set in XML before init
        // and the setters run.
        visibility = getVisibility();
    }

    // ***************************************** PRIVATE METHODS ********************************************
    private void updateEmptyView() {

        // Show or hide empty view accordingly based on the current adapter's content
        if (emptyView != null && getAdapter() != null) {
            // Does nothing until both an empty view and an adapter are set.
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible && !isErrorShown() && visibility == VISIBLE ? VISIBLE : GONE);
            // Uses super.setVisibility so the stored visibility keeps what the caller asked for,
            // not this temporary hide.
            super.setVisibility(emptyViewVisible || isErrorShown() || visibility != VISIBLE ? GONE : VISIBLE);
        }
    }

    private void init(Context context, AttributeSet attrs) {

        // Read 'columnWidth' from XML controls
        if (attrs != null) {
            int[] attrsArray = {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        // Item width and spacing used to compute the column count; start with a single column
        itemWidth = (int) (getResources().getDimensionPixelSize(R.dimen.topic_item_width) * 1.25);
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.topic_item_spacing);
        layoutManager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(layoutManager);
    }

    private void updateErrorView() {

        // Show or hide error view
        if (errorView != null) {
            errorView.setVisibility(isErrorShown() && visibility == VISIBLE ? VISIBLE : GONE);
        }
    }

    private boolean isErrorShown() {
        return errorView != null && hasError;
    }
    // ********************************************* OVERRIDDEN METHODS ***************************************


    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {

        // Let the parent do the rest of the work
        super.onMeasure(widthSpec, heightSpec);

        // Measure what number of columns needs to be used that can perfectly fit into the screen canvas
        if (columnWidth > 0) {
            // Only itemWidth and itemSpacing drive the count. For example, 1080px / (200 + 20) = 4
            // columns, and a width under one item plus spacing still gives 1.
            int spanCount = Math.max(1, (int) Math.floor(getMeasuredWidth() / (itemWidth + itemSpacing)));
            layoutManager.setSpanCount(spanCount);
        }
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {

        // Unregister observer to the old adapter (if any)
        RecyclerView.Adapter oldAdapter = getAdapter();
        // Detaching from the old adapter stops its changes from toggling the empty view after the
        // swap.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterObserver);
        }

        // Let the parent do the rest of the job
        super.setAdapter(adapter);

        // Observe the new adapter (if any)
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }

        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    /**
     * The error view takes priority, so the empty view must be rechecked as well.
     * Setting one shows it (a loading failure); null hides it again.
     */
    public void setErrorView(View errorView) {
        this.errorView = errorView;
        hasError = errorView != null;
        updateErrorView();
        updateEmptyView();
    }

    @Override
    public void setVisibility(int visibility) {

        // Invoke super
        super.setVisibility(visibility);

        // Update empty and error views' visibility
        this.visibility = visibility;
        updateErrorView();
        updateEmptyView();
    }
}
