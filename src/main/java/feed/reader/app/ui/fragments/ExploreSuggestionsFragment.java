package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import feed.reader.app.adapters.TopicAdapter;
import feed.reader.app.models.Category;
import feed.reader.app.util.AppUtils;
import feed.reader.app.views.GridAutoFitTopicsRV;
import feed.reader.app.views.SpacingDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.fenmero.kenya.R;

import timber.log.Timber;

public class ExploreSuggestionsFragment extends Fragment {

    private GridAutoFitTopicsRV topicList;
    private RecyclerView.ItemDecoration itemDecoration;
    private ProgressBar progressBar;
    private Spinner localeSpinner;
    private int localePosition = -1;
    private TopicAdapter adapter;
    private List<Category> topics = new ArrayList<>();

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        refreshList();
    }

    public static ExploreSuggestionsFragment newInstance() {
        return new ExploreSuggestionsFragment();
    }

    private void setupRecycler(Context context) {
        addDecoration(context);
        topicList.setHasFixedSize(true);
        topicList.setItemAnimator(new DefaultItemAnimator());
        topicList.setAdapter(adapter);
    }

    private void addDecoration(Context context) {
        itemDecoration = createDecoration(context);
        topicList.addItemDecoration(itemDecoration);
    }

    private SpacingDecoration createDecoration(Context context) {
        return new SpacingDecoration(context);
    }

    private void loadSuggestions(Context context) {
        LocaleLoadTask suggestionsLoader = new LocaleLoadTask(context);
        suggestionsLoader.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads suggestions each time this lifecycle callback runs, as well as on each spinner
        // change.
        loadSuggestions(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_explore_suggestions, container, false);
        topicList = view.findViewById(R.id.topic_list);
        progressBar = view.findViewById(R.id.progress);
        localeSpinner = view.findViewById(R.id.spinner);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the chosen locale so the suggestions match the spinner after recreation.
            localePosition = savedInstanceState.getInt("localePosition");
        }
        localeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A report before the device locale is detected is the spinner's first one, not a
                // choice of the user's.
                if (localePosition == -1) {
                    return;
                }
                localePosition = position;
                // Any selection, including the one made programmatically after locale detection,
                // reloads the topics.
                loadSuggestions(getActivity());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing selected
            }
        });

        adapter = new TopicAdapter(getActivity(), topics);
        setupRecycler(getActivity());
    }

    public void scrollToTop() {
        try {
            if (topicList != null) {
                topicList.scrollToPosition(0);
            }
        } catch (Exception e) {
            Timber.d("scrollToTop() error= %s", e.getMessage());
        }
    }

    public void refreshList() {
        try {
            if (!isAdded()) {
                return;
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                // The scrollbar is turned on once there are items; it is never turned off here.
                if (topicList != null && adapter.getItemCount() > 0) {
                    topicList.setVerticalScrollBarEnabled(true);
                }
            }
        } catch (Exception e) {
            Timber.d("notifyDataSetChanged() error= %s", e.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("localePosition", localePosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            int scrollPosition = 0;
            if (topicList.getLayoutManager() != null) {
                // The first visible position is kept so that rebuilding the decoration for the new
                // configuration does not jump the list.
                scrollPosition = ((GridLayoutManager) topicList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }
            topicList.removeItemDecoration(itemDecoration);
            addDecoration(getActivity());
            topicList.scrollToPosition(scrollPosition);
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LocaleLoadTask extends AsyncTask<String, Void, String> {
        private Context context;
        private List<Category> loaded;

        LocaleLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Position -1 means no choice was made yet. The first entry in locales.json whose
                // id matches the device locale is chosen; if none matches, the position becomes 0.
                if (localePosition == -1) {
                    localePosition = 0;
                    JSONObject localeObj = AppUtils.loadJsonAsset(context, "locales.json");
                    if (localeObj != null) {
                        JSONArray localesArray = localeObj.getJSONArray("locales");
                        if (!localesArray.isNull(0) && localesArray.length() > 0) {
                            for (int i = 0; i < localesArray.length(); i++) {
                                JSONObject localeEntry = localesArray.getJSONObject(i);
                                String localeId = localeEntry.getString("id");
                                if (AppUtils.isLocaleMatch(AppUtils.getLocaleCode(), localeId)) {
                                    localePosition = i;
                                    break;
                                }
                            }
                            final int detected = localePosition;
                            try {
                                if (getActivity() != null) {
                                    // The spinner can only be changed on the UI thread. Setting it
                                    // fires onItemSelected, which loads topics again.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (localeSpinner != null) {
                                                    localeSpinner.setSelection(detected);
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Timber.d("doInBackground(0) error= %s", e.getMessage());
            }

            try {
                // Replaces rather than clears the list, so the adapter keeps its old list until
                // onLoaded passes the new one.
                loaded = new ArrayList<>();
                JSONObject topicObj = AppUtils.loadJsonAsset(context, "suggestions.json");
                if (topicObj != null) {
                    JSONArray localesArray = topicObj.getJSONArray("locales");
                    if (!localesArray.isNull(0) && localesArray.length() > 0) {
                        // Assumes suggestions.json lists locales in the same order as
                        // locales.json. An index past the end throws, the exception is logged and
                        // topics stays empty.
                        JSONObject localeEntry = localesArray.getJSONObject(localePosition);
                        JSONArray topicsArray = localeEntry.getJSONArray("topics");
                        if (!topicsArray.isNull(0) && topicsArray.length() > 0) {
                            for (int i = 0; i < topicsArray.length(); i++) {
                                try {
                                    JSONObject topicEntry = topicsArray.getJSONObject(i);
                                    Category category = new Category();
                                    // The category id holds the locale index and the sort order
                                    // holds the topic's position.
                                    category.setCategoryId(localePosition);
                                    category.setSortOrder(i);
                                    category.setName(topicEntry.getString("name"));
                                    category.setImageId(topicEntry.getString("image"));
                                    loaded.add(category);
                                } catch (Exception e) {
                                    Timber.d("doInBackground(0) error= %s", e.getMessage());
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Timber.d("doInBackground() error= %s", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            onLoaded(result);
        }

        private void onLoaded(String result) {
            // Returns early if the fragment is detached or being removed.
            if (!isAdded() || isRemoving()) {
                return;
            }
            // Each task hands over its own list, never one that a later task is still filling.
            topics = loaded;
            // An empty result leaves the adapter showing the previous topics.
            if (adapter != null && topics != null && !topics.isEmpty()) {
                adapter.setTopics(topics);
            }
            hideProgress();
        }
    }
}
