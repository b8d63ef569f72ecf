/*
 * Builds a preview dialog for one YouTube channel or playlist and lists its videos once they are
 * loaded. onCreate reads the Story argument, inflates the body and header views, fills the header,
 * and attaches a VideoAdapter to the shared videos list. onCreateDialog then wraps those same
 * views in an AlertDialog and starts FetchYoutubeTask, so onCreate must run first. The task makes
 * two requests on a background thread: one for the item list of the channel or playlist, which
 * yields video ids, then one for the details of all those ids at once. Back on the main thread it
 * appends the results to videos and hides the progress bar, and hiding the bar also refreshes the
 * adapter.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import feed.reader.app.MyApplication;
import feed.reader.app.adapters.VideoAdapter;
import feed.reader.app.common.Theme;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.listeners.ItemActionListener;
import feed.reader.app.listeners.MessageListener;
import feed.reader.app.models.Story;
import feed.reader.app.models.YoutubeVideo;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkHelper;
import feed.reader.app.util.TimeUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import timber.log.Timber;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.fenmero.kenya.R;

/**
 * Dialog that previews the videos of a Story and, when it is not already stored, offers to add it.
 * isChannel() picks between the channel and playlist titles and between channel and playlist
 * handling throughout.
 */
public class ExploreYoutubePreviewFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Read back from the arguments in onCreate; the header, the adapter, the Add action and the
     * fetch URL all depend on it, so it must be set before onCreateDialog runs.
     */
    private Story youtubeType;
    /**
     * The adapter gets this same list instance when it is built, and the fetch task appends to it
     * only on the main thread.
     */
    private List<YoutubeVideo> videos = new ArrayList<>();
    private ProgressBar progressBar;
    private VideoAdapter videoAdapter;
    /**
     * Set only when the host activity implements ItemActionListener; otherwise the cast fails and
     * the field stays null.
     */
    private ItemActionListener listener;
    /**
     * Each view is inflated once in onCreate and then given to the dialog builder, one as the body
     * and one as the custom title.
     */
    private View previewView, headerView;

    /**
     * The Story goes into the arguments Bundle as a Serializable under the "youtubeType" key, and
     * onCreate reads it back with the same key.
     */
    public static ExploreYoutubePreviewFragment newInstance(Story youtubeType) {
        ExploreYoutubePreviewFragment fragment = new ExploreYoutubePreviewFragment();
        Bundle args = new Bundle();
        args.putSerializable("youtubeType", youtubeType);
        fragment.setArguments(args);
        return fragment;
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the bar keeps its space in the layout.
     */
    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        // Calling this is how videos from a finished fetch reach the adapter, because
        // onFetchFinished calls hideProgress and not refreshList.
        refreshList();
    }

    private void refreshList() {
        try {
            // Skips the adapter update when the fragment is not added, since the views may no longer be usable.
            if (!isAdded()) {
                return;
            }
            if (videoAdapter != null) {
                // The adapter gets the list that the finished task's videos were added to.
                videoAdapter.setVideos(videos);
                videoAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Timber.d("notifyDataSetChanged() error= %s", e.getMessage());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement ItemActionListener throws ClassCastException here; it
            // is caught and logged, and the fragment carries on without a listener.
            listener = (ItemActionListener) context;
        } catch (Exception e) {
            Timber.d("onAttach() error= %s", e.getMessage());
        }
    }

    @Override
    @SuppressLint({"InflateParams"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assert getArguments() != null;
        youtubeType = (Story) getArguments().getSerializable("youtubeType");
        // One color serves as both the Picasso placeholder and the error image for the header
        // thumbnail.
        int placeholderColor = AppUtils.getPlaceholderColor(getActivity());
        // Views are inflated here rather than in onCreateDialog() so the dialog builder can reuse the same
        // instances.
        previewView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_explore_preview, null);
        headerView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_explore_preview_header, null);
        progressBar = (ProgressBar) previewView.findViewById(R.id.progress_bar);
        RecyclerView recyclerView = (RecyclerView) previewView.findViewById(R.id.preview_list);
        ImageView headerImg = (ImageView) headerView.findViewById(R.id.header_icon);
        TextView headerText = (TextView) headerView.findViewById(R.id.header_title);

        // The light theme gets grey header text, and every other theme value gets white.
        if (AppPreferences.getAppTheme(getActivity()).equals(Theme.LIGHT.name())) {
            assert getActivity() != null;
            headerText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_deepen));
        } else {
            assert getActivity() != null;
            headerText.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        }
        // Same isChannel() choice as the Add action and the fetch URL: the channel title for
        // channels, the playlist title otherwise.
        String headerTextDisplay = youtubeType.isChannel() ? youtubeType.getChannelTitle() : youtubeType.getPlaylistTitle();
        try {
            // Jsoup turns entity-encoded titles into plain text, so "Tom &amp; Jerry" is shown as
            // "Tom & Jerry"; if parsing fails, the raw title is shown instead.
            headerText.setText(Jsoup.parse(headerTextDisplay, "", Parser.htmlParser()).text());
        } catch (Exception e) {
            headerText.setText(headerTextDisplay);
            Timber.d("onCreate(0) error= %s", e.getMessage());
        }
        try {
            // fit() and centerCrop() scale the thumbnail to the bounds of the header ImageView,
            // cropping whatever overflows.
            Picasso.get().load(youtubeType.getThumbnailUrl()).placeholder(placeholderColor).error(placeholderColor).fit().centerCrop().into(headerImg);
        } catch (Exception e) {
            Timber.d("onCreate(2) error= %s", e.getMessage());
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Set up message listener
        MessageListener messageListener = new MessageListener() {
            @Override
            public void onVideoClicked(String videoId) {
                AppUtils.openVideo(getActivity(), videoId, 1);
            }

            @Override
            public void onVideoContextMenuCreated(String videoId, String title, String thumbnailUrl) {
                String videoLink = String.format("https://youtu.be/%s", videoId);
                Bundle shareBundle = AppUtils.buildShareBundle(title, videoLink,
                        thumbnailUrl, videoLink, getString(R.string.scheme_my_app));
                AppUtils.showShareDialog(getActivity(), getFragmentManager(), shareBundle);
            }
        };

        // The adapter is built over the videos field itself, and refreshList hands it the same
        // list again after each fetch.
        videoAdapter = new VideoAdapter(getActivity(), videos);
        videoAdapter.setListener(messageListener);
        // In a channel preview the adapter is told to hide the channel on each row; playlist
        // previews keep it.
        videoAdapter.setHideChannel(youtubeType.isChannel());
        recyclerView.setAdapter(videoAdapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without getActivity() there is no context for the builder or the database, so the plain base
        // dialog is returned.
        if (getActivity() == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        // Looks up the database on the main thread while the dialog is built; the result decides
        // whether an Add button is shown at all.
        final DatabaseHelper database = DatabaseHelper.getInstance(getActivity());
        final boolean isChannel = youtubeType.isChannel();
        boolean alreadyAdded = database.isYoutubeTypeExists(youtubeType);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(previewView);
        builder.setCustomTitle(headerView);
        if (!alreadyAdded) {
            builder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String youtubeId = youtubeType.getYoutubeId();
                    // The stored title is the channel or playlist title depending on isChannel(),
                    // and setChannel keeps that flag so the row can be read back the same way.
                    String title = isChannel ? youtubeType.getChannelTitle() : youtubeType.getPlaylistTitle();
                    // The new Story carries only the id, the title and the channel flag; the row
                    // is then read back by its new id, so the listener gets the stored version.
                    Story type = new Story();
                    type.setYoutubeId(youtubeId);
                    type.setTitle(title);
                    type.setChannel(isChannel);
                    long id = database.insertYouTubeType(type);
                    // Only a non-negative insert id is taken as success, and a null read-back also
                    // skips the listener call.
                    if (id > -1) {
                        Story newType = database.getYouTubeType(id);
                        if (newType != null) {
                            listener.onYouTubeTypeAdded(newType);
                        }
                    }
                    // The dialog closes whether or not the insert and the callback happened.
                    getDialog().dismiss();
                }
            });
        }
        // A null listener is enough for Cancel, because AlertDialog closes itself after any button
        // click.
        builder.setNegativeButton(getString(R.string.cancel), null);
        // The fetch starts while the dialog is still being built; it runs each time onCreateDialog
        // runs.
        new FetchYoutubeTask().execute();
        return builder.create();
    }

    /**
     * An inner (non-static) class, so it can reach youtubeType, videos and the progress helpers of
     * the enclosing fragment.
     */
    @SuppressLint({"StaticFieldLeak"})
    private class FetchYoutubeTask extends AsyncTask<String, Void, String> {

        // Filled on the background thread; onFetchFinished adds it to the shown list.
        private final List<YoutubeVideo> fetched = new ArrayList<>();

        // Picks the channel or playlist URL from isChannel() and logs any exception; it always
        // returns null, so onPostExecute always receives null.
        protected String runFetch(String... params) {
            try {
                fetchYoutubeTypeData(youtubeType.isChannel() ?
                        AppUtils.buildChannelVideosUrl(youtubeType.getYoutubeId(), "", false) :
                        AppUtils.buildPlaylistItemsUrl(youtubeType.getYoutubeId(), "", false));
            } catch (Exception e) {
                Timber.d("doInBackground(): error= %s", e.getMessage());
            }
            return null;
        }

        // Makes the first request. It parses the "items" array into a list of video ids and passes
        // a non-empty list on to fetchVideoDetails; every exit path closes the response body.
        private void fetchYoutubeTypeData(String url) {
            OkHttpClient client = MyApplication.getInstance().getHttpClient();
            Request request = new Request.Builder()
                    .url(okhttp3.HttpUrl.parse(url))
                    .build();
            Response response = null;
            try {
                response = NetworkHelper.applyTimeoutsAndCookies(client, false, 10L, 10L).newCall(request).execute();
                if (response.isSuccessful()) {
                    JSONObject object = new JSONObject(response.body().string());
                    List<String> videoIds = new ArrayList<>();
                    JSONArray itemArray = object.getJSONArray("items");
                    for (int i = 0; i < itemArray.length(); i++) {
                        try {
                            // Channel items hold the id under "id" and playlist items hold it
                            // under "contentDetails", e.g. {"id":{"videoId":"x"}} versus
                            // {"contentDetails":{"videoId":"x"}}.
                            String idKey = youtubeType.isChannel() ? "id" : "contentDetails";
                            JSONObject item = itemArray.getJSONObject(i)
                                    .getJSONObject(idKey);
                            String videoId = item.getString("videoId");
                            videoIds.add(videoId);
                        } catch (Exception e) {
                            Timber.d("fetchYoutubeTypeData(1) error= %s", e.getMessage());
                        }
                    }
                    // The details request is made only when at least one id was collected.
                    if (!videoIds.isEmpty()) {
                        fetchVideoDetails(videoIds);
                    }
                }
                if (response != null) {
                    try {
                        response.body().close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                // Any exception during the request or the parse ends the fetch with nothing more
                // added; the body is still closed.
                if (response != null) {
                    try {
                        response.body().close();
                    } catch (Exception ignored) {

                    }
                }
            } catch (Throwable th) {
                // Throwables that are not Exceptions are rethrown after the body is closed.
                if (response != null) {
                    try {
                        response.body().close();
                    } catch (Exception ignored) {

                    }
                }
                throw th;
            }
        }

        // Makes one request for every id at once, joined by commas, so ["a","b"] becomes "a,b".
        // Each parsed item becomes a YoutubeVideo in fetched.
        private void fetchVideoDetails(List<String> videoIds) {
            OkHttpClient client = MyApplication.getInstance().getHttpClient();
            String url = AppUtils.buildVideoDetailsUrl(TextUtils.join(",", videoIds));
            Request request = new Request.Builder()
                    .url(okhttp3.HttpUrl.parse(url))
                    .build();

            Response response = null;
            try {
                response = NetworkHelper.applyTimeoutsAndCookies(client, false, 10L, 10L).newCall(request).execute();
                if (response.isSuccessful()) {
                    // The grouping pattern puts commas every three digits, so 1234567 is written
                    // as "1,234,567" when formatCount applies it.
                    DecimalFormat formatter = new DecimalFormat("#,###,###");
                    JSONObject object = new JSONObject(response.body().string());
                    JSONArray itemArray = object.getJSONArray("items");
                    for (int i = 0; i < itemArray.length(); i++) {
                        try {
                            JSONObject item = itemArray.getJSONObject(i);
                            String id = item.getString("id");
                            JSONObject snippet = item.getJSONObject("snippet");
                            String title = snippet.getString("title");
                            String timestamp = snippet.getString("publishedAt");
                            JSONObject content = item.getJSONObject("contentDetails");
                            // An item missing statistics, viewCount, snippet fields or
                            // contentDetails throws here, and the whole video is skipped by the
                            // catch below.
                            String views = item.getJSONObject("statistics").getString("viewCount");
                            String photoUrl = AppUtils.getThumbnailUrl(snippet, id);
                            long dateMillis = TimeUtils.parseDate(timestamp, true);
                            String channelTitle = "";
                            // channelTitle and duration are optional, and both fall back to an
                            // empty string when absent or null.
                            if (!snippet.isNull("channelTitle")) {
                                channelTitle = snippet.getString("channelTitle");
                            }
                            String duration = "";
                            if (!content.isNull("duration")) {
                                duration = content.getString("duration");
                                if (!TextUtils.isEmpty(duration)) {
                                    String fullDuration = TimeUtils.formatDuration(duration);
                                    duration = fullDuration;
                                    // drop the leading zero of the first time field
                                    String hour = TextUtils.split(fullDuration, "\\:")[0];
                                    // For a formatted duration of "05:30" the first field is "05",
                                    // so one character is cut and the result is "5:30"; a value of
                                    // "00:45" becomes "0:45".
                                    if (hour.startsWith("0")) {
                                        duration = duration.substring(1);
                                    }
                                } else {
                                    duration = "";
                                }
                            }
                            if (!TextUtils.isEmpty(views)) {
                                try {
                                    // If formatting fails, the raw count string from the response
                                    // is kept.
                                    views = AppUtils.formatCount(formatter, views);
                                } catch (Exception e) {
                                    Timber.d("fetchVideoDetails(1) error= %s", e.getMessage());
                                }
                            }
                            // Written only to the task's own list on the background thread; the
                            // shared videos list is not touched until onFetchFinished.
                            fetched.add(new YoutubeVideo(id, title, timestamp, dateMillis, channelTitle, duration, views, photoUrl));
                        } catch (Exception e2) {
                            Timber.d("fetchVideoDetails(2): error= %s", e2.getMessage());
                        }
                    }
                }
                // On the success path the body is closed here; the null check returns without
                // trying to close anything.
                if (response == null) {
                    return;
                }
                try {
                    response.body().close();
                } catch (Exception ignored) {

                }
            } catch (Exception e) {
                // After a failed call or parse, it closes the body when there is one and returns,
                // keeping any videos already added.
                if (response == null) {
                    return;
                }
                try {
                    response.body().close();
                } catch (Exception ignored) {

                }
            } catch (Throwable th) {
                if (response != null) {
                    try {
                        response.body().close();
                    } catch (Exception ignored) {

                    }
                }
                throw th;
            }
        }

        // Runs on the main thread; the isAdded() check keeps a detached fragment's views from being
        // touched.
        protected void onFetchFinished(String data) {
            // Appends rather than replaces, so the list grows by whatever this run fetched, even
            // when the fragment is no longer added.
            videos.addAll(fetched);
            if (isAdded()) {
                hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the bar is visible for the whole
            // fetch.
            showProgress();
        }

        @Override
        protected String doInBackground(String[] strings) {
            // The string parameters are passed on to runFetch, which ignores them.
            return runFetch(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            onFetchFinished(s);
        }
    }
}
