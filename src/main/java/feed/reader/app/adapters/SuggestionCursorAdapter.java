/*
 * Shows plain strings in a one-line list by wrapping them in a MatrixCursor, because CursorAdapter
 * works over a cursor with an _id column. The adapter starts with no cursor and fills only when
 * setSuggestions is called.
 */
package feed.reader.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class SuggestionCursorAdapter extends CursorAdapter {

    private class SuggestionViewHolder {
        TextView text;
    }

    /**
     * Column 1 holds the text, and getSuggestion and bindView read it by that index.
     */
    private String[] columns = {"_id", "title"};

    public SuggestionCursorAdapter(Context context) {
        super(context, null, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view  = LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        SuggestionViewHolder holder = new SuggestionViewHolder();
        holder.text = (TextView) view.findViewById(android.R.id.text1);
        view.setTag(holder);

        return view;
    }

    public String getSuggestion(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return cursor.getString(1);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        SuggestionViewHolder holder = (SuggestionViewHolder) view.getTag();
        holder.text.setText(cursor.getString(1));
    }

    public void setSuggestions(ArrayList<String> suggestions) {

        // Ids count up from 0, so suggestions a and b become rows (0, a) and (1, b), and an empty
        // list gives an empty cursor. changeCursor closes the previous cursor.
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        int id = 0;
        for (String suggestion : suggestions) {
            matrixCursor.addRow(new String[] { Integer.toString(id++), suggestion });
        }

        changeCursor(matrixCursor);
    }
}
