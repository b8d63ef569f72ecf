/*
 * Lets the user find feeds by search, suggestion list or OPML file, shows the candidates in a
 * grid, and writes the stored subscriptions out as OPML. The adapter and four background tasks
 * share the single feedList field. FeedSearchTask queries a search endpoint and, when nothing
 * comes back, hands the typed URL to SiteSearchTask, which downloads it and parses it as a feed.
 * OpmlTask reads or writes an OPML document through a content URI, and SuggestionsTask reads
 * bundled JSON assets. Each task assigns a fresh list in doInBackground; its onPostExecute then
 * hides the progress bar, gives that list to the adapter and invalidates the options menu.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import com.google.android.material.textfield.TextInputEditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import feed.reader.app.MyApplication;
import feed.reader.app.adapters.ExploreFeedsAdapter;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.listeners.FeedEventListener;
import feed.reader.app.models.Article;
import feed.reader.app.models.Feed;
import feed.reader.app.models.FeedList;
import feed.reader.app.models.FeedOptions;
import feed.reader.app.parser.FeedParser;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkHelper;
import feed.reader.app.views.GridSpacingItemDecoration;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.fenmero.kenya.R;
import org.xmlpull.v1.XmlSerializer;

import timber.log.Timber;

/**
 * Created through newInstanceForTopic or newInstanceForCountry for suggestion lists, or directly
 * for search. When no state was saved, onViewCreated also reads the hosting activity's intent.
 */
public class ExploreFeedsFragment extends Fragment {

	private ProgressBar progressBar;
	private RecyclerView recyclerView;
	private RecyclerView.ItemDecoration itemDecoration;
	private TextInputEditText searchInput;
	/**
	 * Assigned from the host context in onAttach. It stays null if the host is not a
	 * FeedEventListener, because the failed cast is only logged, and that null is what the adapter
	 * receives.
	 */
	private FeedEventListener listener;

	/**
	 * Set before the adapter is built in onViewCreated and then passed to setHideWebsite. Only the
	 * country and topic suggestion paths set it to true.
	 */
	private boolean fromSuggestions = false;
	/**
	 * Last trimmed search text. It is updated on every focus change and by search(), and is saved
	 * and restored under the search_query key.
	 */
	private String searchQuery;
	/**
	 * Shared by the adapter and every task. Each task's doInBackground assigns a new FeedList and
	 * fills it off the main thread. updateAdapter then hands whatever object the field holds at
	 * that moment to the adapter.
	 */
	private FeedList feedList;
	private ExploreFeedsAdapter adapter;

	/**
	 * Re-binds the items already shown when the global_refresh preference changes. It does nothing
	 * while the fragment is not added, is detached or is being removed.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {

			String[] keys = { "global_refresh" };

			if ( !isAdded() || isDetached() || isRemoving() )
				return;

			// indexOf returns -1 for any key outside the array, so every other preference change
			// is ignored.
			if ( Arrays.asList( keys ).indexOf( key ) != -1 )
				refreshList();

		}
	};

	/**
	 * Reads the column count from the num_explore_columns resource, so the value can differ by
	 * configuration. onConfigurationChanged calls this again through setupLayout.
	 */
	private RecyclerView.LayoutManager createLayoutManager(Resources resources) {
		int spanCount = resources.getInteger( R.integer.num_explore_columns );
		return new GridLayoutManager( getActivity(), spanCount );
	}

	/**
	 * With clearInput false, the typed text is kept, because search() reads it right after this
	 * call; focus and the old results are still dropped. With true, the field is emptied as well,
	 * which the OPML menu actions use.
	 */
	private void clearSearch(boolean clearInput) {

		try {
			if ( searchInput != null ) {
				if ( clearInput )
					searchInput.setText( "" );

				searchInput.clearFocus();
			}

			clearResults();
		} catch ( Exception e ) {
			Timber.w( "clearSearchFocus() error= %s", e.getMessage() );
		}

	}

	/**
	 * Called once from onViewCreated, after the adapter has been created.
	 */
	private void setupRecyclerView() {

		setupLayout();

		recyclerView.setHasFixedSize( true );

		recyclerView.setItemAnimator( new DefaultItemAnimator() );

		recyclerView.setAdapter( adapter );

	}

	/**
	 * Adds a new decoration on every call and remembers it in itemDecoration. The previous one
	 * must be removed first, as onConfigurationChanged does, otherwise the spacing would be
	 * applied twice.
	 */
	private void setupLayout() {

		RecyclerView.LayoutManager layoutManager = createLayoutManager( getResources() );

		itemDecoration = createItemDecoration( getResources() );

		recyclerView.setLayoutManager( layoutManager );

		recyclerView.addItemDecoration( itemDecoration );

	}

	/**
	 * Only acts when there is something to clear. A null or empty list leaves the adapter
	 * untouched.
	 */
	private void clearResults() {

		try {
			if ( feedList != null && feedList.size() > 0 ) {
				feedList = new FeedList();
				updateAdapter();
			}
		} catch ( Exception e ) {
			Timber.w( "clearResultList() error= %s", e.getMessage() );
		}

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach( context );

		// The preference listener is registered as soon as the fragment is attached, before its
		// views exist; refreshList checks for a null recyclerView.
		AppPreferences.registerPreferenceChangeListener( getActivity(), preferenceListener );

		try {
			// Throws ClassCastException when the host does not implement FeedEventListener; that
			// is caught below and listener stays null.
			listener = ( FeedEventListener ) context;
		} catch ( Exception e ) {
			Timber.w( "onAttach() error= %s", e.getMessage() );
		}

	}

	@Override
	public void onDetach() {
		// Unregisters with the activity that registered in onAttach, while getActivity() is still
		// non-null before super.onDetach().
		AppPreferences.unregisterPreferenceChangeListener( getActivity(), preferenceListener );
		super.onDetach();
	}

	/**
	 * The views are null-checked because progressBar is assigned only in onCreateView.
	 */
	private void showProgress() {
		if ( progressBar != null )
			progressBar.setVisibility( View.VISIBLE );
	}

	private void hideProgress() {
		if ( progressBar != null )
			progressBar.setVisibility( View.GONE );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate( R.layout.fragment_explore_feeds, container, false );

		Button btnSearch = ( Button ) view.findViewById( R.id.btnSearch );
		searchInput = ( TextInputEditText ) view.findViewById( R.id.editTextQuery );
		recyclerView = ( RecyclerView ) view.findViewById( R.id.recycler_view_list );
		progressBar = ( ProgressBar ) view.findViewById( R.id.progress );

		searchInput.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Returning true consumes the search action; any other action falls through to the
				// default handling.
				if ( actionId == EditorInfo.IME_ACTION_SEARCH ) {
					search( false );
					return true;
				}

				return false;

			}
		} );

		searchInput.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					searchQuery = searchInput.getText().toString().trim();
				} catch ( Exception e ) {
					Timber.w( "onFocusChange() error= %s", e.getMessage() );
				}
			}
		} );

		btnSearch.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search( false );
			}
		} );

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		// Without this call the options-menu callbacks below are never invoked for this fragment.
		setHasOptionsMenu( true );

	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		try {
			inflater.inflate( R.menu.menu_explore, menu );
		} catch ( Exception e ) {
			Timber.w( "onCreateOptionsMenu() error= %s", e.getMessage() );
		}
		super.onCreateOptionsMenu( menu, inflater );
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		MenuItem menuItem = menu.findItem( R.id.menu_import_all );

		if ( menuItem != null ) {
			menuItem.setVisible( AppUtils.isImportExportEnabled() && feedList != null && feedList.size() > 0
					&& feedList.isLoaded() );
			AppUtils.tintMenuItem( getActivity(), menuItem );
		}

		menuItem = menu.findItem( R.id.menu_import_opml );

		if ( menuItem != null ) {
			menuItem.setVisible( AppUtils.isImportExportEnabled() );
			AppUtils.tintMenuItem( getActivity(), menuItem );
		}

		menuItem = menu.findItem( R.id.menu_export_opml );

		if ( menuItem != null ) {
			menuItem.setVisible( AppUtils.isImportExportEnabled() );
			AppUtils.tintMenuItem( getActivity(), menuItem );
		}

		super.onPrepareOptionsMenu( menu );

	}

	/**
	 * Chooses the start path in this order: saved state, then a VIEW intent, then arguments. Tasks
	 * started here deliver onPostExecute through the main thread after this method returns, so the
	 * adapter built below already exists. updateAdapter then gives it the task's new list.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated( view, savedInstanceState );

		if ( savedInstanceState != null ) {
			feedList = ( FeedList ) savedInstanceState.getSerializable( "rssFeed" );
			searchQuery = ( String ) savedInstanceState.getCharSequence( "search_query" );
		} else {

			try {
				assert (getActivity() != null);

				Intent intent = getActivity().getIntent();

				// Only VIEW intents carrying a data string are interpreted. Any other action falls
				// through to the arguments branch.
				if ( Intent.ACTION_VIEW.equalsIgnoreCase( intent.getAction() ) ) {

					if ( !TextUtils.isEmpty( intent.getDataString() ) ) {

						String feedUrl = intent.getDataString();

						Timber.v( "feedUrl= %s", feedUrl );

						// The scheme prefixes are read from string resources and compared in this
						// order; the first match decides.
						if ( feedUrl.startsWith( getString( R.string.scheme_channel ) )
								|| feedUrl.startsWith( getString( R.string.scheme_playlist ) ) ) {
							// channel and playlist links are not handled on this screen
						} else if ( feedUrl.startsWith( getString( R.string.scheme_kurasa ) + "://" ) ) {

							feedUrl = intent.getDataString()
								.replace( getString( R.string.scheme_kurasa ) + "://", "http://" );

							searchInput.setText( feedUrl );

							search( true );

						} else if ( feedUrl.startsWith( getString( R.string.scheme_feed ) + ":" ) ) {

							if ( feedUrl.startsWith( getString( R.string.scheme_feed ) + "://" ) )
								feedUrl = intent.getDataString()
									.replace( getString( R.string.scheme_feed ) + "://", "http://" );
							else
								feedUrl = intent.getDataString()
									.replace( getString( R.string.scheme_feed ) + ":", "" );

							searchInput.setText( feedUrl );

							search( true );
						} else if ( feedUrl.startsWith( getString( R.string.scheme_rss ) + "://" ) ) {

							feedUrl = intent.getDataString()
								.replace( getString( R.string.scheme_rss ) + "://", "http://" );

							searchInput.setText( feedUrl );

							search( true );
						} else if ( feedUrl.startsWith( getString( R.string.scheme_content ) + "://" ) ) {
							// A content URI is treated as an OPML file and imported with the same
							// task the import menu uses.
							OpmlTask task = new OpmlTask( getActivity(), true );
							task.execute( intent );
						}

					}
				} else if ( getArguments() != null ) {

					// These keys are the ones written by the two factory methods. A non-empty
					// country code wins over the topic positions, and both positions must be at
					// least 0.
					String countryCode = getArguments().getString( "country_code", null );
					int localePosition = getArguments().getInt( "localePosition", -1 );
					int topicPosition = getArguments().getInt( "topicPosition", -1 );

					if ( !TextUtils.isEmpty( countryCode ) ) {

						fromSuggestions = true;

						SuggestionsTask task = new SuggestionsTask( getActivity(), true );
						task.execute( countryCode );

					} else if ( localePosition > -1 && topicPosition > -1 ) {

						fromSuggestions = true;

						SuggestionsTask task = new SuggestionsTask( getActivity(), false );
						task.execute( String.valueOf( localePosition ),
								String.valueOf( topicPosition ) );

					}

				}
			} catch ( Exception e ) {
				Timber.w( "onViewCreated() error= %s", e.getMessage() );
			}

		}

		// Guarantees the adapter is built with a non-null list even when no path produced one.
		if ( feedList == null )
			feedList = new FeedList();

		adapter = new ExploreFeedsAdapter( getActivity(), feedList );
		adapter.setListener( listener );
		// Suggestion lists are shown with the website hidden in the adapter.
		adapter.setHideWebsite( fromSuggestions );

		setupRecyclerView();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		if ( item == null )
			return false;

		switch ( item.getItemId() ) {
			case R.id.menu_import_all:
				// Import-all is delegated entirely to the adapter and its current list.
				if ( adapter != null )
					adapter.addAllFeeds();
				return true;
			case R.id.menu_import_opml:
				// Clearing replaces a non-empty list with an empty one. Invalidating the menu then
				// hides import-all until new results arrive.
				clearSearch( true );
				assert (getActivity() != null);
				getActivity().invalidateOptionsMenu();
				importOpml();
				return true;
			case R.id.menu_export_opml:
				clearSearch( true );
				assert (getActivity() != null);
				getActivity().invalidateOptionsMenu();
				exportOpml();
				return true;
			default:
				return super.onOptionsItemSelected( item );

		}
	}

	/**
	 * If the permission has to be requested, the method returns and the user must pick export
	 * again. Otherwise the system document creator opens with a default name of app_name plus
	 * .opml, and the result comes back under request code 402.
	 */
	public void exportOpml() {

		try {

			if ( !AppUtils.hasWritePermission( getActivity() ) ) {
				AppUtils.requestWritePermission( getActivity() );
				return;
			}

			if ( !isExternalStorageMounted() || !AppUtils.isImportExportEnabled() )
				return;

			Intent intent = new Intent( Intent.ACTION_CREATE_DOCUMENT );
			intent.addCategory( Intent.CATEGORY_OPENABLE );
			intent.setType( "text/xml" );
			intent.putExtra( Intent.EXTRA_TITLE, getString( R.string.app_name ) + ".opml" );
			startActivityForResult( intent, 402 );

		} catch ( Exception e ) {
			Timber.w( "exportOPML() error= %s", e.getMessage() );
		}

	}

	/**
	 * Routes picker results by request code: 403 comes from importOpml and 402 from exportOpml.
	 * Both hand the returned intent to OpmlTask, which reads or writes its data URI. Cancelled
	 * picks and other codes are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if ( resultCode == Activity.RESULT_OK && intent != null ) {
			if ( requestCode == 403 ) {
				OpmlTask task = new OpmlTask( getActivity(), true );
				task.execute( intent );
			} else if ( requestCode == 402 ) {
				OpmlTask task = new OpmlTask( getActivity(), false );
				task.execute( intent );
			}
		}

		super.onActivityResult( requestCode, resultCode, intent );
	}

	public boolean isExternalStorageMounted() {
		// A read-only mount also counts as available here.
		String extStorage = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals( extStorage )
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals( extStorage ) ) {
			return true;
		}

		return false;
	}

	/**
	 * Public so that the host can call it.
	 */
	public void scrollToTop() {

		try {
			if ( recyclerView != null ) {
				recyclerView.scrollToPosition( 0 );
			}
		} catch ( Exception e ) {
			Timber.w( "scrollToTop() error= %s", e.getMessage() );
		}

	}

	/**
	 * If the permission has to be requested, the method returns without opening a picker. The
	 * picker accepts any MIME type and the chosen file is parsed as XML either way. The result
	 * arrives under request code 403.
	 */
	public void importOpml() {

		try {

			if ( !AppUtils.hasReadPermission( getActivity() ) ) {
				AppUtils.requestReadPermission( getActivity() );
				return;
			}

			if ( !isExternalStorageMounted() || !AppUtils.isImportExportEnabled() )
				return;

			Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
			intent.setType( "*/*" );

			startActivityForResult( intent, 403 );

		} catch ( Exception e ) {
			Timber.w( "importOPML() error= %s", e.getMessage() );
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState( outState );

		// Only a non-empty list is saved, so restoring after an empty state gives null and an
		// empty list is created in onViewCreated. FeedList must be Serializable for this to work.
		outState.putCharSequence( "search_query", searchQuery );

		if ( feedList != null && feedList.size() > 0 )
			outState.putSerializable( "rssFeed", feedList );
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged( newConfig );

		try {
			int position = 0;

			if ( recyclerView.getLayoutManager() != null )
				position = ( ( GridLayoutManager ) recyclerView.getLayoutManager() )
					.findFirstCompletelyVisibleItemPosition();

			recyclerView.removeItemDecoration( itemDecoration );

			setupLayout();

			recyclerView.scrollToPosition( position );

		} catch ( Exception e ) {
			Timber.w( "onConfigurationChanged() error= %s", e.getMessage() );
		}
	}

	/**
	 * Spacing and vertical padding come from dimension resources. The column count must match
	 * createLayoutManager, and both read num_explore_columns.
	 */
	private GridSpacingItemDecoration createItemDecoration(Resources resources) {
		int spanCount = resources.getInteger( R.integer.num_explore_columns );
		int spacing = resources.getDimensionPixelSize( R.dimen.explore_card_side_padding );
		int topBottomPadding = resources
			.getDimensionPixelSize( R.dimen.explore_item_card_top_bottom_padding );
		return new GridSpacingItemDecoration( spanCount, spacing, topBottomPadding, true );
	}

	/**
	 * Arguments read in onViewCreated. Both positions are indexes into the suggestions asset.
	 */
	public static ExploreFeedsFragment newInstanceForTopic(int localePosition, int topicPosition) {
		ExploreFeedsFragment fragment = new ExploreFeedsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt( "localePosition", localePosition );
		bundle.putInt( "topicPosition", topicPosition );
		fragment.setArguments( bundle );
		return fragment;
	}

	/**
	 * The country code is matched case-insensitively against the id fields in the country asset.
	 */
	public static ExploreFeedsFragment newInstanceForCountry(String countryCode) {
		ExploreFeedsFragment fragment = new ExploreFeedsFragment();
		Bundle bundle = new Bundle();
		bundle.putString( "country_code", countryCode );
		fragment.setArguments( bundle );
		return fragment;
	}

	/**
	 * Does nothing when offline or before the views exist. After clearSearch(false), an empty term
	 * just leaves the old results cleared. A non-empty term is stored and searched with the
	 * keyboard hidden.
	 */
	private void search(boolean fromGoogle) {

		if ( !NetworkHelper.isConnected( getActivity() ) )
			return;

		if ( searchInput == null )
			return;

		clearSearch( false );

		String searchTerm = searchInput.getText().toString().trim();

		if ( !TextUtils.isEmpty( searchTerm ) ) {
			searchQuery = searchTerm;
			FeedSearchTask task = new FeedSearchTask( fromGoogle );
			AppUtils.hideKeyboard( searchInput, getActivity() );
			task.execute( searchTerm );
		}

	}

	/**
	 * setFeeds is needed because tasks replace feedList with a new object that the adapter has not
	 * seen yet. The isAdded check skips work once the fragment has left its activity.
	 */
	private void updateAdapter() {

		try {

			if ( !isAdded() )
				return;

			if ( adapter != null && feedList != null ) {
				adapter.setFeeds( feedList );
				adapter.notifyDataSetChanged();
			}
		} catch ( Exception e ) {
			Timber.w( "notifyDataSetChanged() error= %s", e.getMessage() );
		}

	}

	/**
	 * Re-binds the existing items without changing the list, and only when the adapter has at
	 * least one item.
	 */
	private void refreshList() {

		try {
			if ( recyclerView != null && recyclerView.getAdapter() != null
					&& recyclerView.getAdapter().getItemCount() > 0 ) {
				recyclerView.setVerticalScrollBarEnabled( true );
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		} catch ( Exception e ) {
			Timber.w( "refreshList() error= %s", e.getMessage() );
		}

	}

	@SuppressLint("StaticFieldLeak")
	private class FeedSearchTask extends AsyncTask<String, Void, String> {

		private boolean useGoogle;

		FeedSearchTask(boolean fromGoogle) {
			this.useGoogle = fromGoogle;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		private void fetchAllResults(final List<SearchRequest> searchRequests,
				final boolean fromGoogle) throws InterruptedException {

			final CountDownLatch latch = new CountDownLatch( searchRequests.size() );

			OkHttpClient client = NetworkHelper
				.applyTimeoutsAndCookies( MyApplication.getInstance().getHttpClient(), false, 10, 10 );

			for ( SearchRequest searchRequest : searchRequests ) {

				final boolean isGoogle = searchRequest.isFromGoogle();

				client.newCall( new Request.Builder().url( HttpUrl.parse( searchRequest.getUrl() ) ).build() )
					.enqueue( new Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							latch.countDown();
						}

						@Override
						public void onResponse(Call call, Response response) {

							try {

								// An HTTP error returns early, and the finally block still
								// releases the body and counts down.
								if ( !response.isSuccessful() )
									return;

								JSONArray entries;
								// Two response shapes are read: responseData.entries when the
								// request is flagged, otherwise a top-level results array.
								JSONObject json = new JSONObject( response.body().string() );

								if ( isGoogle ) {
									JSONObject data = json.getJSONObject( "responseData" );
									entries = data.getJSONArray( "entries" );
								} else
									entries = json.getJSONArray( "results" );

								// JSONArray.isNull(0) is also true for an empty array, so an empty
								// result set returns here.
								if ( entries == null || entries.isNull( 0 ) )
									return;

								for ( int i = 0; i < entries.length(); i++ ) {

									try {
										JSONObject eachEntry = entries.getJSONObject( i );

										Feed feed = new Feed();

										String feedUrl = "";
										String siteTitle = "";
										String siteUrl = "";
										String description = "";
										String iconUrl = "";

										// Read from url or feedId depending on the response shape.
										// A value such as feed/X is cut down to X below.
										feedUrl = eachEntry
											.getString( isGoogle ? "url" : "feedId" ).trim();

										if ( feedUrl.startsWith( "feed/" ) )
											feedUrl = feedUrl.substring( 5 );

										// Entries without a URL, or with one already in the list,
										// are skipped.
										if ( TextUtils.isEmpty( feedUrl )
												|| feedList.containsUrl( feedUrl ) )
											continue;

										try {
											siteUrl = eachEntry
												.getString( isGoogle ? "link" : "website" )
												.trim();
										} catch ( Exception e ) {
										}

										try {

											if ( TextUtils.isEmpty( siteUrl )
													|| siteUrl.equalsIgnoreCase( feedUrl )
													|| !siteUrl.startsWith( "http" ) ) {

												URL url = new URL( feedUrl );
												siteUrl = url.getProtocol() + "://" + url.getHost();

											}

										} catch ( Exception e ) {
										}

										try {
											// Jsoup turns the title into plain text, removing
											// markup and decoding entities. A missing title leaves
											// the empty string, which is then replaced by the site
											// URL.
											siteTitle = Jsoup
												.parse( eachEntry.getString( "title" ) ).body()
												.text();
										} catch ( Exception e ) {
										}

										try {

											if ( TextUtils.isEmpty( siteTitle ) )
												siteTitle = siteUrl;

										} catch ( Exception e ) {
										}

										try {
											// The description is read from contentSnippet or
											// description depending on the response shape, and is
											// stripped to text the same way as the title.
											description = Jsoup.parse( eachEntry
												.getString( isGoogle ? "contentSnippet"
													: "description" ) ).body().text();
										} catch ( Exception e ) {
										}

										// Each missing key makes getString throw. That is caught,
										// so the next key in the chain visualUrl, iconUrl, logo is
										// tried only while the value is still empty.
										try {
											iconUrl = eachEntry.getString( "visualUrl" ).trim();
										} catch ( Exception e ) {
										}

										try {
											if ( TextUtils.isEmpty( iconUrl ) )
												iconUrl = eachEntry.getString( "iconUrl" ).trim();
										} catch ( Exception e ) {
										}

										try {
											if ( TextUtils.isEmpty( iconUrl ) )
												iconUrl = eachEntry.getString( "logo" ).trim();
										} catch ( Exception e ) {
										}

										// This lookup is a synchronous network call made on
										// OkHttp's callback thread. It is done only for flagged
										// searches, and the first non-empty icon url in the answer
										// is used.
										if ( TextUtils.isEmpty( iconUrl ) && fromGoogle ) {

											JSONObject iconLookupJson = AppUtils
												.getJsonObject( AppUtils.getIconLookupUrl( siteUrl ), 5, 5 );

											if ( iconLookupJson != null ) {

												JSONArray icons = null;

												try {
													icons = iconLookupJson.getJSONArray( "icons" );
												} catch ( Exception e ) {
												}

												if ( icons != null && !icons.isNull( 0 ) ) {

													for ( int j = 0; j < icons.length(); j++ ) {

														try {

															JSONObject eachIcon = icons
																.getJSONObject( j );

															String imageUrl = eachIcon
																.getString( "url" ).trim();

															if ( !TextUtils.isEmpty( imageUrl ) ) {
																iconUrl = imageUrl;
																break;
															}

														} catch ( Exception e ) {
														}

													}

												}

											}

										}

										try {
											// Last fallback: an icon URL derived from the site URL
											// by AppUtils.
											if ( TextUtils.isEmpty( iconUrl ) ) {
												if ( !TextUtils.isEmpty( siteUrl ) )
													iconUrl = AppUtils.getIconUrl( siteUrl );
											}
										} catch ( Exception e ) {
										}

										feed.setUrl( feedUrl );
										feed.setLink( siteUrl );
										feed.setTitle( siteTitle );
										feed.setDescription( description );
										feed.setIconUrl( iconUrl );

										// Checked again just before adding, since the parallel
										// requests can return the same feed URL.
										if ( !feedList.containsUrl( feedUrl ) )
											feedList.add( feed );

									} catch ( Exception e ) {
										Timber.w( "onResponse() error= %s isFromGoogle= %s",
												e.getMessage(), isGoogle );
									}

								}
							} catch ( Exception e ) {
							} finally {
								try {
									response.body().close();
								} catch ( Exception ignore ) {
								}
								// Counted down also after the early returns above (no results, an
								// HTTP error), else await() below never returns.
								latch.countDown();
							}

						}
					} );

			}

			latch.await();

		}

		@Override
		protected String doInBackground(String... strings) {

			String feedUrl = "";

			try {

				feedList = new FeedList();

				feedUrl = strings[0].replace( "site:", "" );

				int itemCount = 1;

				if ( !useGoogle )
					itemCount = 50;

				List<SearchRequest> searchRequests = new ArrayList<>();

				searchRequests
					.add( new SearchRequest( AppUtils.getFeedSearchUrl( feedUrl, itemCount ), false ) );

				try {

					String modifiedUrl;

					if ( AppUtils.isValidUrl( feedUrl ) ) {

						if ( !feedUrl.startsWith( "http://" ) && !feedUrl.startsWith( "https://" ) ) {
							modifiedUrl = "http://" + feedUrl;

							if ( AppUtils.isValidUrl( modifiedUrl ) )
								searchRequests.add( new SearchRequest(
										AppUtils.getFeedSearchUrl( modifiedUrl, itemCount ), false ) );

						}

					} else {

						modifiedUrl = "http://" + feedUrl;

						if ( AppUtils.isValidUrl( modifiedUrl ) )
							searchRequests.add(
									new SearchRequest( AppUtils.getFeedSearchUrl( modifiedUrl, itemCount ), false ) );

					}

				} catch ( Exception e ) {
					Timber.v( "doInBackground(Feedly) error= %s", e.getMessage() );
				}

				if ( !searchRequests.isEmpty() )
					fetchAllResults( searchRequests, useGoogle );

			} catch ( Exception e ) {
				Timber.w( "doInBackground() error= %s", e.getMessage() );
			}

			// The stripped term is returned even if the requests failed, so onPostExecute can
			// still try it as a direct feed URL.
			return feedUrl;
		}

		@Override
		protected void onPostExecute(String feedUrl) {

			if ( !isAdded() )
				return;

			hideProgress();

			if ( feedList != null && feedList.size() > 0 ) {
				feedList.sortFeeds();
				updateAdapter();
			} else if ( feedList != null && feedList.size() == 0 ) {
				if ( !TextUtils.isEmpty( feedUrl ) && AppUtils.isValidUrl( feedUrl ) ) {
					SiteSearchTask task = new SiteSearchTask();
					task.execute( feedUrl );
				} else {
					updateAdapter();
				}
			} else {
				feedList = new FeedList();
				updateAdapter();
			}

			getActivity().invalidateOptionsMenu();

		}
	}

	@SuppressLint("StaticFieldLeak")
	private class OpmlTask extends AsyncTask<Intent, Void, Void> {

		private Context context;
		private boolean importMode;

		OpmlTask(Context context, boolean importMode) {
			this.context = context;
			this.importMode = importMode;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		private void writeOpml(FileOutputStream stream) throws IOException {

			XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput( stream, "UTF-8" );
			xmlSerializer.setFeature( "http://xmlpull.org/v1/doc/features.html#indent-output",
					true );
			// Write <?xml declaration with encoding (if encoding not null) and standalone flag
			// (if standalone not null)
			xmlSerializer.startDocument( "UTF-8", true );

			xmlSerializer.startTag( null, "opml" );
			xmlSerializer.attribute( null, "version", "1.2.7" );

			xmlSerializer.startTag( null, "head" );

			xmlSerializer.startTag( null, "title" );
			xmlSerializer.text( getString( R.string.app_name ) );
			xmlSerializer.endTag( null, "title" );

			xmlSerializer.startTag( null, "url" );
			xmlSerializer
				.text( "https://play.google.com/store/apps/details?id=" + context.getPackageName() );
			xmlSerializer.endTag( null, "url" );

			xmlSerializer.endTag( null, "head" );

			xmlSerializer.startTag( null, "body" );

			DatabaseHelper db = DatabaseHelper.getInstance( context );

			List<FeedOptions> mCategoryList = db.getCategoriesOrdered();

			if ( mCategoryList != null && !mCategoryList.isEmpty() ) {

				for ( int i = 0; i < mCategoryList.size(); i++ ) {

					FeedOptions category = mCategoryList.get( i );

					int categoryId = category.getId();

					boolean hasFeeds = db.hasFeeds( categoryId );

					if ( !hasFeeds )
						continue;

					List<Article> mFeeds = db.getAllFeedsByCategory( categoryId );

					if ( mFeeds != null && !mFeeds.isEmpty() ) {

						// categories above 4 are written as nested outlines
						if ( categoryId > 4 ) {
							xmlSerializer.startTag( null, "outline" );
							xmlSerializer.attribute( null, "text", category.getTitle() );
							xmlSerializer.attribute( null, "title", category.getTitle() );
						}

						for ( Article feed : mFeeds ) {

							// Each feed becomes an outline of type rss. title, xmlUrl and htmlUrl
							// are written only when non-empty.
							xmlSerializer.startTag( null, "outline" );
							xmlSerializer.attribute( null, "type", "rss" );

							if ( !TextUtils.isEmpty( feed.getTitle() ) ) {
								xmlSerializer.attribute( null, "text", feed.getTitle() );
								xmlSerializer.attribute( null, "title", feed.getTitle() );
							}

							if ( !TextUtils.isEmpty( feed.getUrl() ) )
								xmlSerializer.attribute( null, "xmlUrl", feed.getUrl() );

							if ( !TextUtils.isEmpty( feed.getSiteUrl() ) )
								xmlSerializer.attribute( null, "htmlUrl", feed.getSiteUrl() );

							xmlSerializer.endTag( null, "outline" );
						}

						if ( categoryId > 4 )
							xmlSerializer.endTag( null, "outline" );

					}

				}

			}

			xmlSerializer.endTag( null, "body" );

			xmlSerializer.endTag( null, "opml" );

			xmlSerializer.endDocument();

			xmlSerializer.flush();

			IOUtils.closeQuietly( stream );

		}

		/**
		 * The title falls back to htmlUrl and then to xmlUrl. An icon already set from the search
		 * lookup is kept; otherwise one is derived from the site. A parent outline's title becomes
		 * the category, so nested outlines from writeOpml keep their grouping. Jsoup matches
		 * attribute names case-insensitively, so xmlurl finds xmlUrl.
		 */
		private void addOutlineFeed(final Element element, final Feed feed) {

			String feedTitle, feedUrl, feedSite;

			feedTitle = element.attr( "title" );
			feedUrl = element.attr( "xmlurl" );
			feedSite = element.attr( "htmlurl" );

			if ( TextUtils.isEmpty( feedTitle ) ) {
				if ( !TextUtils.isEmpty( feedSite ) )
					feedTitle = feedSite;
				else
					feedTitle = feedUrl;
			}

			try {
				if ( TextUtils.isEmpty( feed.getIconUrl() ) && !TextUtils.isEmpty( feedSite ) )
					feed.setIconUrl( AppUtils.getIconUrl( feedSite ) );
			} catch ( Exception ignore ) {
			}

			try {
				if ( element.parent() != null && element.parent().tagName().equals( "outline" )
						&& element.parent().hasAttr( "title" ) ) {
					String categoryTitle = element.parent().attr( "title" ).trim();
					if ( !TextUtils.isEmpty( categoryTitle ) )
						feed.setCategoryTitle( categoryTitle );
				}
			} catch ( Exception ignore ) {
			}

			feed.setTitle( feedTitle );
			feed.setUrl( feedUrl );
			feed.setLink( feedSite );

			if ( !feedList.containsUrl( feedUrl ) )
				feedList.add( feed );

		}

		private void readOpml(InputStream stream) throws IOException, InterruptedException {

			Document document = Jsoup.parse( stream, "UTF-8", "", Parser.xmlParser() );
			Elements elements = document.select( "outline[xmlurl^=http]" );

			if ( elements.isEmpty() )
				return;

			final CountDownLatch latch = new CountDownLatch( elements.size() );

			final OkHttpClient client = NetworkHelper
				.applyTimeoutsAndCookies( MyApplication.getInstance().getHttpClient(), false, 5, 5 );

			for ( final Element element : elements ) {

				String searchUrl = AppUtils.getFeedSearchUrl( element.attr( "xmlurl" ), 1 );

				client.newCall( new Request.Builder().url( HttpUrl.parse( searchUrl ) ).build() )
					.enqueue( new Callback() {
						// A failed request still adds the outline, without an icon, and counts
						// down, so await() can return.
						@Override
						public void onFailure(Call call, IOException e) {
							Feed feed = new Feed();
							addOutlineFeed( element, feed );
							latch.countDown();
						}

						@Override
						public void onResponse(Call call, Response response) {

							Feed feed = new Feed();

							try {

								if ( !response.isSuccessful() )
									return;

								JSONObject json = new JSONObject( response.body().string() );

								JSONArray results = json.getJSONArray( "results" );

								// Also true for an empty results array; the finally block still
								// adds the outline.
								if ( results.isNull( 0 ) )
									return;

								try {

									JSONObject feedResult = results.getJSONObject( 0 );

									String imageUrl = "";

									// Same icon key order as the search task: visualUrl, then
									// iconUrl, then logo.
									try {
										imageUrl = feedResult.getString( "visualUrl" ).trim();
									} catch ( Exception e ) {
									}

									try {
										if ( TextUtils.isEmpty( imageUrl ) )
											imageUrl = feedResult.getString( "iconUrl" ).trim();
									} catch ( Exception e ) {
									}

									try {
										if ( TextUtils.isEmpty( imageUrl ) )
											imageUrl = feedResult.getString( "logo" ).trim();
									} catch ( Exception e ) {
									}

									if ( !TextUtils.isEmpty( imageUrl ) )
										feed.setIconUrl( imageUrl );

								} catch ( Exception e ) {
									Timber.w( "onResponse() error= %s", e.getMessage() );
								}

							} catch ( Exception e ) {
							} finally {
								try {
									response.body().close();
								} catch ( Exception ignore ) {
								}
								// Also after the early returns above, so the outline is still added
								// (without an image) and await() below returns.
								addOutlineFeed( element, feed );

								latch.countDown();
							}

						}
					} );

			}

			latch.await();

		}

		@Override
		protected Void doInBackground(Intent... intents) {

			try {

				if ( importMode ) {

					InputStream stream = null;

					feedList = new FeedList();
					feedList.setLoaded( true );

					try {
						stream = context.getContentResolver().openInputStream( intents[0].getData() );
						readOpml( stream );
					} catch ( Exception e ) {
						Timber.w( "doInBackground(1) error= %s", e.getMessage() );
					} finally {
						try {
							IOUtils.closeQuietly( stream );
						} catch ( Exception ignore ) {
						}
					}

				} else {

					Uri uri = intents[0].getData();

					ParcelFileDescriptor parcelFileDescriptor = null;

					try {

						parcelFileDescriptor = context.getContentResolver()
							.openFileDescriptor( uri, "w" );

						assert parcelFileDescriptor != null;

						FileOutputStream fileOutputStream = new FileOutputStream(
								parcelFileDescriptor.getFileDescriptor() );

						writeOpml( fileOutputStream );

						IOUtils.closeQuietly( parcelFileDescriptor );

					} catch ( Exception e ) {
						Timber.w( "doInBackground(2) error= %s", e.getMessage() );
						IOUtils.closeQuietly( parcelFileDescriptor );
					}

				}
			} catch ( Exception e ) {
				Timber.w( "doInBackground() error= %s", e.getMessage() );
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			if ( !isAdded() )
				return;

			hideProgress();

			if ( feedList == null || feedList.size() <= 0 ) {
				feedList = new FeedList();
			}

			updateAdapter();

			getActivity().invalidateOptionsMenu();

		}
	}

	/**
	 * Pairs a request URL with the flag that tells onResponse which JSON shape to expect.
	 */
	private class SearchRequest {
		private String url;
		private boolean fromGoogle;

		SearchRequest(String url, boolean fromGoogle) {
			this.url = url;
			this.fromGoogle = fromGoogle;
		}

		boolean isFromGoogle() {
			return fromGoogle;
		}

		public String getUrl() {
			return url;
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class SiteSearchTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		/**
		 * With detect true, used when the headers name no charset, FeedParser reads the stream as
		 * text, and an empty result falls back to a UTF-8 read. Otherwise Jsoup decodes with the
		 * declared charset. The document counts as a feed only when one of the item selectors
		 * below matches.
		 */
		private void parseFeedStream(String feedUrl, InputStream stream, String encoding,
				boolean detect) {

			if ( stream == null )
				return;

			try {

				Document document;

				if ( detect ) {

					String xml = new FeedParser().readAsString( stream, feedUrl );

					if ( TextUtils.isEmpty( xml ) )
						xml = IOUtils.toString( stream, "UTF-8" );

					document = Jsoup.parse( xml, "", Parser.xmlParser() );

				} else {
					document = Jsoup.parse( stream, encoding, "", Parser.xmlParser() );
				}

				// Tried in order: RSS channel items, Atom feed entries, RDF items using the
				// namespaced rdf:RDF tag, then items directly inside a feed element.
				Elements items = document.select( "channel" ).select( "item" ); // rss feed

				if ( items.isEmpty() )
					items = document.select( "feed" ).select( "entry" ); // atom feed

				if ( items.isEmpty() )
					items = document.select( "rdf|rdf" ).select( "item" ); // rdf feed

				if ( items.isEmpty() )
					items = document.select( "feed" ).select( "item" );

				if ( !items.isEmpty() ) {

					Feed feed = new Feed();

					String feedTitle = "";
					String siteUrl = "";
					String imageUrl = "";

					// Uses the first title in the document unless it belongs to an item or entry.
					// The fallback is the feed's scheme and host, or the raw URL when it cannot be
					// parsed.
					Element titleElement = document.getElementsByTag( "title" ).first();

					if ( titleElement != null && !titleElement.parent().tagName().equals( "item" )
							&& !titleElement.parent().tagName().equals( "entry" ) )
						feedTitle = titleElement.text();

					if ( TextUtils.isEmpty( feedTitle ) ) {

						try {

							URL url = new URL( feedUrl );

							feedTitle = url.getProtocol() + "://" + url.getHost();

						} catch ( Exception e ) {
							feedTitle = feedUrl;
						}

					}

					Element descriptionElement = document.getElementsByTag( "description" )
						.first();

					if ( descriptionElement != null
							&& !descriptionElement.parent().tagName().equals( "item" )
							&& !descriptionElement.parent().tagName().equals( "entry" ) )
						feed.setDescription( descriptionElement.text() );

					// RSS gives the site as the link element's text, Atom as its href attribute. A
					// link inside an item or entry is ignored.
					Element siteElement = document.getElementsByTag( "link" ).first();

					if ( siteElement == null )
						siteElement = document.select( "link[rel=alternate]" ).first();

					if ( siteElement != null
							&& !siteElement.parent().tagName().equals( "item" )
							&& !siteElement.parent().tagName().equals( "entry" ) ) {

						if ( !TextUtils.isEmpty( siteElement.text() ) )
							siteUrl = siteElement.text();
						else
							siteUrl = siteElement.attr( "href" );

					}

					// Same fallback rule as in the search task, except that an unparseable feed
					// URL is used as the site URL.
					if ( TextUtils.isEmpty( siteUrl ) || siteUrl.equalsIgnoreCase( feedUrl )
							|| !siteUrl.startsWith( "http" ) ) {
						try {

							URL url = new URL( feedUrl );

							siteUrl = url.getProtocol() + "://" + url.getHost();

						} catch ( Exception e ) {
							siteUrl = feedUrl;
						}
					}

					// Reads the RSS channel image's url child when there is one.
					Element imageElement = document.getElementsByTag( "image" ).first();

					if ( imageElement != null && !imageElement.parent().tagName().equals( "item" )
							&& !imageElement.parent().tagName().equals( "entry" ) ) {

						Element imageUrlElement = imageElement.getElementsByTag( "url" )
							.first();

						if ( imageUrlElement != null )
							imageUrl = imageUrlElement.text();

					}

					if ( TextUtils.isEmpty( imageUrl ) && !TextUtils.isEmpty( siteUrl ) ) {

						// This synchronous lookup runs only when the feed named no image. It takes
						// the first non-empty icon url in the answer.
						JSONObject iconLookupJson = AppUtils
							.getJsonObject( AppUtils.getIconLookupUrl( siteUrl ), 5, 5 );

						if ( iconLookupJson != null ) {

							JSONArray icons = null;

							try {
								icons = iconLookupJson.getJSONArray( "icons" );
							} catch ( Exception e ) {
							}

							if ( icons != null && !icons.isNull( 0 ) ) {

								for ( int j = 0; j < icons.length(); j++ ) {

									try {

										JSONObject eachIcon = icons.getJSONObject( j );

										String tempImageUrl = eachIcon.getString( "url" ).trim();

										if ( !TextUtils.isEmpty( tempImageUrl ) ) {
											imageUrl = tempImageUrl;
											break;
										}

									} catch ( Exception e ) {
									}

								}

							}

						}

					}

					try {
						if ( TextUtils.isEmpty( imageUrl ) ) {
							if ( !TextUtils.isEmpty( siteUrl ) )
								imageUrl = AppUtils.getIconUrl( siteUrl );
						}
					} catch ( Exception e ) {
					}

					feed.setTitle( feedTitle );
					feed.setUrl( feedUrl );
					feed.setLink( siteUrl );
					feed.setIconUrl( imageUrl );

					if ( !feedList.containsUrl( feedUrl ) )
						feedList.add( feed );

				}

			} catch ( Exception e ) {
				Timber.w( "parseXml() error= %s feedUrl= %s", e.getMessage(), feedUrl );
			}

		}

		private void fetchFeed(final String feedUrl) {

			OkHttpClient client = MyApplication.getInstance().getHttpClient();

			Request request = new Request.Builder().url( HttpUrl.parse( feedUrl ) ).build();

			Response response = null;

			try {

				response = NetworkHelper.applyTimeoutsAndCookies( client, false, 10, 10 )
					.newCall( request )
					.execute();

				if ( !response.isSuccessful() )
					return;

				String charset = AppUtils.detectCharset( response.headers() );

				try {
					if ( TextUtils.isEmpty( charset ) )
						parseFeedStream( feedUrl, response.body().byteStream(), charset, true );
					else
						parseFeedStream( feedUrl, response.body().byteStream(), charset, false );
				} catch ( Exception e ) {
					Timber.w( "onResponse() error= %s, feedUrl= %s", e.getMessage(), feedUrl );
				} finally {
					try {
						response.body().byteStream().close();
					} catch ( Exception ignore ) {
					}
				}

			} catch ( Exception e ) {
			} finally {
				try {
					if ( response != null )
						response.body().close();
				} catch ( Exception ignore ) {
				}
			}

		}

		@Override
		protected String doInBackground(String... urls) {

			try {

				feedList = new FeedList();

				String feedUrl = urls[0];

				feedUrl = feedUrl.replace( "site:", "" );

				fetchFeed( feedUrl );

			} catch ( Exception e ) {
				Timber.w( "doInBackground() error= %s", e.getMessage() );
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if ( !isAdded() )
				return;

			hideProgress();

			if ( feedList == null || feedList.size() <= 0 ) {
				feedList = new FeedList();
			}

			updateAdapter();

			getActivity().invalidateOptionsMenu();

		}

	}

	@SuppressLint("StaticFieldLeak")
	private class SuggestionsTask extends AsyncTask<String, Void, Void> {

		private Context context;
		private boolean byCountry;

		SuggestionsTask(Context context, boolean byCountry) {
			this.context = context;
			this.byCountry = byCountry;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		/**
		 * url and name are required, and an entry missing either throws and is skipped with a log
		 * line. web and image values without an http prefix are appended to a fixed short-link
		 * base. A missing image falls back to an icon derived from the feed URL.
		 */
		private void parseFeeds(JSONArray feeds) {

			for ( int i = 0; i < feeds.length(); i++ ) {

				try {

					JSONObject feedItem = feeds.getJSONObject( i );

					String feedUrl = feedItem.getString( "url" ).trim();
					String feedTitle = feedItem.getString( "name" ).trim();
					String feedImage = "";
					String description = "";
					String siteUrl = "";

					if ( !feedItem.isNull( "web" ) ) {
						siteUrl = feedItem.getString( "web" ).trim();

						if ( !TextUtils.isEmpty( siteUrl ) && !siteUrl.startsWith( "http" ) )
							siteUrl = "http://goo.gl/" + siteUrl;
					}

					if ( !feedItem.isNull( "description" ) )
						description = feedItem.getString( "description" ).trim();

					if ( !feedItem.isNull( "image" ) )
						feedImage = feedItem.getString( "image" ).trim();

					if ( !TextUtils.isEmpty( feedImage ) ) {

						if ( !feedImage.startsWith( "http" ) )
							feedImage = "http://goo.gl/" + feedImage;

					} else {
						feedImage = AppUtils.getIconUrl( feedUrl );
					}

					Feed feed = new Feed();

					feed.setUrl( feedUrl );
					feed.setTitle( feedTitle );
					feed.setIconUrl( feedImage );
					feed.setDescription( description );
					feed.setLink( siteUrl );

					if ( !feedList.containsUrl( feedUrl ) )
						feedList.add( feed );

				} catch ( Exception e ) {
					Timber.w( "doInBackground(0) error= %s", e.getMessage() );
				}

			}

		}

		@Override
		protected Void doInBackground(String... strings) {

			try {

				feedList = new FeedList();

				if ( byCountry ) {

					String countryCode = strings[0];
					JSONObject json = AppUtils.loadJsonAsset( context, "country_feeds.json" );

					if ( json == null )
						return null;

					JSONArray countries = json.getJSONArray( "countries" );

					if ( countries.isNull( 0 ) || countries.length() <= 0 )
						return null;

					for ( int i = 0; i < countries.length(); i++ ) {

						try {

							JSONObject country = countries.getJSONObject( i );
							String code = country.getString( "id" );
							if ( code.equalsIgnoreCase( countryCode ) ) {
								JSONArray feeds = country.getJSONArray( "feeds" );

								if ( feeds.isNull( 0 ) || feeds.length() <= 0 )
									return null;

								parseFeeds( feeds );

								return null;
							}
						} catch ( Exception e ) {
							Timber.w( "doInBackground(1) error= %s", e.getMessage() );
						}

					}

				} else {
					int localePosition = Integer.parseInt( strings[0] );
					int topicPosition = Integer.parseInt( strings[1] );

					JSONObject json = AppUtils.loadJsonAsset( context, "suggestions.json" );

					if ( json == null )
						return null;

					JSONArray locales = json.getJSONArray( "locales" );

					if ( locales.isNull( 0 ) || locales.length() <= 0 )
						return null;

					JSONArray feeds = locales.getJSONObject( localePosition )
						.getJSONArray( "topics" );

					try {
						feeds = feeds.getJSONObject( topicPosition ).getJSONArray( "feeds" );

						if ( feeds.isNull( 0 ) || feeds.length() <= 0 )
							return null;

						parseFeeds( feeds );

					} catch ( Exception e ) {
						Timber.w( "doInBackground(0) error= %s", e.getMessage() );
					}

				}

			} catch ( Exception e ) {
				Timber.w( "doInBackground() error= %s", e.getMessage() );
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			if ( !isAdded() )
				return;

			hideProgress();

			if ( feedList == null || feedList.size() <= 0 ) {
				feedList = new FeedList();
			}

			updateAdapter();

			assert (getActivity() != null);
			getActivity().invalidateOptionsMenu();

		}

	}
}
