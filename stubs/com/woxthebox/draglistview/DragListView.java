// Stand-in for the draglistview library's com.woxthebox.draglistview.DragListView (UI library, not
// served here): a small working replacement over RecyclerView and ItemTouchHelper. An item dragged
// by its handle (see DragItemAdapter.ViewHolder) is moved in the adapter's list as it passes other
// items; the listener hears of the drag's start and of its end with the start and end positions.
package com.woxthebox.draglistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragListView extends FrameLayout {

    public interface DragListListener {
        void onItemDragStarted(int position);

        void onItemDragging(int itemPosition, float x, float y);

        void onItemDragEnded(int fromPosition, int toPosition);
    }

    public static abstract class DragListListenerAdapter implements DragListListener {
        @Override
        public void onItemDragStarted(int position) {
        }

        @Override
        public void onItemDragging(int itemPosition, float x, float y) {
        }

        @Override
        public void onItemDragEnded(int fromPosition, int toPosition) {
        }
    }

    private RecyclerView mRecyclerView;
    private ItemTouchHelper mTouchHelper;
    private DragItemAdapter<?, ?> mAdapter;
    private DragListListener mDragListListener;
    /**
     * Null until setCustomDragItem is called, unlike the library, which starts with a default
     * DragItem; while it is null, no floating view is shown, the row is not hidden, and
     * ItemTouchHelper drags the row's own view.
     */
    private DragItem mDragItem;
    private boolean mCanDragHorizontally = true;
    private int mDragStartPosition = RecyclerView.NO_POSITION;

    public DragListView(Context context) {
        super(context);
        init();
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mRecyclerView = new RecyclerView(getContext());
        mRecyclerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mRecyclerView);
        mTouchHelper = new ItemTouchHelper(new DragCallback());
        mTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(DragItemAdapter adapter, boolean hasFixedItemSize) {
        mRecyclerView.setHasFixedSize(hasFixedItemSize);
        mRecyclerView.setAdapter(adapter);
        mAdapter = adapter;
    }

    public void setCanDragHorizontally(boolean canDragHorizontally) {
        mCanDragHorizontally = canDragHorizontally;
    }

    public void setCustomDragItem(DragItem dragItem) {
        if (mDragItem != null) removeView(mDragItem.getDragItemView());
        mDragItem = dragItem;
        if (dragItem != null) {
            dragItem.getDragItemView().setVisibility(View.GONE);
            addView(dragItem.getDragItemView(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * The library also has setDragListCallback, which can refuse dragging or dropping at a
     * position; this class has none, so any item can be dragged and dropped at any position.
     */
    public void setDragListListener(DragListListener listener) {
        mDragListListener = listener;
    }

    boolean startDrag(DragItemAdapter.ViewHolder holder) {
        if (mDragStartPosition != RecyclerView.NO_POSITION || holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return false;
        }
        mTouchHelper.startDrag(holder);
        return true;
    }

    private void showDragItem(View itemView) {
        if (mDragItem == null) return;
        View dragView = mDragItem.getDragItemView();
        mDragItem.onBindDragView(itemView, dragView);
        dragView.setLayoutParams(new LayoutParams(itemView.getWidth(), itemView.getHeight()));
        moveDragItem(itemView);
        dragView.setVisibility(View.VISIBLE);
        // The library hides the dragged row by making its view invisible; here only its alpha goes
        // to 0, and clearView sets it back to 1.
        itemView.setAlpha(0f);
    }

    private void moveDragItem(View itemView) {
        if (mDragItem == null) return;
        View dragView = mDragItem.getDragItemView();
        dragView.setTranslationX(mRecyclerView.getLeft() + itemView.getX());
        dragView.setTranslationY(mRecyclerView.getTop() + itemView.getY());
    }

    private class DragCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            if (mCanDragHorizontally) dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                              @NonNull RecyclerView.ViewHolder target) {
            if (mAdapter == null) return false;
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false;
            mAdapter.changeItemPosition(from, to);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                mDragStartPosition = viewHolder.getAdapterPosition();
                showDragItem(viewHolder.itemView);
                if (mDragListListener != null) mDragListListener.onItemDragStarted(mDragStartPosition);
            }
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && isCurrentlyActive) {
                View itemView = viewHolder.itemView;
                // super has already moved the item view by dX/dY; the drag item follows it
                moveDragItem(itemView);
                if (mDragListListener != null) {
                    mDragListListener.onItemDragging(viewHolder.getAdapterPosition(),
                            itemView.getX() + itemView.getWidth() / 2f, itemView.getY() + itemView.getHeight() / 2f);
                }
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.setAlpha(1f);
            if (mDragItem != null) mDragItem.getDragItemView().setVisibility(View.GONE);
            if (mDragStartPosition != RecyclerView.NO_POSITION) {
                int from = mDragStartPosition;
                int to = viewHolder.getAdapterPosition();
                mDragStartPosition = RecyclerView.NO_POSITION;
                if (mDragListListener != null) {
                    mDragListListener.onItemDragEnded(from, to == RecyclerView.NO_POSITION ? from : to);
                }
            }
        }
    }
}
