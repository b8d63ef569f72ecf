/*
 * Shows a grid of channel or playlist cards. The cards come either from a bundled preset list
 * whose entries are looked up over the network, or from a paged text search. Both loaders build
 * Story objects off the UI thread and change the shared results list only in onPostExecute; the
 * adapter wraps that same list, so a notify is enough to redraw. onViewCreated picks the first
 * content: saved state if present, else an ACTION_VIEW deep link that fills the box and searches,
 * else the fragment arguments. While both a query and nextPageToken are set, the endless scroll
 * listener starts a load-more search that appends the next page.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import com.google.android.material.textfield.TextInputEditText;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import feed.reader.app.MyApplication;
import feed.reader.app.adapters.ExploreYoutubeAdapter;
import feed.reader.app.listeners.GridEndlessScrollListener;
import feed.reader.app.listeners.ItemActionListener;
import feed.reader.app.models.Story;
import feed.reader.app.ui.ExploreActivity;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkHelper;
import feed.reader.app.views.GridSpacingItemDecoration;
import timber.log.Timber;

import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenmero.kenya.R;

/**
 * Create it through newInstanceForCountry or newInstanceForLocale so that onViewCreated finds
 * arguments; the deep-link path casts the host to ExploreActivity, and any exception there is
 * caught and logged.
 */
public class ExploreYoutubeFragment extends Fragment {

	private RecyclerView recyclerView;
	private TextInputEditText searchInput;
	/**
	 * Token for the next page of the current search; null or empty means there is no further page,
	 * which keeps onLoadMore from starting a loader. Loaders write it from their background
	 * thread, and it is saved and restored with the instance state.
	 */
	private String nextPageToken;
	/**
	 * Set by performSearch and also overwritten on every focus change of the input, so a load-more
	 * searches the text last read from the box.
	 */
	private String searchQuery;
	/**
	 * true selects channel search and channel details, false playlists; the tune dialog maps
	 * choice 0 to true, and a playlist deep link sets it false.
	 */
	private boolean channelSearch = true;
	private ProgressBar progressBar;
	private ProgressBar loadMoreBar;
	/**
	 * Kept so onConfigurationChanged can remove it before setupRecyclerView adds a fresh one;
	 * without the removal, spacing would be applied twice.
	 */
	private RecyclerView.ItemDecoration itemDecoration;
	private GridEndlessScrollListener scrollListener;
	/**
	 * The same instance is handed to the adapter in onViewCreated, so it is changed in place
	 * rather than reassigned after that; restore replaces it before the adapter is built.
	 */
	private List<Story> results = new ArrayList<>();
	private ExploreYoutubeAdapter adapter;
	/**
	 * The host context as cast in onAttach; stays null if the cast fails, and is passed to the
	 * adapter as its listener.
	 */
	private ItemActionListener activityListener;
	
	/**
	 * Only a change to "global_refresh" triggers a refresh, and only while the fragment is added, not detached and not being removed.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (preferences, key) -> {
		final String[] keys = new String[] { "global_refresh" };
		if (ExploreYoutubeFragment.this.isAdded() && !ExploreYoutubeFragment.this.isDetached() && !ExploreYoutubeFragment.this.isRemoving()) {
			// indexOf returns -1 for every key not in the array, so other preference changes are
			// ignored.
			if (Arrays.asList(keys).indexOf(key) != -1) {
				ExploreYoutubeFragment.this.refreshList();
			}
		}
	};

	/**
	 * The column count is a resource, so it can differ per configuration; createItemDecoration
	 * reads the same value so spacing matches the grid.
	 */
	private RecyclerView.LayoutManager createLayoutManager(Resources resources) {
		final int columns = resources.getInteger(R.integer.num_explore_columns);
		return new GridLayoutManager(this.getActivity(), columns);
	}
	
	/**
	 * Each call adds one more decoration, so a caller that runs it again must first remove the
	 * previous itemDecoration, as onConfigurationChanged does.
	 */
	private void setupRecyclerView() {
		final RecyclerView.LayoutManager layoutManager = createLayoutManager(this.getResources());
		itemDecoration = createItemDecoration(this.getResources());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(itemDecoration);
	}
	
	/**
	 * Removes the previous listener before adding a new instance, so repeated calls from
	 * setupList, onResume and the loaders never stack listeners.
	 */
	private void attachScrollListener() {
		try {
			if (recyclerView == null || recyclerView.getLayoutManager() == null) {
				return;
			}
			try {
				recyclerView.removeOnScrollListener(scrollListener);
			}
			catch (Exception e) {
				Timber.d("setRecyclerViewOnScrollListener(0) error= %s", e.getMessage());
			}
			// The cast relies on createLayoutManager's GridLayoutManager; any other manager throws
			// and is logged by the outer catch.
			GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			scrollListener = new GridEndlessScrollListener(layoutManager) {
				
				@Override
				public void onLoadMore(int page, int totalItemsCount) {
					try {
						// Paging needs both a query and a token; once the last page clears the
						// token, scrolling starts no more loads.
						if ((!TextUtils.isEmpty(searchQuery)) && (!TextUtils.isEmpty(nextPageToken))) {
							new YoutubeSearchLoader(true).execute();
						}
					}
					catch (Exception e) {
						Timber.d("onLoadMore() error= %s", e.getMessage());
					}
				}

			};
			recyclerView.addOnScrollListener(scrollListener);
		}
		catch (Exception e) {
			Timber.d("setRecyclerViewOnScrollListener() error= %s", e.getMessage());
		}
	}
	
	/**
	 * Clearing focus runs the focus listener with hasFocus false, which rereads searchQuery from
	 * the box; the current results are then emptied.
	 */
	private void clearSearchFocus() {
		try {
			if (searchInput != null) {
				searchInput.clearFocus();
			}
			clearSearchResults();
		}
		catch (Exception e) {
			Timber.d("clearSearchFocus() error= %s", e.getMessage());
		}
	}
	
	/**
	 * Empties the list in place so the adapter, which holds this same instance, shows nothing
	 * after the notify.
	 */
	private void clearSearchResults() {
		try {
			if (!results.isEmpty()) {
				results.clear();
			}
			notifyAdapter();
		}
		catch (Exception e) {
			Timber.d("clearSearchResultList() error= %s", e.getMessage());
		}
	}
	
	private void showProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * INVISIBLE keeps the bar's layout space, whereas hideLoadMore uses GONE; both notify because
	 * loaders call them right after changing results.
	 */
	private void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		notifyAdapter();
	}

	private void showLoadMore() {
		if (loadMoreBar != null) {
			loadMoreBar.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideLoadMore() {
		if (loadMoreBar != null) {
			loadMoreBar.setVisibility(View.GONE);
		}
		notifyAdapter();
	}
	
	private void notifyAdapter() {
		try {
			// Adapter updates are skipped when the fragment is not added.
			if (!isAdded()) {
				return;	
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		catch (Exception e) {
			Timber.d("notifyDataSetChanged() error= %s", e.getMessage());
		}
	}
	
	/**
	 * Redraws only when the attached adapter has items; an empty or missing adapter is left alone.
	 * The preference listener calls it on a global_refresh change.
	 */
	private void refreshList() {
		try {
			if (recyclerView == null || recyclerView.getAdapter() == null) {
				return;
			}
			if (recyclerView.getAdapter().getItemCount() > 0) {
				recyclerView.setVerticalScrollBarEnabled(true);
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
		catch (Exception e) {
			Timber.d("refreshList() error= %s", e.getMessage());
		}
	}
	
	/**
	 * Returns without searching when offline, when there is no input view, or when the trimmed
	 * text is empty; in that last case clearSearchFocus has already emptied the results.
	 */
	private void performSearch() {
		if (!NetworkHelper.isConnected(this.getActivity())) {
			return;
		}
		if (searchInput == null) {
			return;
		}
		clearSearchFocus();
		String query = searchInput.getText().toString().trim();
		if (!TextUtils.isEmpty(query)) {
			searchQuery = query;
			AppUtils.hideKeyboard(searchInput, this.getActivity());
			// Until the terms are accepted, the legal dialog is shown instead of a search;
			// searchQuery is already set but nothing is loaded, and a failure to show the dialog
			// just ends the call.
			if (!AppPreferences.isYoutubeTermsAccepted(this.getActivity())) {
				try {
					LegalDocsDialogFragment.newInstance(false).show(getFragmentManager(), "legalDocsFragment");
				}
				catch (Exception e) {
					return;
				}
			}
			else {
				new YoutubeSearchLoader(false).execute();
			}
		}
	}

	/**
	 * The country code is read in onViewCreated only when there is no saved state and the host
	 * intent is not ACTION_VIEW.
	 */
	public static ExploreYoutubeFragment newInstanceForCountry(String countryCode) {
		ExploreYoutubeFragment youtubeFragment = new ExploreYoutubeFragment();
		Bundle args = new Bundle();
		args.putString("country_code", countryCode);
		youtubeFragment.setArguments(args);
		return youtubeFragment;
	}

	/**
	 * The position indexes the locales array of suggestions_youtube.json; onViewCreated ignores
	 * negative values, which matches its -1 default.
	 */
	public static ExploreYoutubeFragment newInstanceForLocale(int localePosition) {
		ExploreYoutubeFragment youtubeFragment = new ExploreYoutubeFragment();
		Bundle args = new Bundle();
		args.putInt("localePosition", localePosition);
		youtubeFragment.setArguments(args);
		return youtubeFragment;
	}

	private GridSpacingItemDecoration createItemDecoration(Resources resources) {
		final int columns = resources.getInteger(R.integer.num_explore_columns);
		final int side = resources.getDimensionPixelSize(R.dimen.explore_card_side_padding);
		final int topBottom = resources.getDimensionPixelSize(R.dimen.explore_item_card_top_bottom_padding);
		return new GridSpacingItemDecoration(columns, side, topBottom, true);
	}
	
	/**
	 * The adapter must exist before this runs because it is attached here; onViewCreated creates
	 * it just before calling this.
	 */
	private void setupList() {
		setupRecyclerView();
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		attachScrollListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reattaches on every resume, which replaces rather than adds to the listener set in
		// setupList.
		attachScrollListener();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the load-more bar even if a load-more is still running; its onPostExecute hides it
		// again when it ends.
		hideLoadMore();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_explore_youtube, container, false);
		searchInput = (TextInputEditText) rootView.findViewById(R.id.editTextQuery);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_list);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		loadMoreBar = (ProgressBar) rootView.findViewById(R.id.loadMoreBar);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the search action runs a search; returning false for other actions leaves
				// them to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch();
					handled = true;
				}
				return handled;
			}
		});
		searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					// Runs on both gaining and losing focus, so searchQuery always follows the box
					// text, even when it is not submitted.
					searchQuery = searchInput.getText().toString().trim();
				}
				catch (Exception e) {
					Timber.d("onFocusChange() error= %s", e.getMessage());
				}
				// Gaining focus empties the grid while the user edits.
				if (hasFocus) {
					clearSearchResults();
				}
			}
		});
		rootView.findViewById(R.id.btnTune).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() == null) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// Preselects 0 for channel or 1 for playlist from the current mode; a choice only
				// changes the mode for the next search and does not rerun the current one.
				builder.setSingleChoiceItems(getResources().getStringArray(R.array.youtube_type), channelSearch ? 0 : 1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						channelSearch = which == 0;
						dialog.dismiss();
					}

				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}
		});
		rootView.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSearch();
			}
		});
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Registered here and unregistered in onDetach, so the listener is live only while
		// attached.
		AppPreferences.registerPreferenceChangeListener(getActivity(), preferenceListener);
		try {
			// A host that is not an ItemActionListener is logged, and activityListener stays null.
			activityListener = (ItemActionListener) context;
		}
		catch (Exception e) {
			Timber.d("onAttach() error= %s", e.getMessage());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		AppPreferences.unregisterPreferenceChangeListener(getActivity(), preferenceListener);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the paging token, query and results saved in onSaveInstanceState; if the list cannot be
			// restored the initial empty list remains.
			nextPageToken = savedInstanceState.getString("next_page_token", "");
			searchQuery = (String) savedInstanceState.getCharSequence("search_query");

			try {
				results = (List<Story>) savedInstanceState.getSerializable("youtubeTypeList");
			}
			catch (Exception e) {
				// do nothing
			}
		}
		else {
			try {
				assert getActivity() != null;
				Intent intent = getActivity().getIntent();
				// Every ACTION_VIEW intent takes this branch and skips the arguments, but only
				// data starting with the channel or playlist scheme string starts a search.
				if ((intent.getAction() != null) && (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW))) {
					if (!TextUtils.isEmpty(intent.getDataString())) {
						String query = intent.getDataString();
						if ((query.startsWith(getString(R.string.scheme_channel))) || (query.startsWith(getString(R.string.scheme_playlist)))) {
							// Strips the scheme and "://", so for example "<channel scheme>://abc"
							// becomes "abc"; data that starts with the scheme but lacks "://" is
							// searched as it stands, in the current mode.
							if (query.startsWith(getString(R.string.scheme_channel) + "://")) {
								query = intent.getDataString().replace(getString(R.string.scheme_channel) + "://", "");
							}
							else if (query.startsWith(getString(R.string.scheme_playlist) + "://")) {
								query = intent.getDataString().replace(getString(R.string.scheme_playlist) + "://", "");
								channelSearch = false;
							}
							((ExploreActivity) getActivity()).setCurrentPage(1);
							searchInput.setText(query);
							performSearch();
						}
					}
				}
				else if (getArguments() != null) {
					// A non-empty country code wins over a locale position when both are present.
					final String countryCode = getArguments().getString("country_code", null);
					final int localePosition = getArguments().getInt("localePosition", -1);
					if (!TextUtils.isEmpty(countryCode)) {
						new LocaleFeedLoader(getActivity(), true).execute(countryCode);
					}
					else if (localePosition > -1) {
						new LocaleFeedLoader(getActivity(), false).execute(String.valueOf(localePosition));
					}
				}
			}
			catch (Exception e) {
				Timber.d("onViewCreated() error= %s", e.getMessage());
			}
		}
		// Built after any restore so it wraps the current list; the deep-link search above already
		// ran notifyAdapter, whose null check covered the missing adapter.
		adapter = new ExploreYoutubeAdapter(getActivity(), results);
		adapter.setListener(activityListener);
		setupList();
	}
	
	/**
	 * Public so callers outside the fragment can reset the grid; does nothing before the view
	 * exists.
	 */
	public void scrollToTop() {
		try {
			if (recyclerView == null) {
				return;
			}
			recyclerView.scrollToPosition(0);
		}
		catch (Exception e) {
			Timber.d("scrollToTop() error= %s", e.getMessage());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("next_page_token", nextPageToken);
		outState.putCharSequence("search_query", searchQuery);

		try {
			// A failure to store the list is swallowed, so the list is simply not saved.
			outState.putSerializable("youtubeTypeList", (Serializable) results);
		}
		catch (Exception e) {
			// do nothing
		}
	}
	
	/**
	 * Keeps the first fully visible item in view while it reapplies columns and spacing for the
	 * new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			int scrollToPosition = 0;
			if (recyclerView.getLayoutManager() != null) {
				GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
				scrollToPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			}
			// Must come before setupRecyclerView, which adds a new decoration each time.
			recyclerView.removeItemDecoration(itemDecoration);
			setupRecyclerView();
			recyclerView.scrollToPosition(scrollToPosition);
		}
		catch (Exception e) {
			Timber.d("onConfigurationChanged() error= %s", e.getMessage());
		}
	}
	
	/**
	 * Loads a preset list: reads a bundled JSON asset, picks the entries for a country code or a
	 * locale index, fetches details for all of them in parallel, and waits on its background
	 * thread until each request has reported back. Its one parameter is the country code in
	 * country mode, or the locale index as text otherwise.
	 */
	@SuppressLint("StaticFieldLeak")
	private class LocaleFeedLoader extends AsyncTask<String, Void, Void> {

		private Context context;
		private boolean countryMode;
		// Filled from several OkHttp threads at once; onPostExecute moves it into results on the UI
		// thread.
		private final List<Story> found = Collections.synchronizedList(new ArrayList<Story>());

		LocaleFeedLoader(Context context, boolean countryMode) {
			this.context = context;
			this.countryMode = countryMode;
		}

		/**
		 * Tries sizes from largest to smallest and returns the first non-empty url, skipping
		 * missing sizes; for example, with only high and default present it returns high's url. It
		 * returns empty when no size yields a url.
		 */
		private String pickThumbnailUrl(JSONObject snippet) {
			String url = "";
			final String[] sizes = new String[] {"maxres", "standard", "high", "medium", "default"};
			for (String size : sizes) {
				try {
					url = snippet.getJSONObject("thumbnails").getJSONObject(size).getString("url").trim();
				}
				catch (Exception e) {
					continue;
				}
				try {
					if (!TextUtils.isEmpty(url)) {
						break;
					}
				}
				catch (Exception e) {
					// do nothing
				}
			}
			return url;
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				if (this.countryMode) {
					String countryCode = params[0];
					JSONObject feeds = AppUtils.loadJsonAsset(context, "country_feeds.json");
					if (feeds != null) {
						JSONArray countries = feeds.getJSONArray("countries");
						if ((!countries.isNull(0)) && (countries.length() > 0)) {
							for (int i = 0; i < countries.length(); i++) {
								try {
									JSONObject country = countries.getJSONObject(i);
									// Ids match ignoring case, and the loop stops at the first
									// match even when that country's list is empty.
									if (country.getString("id").equalsIgnoreCase(countryCode)) {
										JSONArray libs = country.getJSONArray("youtube");
										if ((!libs.isNull(0)) && (libs.length() > 0)) {
											fetchChannelDetails(libs);
										}
										break;
									}
								}
								catch (Exception e) {
									Timber.d("doInBackground(1) error= %s", e.getMessage());
								}
							}
						}
					}
				}
				else {
					// A non-numeric value or an index outside the locales array throws, is logged
					// by the outer catch, and nothing is loaded.
					int localePosition = Integer.parseInt(params[0]);
					JSONObject feeds = AppUtils.loadJsonAsset(context, "suggestions_youtube.json");
					if (feeds != null) {
						JSONArray locales = feeds.getJSONArray("locales");
						if ((!locales.isNull(0)) && (locales.length() > 0)) {
							JSONArray libs = locales.getJSONObject(localePosition).getJSONArray("youtube");
							if ((!libs.isNull(0)) && (libs.length() > 0)) {
								fetchChannelDetails(libs);
							}
						}
					}
				}
			}
			catch (Exception e) {
				Timber.d("doInBackground() error= %s", e.getMessage());
			}
			return null;
		}
		
		/**
		 * The latch starts at the entry count, and each callback counts down once, at the end of
		 * onFailure or onResponse, so await returns once every request has finished, whether it
		 * worked or not.
		 */
		private void fetchChannelDetails(JSONArray feedsList) throws InterruptedException, JSONException {
			final CountDownLatch countDownLatch = new CountDownLatch(feedsList.length());
			OkHttpClient okHttpClient = NetworkHelper.applyTimeoutsAndCookies(MyApplication.getInstance().getHttpClient(),
					false, 10L, 10L);
			for (int i = 0; i < feedsList.length(); i++) {
				final JSONObject item = feedsList.getJSONObject(i);
				final String id = item.getString("id");
				// Ids starting with "PL" are treated as playlists and all others as channels; for
				// example, "PLabc" uses the playlist details URL.
				final boolean isChannel = !id.startsWith("PL");
				String detailsUrl = isChannel ? AppUtils.buildChannelDetailsUrl(id, true) :
						AppUtils.buildPlaylistDetailsUrl(id, true);

				Request request = new Request.Builder().url(HttpUrl.parse(detailsUrl)).build();
				okHttpClient.newCall(request).enqueue(new Callback() {
					
					@Override
					public void onFailure(Call call, IOException ex) {
						try {
							final Story result = new Story();
							if (!isChannel) {
								result.setPlaylistTitle(item.getString("name"));
							}
							result.setChannelTitle(item.getString("name"));
							result.setTitle(item.getString("name"));
							result.setYoutubeId(id);
							result.setChannel(isChannel);
							String thumbUrl = item.getString("image");
							result.setThumbnailUrl(!TextUtils.isEmpty(thumbUrl)
									&& !thumbUrl.startsWith("http") ? "http://goo.gl/" + thumbUrl : thumbUrl);
							found.add(result);
						}
						catch (Exception e) {
							// do nothing
						}
						countDownLatch.countDown();
					}
					
					@Override
					public void onResponse(Call call, Response response) {
						try {
							if (response.isSuccessful()) {
								String url;
								final DecimalFormat decimalFormatter = new DecimalFormat("#,###,###");
								JSONArray items = new JSONObject(response.body().string()).getJSONArray("items");
								for (int j = 0; j < items.length(); j++) {
									try {
										final Story result = new Story();
										JSONObject jsonObjectItem = items.getJSONObject(j);
										JSONObject snippet = jsonObjectItem.getJSONObject("snippet");
										final String id = jsonObjectItem.getString("id");
										url = pickThumbnailUrl(snippet);
										boolean isChannel;
										try {
											// A kind such as "youtube#channel" becomes "channel";
											// a kind that is neither channel nor playlist, or a
											// missing one, counts as a channel.
											String kind = jsonObjectItem.getString("kind").replace("youtube#", "");
											if (kind.equalsIgnoreCase("channel")) {
												isChannel = true;
											}
											else {
												isChannel = !kind.equalsIgnoreCase("playlist");
											}
											
										}
										catch (Exception ex) {
											isChannel = true;
										}
										String title;
										String description = "";
										String videoCount = "";
										String subscribers = "";
										String channelTitle = "";
										try {
											// A null or empty title falls back to the platform's
											// untitled string with angle brackets removed.
											title = (!snippet.isNull("title")) ? snippet.getString("title") : "";
											if (TextUtils.isEmpty(title)) {
												title = getString(android.R.string.untitled).replaceAll("<", "").replaceAll(">", "");
											}
											try {
												description = snippet.getString("description");
											}
											catch (Exception ex) {
												// do nothing
											}
											try {
												subscribers = jsonObjectItem.getJSONObject("statistics").getString("subscriberCount");
												subscribers = AppUtils.formatCount(decimalFormatter, subscribers);
											}
											catch (Exception ex) {
												// do nothing
											}
											try {
												// Channels read videoCount from statistics and
												// playlists read itemCount from contentDetails; when
												// the field is missing, the empty string stays.
												JSONObject countDetails = (isChannel) ? jsonObjectItem.getJSONObject("statistics") : jsonObjectItem.getJSONObject("contentDetails");
												videoCount = countDetails.getString(isChannel ? "videoCount" : "itemCount");
												videoCount = AppUtils.formatCount(decimalFormatter, videoCount);
											}
											catch (Exception ex) {
												// do nothing
											}
											try {
												channelTitle = snippet.getString("channelTitle");
											}
											catch (Exception ex) {
												// do nothing
											}
											// For a channel, channelTitle holds the title; for a
											// playlist, playlistTitle holds the title and
											// channelTitle the owning channel's title. videoCount
											// holds the item or video count.
											if (isChannel) {
												result.setChannelTitle(title);
												result.setSubscriberCount(subscribers);
											}
											else {
												result.setPlaylistTitle(title);
												result.setChannelTitle(channelTitle);
											}
											result.setTitle(title);
											result.setYoutubeId(id);
											result.setChannel(isChannel);
											result.setDescription(description);
											result.setThumbnailUrl(url);
											result.setVideoCount(videoCount);
											found.add(result);
										}
										catch (Exception ex) {
											Timber.d("fetchYoutubeTypeDetails(1): error= %s", ex.getMessage());
										}
									}
									catch (Exception ex) {
										Timber.d("fetchYoutubeTypeDetails(1): error= %s", ex.getMessage());
									}
								}
							}
						}
						catch (Exception ex) {
							// do nothing
						}
						finally {
							try {
								response.body().close();
							}
							catch (Exception ex) {
								// do nothing
							}
						}
						countDownLatch.countDown();
					}

				});
			}
			countDownLatch.await();
		}

		@Override
		protected void onPreExecute() {
			// Shows the full progress bar before the background work starts.
			showProgress();
		}

		@Override
		protected void onPostExecute(Void result) {
			// The shared results list, which the adapter shows, changes only here, on the UI thread;
			// the adapter is notified via hideProgress.
			results.clear();
			results.addAll(found);
			// If the fragment is no longer added, results still change but the views are left
			// untouched.
			if (ExploreYoutubeFragment.this.isAdded()) {
				hideProgress();
				attachScrollListener();
			}
		}
	}
	
	/**
	 * Runs a search as two blocking requests on the background thread: a search page that yields
	 * ids, then one details request for all of them. With loadMore true it fetches the page for
	 * nextPageToken and appends; with false it starts a new search.
	 */
	@SuppressLint("StaticFieldLeak")
	private class YoutubeSearchLoader extends AsyncTask<String, String, String> {

		private boolean loadMore;
		// This page's results; onPostExecute adds them to results on the UI thread.
		private final List<Story> found = new ArrayList<>();

		YoutubeSearchLoader(boolean loadMore) {
			this.loadMore = loadMore;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				String url = "";
				if (loadMore) {
					if (!TextUtils.isEmpty(nextPageToken)) {
						url = AppUtils.buildSearchUrl(searchQuery, nextPageToken, true, channelSearch);
					}
				}
				else {
					// A new search clears earlier results (in onPostExecute) and the earlier
					// query's page token; load-more keeps them and appends.
					nextPageToken = "";
					url = AppUtils.buildSearchUrl(searchQuery, "", false, channelSearch);
				}
				fetchSearchPage(url);
			}
			catch (Exception e) {
				Timber.d("doInBackground(): error= %s", e.getMessage());
			}
			return null;
		}
		
		/**
		 * Any exception after the request is built, including a bad response body, is swallowed
		 * and leaves found as it was; the body is closed in every case once a response exists.
		 */
		private void fetchSearchPage(String url) {
			OkHttpClient client = MyApplication.getInstance().getHttpClient();
			Request request = new Request.Builder().url(HttpUrl.parse(url)).build();
			Response response = null;
			try {
				response = NetworkHelper.applyTimeoutsAndCookies(client,
						false, 10L, 10L).newCall(request).execute();
				if (response.isSuccessful()) {
					JSONObject json = new JSONObject(response.body().string());
					String token = "";
					// When the response has no nextPageToken, load-more clears the stored token,
					// which stops onLoadMore from firing again. A first-page response without a
					// token leaves it empty, as the new search set it.
					if (!json.isNull("nextPageToken")) {
						token = json.getString("nextPageToken").trim();
					}
					else if (loadMore) {
						nextPageToken = "";
					}
					if (!TextUtils.isEmpty(token)) {
						if (loadMore) {
							// For load-more the token is written only when it differs from the
							// stored one; either way the stored value ends equal to the new token.
							if (!nextPageToken.equals(token)) {
								nextPageToken = token;
							}
						}
						else {
							nextPageToken = token;
						}
					}
					final List<String> ids = new ArrayList<>();
					JSONArray items = json.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						try {
							JSONObject item = items.getJSONObject(i);
							// The id key follows the current mode; items without it are logged and
							// skipped.
							String id = item.getJSONObject("id").getString(channelSearch ? "channelId" : "playlistId");
							ids.add(id);
						}
						catch (Exception e) {
							Timber.d("fetchYoutubeSearchData(1): error= %s", e.getMessage());
						}
					}
					// A page with no usable ids skips the details request, so it adds nothing.
					if (!ids.isEmpty()) {
						fetchYoutubeDetails(ids);
					}
				}
			}
			catch (Exception e) {
				// do nothing
			}
			finally {
				try {
					if (response != null) {
						response.body().close();
					}
				}
				catch (Exception ex) {
					// do nothing
				}
			}
		}
		
		/**
		 * Makes one request for all ids joined with commas, for example [a, b] becomes "a,b"; each
		 * returned item becomes one Story added to found in response order. The mode chooses the
		 * URL, but each item's kind sets its channel flag.
		 */
		private void fetchYoutubeDetails(List<String> ids) {
			OkHttpClient okHttpClient = MyApplication.getInstance().getHttpClient();
			String joined = TextUtils.join(",", ids);
			String url = channelSearch ? AppUtils.buildChannelDetailsUrl(joined, true) : AppUtils.buildPlaylistDetailsUrl(joined, true);
			Request request = new Request.Builder().url(HttpUrl.parse(url)).build();
			Response response = null;
			try {
				response = NetworkHelper.applyTimeoutsAndCookies(okHttpClient,
						false, 10L, 10L).newCall(request).execute();
				if (response.isSuccessful()) {
					final DecimalFormat decimalFormatter = new DecimalFormat("#,###,###");
					JSONArray items = new JSONObject(response.body().string()).getJSONArray("items");
					for (int j = 0; j < items.length(); j++) {
						try {
							final Story result = new Story();
							JSONObject item = items.getJSONObject(j);
							JSONObject snippet = item.getJSONObject("snippet");
							final String id = item.getString("id");
							String thumbnailUrl = pickThumbnailUrl(snippet);
							boolean isChannel;
							try {
								String kind = item.getString("kind").replace("youtube#", "");
								if (kind.equalsIgnoreCase("channel")) {
									isChannel = true;
								}
								else {
									isChannel = !kind.equalsIgnoreCase("playlist");
								}
							}
							catch (Exception e) {
								isChannel = true;
							}
							String title;
							String description = "";
							String videoCount = "";
							String subscribers = "";
							String channelTitle = "";
							try {
								title = (!snippet.isNull("title")) ? snippet.getString("title") : "";
								if (TextUtils.isEmpty(title)) {
									title = getString(android.R.string.untitled).replaceAll("<", "").replaceAll(">", "");
								}
								try {
									description = snippet.getString("description");
								}
								catch (Exception e) {
									// do nothing
								}
								try {
									subscribers = item.getJSONObject("statistics").getString("subscriberCount");
									subscribers = AppUtils.formatCount(decimalFormatter, subscribers);
								}
								catch (Exception e) {
									// do nothing
								}
								try {
									JSONObject countDetails = (isChannel) ? item.getJSONObject("statistics") : item.getJSONObject("contentDetails");
									videoCount = countDetails.getString(isChannel ? "videoCount" : "itemCount");
									videoCount = AppUtils.formatCount(decimalFormatter, videoCount);
								}
								catch (Exception e) {
									// do nothing
								}
								try {
									channelTitle = snippet.getString("channelTitle");
								}
								catch (Exception e) {
									// do nothing
								}
								if (isChannel) {
									result.setChannelTitle(title);
									result.setSubscriberCount(subscribers);
								}
								else {
									result.setPlaylistTitle(title);
									result.setChannelTitle(channelTitle);
								}
								result.setTitle(title);
								result.setYoutubeId(id);
								result.setChannel(isChannel);
								result.setDescription(description);
								result.setThumbnailUrl(thumbnailUrl);
								result.setVideoCount(videoCount);
								found.add(result);
							}
							catch (Exception e) {
								Timber.d("fetchYoutubeTypeDetails(1): error= %s", e.getMessage());
							}
						}
						catch (Exception e) {
							Timber.d("fetchYoutubeTypeDetails(1): error= %s", e.getMessage());
						}
					}
				}
			}
			catch (Exception e) {
				// do nothing
			}
			finally {
				try {
					if (response != null) {
						response.body().close();
					}
				}
				catch (Exception ex) {
					// do nothing
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Load-more shows only the small bottom bar, so the grid stays visible; a new search
			// shows the full progress bar.
			if (loadMore) {
				showLoadMore();
			}
			else {
				showProgress();
			}
		}
		
		/**
		 * Same logic as LocaleFeedLoader's pickThumbnailUrl; a change to one should be made to
		 * both.
		 */
		private String pickThumbnailUrl(JSONObject snippet) {
			String url = "";
			final String[] sizes = new String[] {"maxres", "standard", "high", "medium", "default"};
			for (String size : sizes) {
				try {
					url = snippet.getJSONObject("thumbnails").getJSONObject(size).getString("url").trim();
				}
				catch (Exception e) {
					continue;
				}
				try {
					if (!TextUtils.isEmpty(url)) {
						break;
					}
				}
				catch (Exception e) {
					// do nothing
				}
			}
			return url;
		}

		@Override
		protected void onPostExecute(String result) {
			// A new search replaces and load-more appends: with 3 shown and 2 found, load-more
			// leaves 5 and a new search leaves 2.
			if (!loadMore) {
				results.clear();
			}
			results.addAll(found);
			if (ExploreYoutubeFragment.this.isAdded()) {
				// Load-more keeps the current scroll listener; a new search attaches a fresh one
				// for the new result set.
				if (loadMore) {
					hideLoadMore();
				}
				else {
					hideProgress();
					attachScrollListener();
				}
			}
		}

	}
}
