/*
 * Searches YouTube videos from a search field in the options menu and lists the results in a
 * scrolling list. A query arrives from a submitted or suggested search, or from the launching
 * intent's search action. search() checks that the terms are accepted and then starts a
 * SearchTask, which fetches one result page for its video ids and next-page token, then fetches
 * details for those ids. The results are merged into the shared videos list in onPostExecute, and
 * the adapter holds that same list. Scrolling near the end starts a load-more task with the stored
 * token, and typing fetches XML suggestions on a plain thread that posts them back through a
 * Handler.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import feed.reader.app.AppConfig;
import feed.reader.app.MyApplication;
import feed.reader.app.adapters.SuggestionCursorAdapter;
import feed.reader.app.adapters.VideoAdapter;
import feed.reader.app.listeners.LinearEndlessScrollListener;
import feed.reader.app.listeners.MessageListener;
import feed.reader.app.models.YoutubeVideo;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkHelper;
import feed.reader.app.util.TimeUtils;
import timber.log.Timber;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.fenmero.kenya.R;

public class YoutubeSearchFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private VideoAdapter videoAdapter;
    /**
     * Token from the last search response. fetchSearchPage sets it to empty when a response
     * carries no token, and onLoadMore starts a further page only while this and searchQuery are
     * both non-empty.
     */
    private String nextPageToken;
    /**
     * The same list object is handed to VideoAdapter in onViewCreated, so every later change is
     * made in place with clear() and addAll() and then shown with notifyDataSetChanged(). It is
     * only reassigned when restoring saved state, before the adapter is built.
     */
    private List<YoutubeVideo> videos = new ArrayList<>();
    /**
     * Replaced on each attachScrollListener call, after the previous instance is removed, so at
     * most one such listener from this fragment stays on the list.
     */
    private LinearEndlessScrollListener scrollListener;

    private SuggestionCursorAdapter suggestionsAdapter;
    private SearchView searchView;
    private ProgressBar loadMoreProgress;
    /**
     * Last query, set by search(), by search-field focus changes, by the launching intent or by
     * restored state. Load-more pages reuse it, and applySearchQuery puts it back into the field.
     */
    private String searchQuery;

    /**
     * Must run after videoAdapter exists. The layout manager set here has to be a
     * LinearLayoutManager because attachScrollListener casts it.
     */
    private void setupRecyclerView() {

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setVerticalScrollBarEnabled(true);
        recyclerView.setAdapter(videoAdapter);

        // Called after the layout manager is set, because attachScrollListener does nothing while
        // the list has no layout manager.
        attachScrollListener();
    }

    private void showLoadMore() {
        if (loadMoreProgress != null) {
            loadMoreProgress.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadMore() {
        if (loadMoreProgress != null) {
            loadMoreProgress.setVisibility(View.GONE);
        }

        // Hiding the bar also refreshes the adapter, so rows appended by a load-more task appear
        // at that moment.
        refreshResults();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Swaps in a new endless-scroll listener instance each time the fragment resumes.
        attachScrollListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideLoadMore();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_youtube_search, container, false);

        // The show/hide methods null-check these views, so calling them before this lookup has no
        // effect.
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_list);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        loadMoreProgress = (ProgressBar) view.findViewById(R.id.loadMoreBar);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called and the search
        // field never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null) {
            // Expands the search action right away so the field is open as soon as the menu is
            // shown.
            searchMenuItem.expandActionView();

            // Collapsing the field (for example with back) leaves the screen through
            // onBackPressed. Returning false from the collapse callback keeps the action view from
            // collapsing itself.
            searchMenuItem.setOnActionExpandListener(
                    new MenuItem.OnActionExpandListener() {
                        // Called when the action expands
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem menuItem) {
                            return true;
                        }

                        // Called when SearchView is collapsing
                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                            assert getActivity() != null;
                            getActivity().onBackPressed();
                            return false;
                        }
                    });
            searchView = (SearchView) searchMenuItem.getActionView();
            if (searchView != null) {
                String searchTxt = getString(R.string.search);
                String serviceName = getString(R.string.youtube_api_service);
                // Hint is built as "<search text> - <service name>" from two string resources.
                searchView.setQueryHint(String.format("%s - %s", searchTxt, serviceName));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submitting searches with the trimmed text and then drops focus from the
                        // field. Returning false leaves SearchView's own submit handling in place,
                        // and a failing search is only logged.
                        try {
                            search(query.trim());
                        } catch (Exception er) {
                            Timber.d("onQueryTextSubmit() error= %s", er.getMessage());
                        }
                        clearSearchFocus();
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        try {
                            // Suggestions are requested only when the app config enables them and
                            // the user has accepted the YouTube terms. The change is reported as
                            // handled in every case.
                            if (AppConfig.isYoutubeSuggestionsEnabled() && AppPreferences.isYoutubeTermsAccepted(getActivity())) {
                                fetchSuggestions(newText.trim());
                                return true;
                            }
                        } catch (Exception er) {
                            Timber.d("onQueryTextChange() error= %s", er.getMessage());
                        }
                        return true;
                    }
                });
                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        try {
                            // The field's current text becomes searchQuery on every focus change.
                            // Gaining focus also empties the result list, so tapping into the
                            // field clears old results before a new search.
                            searchQuery = searchView.getQuery().toString();
                        } catch (Exception er) {
                            Timber.d("onFocusChange() error= %s", er.getMessage());
                        }
                        if (hasFocus) {
                            clearSearchResults();
                        }
                    }
                });
                // Suggestion rows come from this adapter. Picking one submits it through
                // SuggestionListener.
                suggestionsAdapter = new SuggestionCursorAdapter(getActivity());
                searchView.setSuggestionsAdapter(suggestionsAdapter);
                searchView.setOnSuggestionListener(new SuggestionListener(searchView));
                // Fills the field with a query restored from saved state or taken from the intent
                // in onViewCreated, for the case where searchView was still null when that query
                // was set.
                applySearchQuery();
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.menu_youtube_search, menu);
        } catch (Exception er) {
            Timber.d("onCreateOptionsMenu() error= %s", er.getMessage());
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keys match those written in onSaveInstanceState. The "" default applies only when the
        // token key is absent.
        if (savedInstanceState != null) {
            nextPageToken = savedInstanceState.getString("next_page_token", "");
            searchQuery = (String) savedInstanceState.getCharSequence("search_query");
            try {
                videos = (List<YoutubeVideo>) savedInstanceState.getSerializable("youtubeList");
            } catch (Exception er) {
            }
        } else {
            // On first creation, the launching intent is checked for either search action. A
            // non-empty QUERY extra is searched at once, and any failure here is swallowed.
            try {
                assert getActivity() != null;
                Intent intent = getActivity().getIntent();
                if (intent.getAction() != null) {
                    if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())
                            || Intent.ACTION_SEARCH.equals(intent.getAction())) {
                        if (intent.hasExtra(SearchManager.QUERY)) {
                            String query = intent.getStringExtra(SearchManager.QUERY);
                            if (!TextUtils.isEmpty(query)) {
                                searchQuery = query;
                                applySearchQuery();
                                // The task's onPostExecute runs on the UI thread after this method
                                // returns, so videoAdapter, created below, exists by the time
                                // results are merged.
                                search(searchQuery);
                            }
                        }
                    }
                }

            } catch (Exception er) {
            }
        }

        // The adapter holds the same list as the videos field, so in-place changes to that list
        // show after a refresh.
        videoAdapter = new VideoAdapter(getActivity(), videos);

        MessageListener messageListener = new MessageListener() {
            @Override
            public void onVideoClicked(String videoId) {
                // The player choice is stored as a string preference and parsed to an int. A
                // non-numeric value throws NumberFormatException from the click callback.
                int playerOption = Integer.parseInt(AppPreferences.getYouTubePlayerOption(getActivity()));
                AppUtils.openVideo(getActivity(), videoId, playerOption);
            }

            @Override
            public void onVideoContextMenuCreated(String videoId, String title, String thumbnailUrl) {
                // Builds a short watch link from the video id and uses it as both link values of
                // the share bundle.
                String watchUrl = String.format("https://youtu.be/%s", videoId);
                Bundle shareBundle = AppUtils.buildShareBundle(title, watchUrl, thumbnailUrl, watchUrl,
                        getString(R.string.scheme_my_app));
                AppUtils.showShareDialog(getActivity(), getFragmentManager(), shareBundle);
            }
        };
        videoAdapter.setListener(messageListener);
        videoAdapter.setHideChannel(false);
        setupRecyclerView();
    }

    /**
     * Empties the shared list in place and refreshes, so the adapter sees zero rows. Errors are
     * logged only.
     */
    public void clearSearchResults() {
        try {
            if (!videos.isEmpty()) {
                videos.clear();
            }
            refreshResults();
        } catch (Exception er) {
            Timber.d("clearSearchResultList() error= %s", er.getMessage());
        }
    }

    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (progressBar != null) {
            // INVISIBLE keeps the bar's layout space, while hideLoadMore uses GONE. Both also
            // refresh the adapter.
            progressBar.setVisibility(View.INVISIBLE);
        }
        refreshResults();
    }

    public void refreshResults() {
        try {
            // A task can finish after the fragment is detached. In that case the adapter is not
            // notified.
            if (!isAdded()) return;
            if (videoAdapter != null) {
                videoAdapter.notifyDataSetChanged();
            }
        } catch (Exception er) {
            Timber.d("notifyDataSetChanged() error= %s", er.getMessage());
        }
    }

    public void attachScrollListener() {
        try {
            if (recyclerView != null
                    && recyclerView.getLayoutManager() != null) {
                try {
                    // Removes the previous listener before a new one is made, so repeated calls
                    // from onResume and onPostExecute do not stack listeners.
                    recyclerView.removeOnScrollListener(scrollListener);
                } catch (Exception er) {
                    Timber.d("setRecyclerViewOnScrollListener(0) error= %s", er.getMessage());
                }
                LinearLayoutManager linearLayoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();

                scrollListener = new LinearEndlessScrollListener(linearLayoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount) {
                        try {
                            // An empty token marks the last page, so scrolling past it starts no
                            // request.
                            if (!TextUtils.isEmpty(searchQuery) &&
                                    !TextUtils.isEmpty(nextPageToken)) {
                                // Each qualifying scroll event starts a load-more task that
                                // appends to the current results.
                                new SearchTask(true)
                                        .execute(searchQuery);
                            }
                        } catch (Exception er) {
                            Timber.d("onLoadMore() error= %s", er.getMessage());
                        }
                    }
                };
                recyclerView.addOnScrollListener(scrollListener);
            }

        } catch (Exception er) {
            Timber.d("setRecyclerViewOnScrollListener() error= %s", er.getMessage());
        }
    }

    /**
     * Puts searchQuery into the field without submitting it (false), then clears focus. It does
     * nothing when the query is empty or the field has not been created.
     */
    public void applySearchQuery() {
        try {
            if (!TextUtils.isEmpty(searchQuery) && searchView != null) {
                searchView.setQuery(searchQuery, false);
                clearSearchFocus();
            }
        } catch (Exception er) {
            Timber.d("setSearchQuery() error= %s", er.getMessage());
        }
    }

    /**
     * Empty queries are ignored. The query is stored before the terms check, so it survives while
     * the legal-documents dialog is shown instead of the request.
     */
    public void search(String query) {
        if (!TextUtils.isEmpty(query)) {
            searchQuery = query;
            if (!AppPreferences.isYoutubeTermsAccepted(getActivity())) {
                LegalDocsDialogFragment.newInstance(false)
                        .show(getFragmentManager(), "legalDocsFragment");
                return;
            }
            // A non-load-more task clears the list and resets the token from its response.
            new SearchTask(false)
                    .execute(query);
        }
    }

    public void clearSearchFocus() {
        try {
            if (searchView != null) {
                searchView.clearFocus();
            }
        } catch (Exception er) {
            Timber.d("clearSearchFocus() error= %s", er.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys read back in onViewCreated when the fragment is recreated.
        outState.putString("next_page_token", nextPageToken);
        outState.putCharSequence("search_query", searchQuery);
        try {
            // The list is cast to Serializable for the bundle. Any failure here is swallowed, so
            // the list is then not saved.
            outState.putSerializable("youtubeList", (Serializable) videos);
        } catch (Exception er) {
        }
    }

    /**
     * Both selecting and clicking a suggestion set it as the query with submit true, which runs
     * onQueryTextSubmit and so a full search. Empty suggestions are ignored.
     */
    private class SuggestionListener implements SearchView.OnSuggestionListener {

        private SearchView searchView;

        private SuggestionListener(SearchView searchView) {
            this.searchView = searchView;
        }

        @Override
        public boolean onSuggestionSelect(int position) {
            String suggestion = suggestionsAdapter.getSuggestion(position);
            if (!TextUtils.isEmpty(suggestion)) {
                searchView.setQuery(suggestion, true);
            }
            return false;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            String suggestion = suggestionsAdapter.getSuggestion(position);
            if (!TextUtils.isEmpty(suggestion)) {
                searchView.setQuery(suggestion, true);
            }
            return false;
        }
    }

    /**
     * Posted through SuggestionTask's Handler so that the suggestions adapter is changed on the
     * thread that created that Handler.
     */
    private class SuggestionsUpdater implements Runnable {
        private ArrayList<String> suggestions;

        private SuggestionsUpdater(ArrayList<String> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public void run() {
            suggestionsAdapter.setSuggestions(suggestions);
        }
    }

    /**
     * Fetches and parses suggestions off the UI thread. The Handler is created in the constructor,
     * on the thread calling fetchSuggestions, which is the UI thread via onQueryTextChange, so
     * results are posted back there.
     */
    private class SuggestionTask implements Runnable {
        private final OkHttpClient httpClient;
        private final Handler handler;
        private final String query;

        private SuggestionTask(String query) {
            this.query = query;
            httpClient = MyApplication.getInstance().getHttpClient();
            handler = new Handler();
        }

        @Override
        public void run() {
            try {
                ArrayList<String> suggestions = new ArrayList<>();
                final String url = AppUtils.buildSuggestionsUrl(query);
                final Request request = new Request
                        .Builder()
                        .url(okhttp3.HttpUrl.parse(url))
                        .build();
                // A derived client with 2-second connect and read timeouts, so slow suggestion
                // requests fail fast without changing the shared client.
                final Response response = httpClient
                        .newBuilder()
                        .connectTimeout(2, TimeUnit.SECONDS)
                        .readTimeout(2, TimeUnit.SECONDS)
                        .build()
                        .newCall(request)
                        .execute();
                if (response.isSuccessful()) {
                    // Body parsed as XML. Each CompleteSuggestion's suggestion element gives its
                    // data attribute, so a suggestion element whose data attribute holds cats
                    // yields "cats".
                    Document doc = Jsoup.parse(response.body().string(),
                            "", Parser.xmlParser());
                    Elements element = doc.select("toplevel")
                            .select("CompleteSuggestion");
                    for (Element item : element) {
                        suggestions.add(item.select("suggestion").attr("data"));
                    }
                    handler.post(new SuggestionsUpdater(suggestions));
                } else {
                    // On a non-success status the body is closed and nothing is posted, so the
                    // earlier suggestions stay shown.
                    response.body().close();
                }
            } catch (Exception er) {
                Timber.d("SuggestionSearchRunnable error= %s", er.getMessage());
            }
        }
    }

    /**
     * Each change with non-empty text starts its own thread. Updates are posted in the order the
     * requests finish.
     */
    private void fetchSuggestions(String query) {
        if (!TextUtils.isEmpty(query)) {
            Thread suggestionTask = new Thread(new SuggestionTask(query));
            suggestionTask.start();
        }
    }

    /**
     * A search request run in the background. loadMore chooses which progress bar is shown and
     * whether results replace or extend the list. pageVideos and error are filled off the UI
     * thread and applied in onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private class SearchTask extends AsyncTask<String, Void, String> {

        private boolean loadMore;
        private final List<YoutubeVideo> pageVideos = new ArrayList<>();
        // A failed request or an unreadable reply, shown to the user when the task ends.
        private String error;

        SearchTask(boolean loadMore) {
            this.loadMore = loadMore;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts.
            if (loadMore) {
                showLoadMore();
            } else {
                showProgress();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String query = params[0];
                // Load-more requests carry the stored token. A first page is requested with an
                // empty token.
                if (loadMore) {
                    String nextUrl = "";
                    if (!TextUtils.isEmpty(nextPageToken)) {
                        nextUrl = AppUtils.buildSearchUrl(query, nextPageToken, true);
                    }
                    fetchSearchPage(nextUrl);
                } else {
                    String reqUrl = AppUtils.buildSearchUrl(query, "", false);
                    fetchSearchPage(reqUrl);
                }
            } catch (Exception er) {
                Timber.d("doInBackground(): error= %s", er.getMessage());
            }
            // The result value is not used. The outcome travels through pageVideos and error
            // instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The fetched videos join the shared list here, on the UI thread. A new search
            // empties it in place first, so the adapter, which holds the same list, shows only
            // the new results after the refresh below.
            if (!loadMore) {
                videos.clear();
            }
            videos.addAll(pageVideos);
            // The list is updated even when the fragment is detached, but a toast or view update
            // happens only while it is attached.
            if (isAdded()) {
                if (error != null) {
                    AppUtils.showToast(getActivity(), error, false);
                }
                if (loadMore) {
                    hideLoadMore();
                } else {
                    hideProgress();
                    // After a new search, a fresh scroll listener is attached for the new result
                    // list.
                    attachScrollListener();
                }
            }
        }

        /**
         * First request of a page: reads the next-page token and the video ids, then hands the ids
         * to fetchVideoDetails on the same background thread.
         */
        private void fetchSearchPage(String url) {
            final OkHttpClient httpClient = MyApplication.getInstance().getHttpClient();
            final Request request = new Request
                    .Builder()
                    .url(okhttp3.HttpUrl.parse(url))
                    .build();
            Response response = null;
            try {
                response = NetworkHelper.applyTimeoutsAndCookies(httpClient,
                        false, 10L, 10L).newCall(request).execute();
                if (response.isSuccessful()) {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // A missing or null token sets nextPageToken to "", which stops further loads.
                    // A present, non-blank token is stored. For example, a response whose token is
                    // T2 sets T2 for the next scroll.
                    String pageToken = "";
                    if (!jsonObject.isNull("nextPageToken")) {
                        pageToken = jsonObject.getString("nextPageToken").trim();
                    } else {
                        nextPageToken = "";
                    }

                    if (!TextUtils.isEmpty(pageToken)) {
                        if (loadMore) {
                            // Load-more replaces the token only when it differs, which leaves the
                            // same value as a plain assignment.
                            if (!nextPageToken.equals(pageToken)) {
                                nextPageToken = pageToken;
                            }
                        } else {
                            nextPageToken = pageToken;
                        }
                    }

                    List<String> videoIds = new ArrayList<>();
                    // Each item must hold an id object with a videoId string. Items without one
                    // are logged and skipped.
                    JSONArray itemArray = jsonObject.getJSONArray("items");
                    for (int i = 0; i < itemArray.length(); i++) {
                        try {
                            JSONObject jsonRow = itemArray.getJSONObject(i);
                            String videoId = jsonRow.getJSONObject("id")
                                    .getString("videoId");
                            videoIds.add(videoId);
                        } catch (Exception er) {
                            Timber.d("onResponse(1): error= %s", er.getMessage());
                        }
                    }

                    // A page with no usable ids makes no details request and adds nothing.
                    if (!videoIds.isEmpty()) {
                        fetchVideoDetails(videoIds);
                    }
                }
            } catch (Exception er) {
                // Any network or JSON failure is kept as a string and shown as a toast in
                // onPostExecute.
                error = er.toString();
            } finally {
                // Closes the body on every path where a response was received, including
                // non-success statuses.
                if (response != null) {
                    try {
                        response.body().close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * All ids of the page go into one details request, joined with commas, so ["a","b"]
         * becomes "a,b".
         */
        private void fetchVideoDetails(List<String> videoIds) {
            final OkHttpClient httpClient = MyApplication.getInstance().getHttpClient();
            String url = AppUtils.buildVideoDetailsUrl(TextUtils.join(",", videoIds));
            final Request request = new Request
                    .Builder()
                    .url(okhttp3.HttpUrl.parse(url))
                    .build();

            Response response = null;
            try {
                response = NetworkHelper.applyTimeoutsAndCookies(httpClient,
                        false, 10L, 10L).newCall(request).execute();
                if (response.isSuccessful()) {
                    DecimalFormat numberFormat =
                            new DecimalFormat("#,###,###");
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    JSONArray items = jsonObject.getJSONArray("items");
                    // Each item needs id, snippet.title, snippet.publishedAt, contentDetails and
                    // statistics.viewCount. A missing one throws, and only that video is skipped.
                    // channelTitle and duration are optional and default to "".
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            JSONObject item = items.getJSONObject(i);
                            String videoId = item.getString("id");
                            JSONObject snippet = item.getJSONObject("snippet");
                            String title = snippet.getString("title");
                            String publishedAt = snippet.getString("publishedAt");
                            JSONObject contentDetails = item.getJSONObject("contentDetails");
                            JSONObject statistics = item.getJSONObject("statistics");
                            String viewCount = statistics.getString("viewCount");
                            String imageUrl = AppUtils.getThumbnailUrl(snippet, videoId);
                            long postDate = TimeUtils.parseDate(publishedAt, true);

                            String author = "";
                            if (!snippet.isNull("channelTitle")) {
                                author = snippet.getString("channelTitle");
                            }

                            String duration = "";
                            if (!contentDetails.isNull("duration")) {
                                duration = contentDetails.getString("duration");
                                if (!TextUtils.isEmpty(duration)) {
                                    duration = TimeUtils.formatDuration(duration);
                                    // Drop the leading zero of the first time unit
                                    String[] parts = TextUtils.split(duration, "\\:");
                                    // Only one character is removed, so a formatted 05:30 becomes
                                    // 5:30 and 00:45 becomes 0:45.
                                    if(    (parts[0]
                                            .startsWith("0"))) {
                                        duration = duration.substring(1);
                                    }
                                } else {
                                    // A present but empty duration stays "".
                                    duration = "";
                                }
                            }

                            try {
                                // If formatting fails, the raw count string from the response is
                                // kept.
                                if (!TextUtils.isEmpty(viewCount)) {
                                    viewCount = AppUtils.formatCount(numberFormat, viewCount);
                                }
                            } catch (Exception er) {
                                Timber.d("onResponse(1) error= %s", er.getMessage());
                            }

                            try {
                                // Videos are collected on the background thread and join the
                                // shared list in onPostExecute, where the adapter is notified.
                                pageVideos.add(new YoutubeVideo(videoId, title, publishedAt,
                                        postDate, author, duration, viewCount, imageUrl));
                            } catch (Exception er) {
                                Timber.d("onResponse(2): error= %s", er.getMessage());
                            }
                        } catch (Exception er) {
                            Timber.d("onResponse(2): error= %s", er.getMessage());
                        }
                    }
                }
            } catch (Exception er) {
                // A details failure overwrites any earlier error string, and videos already added
                // to pageVideos are kept.
                error = er.toString();
            } finally {
                if (response != null) {
                    try {
                        response.body().close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
