/*
 * Shows the rows of the youtube_type table in a drag-sortable list and saves a new order when a
 * drag moves a row. Rows are read sorted by _order and turned into (index, title) pairs. This
 * happens synchronously in onViewCreated, and again on a background LoadTypesTask whenever the
 * "global_refresh" preference changes. The preference listener is registered in onAttach and
 * removed in onDetach. Writing the order back is left to DraggableTypeAdapter.saveOrder.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import feed.reader.app.adapters.DraggableTypeAdapter;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Story;
import feed.reader.app.util.AppPreferences;
import org.fenmero.kenya.R;
import timber.log.Timber;

public class YoutubeTypeManagerFrag extends Fragment {
    private DragListView dragListView;
    /**
     * Each pair's id is the row's position in the query result, not a database key; every load
     * replaces the whole list.
     */
    private ArrayList<Pair<Long, String>> typeList;
    /**
     * Null until setupList runs, which is why refreshList and the drag callback check it first.
     */
    private DraggableTypeAdapter typeAdapter;
    /**
     * Reloads the list only when the "global_refresh" key changes, and only while the fragment is
     * in a state where isAdded() holds and isDetached() and isRemoving() do not; any other key is ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Adding keys to this array makes them trigger a reload as well; indexOf returns -1
            // for any other key.
            String[] refreshKeys = new String[]{"global_refresh"};
            if (YoutubeTypeManagerFrag.this.isAdded() && !YoutubeTypeManagerFrag.this.isDetached() && !YoutubeTypeManagerFrag.this.isRemoving() && Arrays.asList(refreshKeys).indexOf(key) != -1) {
                new LoadTypesTask(YoutubeTypeManagerFrag.this.getActivity()).execute();
            }
        }
    };

    /**
     * The task is an inner class so it can write the fragment's typeList and call refreshList; the
     * matching lint warning is suppressed.
     */
    @SuppressLint({"StaticFieldLeak"})
    private class LoadTypesTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        LoadTypesTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The field is replaced before the query, so no rows or a thrown exception leaves
                // an empty list, which onPostExecute then shows.
                YoutubeTypeManagerFrag.this.typeList = new ArrayList<>();
                List<Story> youtubeTypes = DatabaseHelper.getInstance(this.context).getYouTubeTypesByQuery("SELECT * FROM youtube_type ORDER BY _order");
                if (youtubeTypes == null || youtubeTypes.isEmpty()) {
                    return null;
                }
                for (int i = 0; i < youtubeTypes.size(); i++) {
                    // With three rows the ids are 0, 1 and 2, in the order given by _order.
                    YoutubeTypeManagerFrag.this.typeList.add(new Pair<>((long) i, youtubeTypes.get(i).getTitle()));
                }
            } catch (Exception e) {
                Timber.d("doInBackground() error= %s", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // The result is dropped unless isAdded() holds and isRemoving() does not, so a finished load never
            // touches the views in other states.
            if (YoutubeTypeManagerFrag.this.isAdded() && !YoutubeTypeManagerFrag.this.isRemoving()) {
                if (YoutubeTypeManagerFrag.this.typeList == null) {
                    YoutubeTypeManagerFrag.this.typeList = new ArrayList<>();
                }
                YoutubeTypeManagerFrag.this.refreshList();
            }
        }
    }

    /**
     * Builds the floating view shown while a row is dragged.
     */
    private static class TypeDragItem extends DragItem {
        Context context;

        TypeDragItem(Context context, int layoutId) {
            super(context, layoutId);
            this.context = context;
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Copies the pressed row's text into the drag view and gives it the list background
            // colour, so it is drawn opaque over the rows beneath it.
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            ((TextView) dragView.findViewById(R.id.text)).setText(text);
            dragView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.list_item_background));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_youtube_manager, container, false);
        dragListView = (DragListView) rootView.findViewById(R.id.drag_list_view);
        dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                try {
                    // A drop on the starting position writes nothing; any error from saving is
                    // logged and not rethrown.
                    if (fromPosition != toPosition && YoutubeTypeManagerFrag.this.typeAdapter != null) {
                        YoutubeTypeManagerFrag.this.typeAdapter.saveOrder(YoutubeTypeManagerFrag.this.getActivity());
                    }
                } catch (Exception e) {
                    Timber.d("onItemDragEnded() error= %s", e.getMessage());
                }
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration follows super.onAttach, so getActivity is already set when the listener is
        // added.
        AppPreferences.registerPreferenceChangeListener(getActivity(), this.prefsListener);
    }

    @Override
    public void onDetach() {
        // Unregistering before super.onDetach keeps getActivity available for the call.
        AppPreferences.unregisterPreferenceChangeListener(getActivity(), this.prefsListener);
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.typeList = new ArrayList<>();
        // This first load runs on the UI thread in the calling method; later reloads use
        // LoadTypesTask.
        List<Story> youtubeTypes = DatabaseHelper.getInstance(getActivity()).getYouTubeTypesByQuery("SELECT * FROM youtube_type ORDER BY _order");
        for (int i = 0; i < youtubeTypes.size(); i++) {
            this.typeList.add(new Pair<>((long) i, youtubeTypes.get(i).getTitle()));
        }
        // setupList must run after typeList is filled, because the adapter is created with that
        // list.
        setupList();
    }

    private void setupList() {
        this.dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.typeAdapter = new DraggableTypeAdapter(getActivity(), this.typeList, R.layout.list_item_draggable, R.id.drag_handle, true);
        this.dragListView.setAdapter(this.typeAdapter, true);
        // Dragging is limited to the vertical axis, matching the single-column
        // LinearLayoutManager.
        this.dragListView.setCanDragHorizontally(false);
        this.dragListView.setCustomDragItem(new TypeDragItem(getContext(), R.layout.list_item_draggable));
    }

    /**
     * Hands the latest list to the adapter; it does nothing before setupList has created the
     * adapter.
     */
    private void refreshList() {
        try {
            if (this.typeAdapter != null && this.typeList != null) {
                this.typeAdapter.setItemList(this.typeList);
            }
        } catch (Exception e) {
            Timber.d("refreshList() error= %s", e.getMessage());
        }
    }
}
