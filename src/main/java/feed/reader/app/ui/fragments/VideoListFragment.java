/*
 * Shows the videos of one channel or playlist, read from the local youtube_video table through a
 * CursorLoader into a CursorVideoAdapter. Fetching is a two-step background job: VideoFetchTask
 * first requests a page of video ids, then one details request for those ids, and writes the
 * resulting rows to the database. Every finished fetch ends in hideRefreshing or hideLoadMore, and
 * both restart the loader so the list re-reads the table. The paging token is kept in
 * nextPageToken, which the fragment, the task and the stored preferences share. An endless scroll
 * listener asks for the next page, and the first visible item id is saved so that a later load can
 * scroll back to it.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import feed.reader.app.MyApplication;
import feed.reader.app.views.RecyclerEmptyErrorView;
import feed.reader.app.adapters.CursorVideoAdapter;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.listeners.LinearEndlessScrollListener;
import feed.reader.app.listeners.MessageListener;
import feed.reader.app.models.Story;
import feed.reader.app.models.YoutubeVideo;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkHelper;
import feed.reader.app.util.TimeUtils;
import timber.log.Timber;

import org.fenmero.kenya.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Only the "global_refresh" key starts a fetch, and only while the fragment is added and
     * neither detached nor being removed, so a fragment on its way out never starts a task. The
     * listener is registered in onAttach and removed in onDetach.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = (prefs, key) -> {

        String[] refreshKeys = {"global_refresh"};

        if (isAdded() && !isDetached() && !isRemoving() && Arrays.asList(refreshKeys).indexOf(key) != -1) {
            fetchVideos(getActivity(), true);
        }
    };

    /**
     * Set in onResume and cleared by the next onLoadFinished, so the saved scroll position is
     * applied once, after the fresh cursor has rows to search.
     */
    private boolean scrollPending = false;

    private CursorVideoAdapter adapter;
    private LinearEndlessScrollListener scrollListener;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerEmptyErrorView videoList;
    private ProgressBar loadMoreBar;
    private View emptyView;
    /**
     * Chooses the channel or playlist URL builders, the sort order in queryVideos, the JSON object
     * that holds each video id, and the adapter's hide-channel flag.
     */
    private boolean isChannel;

    /**
     * Filters the queried rows and keys the stored page token and the refreshed flag. A value of 0
     * or below disables swipe refresh and hides the four menu items.
     */
    private int typeId;
    private String youtubeId;
    /**
     * Written by the background task and read on the UI thread. When it is empty, there are no
     * more pages, so loadNextPage only hides the spinner.
     */
    private String nextPageToken;
    /**
     * Adapter item id of the row that was first visible when state was saved. A value of 0 means
     * there is no pending scroll.
     */
    private int scrolledItemId;

    public VideoListFragment() {
    }

    /**
     * Uses the same three keys that onSaveInstanceState writes, so onCreateView can read either
     * bundle with the same code.
     */
    public static VideoListFragment newInstance(boolean isChannel, int typeId, String youtubeId) {
        VideoListFragment instance = new VideoListFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_channel", isChannel);
        args.putInt("type_id", typeId);
        args.putString("unique_id", youtubeId);
        instance.setArguments(args);
        return instance;
    }

    /**
     * The terms-accepted check runs before any network call. When automatic is false, which is
     * how pull-to-refresh and the menu refresh call it, a refused check stops the spinner and
     * shows the legal dialog. When automatic is true, as from the preference listener and the
     * first fetch in onViewCreated, it returns silently without any UI.
     */
    private void fetchVideos(Context context, boolean automatic) {

        VideoFetchTask task;

        // Both branches build a first-page task with loadMore false, so a non-empty result
        // replaces this type's stored rows. The branches differ only in the terms check's
        // reaction.
        if (!automatic) {
            if (!AppPreferences.isYoutubeTermsAccepted(context)) {
                hideRefreshing();
                // Any exception from showing the dialog is swallowed, and the method still returns
                // without fetching.
                try {
                    LegalDocsDialogFragment.newInstance(false).show(getFragmentManager(), "legalDocsFragment");
                } catch (Exception ex) {
                }
                return;
            }

            task = new VideoFetchTask(context,false);
        }
        else {
            if (!AppPreferences.isYoutubeTermsAccepted(context)) {
                return;
            }

            task = new VideoFetchTask(context, false);
        }

        // THREAD_POOL_EXECUTOR lets this task run beside other AsyncTasks instead of waiting on
        // the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called after every finished load, so the swipe gesture follows typeId even when typeId comes
     * from restored state.
     */
    private void updateRefreshEnabled() {

        try {
            if (swipeRefresh != null) {
                swipeRefresh.setEnabled(typeId > 0);
            }
        } catch (Exception ex) {
            Timber.d("checkIfAdapterHasItems() error= %s", ex.getMessage());
        }
    }

    /**
     * Requires adapter to exist already, since onViewCreated builds it before calling this. It
     * also attaches the first endless scroll listener.
     */
    private void setupRecyclerView() {
        videoList.setLayoutManager(new LinearLayoutManager(getActivity()));
        videoList.setHasFixedSize(true);
        videoList.setItemAnimator(new DefaultItemAnimator());
        videoList.setAdapter(adapter);

        // Set empty view
        videoList.setEmptyView(emptyView);

        setupScrollListener();
    }

    private void showLoadMore() {
        if (loadMoreBar != null) {
            loadMoreBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also restarts the loader, so the rows the load-more page added to the table show up in the
     * list.
     */
    private void hideLoadMore() {

        if (loadMoreBar != null) {
            loadMoreBar.setVisibility(View.GONE);
        }

        restartVideoLoader();
    }

    /**
     * The 150 ms delayed post runs only when no spinner is showing. Because hideRefreshing posts
     * with 250 ms, a hide issued right after a show runs last, and the spinner ends off.
     */
    private void showRefreshing() {

        try {
            if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                swipeRefresh.postOnAnimationDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(true);
                    }
                }, 150L);
            }

        } catch (Exception ex) {
            Timber.d("onRefreshStarted() error= %s", ex.getMessage());
        }
    }

    /**
     * Every caller also causes a re-query: the end of a refresh, a refused terms check, onPause,
     * and loadNextPage without a token.
     */
    private void hideRefreshing() {

        try {
            if (swipeRefresh != null) {
                swipeRefresh.postOnAnimationDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false);
                    }
                }, 250L);
            }
        } catch (Exception ex) {
            Timber.d("onRefreshComplete() error= %s", ex.getMessage());
        }

        restartVideoLoader();
    }

    /**
     * Loader id 101 must match the id onCreateLoader checks. A live loader is restarted so a new
     * query runs, and otherwise initLoader creates it. The isAdded check returns early before
     * getLoaderManager, which needs an attached host, is called.
     */
    private void restartVideoLoader() {
        try {

            if (!isAdded()) {
                return;
            }

            Loader<Cursor> loader = getLoaderManager().getLoader(101);

            if (loader != null && !loader.isReset()) {
                getLoaderManager().restartLoader(101, null, this);
            } else {
                getLoaderManager().initLoader(101, null, this);
            }
        } catch (Exception ex) {
            Timber.d("refresh() error= %s", ex.getMessage());
        }
    }

    /**
     * Triggered by the scroll listener. With a token it starts a load-more task; with an empty or
     * null token it only stops the spinner and reloads.
     */
    private void loadNextPage(Context context) {

        if (!TextUtils.isEmpty(nextPageToken)) {
            VideoFetchTask task = new VideoFetchTask(context,true);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            hideRefreshing();
        }
    }

    /**
     * The LEFT JOIN adds type_title from youtube_type, and rows keep a null type_title when no
     * type row matches. For typeId 7, the selection arguments are {"7"}. Channels sort newest
     * first by date_millis, and playlists sort by _id ascending.
     */
    private Cursor queryVideos(Context context) {

        String selection = "(youtube_video.type_id = ?)";
        String[] selectionArgs = {String.valueOf(typeId)};

        String sortOrder = isChannel ? "date_millis DESC" : "_id ASC";

        return DatabaseHelper.getInstance(context).getDatabase()
                .query("youtube_video LEFT JOIN youtube_type ON (type_id = youtube_type._id)",
                        new String[]{"youtube_video.*", "youtube_type.title AS type_title"},
                        selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * The target position comes from a linear search of adapter ids, so the scroll works only once
     * the cursor holding that id is loaded.
     */
    private void scrollToItem(int itemId) {
        if (!isAdded() || isRemoving()) {
            return;
        }

        int position = findPositionOfItemId(itemId);

        try {
            if (videoList != null) {
                videoList.scrollToPosition(position);
            }
        } catch (Exception ex) {
            Timber.d("setScrolledItem() error= %s", ex.getMessage());
        }
    }

    /**
     * Scans every adapter position, so it costs O(n). It returns -1 when the id is absent, and
     * also when the adapter throws, for example when it is null.
     */
    private int findPositionOfItemId(int itemId) {
        try {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (itemId == (adapter.getItemId(i))) {
                    return i;
                }
            }
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Returns 0 for a null or empty adapter, or when getItemId throws. The caller reads 0 as "no
     * item".
     */
    private int getItemIdAt(int position) {
        try {
            if (adapter != null && adapter.getItemCount() > 0) {
               return (int) adapter.getItemId(position);
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scrolls at once in case the current cursor already holds the row, then sets
        // scrollPending so the next onLoadFinished tries again with fresh data.
        if (scrolledItemId != 0) {
            scrollToItem(scrolledItemId);
        }

        scrollPending = true;

        restartVideoLoader();

        // Replaces any existing scroll listener rather than adding a second one.
        setupScrollListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a spinner that a task may have left running. Through hideRefreshing, this also
        // restarts the loader.
        hideRefreshing();
    }

    @Override
    public void onRefresh() {
        fetchVideos(getActivity(), false);
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Ids other than 101 get a plain CursorLoader with no query set. Only id 101 reads the
        // video table.
        if (id != 101) {
            assert getActivity() != null;
            return new CursorLoader(getActivity());
        }

        assert getActivity() != null;

        // Overriding loadInBackground runs queryVideos against the SQLite helper directly, with no
        // content provider or URI involved.
        return new CursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                // Query the youtube_video table on a background thread
                return queryVideos(getContext());
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_youtube_videos, container, false);

        // Saved state wins over arguments. The next_page_token and scrolledItemId keys exist only
        // in saved state, and an absent key falls back to the default given here.
        if (savedInstanceState != null) {
            isChannel = savedInstanceState.getBoolean("is_channel", true);
            typeId = savedInstanceState.getInt("type_id", 0);
            youtubeId = savedInstanceState.getString("unique_id", "");
            nextPageToken = savedInstanceState.getString("next_page_token", "");
            scrolledItemId = savedInstanceState.getInt("scrolledItemId", 0);
        } else {
            if (getArguments() != null) {
                isChannel = getArguments().getBoolean("is_channel", true);
                typeId = getArguments().getInt("type_id", 0);
                youtubeId = getArguments().getString("unique_id", "");
            }

            // On a fresh instance nextPageToken is still null, and TextUtils.isEmpty treats that
            // as empty. For typeId 3, the last stored token for type 3 is loaded, so paging
            // resumes where it stopped.
            if (TextUtils.isEmpty(nextPageToken) && typeId > 0) {
                nextPageToken = AppPreferences.getNextPageToken(getActivity(), typeId);
            }
        }

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        videoList = rootView.findViewById(R.id.video_list);
        loadMoreBar = rootView.findViewById(R.id.loadMoreBar);
        emptyView = rootView.findViewById(R.id.empty_view);
        ImageView emptyImage = rootView.findViewById(R.id.empty_icon);
        if (emptyImage != null) {
            emptyImage.setImageResource(R.drawable.empty_video_list);
        }

        // Each theme color lookup passes a boolean that selects between the spinner's arrow color
        // and its background color.
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeResources(AppUtils.getThemeColorRes(getActivity(), true));
            swipeRefresh.setProgressBackgroundColorSchemeResource(AppUtils.getThemeColorRes(getActivity(), false));
            swipeRefresh.setOnRefreshListener(this);
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paired with the unregister in onDetach, so the listener is active only while the
        // fragment is attached.
        AppPreferences.registerPreferenceChangeListener(getActivity(), prefListener);
    }

    @Override
    public void onDetach() {
        AppPreferences.unregisterPreferenceChangeListener(getActivity(), prefListener);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        try {
            // Detaches the cursor before the loader discards it.
            adapter.changeCursor(null);
        } catch (Exception ex) {
            Timber.d("onLoaderReset() error= %s", ex.getMessage());
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        try {
            // Swapping the cursor can throw if the adapter is null. That error is logged, and the
            // scroll and refresh updates still run.
            adapter.changeCursor(cursor);
        } catch (Exception ex) {
            Timber.d("onLoadFinished() error= %s", ex.getMessage());
        }

        // After a successful scroll attempt, scrolledItemId is reset to 0, so later reloads, such
        // as after a refresh, do not jump back to the old row.
        if (scrollPending) {
            scrollPending = false;

            if (scrolledItemId != 0) {
                scrollToItem(scrolledItemId);
                scrolledItemId = 0;
            }
        }

        updateRefreshEnabled();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Refresh, share, open-on-YouTube and preference all depend only on typeId being positive.
        // Share and open are also tinted.
        MenuItem menuItem = menu.findItem(R.id.menu_refresh);
        if (menuItem != null) {
            menuItem.setVisible(typeId > 0);
        }
        menuItem = menu.findItem(R.id.menu_share);
        if (menuItem != null) {
            menuItem.setVisible(typeId > 0);
            AppUtils.tintMenuItem(getActivity(), menuItem);
        }
        menuItem = menu.findItem(R.id.menu_open_on_youtube);
        if (menuItem != null) {
            menuItem.setVisible(typeId > 0);
            AppUtils.tintMenuItem(getActivity(), menuItem);
        }
        menuItem = menu.findItem(R.id.menu_preference);
        if (menuItem != null) {
            menuItem.setVisible(typeId > 0);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is built here, after onCreateView has read isChannel, so setHideChannel sees
        // the restored value.
        adapter = new CursorVideoAdapter(getActivity(), R.layout.list_item_video, null);
        MessageListener msgListener = new MessageListener() {
            @Override
            public void onVideoClicked(String videoId) {

                // The stored player option is a numeric string, parsed to int and passed to
                // openVideo along with the clicked id.
                int playerOption = Integer.parseInt(
                        AppPreferences.getYouTubePlayerOption(getActivity()));

                AppUtils.openVideo(getActivity(), videoId, playerOption);
            }

            @Override
            public void onVideoContextMenuCreated(String videoId, String title, String thumbnailUrl) {

                // The short watch link fills both the link argument and the argument that
                // menu_share fills with the raw YouTube id.
                String watchUrl = String.format("https://youtu.be/%s", videoId);

                Bundle args = AppUtils.buildShareBundle(title, watchUrl, thumbnailUrl, watchUrl, getString(R.string.scheme_my_app));

                AppUtils.showShareDialog(getActivity(), getFragmentManager(), args);
            }
        };

        adapter.setListener(msgListener);
        adapter.setHideChannel(isChannel);

        setupRecyclerView();

        restartVideoLoader();

        // The refreshed flag is persisted before the fetch starts, so the automatic first fetch
        // happens once per type, even if that fetch fails. It is skipped entirely when there is no
        // connection.
        if (typeId > 0 && !AppPreferences.isVideoTypeRefreshed(getActivity(), typeId) && NetworkHelper.isConnected(getActivity())) {
            AppPreferences.setIsVideoTypeRefreshed(getActivity(), typeId, true);
            fetchVideos(getActivity(), true);
        }
    }

    /**
     * Inner class that reads and writes the fragment's typeId, isChannel, youtubeId and
     * nextPageToken from the background thread. onPreExecute and onPostExecute run on the UI
     * thread around doInBackground.
     */
    @SuppressLint("StaticFieldLeak")
    private class VideoFetchTask extends AsyncTask<String, Void, String> {

        private boolean loadMore;
        private Context context;

        VideoFetchTask(Context context, boolean loadMore) {
            this.context = context;
            this.loadMore = loadMore;
        }

        /**
         * Sends one request for all the ids, joined by commas. Each item is parsed in its own try
         * block, so a malformed item is logged and skipped while the others are still inserted.
         * The body is closed in finally, even when parsing fails.
         */
        private void fetchVideoDetails(List<String> videoIds) {

            OkHttpClient client = MyApplication.getInstance().getHttpClient();

            String joinedIds = TextUtils.join(",", videoIds);
            String videoUrl = AppUtils.buildVideoDetailsUrl(joinedIds);

            Request request = new Request.Builder()
                    .url(HttpUrl.parse(videoUrl))
                    .build();

            Response response = null;
            try {
                response = NetworkHelper.applyTimeoutsAndCookies(client, false, 10, 10)
                        .newCall(request).execute();

                if (response.isSuccessful()) {

                    // Initialize number formatter
                    DecimalFormat formatter = new DecimalFormat("#,###,###");
                    DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

                    JSONObject rootObject = new JSONObject(response.body().string());
                    JSONArray jsonItems = rootObject.getJSONArray("items");

                    // Delete youtube type videos only if it's new data
                    if (!loadMore && jsonItems.length() > 0) {
                        dbHelper.deleteYoutubeTypeVideos(typeId);
                    }

                    for (int i = 0; i < jsonItems.length(); i++) {
                        try {

                            String viewCount;
                            String videoId;
                            String videoTitle;
                            String videoDate;
                            String authorName;
                            String duration;
                            String thumbnail;
                            long videoDateMillis;

                            JSONObject item = jsonItems.getJSONObject(i);

                            // JSON tags
                            final String TAG_ID = "id";

                            videoId = item.getString(TAG_ID);

                            final String TAG_SNIPPET = "snippet";
                            final String TAG_CONTENT_DETAILS = "contentDetails";
                            final String TAG_STATISTICS = "statistics";

                            JSONObject snippetObject = item.getJSONObject(TAG_SNIPPET);

                            final String TAG_TITLE = "title";
                            final String TAG_DATE = "publishedAt";
                            final String TAG_CHANNEL_TITLE = "channelTitle";

                            videoTitle = snippetObject.getString(TAG_TITLE);
                            videoDate = snippetObject.getString(TAG_DATE);

                            JSONObject contentDetailsObject = item.getJSONObject(TAG_CONTENT_DETAILS);
                            JSONObject statisticsObject = item.getJSONObject(TAG_STATISTICS);

                            final String TAG_VIEW_COUNT = "viewCount";

                            viewCount = statisticsObject.getString(TAG_VIEW_COUNT);
                            thumbnail = AppUtils.getThumbnailUrl(snippetObject, videoId);
                            // The parsed milliseconds feed the date_millis column, which orders
                            // the channel view.
                            videoDateMillis = TimeUtils.parseIsoDate(videoDate, true);
                            duration = "";
                            authorName = "";

                            if (!snippetObject.isNull(TAG_CHANNEL_TITLE)) {
                                authorName = snippetObject.getString(TAG_CHANNEL_TITLE);
                            }
                            if (!contentDetailsObject.isNull("duration")) {
                                final String TAG_DURATION = "duration";
                                String durationText = contentDetailsObject.getString(TAG_DURATION);
                                if (!TextUtils.isEmpty(durationText)) {
                                    // The colon is escaped because TextUtils.split takes a regex.
                                    // If the first colon-separated field begins with "0", one
                                    // leading character is dropped, so "05:30" becomes "5:30".
                                    duration = TimeUtils.parseDuration(durationText);
                                    String firstPart = TextUtils.split(duration, "\\:")[0];
                                    if (firstPart.startsWith("0")) {
                                        duration = duration.substring(1);
                                    }
                                } else {
                                    duration = "";
                                }
                            }
                            // If formatting throws, the raw count string from the API is stored
                            // instead.
                            if (!TextUtils.isEmpty(viewCount)) {
                                try {
                                    viewCount = AppUtils.formatCount(formatter, viewCount);
                                } catch (Exception ex) {
                                    Timber.d("fetchVideoDetails(1) error= %s", ex.getMessage());
                                }
                            }

                            YoutubeVideo youtubeVideo = new YoutubeVideo(typeId, videoId, videoTitle,
                                    authorName, videoDate, videoDateMillis, duration, viewCount, thumbnail);

                            dbHelper.insertVideo(youtubeVideo);

                        } catch (Exception ex) {
                            Timber.d("fetchVideoDetails(2): error= %s", ex.getMessage());
                        }
                    }
                }
            } catch (Exception ex) {
                Timber.d("fetchVideoDetails(): error= %s", ex.getMessage());
            } finally {
                try {
                    if (response != null) {
                        response.body().close();
                    }
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Reads one list page, updates the paging token, and collects the video ids. It then calls
         * fetchVideoDetails on the same background thread, so both requests finish before
         * onPostExecute. A non-successful response changes nothing.
         */
        private void fetchVideoIds(String url) {
            OkHttpClient client = MyApplication.getInstance().getHttpClient();

            Request request = new Request.Builder()
                    .url(HttpUrl.parse(url))
                    .build();

            Response response = null;

            try {

                response = NetworkHelper.applyTimeoutsAndCookies(client, false, 10, 10)
                        .newCall(request).execute();

                if (response.isSuccessful()) {

                    JSONObject rootObject = new JSONObject(response.body().string());

                    final String TAG_TOKEN = "nextPageToken";

                    String pageToken = "";

                    // On load-more, a missing token clears the stored one so scrolling stops
                    // requesting pages. A first-page refresh without a token clears it too.
                    if (!rootObject.isNull(TAG_TOKEN)) {
                        pageToken = rootObject.getString(TAG_TOKEN).trim();
                    } else {
                        nextPageToken = "";
                        AppPreferences.setNextPageToken(context, typeId, nextPageToken);
                    }

                    // On load-more, the token is stored only when it differs from the current one.
                    // On refresh, it is always stored. For example, with current "A" and a
                    // response of "B", both the field and the preference become "B". A token that
                    // is blank after trimming leaves both unchanged.
                    if (!TextUtils.isEmpty(pageToken)) {
                        if (loadMore) {
                            if (!nextPageToken.equals(pageToken)) {
                                nextPageToken = pageToken;
                                AppPreferences.setNextPageToken(context, typeId, nextPageToken);
                            }
                        } else {
                            nextPageToken = pageToken;
                            AppPreferences.setNextPageToken(context, typeId, nextPageToken);
                        }
                    }

                    List<String> videoIds = new ArrayList<>();
                    JSONArray jsonItems = rootObject.getJSONArray("items");

                    for (int i = 0; i < jsonItems.length(); i++) {
                        try {
                            JSONObject item = jsonItems.getJSONObject(i);
                            // Channel results keep the video id under "id", and playlist items
                            // keep it under "contentDetails". Items lacking either are logged and
                            // skipped.
                            JSONObject idObject = item.getJSONObject(isChannel ? "id" : "contentDetails");

                            final String TAG_VIDEO_ID = "videoId";

                            videoIds.add(idObject.getString(TAG_VIDEO_ID));
                        } catch (Exception ex) {
                            Timber.d("fetchYoutubeTypeData(1): error= %s", ex.getMessage());
                        }
                    }

                    // With no ids collected, no details request is made, so the stored rows stay
                    // as they were.
                    if (!videoIds.isEmpty()) {
                        fetchVideoDetails(videoIds);
                    }
                }
            } catch (Exception ex) {
                Timber.d("fetchYoutubeTypeData(): error= %s", ex.getMessage());
            } finally {
                try {
                    if (response != null) {
                        response.body().close();
                    }
                } catch (Exception ex) {
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                String url = "";

                // On load-more with no token, url stays empty. Building the request then throws
                // inside fetchVideoIds, where the exception is only logged, and nothing is
                // written.
                if (loadMore) {
                    if (!TextUtils.isEmpty(nextPageToken)) {
                        url = isChannel ? AppUtils.buildChannelVideosUrl(youtubeId, nextPageToken, true)
                                : AppUtils.buildPlaylistItemsUrl(youtubeId, nextPageToken, true);
                    }
                } else {
                    url = isChannel ? AppUtils.buildChannelVideosUrl(youtubeId, "", false)
                            : AppUtils.buildPlaylistItemsUrl(youtubeId, "", false);
                }

                fetchVideoIds(url);

            } catch (Exception ex) {
                Timber.d("doInBackground(): error= %s", ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isAdded()) {
                return;
            }

            // Load-more only hides its bar. A refresh also installs a new scroll listener instance
            // for the newly loaded first page. Both paths restart the loader.
            if (loadMore) {
                hideLoadMore();
            } else {
                hideRefreshing();
                setupScrollListener();
            }
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before the background work, choosing the bottom bar for
            // load-more and the pull spinner for a refresh.
            if (loadMore) {
                showLoadMore();
            } else {
                showRefreshing();
            }
        }
    }

    /**
     * Called from the delayed runnables in showRefreshing and hideRefreshing. An exception, such
     * as a null swipeRefresh, is logged and otherwise ignored.
     */
    public void setRefreshing(boolean refreshing) {
        try {
            swipeRefresh.setRefreshing(refreshing);
        } catch (Exception ex) {
            Timber.d("mSetRefreshing() error= %s", ex.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem == null) {
            return false;
        }

        Bundle args;
        String url;
        String scheme;

        switch (menuItem.getItemId()) {

            case R.id.menu_refresh:
                // This is a user-initiated fetch, so a refused terms check shows the legal dialog
                // here.
                fetchVideos(getActivity(), false);
                return true;
            case R.id.menu_share:
                try {
                    // The share data comes from the youtube_type row for typeId, not from the
                    // fragment's fields. A missing row makes the code throw, and the exception is
                    // logged.
                    Story story = DatabaseHelper.getInstance(getActivity())
                            .getYouTubeType(typeId);

                    url = story.getYoutubeId();

                    // isChannel() is what selects the channel URL and scheme over the playlist ones
                    // here.
                    if (story.isChannel()) {
                        url = AppUtils.getChannelUrl(url);
                        scheme = getString(R.string.scheme_channel);
                    } else {
                        url = AppUtils.getPlaylistUrl(url);
                        scheme = getString(R.string.scheme_playlist);
                    }

                    args = AppUtils.buildShareBundle(story.getTitle(), url, story.getThumbnailUrl(), story.getYoutubeId(), scheme);
                    AppUtils.showShareDialog(getActivity(), getFragmentManager(), args);
                } catch (Exception ex) {
                    Timber.d("onYouTubeTypeShare() error= %s", ex.getMessage());
                }
                return true;
            case R.id.menu_open_on_youtube:

                // If starting the YouTube intent throws, the same id is opened as a channel or
                // playlist web URL in a browser instead. Nothing happens when youtubeId is empty.
                if (!TextUtils.isEmpty(youtubeId)) {
                    try {
                        assert getActivity() != null;
                        startActivity(isChannel ? com.google.android.youtube.player.YouTubeIntents.createChannelIntent(getActivity(), youtubeId)
                                : com.google.android.youtube.player.YouTubeIntents.createOpenPlaylistIntent(getActivity(), youtubeId));
                    } catch (Exception ex) {
                        url = isChannel ? AppUtils.getChannelUrl(youtubeId)
                                : AppUtils.getPlaylistUrl(youtubeId);
                        AppUtils.openUrlInBrowser(getActivity(), url);
                    }
                }
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The previous listener is removed before a new one is added, so repeated calls from
     * setupRecyclerView, onResume and onPostExecute never stack listeners. The cast requires a
     * LinearLayoutManager, and setupRecyclerView sets one.
     */
    public void setupScrollListener() {

        try {
            if (videoList != null && videoList.getLayoutManager() != null) {

                try {
                    videoList.removeOnScrollListener(scrollListener);
                } catch (Exception ex) {
                    Timber.d("setRecyclerViewOnScrollListener(0) error= %s", ex.getMessage());
                }

                LinearLayoutManager llm = (LinearLayoutManager) videoList.getLayoutManager();

                scrollListener = new LinearEndlessScrollListener(llm) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount) {
                        loadNextPage(getActivity());
                    }
                };

                videoList.addOnScrollListener(scrollListener);

            }
        } catch (Exception ex) {
            Timber.d("setRecyclerViewOnScrollListener() error= %s", ex.getMessage());
        }
    }

    /**
     * Jumps without animation. It does nothing before the view exists.
     */
    public void scrollToTop() {

        try {
            if (videoList != null) {
                videoList.scrollToPosition(0);
            }
        } catch (Exception ex) {
            Timber.d("scrollToTop() error= %s", ex.getMessage());
        }
    }

    /**
     * Saves an item id rather than a position, so that after a reload changes the row order, the
     * restore can still find the same video by its id.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("is_channel", isChannel);
        outState.putInt("type_id", typeId);
        outState.putString("unique_id", youtubeId);
        outState.putString("next_page_token", nextPageToken);

        try {
            if (videoList != null) {

                if (videoList.getLayoutManager() != null) {
                    int itemId;
                    int position = ((LinearLayoutManager) videoList.getLayoutManager())
                            .findFirstCompletelyVisibleItemPosition();
                    // A position of -1 means no row is fully visible, so the first partly visible
                    // row is used instead.
                    if (position == -1) {
                        position = ((LinearLayoutManager) videoList.getLayoutManager())
                                .findFirstVisibleItemPosition();
                    }
                    itemId = getItemIdAt(position);

                    // The id is written only when no earlier id is pending and the found id is
                    // positive. Otherwise the key is absent, and onCreateView reads 0.
                    if (scrolledItemId == 0 && itemId > 0) {
                        scrolledItemId = itemId;
                        outState.putInt("scrolledItemId", scrolledItemId);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
}
