package feed.reader.app.adapters;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a Cursor: one item per row, the row's "_id" column as the stable
 * item id. Subclasses bind a holder to the cursor moved to the item's row.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor cursor;
    private int rowIdColumn = -1;

    public CursorRecyclerAdapter(Cursor cursor) {
        // Set in the constructor because RecyclerView rejects this change once the adapter has
        // observers. Ids come from "_id", and getItemId returns NO_ID for every row without that
        // column.
        setHasStableIds(true);
        this.cursor = cursor;
        this.rowIdColumn = cursor != null ? cursor.getColumnIndex("_id") : -1;
    }

    /** Binds the holder to the row the cursor is moved to. */
    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // A null cursor, or a position outside 0..getCount()-1, throws instead of binding stale
        // data.
        if (cursor == null || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        onBindViewHolder(holder, cursor);
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (cursor != null && rowIdColumn >= 0 && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /** Swaps in a new cursor and closes the old one. */
    public void changeCursor(Cursor newCursor) {
        // Only this method closes cursors. swapCursor leaves the old cursor to its caller.
        Cursor old = swapCursor(newCursor);
        if (old != null) {
            old.close();
        }
    }

    /** Swaps in a new cursor and returns the old one, unclosed (null if it is the same cursor). */
    public Cursor swapCursor(Cursor newCursor) {
        // For the same cursor: no notify, and null is returned, so changeCursor doesn't close the
        // cursor still in use.
        if (newCursor == cursor) {
            return null;
        }
        Cursor old = cursor;
        cursor = newCursor;
        // Looked up again because the new cursor may place _id elsewhere or lack it, which gives
        // -1.
        rowIdColumn = newCursor != null ? newCursor.getColumnIndex("_id") : -1;
        notifyDataSetChanged();
        return old;
    }
}
