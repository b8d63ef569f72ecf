package feed.reader.app.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.List;

import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Story;
import org.fenmero.kenya.R;
import timber.log.Timber;

/**
 * The draggable list of YouTube channels/playlists in the type manager. Each item is
 * (row index in "youtube_type ORDER BY _order" when the list was built, display title);
 * saveOrder writes the current item order back to youtube_type._order.
 */
public class DraggableTypeAdapter extends DragItemAdapter<Pair<Long, String>, DraggableTypeAdapter.ViewHolder> {

    private static final String TYPES_QUERY = "SELECT * FROM youtube_type ORDER BY _order";

    private final int layoutId;
    private final int grabHandleId;
    private final boolean dragOnLongPress;
    /** The rows the item indices refer to, read once per item list. */
    private List<Story> rows;

    public DraggableTypeAdapter(Context context, ArrayList<Pair<Long, String>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        this.layoutId = layoutId;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        setItemList(list);
    }

    @Override
    public void setItemList(List<Pair<Long, String>> itemList) {
        // Indices in a new list refer to the table as read for that list. The cached rows are
        // dropped and read again at the next save.
        rows = null;
        super.setItemList(itemList);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.textView.setText(mItemList.get(position).second);
    }

    @Override
    public long getUniqueItemId(int position) {
        // The row index doubles as the drag id, so indices within one list must be distinct.
        return mItemList.get(position).first;
    }

    /** Stores the current item order as youtube_type._order (0, 1, 2...). */
    public void saveOrder(Context context) {
        try {
            DatabaseHelper database = DatabaseHelper.getInstance(context);
            // Read at the first save after setItemList and reused for later saves. Re-reading
            // after _order changed would make the indices point at different rows.
            if (rows == null) {
                rows = database.getYouTubeTypesByQuery(TYPES_QUERY);
            }
            if (rows == null || mItemList == null) {
                return;
            }
            SQLiteDatabase db = database.getDatabase();
            // Compiled once and bound again for each row.
            SQLiteStatement statement = db.compileStatement("UPDATE youtube_type SET _order = ? WHERE _id = ?");
            // One transaction, so either every new order is written or none is.
            db.beginTransaction();
            try {
                for (int order = 0; order < mItemList.size(); order++) {
                    // The item position becomes _order. Moving the item with index 3 to the top
                    // writes _order 0 for rows[3].
                    int rowIndex = mItemList.get(order).first.intValue();
                    // An index outside the rows read is skipped, and its row keeps its old _order.
                    if (rowIndex < 0 || rowIndex >= rows.size()) {
                        continue;
                    }
                    statement.bindLong(1, order);
                    statement.bindLong(2, rows.get(rowIndex).getStoryId());
                    statement.executeUpdateDelete();
                }
                db.setTransactionSuccessful();
            } finally {
                // Rolls back unless setTransactionSuccessful ran. The statement is closed either
                // way.
                db.endTransaction();
                statement.close();
            }
        } catch (Exception e) {
            // Errors are only logged. The list on screen keeps its new order even when nothing was
            // saved.
            Timber.d("saveOrder() error= %s", e.getMessage());
        }
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        final TextView textView;

        ViewHolder(View itemView) {
            super(itemView, grabHandleId, dragOnLongPress);
            textView = (TextView) itemView.findViewById(R.id.text);
        }
    }
}
