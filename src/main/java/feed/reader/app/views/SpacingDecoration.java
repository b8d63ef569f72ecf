package feed.reader.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.fenmero.kenya.R;

/**
 * Spacing for the topic grid (GridAutoFitTopicsRV), whose column count is only known at measure
 * time: the span count is read from the grid layout manager on every call.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SpacingDecoration(Context context) {
        this.spacing = context.getResources().getDimensionPixelSize(R.dimen.topic_item_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position < 0) {
            return;
        }
        // One column when the layout manager is not a grid. Math.max prevents division by zero
        // when the span count is 0.
        int spanCount = 1;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            // Read on every call, because the column count changes when the grid is re-measured.
            spanCount = Math.max(1, ((GridLayoutManager) parent.getLayoutManager()).getSpanCount());
        }
        int column = position % spanCount;
        // Spacing 24 with 3 columns gives left 24/16/8 and right 8/16/24. That is 32 per column,
        // with gaps of 24 at the edges and between columns.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        // Top spacing goes on the first row only and bottom spacing on every row, so rows are one
        // spacing apart.
        if (position < spanCount) {
            outRect.top = spacing;
        }
        outRect.bottom = spacing;
    }
}
