// Stand-in for the draglistview library's com.woxthebox.draglistview.DragItemAdapter (UI library,
// not served here): a RecyclerView adapter over a list whose view holders start a drag in their
// DragListView when their handle is pressed (long press or touch), and that moves its items.
package com.woxthebox.draglistview;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected List<T> mItemList;

    public DragItemAdapter() {
        setHasStableIds(true);
    }

    public abstract long getUniqueItemId(int position);

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    public List<T> getItemList() {
        return mItemList;
    }

    /** Moves the item at fromPos to toPos and tells the list. */
    public void changeItemPosition(int fromPos, int toPos) {
        if (mItemList != null && fromPos != toPos && fromPos >= 0 && toPos >= 0
                && fromPos < mItemList.size() && toPos < mItemList.size()) {
            T item = mItemList.remove(fromPos);
            mItemList.add(toPos, item);
            notifyItemMoved(fromPos, toPos);
        }
    }

    @Override
    public long getItemId(int position) {
        return getUniqueItemId(position);
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // Only records the id; the library's adapter also hides the view of the item being
        // dragged, which DragListView does here by setting that view's alpha to 0.
        holder.mItemId = getItemId(position);
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        public View mGrabView;
        public long mItemId;

        @SuppressLint("ClickableViewAccessibility")
        public ViewHolder(final View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView);
            mGrabView = itemView.findViewById(handleResId);
            if (mGrabView == null) mGrabView = itemView;
            if (dragOnLongPress) {
                mGrabView.setOnLongClickListener(v -> startDrag());
            } else {
                mGrabView.setOnTouchListener((v, event) ->
                        event.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag());
            }
        }

        /**
         * Finds the enclosing DragListView by walking up the view parents, not through a callback
         * that the list hands to the adapter as in the library, so a holder outside any
         * DragListView never starts a drag.
         */
        private boolean startDrag() {
            ViewParent parent = itemView.getParent();
            while (parent != null && !(parent instanceof DragListView)) {
                parent = parent.getParent();
            }
            return parent != null && ((DragListView) parent).startDrag(this);
        }
    }
}
