/*
 * Shows a grid of feed entries for one feed, one category or, in category mode, the unfiltered or
 * bookmarked lists picked by position 1 or 2, with native ads mixed in when ads are enabled.
 * onCreateView takes the feed or category id from the arguments or from saved state. onViewCreated
 * then builds the entry adapter, wraps it in the ad adapter when needed, and starts the first
 * load. Every reload goes through refresh, which runs loader -2; its background load calls
 * createCursor with the current search text and preferences, and onLoadFinished swaps the cursor
 * in and applies any pending scroll. Sync broadcasts, preference changes, search submits and
 * endless scrolling all trigger refresh, while swipe or menu refresh schedule a sync job through
 * updateFeeds.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.FacebookNative;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import feed.reader.app.AppConfig;
import feed.reader.app.adapters.EntryListAdapter;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.DatabaseManager;
import feed.reader.app.jobs.InstantSyncJob;
import feed.reader.app.listeners.GridEndlessScrollListener;
import feed.reader.app.listeners.ItemStateListener;
import feed.reader.app.models.Entry;
import feed.reader.app.ui.EntryDetailActivity;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkHelper;
import feed.reader.app.views.GridSpacingItemDecoration;
import feed.reader.app.views.RecyclerEmptyErrorView;

import org.fenmero.kenya.R;

import timber.log.Timber;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * Implements the loader callbacks for the entry cursor and the swipe listener for manual sync, so
 * it is its own loader client and refresh handler.
 */
public class EntryListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {
  /**
   * The actions onResume registers the sync receiver for; the receiver compares the incoming
   * action against these same literal strings, so the two lists must stay in step.
   */
  private static final String[] syncActions = new String[] {
          "SYNC_START",
          "SYNC_FINISH",
  };

  /**
   * Registered in onAttach and removed in onDetach, so it hears changes the whole time the
   * fragment is attached, not only while it is resumed.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener
          preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
      String[] refreshKeys = {
          "view_mode",
          "oldest_first",
          "global_refresh"
      };
      String[] toolbarKeys = {
          "toolbar_clicked"
      };

      // Preference changes are acted on only while isAdded() holds and both isDetached() and isRemoving() are false.
      // Otherwise the change is dropped, and the next onResume reload picks up the new settings.
      if (isAdded() && !isDetached() && !isRemoving()) {
        // indexOf returning something other than -1 is a membership test; a key listed in both
        // arrays would trigger both the reload and the scroll.
        if (Arrays.asList(refreshKeys).indexOf(key) != -1) {
          refresh();
        }

        if (Arrays.asList(toolbarKeys).indexOf(key) != -1) {
          scrollToTop();
        }
      }
    }
  };
  /**
   * An empty string means no search filter in createCursor. It is restored from saved state and
   * changed only through setSearchQuery and resetSearch.
   */
  private String searchQuery = "";
  /**
   * Set in onResume and cleared by the next onLoadFinished that takes the scrollOnLoad branch, so
   * a pending scroll is retried once after the reload that onResume starts.
   */
  private boolean scrollOnLoad = false;
  /**
   * Registered in onResume and unregistered in onPause, so together with the isResumed check only
   * a visible fragment reacts to sync progress.
   */
  private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A broadcast that arrives while isAdded() is false or isDetached() is true is ignored entirely.
      if (!isAdded() || isDetached()) {
        return;
      }

      if (isResumed()) {
        if (intent != null) {
          // The "id" extra is read with -100 as the default when absent. -100 matches neither this
          // fragment's feedOrCategoryId nor -1, so an id-less broadcast falls through to the last
          // branch.
          long syncedId = -100;

          if (intent.getExtras() != null && intent.hasExtra("id")) {
            syncedId = intent.getExtras().getLong("id");
          }

          String action = intent.getAction();

          // A sync of this fragment's own feed or category drives the refresh spinner. Its finish
          // also reloads the list through onRefreshComplete.
          if (syncedId == feedOrCategoryId) {
            if ("SYNC_START".equals(action)) {
              onRefreshStarted();
            } else if ("SYNC_FINISH".equals(action)) {
              onRefreshComplete(true);
            }
          } else if (syncedId == -1) {
            if ("SYNC_START".equals(action)) {
              onRefreshStarted();
            } else if ("SYNC_FINISH".equals(action)) {
              onRefreshComplete(true);
            }
          } else if ("SYNC_FINISH".equals(action)) {
            refresh();
          }
        }
      }
    }
  };

  /**
   * Built once in initAds; loadOrRefreshAds falls back to the ad-unit-only overloads when it is
   * null.
   */
  private RequestParameters adRequestParameters;
  /**
   * Wraps entryAdapter when ads are set up. While it is non-null, list rows count ads too, so
   * positions must be converted with getAdjustedPosition or getOriginalPosition.
   */
  private MoPubRecyclerAdapter adRecyclerAdapter;
  /**
   * Holds the cursor from the loader. Positions and item ids here exclude ad rows.
   */
  private EntryListAdapter entryAdapter;

  private boolean isCategory;
  /**
   * position is the tab index given to newInstance. contextEntryId is recorded when an entry's
   * context menu opens. pendingScrollEntryId uses 0 for none. entryListLimit mirrors the stored
   * list limit and is kept across recreation.
   */
  private int position, contextEntryId, pendingScrollEntryId, entryListLimit;
  /**
   * A feed id when isCategory is false, otherwise a category id. It also keys the per-list
   * selected-entry and refreshed flags in AppPreferences.
   */
  private long feedOrCategoryId;

  private SwipeRefreshLayout swipeRefreshLayout;
  private RecyclerEmptyErrorView recyclerView;
  private GridEndlessScrollListener scrollListener;
  private View emptyView;

  /**
   * The column count comes from a resource, so it can differ by configuration. setScrollListener
   * and onSaveInstanceState cast the manager to GridLayoutManager, so this must stay a grid.
   */
  private RecyclerView.LayoutManager createLayoutManager(Resources res) {
    int numOfColumns = res.getInteger(R.integer.num_entry_columns);
    return new GridLayoutManager(getActivity(), numOfColumns);
  }

  /**
   * The argument keys here are the same ones onCreateView reads back and onSaveInstanceState
   * writes, so renaming one means renaming all three.
   */
  public static EntryListFragment newInstance(int position, long id, boolean isCategory) {
    EntryListFragment fragment = new EntryListFragment();
    Bundle args = new Bundle();
    args.putInt("position", position);
    args.putLong("id", id);
    args.putBoolean("is_category", isCategory);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Wraps the entry adapter in a server-positioned native ad adapter and attaches it to the list.
   * Any exception from the ad setup drops back to showing entryAdapter alone, so the entries still
   * appear even when ads fail to initialise.
   */
  private void initAds(Activity context, EntryListAdapter entryAdapter) {
    try {
      // Limits the requested ad assets to the fields the ad layouts bind: title, text, icon, main
      // image and call to action.
      EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
              RequestParameters.NativeAdAsset.TEXT,
              RequestParameters.NativeAdAsset.ICON_IMAGE,
              RequestParameters.NativeAdAsset.MAIN_IMAGE,
              RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);

      adRequestParameters = new RequestParameters.Builder()
              .location(null)
              .keywords("")
              .desiredAssets(desiredAssets)
              .build();

      // Ad slots come from server-side positioning, so the number and rows of ads are not fixed in
      // this class.
      adRecyclerAdapter = new MoPubRecyclerAdapter(context,
              entryAdapter,
              new MoPubNativeAdPositioning.MoPubServerPositioning());
      final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_static_list)
              .titleId(R.id.native_title)
              .textId(R.id.native_text)
              .mainImageId(R.id.native_main_image)
              .iconImageId(R.id.native_icon_image)
              .callToActionId(R.id.native_cta)
              .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
              .build();

      final FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(viewBinder);

      FacebookNative.setVideoEnabled(true);

      adRecyclerAdapter.registerAdRenderer(facebookAdRenderer);

      // Static and video renderers are registered only when video ads are enabled; otherwise the
      // first renderer registered above is the only one.
      if (AppConfig.isVideoAdsEnabled()) {
        final MoPubVideoNativeAdRenderer moPubVideoNativeAdRenderer = new MoPubVideoNativeAdRenderer(
                new MediaViewBinder.Builder(R.layout.native_ad_video_list)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .mediaLayoutId(R.id.native_media_layout)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build()
        );

        final MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        adRecyclerAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);
        adRecyclerAdapter.registerAdRenderer(moPubVideoNativeAdRenderer);
      }

      // The list must be set up with the wrapper before ads load, because loadAds inserts ad rows
      // into the adapter the list is already showing.
      setupRecyclerView(adRecyclerAdapter);
      loadOrRefreshAds(true);
    } catch (Exception e) {
      setupRecyclerView(entryAdapter);
    }
  }

  /**
   * Each call adds another item decoration through configureLayoutManager, so it runs once per
   * created view, from onViewCreated either directly or through initAds.
   */
  private void setupRecyclerView(RecyclerView.Adapter adapter) {
    // The layout manager must be in place before setScrollListener, which returns without
    // attaching anything while getLayoutManager is null.
    configureLayoutManager();
    recyclerView.setHasFixedSize(true);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(adapter);
    recyclerView.setEmptyView(emptyView);
    setScrollListener();
  }

  /**
   * Only a non-null adapter with zero rows calls initializeFab(true). A host that is not
   * MainActivity makes the cast throw, which is caught and logged.
   */
  private void checkIfAdapterHasItems() {
    try {
      if (entryAdapter != null && entryAdapter.getItemCount() == 0) {
        assert getActivity() != null;
        ((MainActivity) getActivity()).initializeFab(true);
      }
    } catch (Exception e) {
      Timber.d("checkIfAdapterHasItems() error= %s", e.getMessage());
    }
  }

  private void configureLayoutManager() {
    RecyclerView.LayoutManager layoutManager = createLayoutManager(getResources());
    GridSpacingItemDecoration itemDecoration = createItemDecoration(getResources());
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.addItemDecoration(itemDecoration);
  }

  /**
   * Runs from setupRecyclerView and again on every onResume. Removing the previous listener first
   * keeps exactly one endless-scroll listener attached.
   */
  private void setScrollListener() {
    try {
      if (recyclerView != null && recyclerView.getLayoutManager() != null) {
        try {
          recyclerView.removeOnScrollListener(scrollListener);
        } catch (Exception e) {
          Timber.d("setRecyclerViewOnScrollListener(0) error= %s", e.getMessage());
        }
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        scrollListener = new GridEndlessScrollListener(layoutManager) {
          @Override
          public void onLoadMore(int page, int totalItemsCount) {
            // Grows the limit only when the loaded count has reached it, so a list that came back
            // shorter than the limit is already complete. For example, with a limit of 100 and a
            // page size of 50, the limit becomes 150, is stored, and the list reloads with up to
            // 150 rows.
            if (totalItemsCount >= AppPreferences.getEntryListItemsLimit(getActivity())){
              entryListLimit = AppPreferences.getEntryListItemsLimit(getActivity()) + AppConfig.getEntryPageSize();
              AppPreferences.setEntryListItemsLimit(getActivity(), entryListLimit);
              refresh();
            }
          }
        };
        recyclerView.addOnScrollListener(scrollListener);
      }
    } catch (Exception e) {
      Timber.d("setRecyclerViewOnScrollListener() error= %s", e.getMessage());
    }
  }

  /**
   * Like isCategoryAutoUpdate, any failure to read the feed, including a missing feed row, counts
   * as auto-updating.
   */
  private boolean isFeedAutoUpdate() {
    try {
      return DatabaseHelper.getInstance(getActivity()).getFeed(feedOrCategoryId).isAutoUpdate();
    } catch (Exception e) {
      Timber.d("isFeedAutoUpdate() error= %s", e.getMessage());
      return true;
    }
  }

  /**
   * If the category cannot be read, this returns true.
   */
  private boolean isCategoryAutoUpdate() {
    try {
      return DatabaseHelper.getInstance(getActivity()).getCategory(feedOrCategoryId).isAutoUpdate();
    } catch (Exception e) {
      Timber.d("isCategoryAutoUpdate() error= %s", e.getMessage());
      return true;
    }
  }

  /**
   * Does nothing while the spinner is already showing. Otherwise the spinner is turned on 150 ms
   * later on an animation frame, not at once.
   */
  private void onRefreshStarted() {
    try {
      if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
        swipeRefreshLayout.postOnAnimationDelayed(new Runnable() {
          @Override
          public void run() {
            setRefreshing(true);
          }
        }, 150);
      }
    } catch (Exception e) {
      Timber.d("onRefreshStarted() error= %s", e.getMessage());
    }
  }

  /**
   * The stop runs 250 ms later, after the 150 ms start delay. A start posted at 0 ms and a finish
   * at 10 ms therefore run at 150 ms and 260 ms, and the spinner ends up off.
   */
  private void onRefreshComplete(boolean syncEnded) {
    // Only an ended sync clears the first-time-syncing flag.
    if (syncEnded && AppPreferences.isAppFirstTimeSyncing(getActivity())) {
      AppPreferences.setAppFirstTimeSyncing(getActivity(), false);
    }

    try {
      if (swipeRefreshLayout != null) {
        swipeRefreshLayout.postOnAnimationDelayed(new Runnable() {
          @Override
          public void run() {
            setRefreshing(false);
          }
        }, 250);
      }
    } catch (Exception e) {
      Timber.d("onRefreshComplete() error= %s", e.getMessage());
    }

    // Reloads even when the spinner could not be reached, so finished sync data still shows.
    refresh();
  }

  /**
   * All list reloads go through here with loader id -2. Restarting drops any load in progress and
   * runs createCursor again with the current search text and preferences.
   */
  private void refresh() {
    try {
      // getLoaderManager needs an attached fragment, so calls made before attachment or after
      // detachment are ignored.
      if (!isAdded()) {
        return;
      }

      // Restart a live loader, otherwise create it
      if (getLoaderManager().getLoader(-2) != null && !getLoaderManager().getLoader(-2).isReset()) {
        getLoaderManager().restartLoader(-2, null, this);
      } else {
        getLoaderManager().initLoader(-2, null, this);
      }
    } catch (Exception e) {
      Timber.d("refresh() error= %s", e.getMessage());
    }
  }

  /**
   * Runs on the loader's background thread. It builds the WHERE clause and its arguments in step,
   * so each ? has exactly one matching value. It returns null on any failure, and the loader then
   * delivers null.
   */
  private Cursor createCursor(Context context) {
    try {
      DatabaseHelper db = DatabaseHelper.getInstance(context);
      String where;
      String[] selectionArgs;
      // The query text is bound twice, once for the title and once for the content. Being bound,
      // it needs no SQL escaping, but % and _ typed by the user still act as LIKE wildcards.
      final String searchClause = "(entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')";

      // In category mode, positions 1 and 2 ignore feedOrCategoryId: position 1 has no feed filter
      // and position 2 keeps only bookmarked entries. Any other position filters to the feeds of
      // the category.
      if (isCategory) {
        if (1 == position || 2 == position) {
          if (TextUtils.isEmpty(getSearchQuery())) {
            where = null;
            selectionArgs = null;

            if (2 == position) {
              where = "(bookmark = 1)";
            }
          } else {
            where = searchClause;
            selectionArgs = new String[] {
                    getSearchQuery(),
                    getSearchQuery()
            };

            if (2 == position) {
              where = searchClause + " AND " + "(bookmark = 1)";
            }
          }
        } else {
          where = "feed_id IN (SELECT _id FROM feed WHERE category_id = ?)";
          // For example, category 5 with the search "rain" gives the feed subquery AND the search
          // clause, with arguments "5", "rain", "rain".
          if (TextUtils.isEmpty(getSearchQuery())) {
            selectionArgs = new String[] {
                    String.valueOf(feedOrCategoryId)
            };
          } else {
            where = where + " AND " + searchClause;
            selectionArgs = new String[] {
                    String.valueOf(feedOrCategoryId),
                    getSearchQuery(),
                    getSearchQuery()
            };
          }
        }
      } else {
        where = "feed_id = ?";
        // A single feed filters on feed_id alone. Here position has no effect except on the unread
        // filter below.
        if (TextUtils.isEmpty(getSearchQuery())) {
          selectionArgs = new String[] {
                  String.valueOf(feedOrCategoryId)
          };
        } else {
          where = where + " AND " + searchClause;
          selectionArgs = new String[] {
                  String.valueOf(feedOrCategoryId),
                  getSearchQuery(),
                  getSearchQuery()
          };
        }
      }

      String viewMode = AppPreferences.getViewMode(context);
      // The unread filter also keeps recently read entries. It is skipped while searching and at
      // position 2 in either mode, so those lists include read entries.
      if ("unread".equals(viewMode) && TextUtils.isEmpty(getSearchQuery()) && 2 != position) {
        // where is still null only for category position 1 without a search, so the unread clause
        // then stands alone.
        if (TextUtils.isEmpty(where)) {
          where = "(unread = 1 OR recent_read = 1)";
        } else {
          where = where + " AND " + "(unread = 1 OR recent_read = 1)";
        }
      }

      // Oldest-first sorts dates ascending and breaks ties by id descending; newest-first sorts
      // dates descending and breaks ties by id ascending.
      String orderBy = AppPreferences.isOldestFirst(context) ? "date_millis, entries._id DESC" : "date_millis DESC, entries._id";

      if (TextUtils.isEmpty(getSearchQuery())) {
        // A distinct query grouped by entries.url, so entries sharing a URL collapse to one row.
        // The LEFT JOIN keeps entries without a feed row, with null feed_title and
        // show_thumbnails. The row limit is the stored list limit.
        return db.getDatabase().query(true, "entries LEFT JOIN feed ON (feed_id = feed._id)",
                new String[]{
                        "entries._id",
                        "entries.title",
                        "entries.date",
                        "entries.date_millis",
                        "entries.url",
                        "entries.image_url",
                        "entries.excerpt",
                        "entries.unread",
                        "entries.bookmark",
                        "feed.title AS feed_title",
                        "feed.show_thumbnails AS show_thumbnails"
                }, where, selectionArgs, "entries.url", null, orderBy, String.valueOf(AppPreferences.getEntryListItemsLimit(context)));
      } else {
        return db.getDatabase().query(true, "entries LEFT JOIN feed ON (feed_id = feed._id)",
                new String[]{
                        "entries._id",
                        "entries.title",
                        "entries.date",
                        "entries.date_millis",
                        "entries.url",
                        "entries.image_url",
                        "entries.excerpt",
                        "entries.unread",
                        "entries.bookmark",
                        "feed.title AS feed_title",
                        "feed.show_thumbnails AS show_thumbnails"
                }, where, selectionArgs, "entries.url", null, orderBy, String.valueOf(AppPreferences.getEntryListItemsLimit(context)));
      }
    } catch (Exception e) {
      Timber.d("createCursor() error= %s", e.getMessage());
      return null;
    }
  }

  /**
   * Uses the same column resource as createLayoutManager so the spacing matches the grid. Edge
   * spacing is on, so the outer columns are padded as well.
   */
  private GridSpacingItemDecoration createItemDecoration(Resources res) {
    int numOfColumns = res.getInteger(R.integer.num_entry_columns);
    int hSpacing = res.getDimensionPixelSize(R.dimen.entry_card_side_padding);
    int vSpacing = res.getDimensionPixelSize(R.dimen.entry_card_top_bottom_padding);
    boolean includeEdge = true;

    return new GridSpacingItemDecoration(numOfColumns, hSpacing, vSpacing, includeEdge);
  }

  /**
   * An unchanged query does nothing, which avoids a reload when the same text is submitted again.
   */
  private void setSearchQuery(String newQuery) {
    if (!getSearchQuery().equals(newQuery)) {
      searchQuery = newQuery;
      updateActionBarSubtitle(getSearchQuery());
      refresh();
    }
  }

  /**
   * load=true makes the first ad request, from initAds. load=false refreshes the ads, from
   * updateFeeds on a user-started sync. Nothing happens when ads are disabled or the ad adapter
   * was never built.
   */
  private void loadOrRefreshAds(boolean load) {
    try {
      if (AppConfig.isAdsEnabled() && adRecyclerAdapter != null) {
        if (load) {
          if (adRequestParameters != null) {
            adRecyclerAdapter.loadAds(AppConfig.getMopubAdUnitId(), adRequestParameters);
          } else {
            adRecyclerAdapter.loadAds(AppConfig.getMopubAdUnitId());
          }
        } else {
          if (adRequestParameters != null) {
            adRecyclerAdapter.refreshAds(AppConfig.getMopubAdUnitId(), adRequestParameters);
          } else {
            adRecyclerAdapter.refreshAds(AppConfig.getMopubAdUnitId());
          }
        }
      }
    } catch (Exception e) {
      Timber.d("loadOrRefreshMoPubRecyclerAdapter() mMoPubRecyclerAdapter error= %s", e.getMessage());
    }
  }

  /**
   * Passes an empty title and the query as subtitle. Any failure, including a host that is not
   * MainActivity, is swallowed.
   */
  private void updateActionBarSubtitle(String searchQuery) {
    try {
      assert getActivity() != null;
      ((MainActivity) getActivity()).setActionBarTitles("", searchQuery);
    } catch (Exception ignored) {
    }
  }

  /**
   * Does nothing when isAdded() is false or isRemoving() is true. If the entry is not in the adapter, the
   * position is -1.
   */
  private void scrollToEntry(int entryId) {
    if (!isAdded() || isRemoving()) {
      return;
    }

    // The position is found in the entry adapter first, then shifted to the ad-inclusive row.
    int listPosition = findPositionOfEntry(entryId);
    // The list shows the ad adapter, whose rows also count the ads placed before the entry.
    if (adRecyclerAdapter != null)
      listPosition = adRecyclerAdapter.getAdjustedPosition(listPosition);

    try {
      if (recyclerView != null) {
        recyclerView.scrollToPosition(listPosition);
      }
    } catch (Exception e) {
      Timber.d("setActiveEntryId() error= %s", e.getMessage());
    }
  }

  /**
   * A linear scan over the adapter's item ids. It returns a position without ads, or -1 when the
   * id is absent or the adapter is null.
   */
  private int findPositionOfEntry(int entryId) {
    try {
      for (int listPosition = 0; listPosition < entryAdapter.getItemCount(); ++listPosition) {
        if (entryId == entryAdapter.getItemId(listPosition))
          return listPosition;
      }
    } catch (Exception ignored) {
    }

    return -1;
  }

  /**
   * Returns 0, meaning no entry, when the adapter is missing, empty or fails. The caller only
   * stores ids above 0.
   */
  private int getEntryIdAt(int listPosition) {
    try {
      if ((entryAdapter != null) && (entryAdapter.getItemCount() > 0)) {
        // listPosition is a row of the list on screen, which counts ad rows too.
        if (adRecyclerAdapter != null)
          listPosition = adRecyclerAdapter.getOriginalPosition(listPosition);
        // Item ids are cast to int, matching the int entry ids used across this class.
        return (int) entryAdapter.getItemId(listPosition);
      }
    } catch (Exception ignored) {
    }

    return 0;
  }

  private void setRefreshing(final boolean refreshing) {
    try {
      swipeRefreshLayout.setRefreshing(refreshing);
    } catch (Exception e) {
      Timber.d("mSetRefreshing() error= %s", e.getMessage());
    }
  }

  /**
   * The receiver is registered first so no sync broadcast is missed while the list reloads.
   */
  @Override
  public void onResume() {
    super.onResume();

    try {
      IntentFilter filter = new IntentFilter();
      for (String action : syncActions) {
        filter.addAction(action);
      }
      assert getActivity() != null;
      getActivity().registerReceiver(syncReceiver, filter);
    } catch (Exception e) {
      Timber.d("onResume() error= %s", e.getMessage());
    }

    // The selected entry id stored for this list is consumed once: it is moved into
    // pendingScrollEntryId and the stored value is reset to 0.
    if (AppPreferences.getSelectedEntryId(getActivity(), feedOrCategoryId) != 0) {
      pendingScrollEntryId = AppPreferences.getSelectedEntryId(getActivity(), feedOrCategoryId);
      AppPreferences.setSelectedEntryId(getActivity(), feedOrCategoryId, 0);
    }

    // This first attempt scrolls within the current adapter contents. pendingScrollEntryId stays
    // set, so onLoadFinished tries again after the reload.
    if (pendingScrollEntryId != 0) {
      scrollToEntry(pendingScrollEntryId);
    }

    scrollOnLoad = true;
    refresh();
    // Re-attaching here replaces the listener set up in setupRecyclerView with a fresh one.
    setScrollListener();

    // Restores the search subtitle after the fragment returns, for example after recreation with a
    // saved query.
    if (!TextUtils.isEmpty(getSearchQuery())) {
      updateActionBarSubtitle(getSearchQuery());
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    try {
      assert getActivity() != null;
      getActivity().unregisterReceiver(syncReceiver);
    } catch (Exception e) {
      Timber.d("onPause() error= %s", e.getMessage());
    }

    // Stops the spinner and reloads, because no sync-finish broadcast can arrive after
    // unregistering. No sync has ended here, so the first-time-syncing flag is kept.
    onRefreshComplete(false);
  }

  /**
   * A swipe counts as a manual sync, so ads are refreshed and no refreshed flag is set.
   */
  @Override
  public void onRefresh() {
    updateFeeds(false);
  }

  /**
   * Only loader id -2 is requested in this class.
   */
  @Override
  @SuppressLint("StaticFieldLeak")
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    switch (id) {
      // The cursor comes from createCursor on the loader's background thread, not from a content
      // URI.
      case -2:
        assert getActivity() != null;
        return new CursorLoader(getActivity()) {
          @Override
          public Cursor loadInBackground() {
            return createCursor(getContext());
          }
        };
      default:
        assert getActivity() != null;
        return new CursorLoader(getActivity());
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Saved state wins over the arguments after recreation, and the saved list limit replaces the
    // stored preference value.
    if (savedInstanceState != null) {
      position = savedInstanceState.getInt("position");
      feedOrCategoryId = savedInstanceState.getLong("id");
      isCategory = savedInstanceState.getBoolean("is_category", false);
      searchQuery = savedInstanceState.getString("search_query");

      entryListLimit = savedInstanceState.getInt("currentEntryListLimit");

    } else {
      if (getArguments() != null) {
        position = getArguments().getInt("position");
        feedOrCategoryId = getArguments().getLong("id");
        isCategory = getArguments().getBoolean("is_category", false);
      }

      // A new instance starts from the stored limit, which may already have grown through endless
      // scrolling in another list.
      entryListLimit = AppPreferences.getEntryListItemsLimit(getActivity());
    }

    View view = inflater.inflate(R.layout.fragment_entry_list, container, false);

    swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

    recyclerView = view.findViewById(R.id.entry_list);
    emptyView = view.findViewById(R.id.empty_view);

    // The colors come from the theme, and this fragment handles the pull-to-refresh gesture.
    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setColorSchemeResources(AppUtils.getThemeColorRes(getActivity(), true));
      swipeRefreshLayout.setProgressBackgroundColorSchemeResource(AppUtils.getThemeColorRes(getActivity(), false));
      swipeRefreshLayout.setOnRefreshListener(this);
    }

    return view;
  }

  /**
   * getActivity is available from here until onDetach, which is why the preference listener is
   * registered and removed at these two points.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    AppPreferences.registerPreferenceChangeListener(getActivity(), preferenceChangeListener);
  }

  @Override
  public void onDetach() {
    AppPreferences.unregisterPreferenceChangeListener(getActivity(), preferenceChangeListener);
    super.onDetach();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);
  }

  /**
   * Releases the adapter's cursor when the loader is reset, so the adapter does not keep a cursor
   * the loader has closed.
   */
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    try {
      entryAdapter.swapCursor(null);
    } catch (Exception e) {
      Timber.d("onLoaderReset() error= %s", e.getMessage());
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    try {
      entryAdapter.swapCursor(data);
    } catch (Exception e) {
      Timber.d("onLoadFinished() error= %s", e.getMessage());
    }

    // A stored limit above this fragment's copy means it grew elsewhere. The pending scroll is
    // then applied without consuming scrollOnLoad.
    if (entryListLimit < AppPreferences.getEntryListItemsLimit(getActivity())) {
      if (pendingScrollEntryId != 0) {
        scrollToEntry(pendingScrollEntryId);
        pendingScrollEntryId = 0;
      }
    } else if (scrollOnLoad) {
      scrollOnLoad = false;

      if (pendingScrollEntryId != 0) {
        scrollToEntry(pendingScrollEntryId);
        pendingScrollEntryId = 0;
      }
    }

    // Runs after every load so the empty state is checked against the newest cursor.
    checkIfAdapterHasItems();
  }

  /**
   * Runs each time the menu is prepared, so the search listener is set again on every preparation.
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.action_search);
    if (item != null) {
      SearchView searchView = (SearchView) item.getActionView();

      if (searchView != null) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
          @Override
          public boolean onQueryTextChange(String query) {
            return false;
          }

          @Override
          public boolean onQueryTextSubmit(String query) {
            // Surrounding whitespace is trimmed, so "  rain " and "rain" are the same query and do
            // not reload twice. Invalidating the menu lets the host rebuild it after the search.
            setSearchQuery(query.trim());
            assert getActivity() != null;
            getActivity().invalidateOptionsMenu();
            return false;
          }
        });
      }
    }
  }

  /**
   * Builds the adapter once per view. The compact or large row layout is chosen here, so a change
   * to that setting applies only after the view is recreated.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    int layoutId = AppPreferences.isCompactLayout(getActivity()) ? R.layout.list_item_entry_compact : R.layout.list_item_entry_large;

    entryAdapter = new EntryListAdapter(getActivity(), layoutId, null);
    // Clicks and explicit opens both start the detail screen with this list's position, id,
    // category flag and search text, using request code 101.
    ItemStateListener itemStateListener = new ItemStateListener() {

      @Override
      public void onEntryClicked(int entryId) {
        onItemCheckedChanged(entryId, true);
      }

      @Override
      public void onItemCheckedChanged(int entryId, boolean isOpen) {
        if (isOpen) {
          Intent intent = new Intent(getActivity(), EntryDetailActivity.class);

          intent.putExtra("position", position);
          intent.putExtra("entry_id", entryId);
          intent.putExtra("id", feedOrCategoryId);
          intent.putExtra("is_category", isCategory);
          intent.putExtra("search_query", getSearchQuery());
          startActivityForResult(intent, 101);
        }
      }

      // Only records the entry id; onContextItemSelected reads it back when a menu item is chosen.
      @Override
      public void onEntryContextMenuCreated(int entryId) {
        EntryListFragment.this.contextEntryId = entryId;
      }
    };
    entryAdapter.setOnEntryListener(itemStateListener);

    // With ads enabled, initAds both wraps the adapter and sets up the list; otherwise the list
    // shows entryAdapter directly.
    if (AppConfig.isAdsEnabled()) {
      initAds(getActivity(), entryAdapter);
    } else {
      setupRecyclerView(entryAdapter);
    }

    // Starts the first load right after the list is set up, before any sync.
    refresh();

    // Auto-sync needs a network connection and is decided per list type. Each branch also requires
    // the list's refreshed flag to be unset, except the first-time-sync case.
    if (NetworkHelper.isConnected(getActivity())) {
      boolean autoRefresh;
      if (isCategory) {
        // Because && binds before ||, first-time syncing alone is enough for category 1; otherwise
        // sync-on-startup must be on and the category not yet refreshed.
        if (1 == feedOrCategoryId) {
          autoRefresh = AppPreferences.isSyncOnStartup(getActivity()) && !AppPreferences.isCategoryRefreshed(getActivity(), feedOrCategoryId) || AppPreferences.isAppFirstTimeSyncing(getActivity());
        } else if (feedOrCategoryId > 2) {
          // Categories above 2 follow their own auto-update setting. Category ids 0, 2 and below 0
          // never auto-sync.
          autoRefresh = isCategoryAutoUpdate() && !AppPreferences.isCategoryRefreshed(getActivity(), feedOrCategoryId);
        } else {
          autoRefresh = false;
        }
      } else {
        autoRefresh = isFeedAutoUpdate() && !AppPreferences.isFeedRefreshed(getActivity(), feedOrCategoryId);
      }

      if (autoRefresh) {
        updateFeeds(true);
      }
    }
  }

  /**
   * initialSync is true only from onViewCreated. Swipe and the refresh menu pass false, which also
   * refreshes ads and leaves the refreshed flags untouched.
   */
  public void updateFeeds(boolean initialSync) {
    if (!initialSync) {
      loadOrRefreshAds(false);
    }

    if (getActivity() != null) {
      try {
        // While a sync is running, no second job is scheduled.
        if (!AppPreferences.isSyncing(getActivity())) {
          // The job receives this list's id and category flag. The spinner is not started here but
          // by the SYNC_START broadcast for that sync.
          PersistableBundleCompat jobExtras = new PersistableBundleCompat();
          jobExtras.putLong("id", feedOrCategoryId);
          jobExtras.putBoolean("is_category", isCategory);

          // Marking the list refreshed on an initial sync stops onViewCreated from auto-syncing
          // the same id again while that flag stays set.
          if (isCategory) {
            if (initialSync) {
              AppPreferences.setIsCategoryRefreshed(getActivity(), feedOrCategoryId, true);
            }
          } else {
            if (initialSync) {
              AppPreferences.setIsFeedRefreshed(getActivity(), feedOrCategoryId, true);
            }
          }

          InstantSyncJob.scheduleInstantJob(jobExtras);
        } else {
          // During a running sync the spinner is shown, and the refreshed flag set, only when
          // sync-on-startup or first-time syncing is on; otherwise the call does nothing.
          if (AppPreferences.isSyncOnStartup(getActivity()) || AppPreferences.isAppFirstTimeSyncing(getActivity())) {
            onRefreshStarted();

            if (isCategory) {
              if (initialSync) {
                AppPreferences.setIsCategoryRefreshed(getActivity(), feedOrCategoryId, true);
              }
            } else {
              if (initialSync) {
                AppPreferences.setIsFeedRefreshed(getActivity(), feedOrCategoryId, true);
              }
            }
          }
        }
      } catch (Exception e) {
        // Any failure is treated as a finished sync, which hides the spinner, clears the
        // first-time flag and reloads.
        onRefreshComplete(true);
        e.printStackTrace();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item == null) {
      return false;
    }

    switch (item.getItemId()) {
      // Mark-all-read returns true whenever the activity exists, even when there is nothing unread
      // and so no dialog appears.
      case R.id.action_mark_all_as_read:
        if (getActivity() != null) {
          final DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
          String dialogTitle;
          CharSequence title = getActivity().getTitle();
          if (!TextUtils.isEmpty(title)) {
            dialogTitle = title.toString();
          } else {
            dialogTitle = "";
          }

          // Asks for confirmation only when the feed or category has unread entries.
          if (dbHelper.getUnreadEntryCount(feedOrCategoryId, isCategory) > 0) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(dialogTitle);
            builder.setMessage(getString(R.string.message_mark_all_as_read_question, getString(R.string.action_mark_all_as_read)));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The update runs only on OK. The refresh-all preference is toggled only when rows
                // changed, and the stored unread total is recomputed in either case.
                int count = dbHelper.markEntriesRead(feedOrCategoryId, isCategory);
                if (count > 0) {
                  AppPreferences.toggleRefreshAll(getActivity());
                }
                int unreadCount = dbHelper.getUnreadCount(false);
                AppPreferences.setLastUnreadEntriesCount(getActivity(), unreadCount);
              }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
          }
          return true;
        }
        return super.onOptionsItemSelected(item);
      case R.id.menu_refresh:
        updateFeeds(false);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Unlike setSearchQuery, this reloads and rebuilds the menu even when the query was already
   * empty.
   */
  public void resetSearch() {
    searchQuery = "";
    updateActionBarSubtitle(getSearchQuery());
    refresh();

    assert getActivity() != null;
    getActivity().invalidateOptionsMenu();
  }

  /**
   * Scrolls to the first row of whatever adapter the list shows.
   */
  public void scrollToTop() {
    try {
      if (recyclerView != null) {
        recyclerView.scrollToPosition(0);
      }
    } catch (Exception e) {
      Timber.d("scrollToTop() error= %s", e.getMessage());
    }
  }

  /**
   * Acts on the entry recorded when the context menu was opened, re-read from the database so the
   * toggles flip its current state. It returns false when that entry no longer exists.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    if (item == null) {
      return false;
    }

    DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
    Entry entry = dbHelper.getEntryById(contextEntryId);

    if (entry == null) {
      return false;
    }

    switch (item.getItemId()) {
      // Both branches refresh the stored unread count; only a change in rows toggles the
      // refresh-all preference.
      case R.id.context_selection_toggle_above_read:
        int count = dbHelper.markAboveEntriesRead(getActivity(), entry.getId(), feedOrCategoryId, isCategory);
        if (count > 0) {
          AppPreferences.toggleRefreshAll(getActivity());
          DatabaseManager.setLastUnreadEntriesCount(getActivity());
        } else {
          DatabaseManager.setLastUnreadEntriesCount(getActivity());
        }
        break;
      case R.id.context_selection_toggle_unread:
        count = dbHelper.updateEntryUnreadById(entry.getId(), !entry.isUnread());
        if (count > 0) {
          AppPreferences.toggleRefreshAll(getActivity());
          DatabaseManager.setLastUnreadEntriesCount(getActivity());
        } else {
          DatabaseManager.setLastUnreadEntriesCount(getActivity());
        }
        break;
      // A bookmark does not touch unread state, so the unread count is left as it is.
      case R.id.context_selection_toggle_favorite:
        count = dbHelper.updateEntryBookmarkById(entry.getId(), !entry.isBookmarked());
        if (count > 0) {
          AppPreferences.toggleRefreshAll(getActivity());
        }
        break;
      case R.id.context_selection_open_in_browser:
        AppUtils.openUrlInBrowser(getActivity(), entry.getUrl());
        break;
      case R.id.context_selection_share:
        // The entry URL is passed twice along with the title, the image URL and the app scheme
        // string.
        Bundle shareBundle = AppUtils.buildShareBundle(entry.getTitle(),
                entry.getUrl(), entry.getImageUrl(),
                entry.getUrl(), getString(R.string.scheme_my_app)
        );
        AppUtils.showShareDialog(getActivity(), getFragmentManager(), shareBundle);
        break;
    }

    return super.onContextItemSelected(item);
  }

  public String getSearchQuery() {
    return searchQuery;
  }

  /**
   * Writes the same keys newInstance and onCreateView use, plus the current list limit.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putInt("position", position);
    outState.putLong("id", feedOrCategoryId);
    outState.putBoolean("is_category", isCategory);
    outState.putString("search_query", getSearchQuery());

    outState.putInt("currentEntryListLimit", entryListLimit);

    try {
      if (recyclerView != null && recyclerView.getLayoutManager() != null) {
        GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        // When no row is fully visible, for example with one tall card on screen, this returns -1
        // and the first partly visible row is used instead.
        int firstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        int visibleEntryId = getEntryIdAt(firstVisiblePosition == -1 ? manager.findFirstVisibleItemPosition() : firstVisiblePosition);
        // Records the top visible entry only when no selection is stored already, so onResume can
        // scroll back to it after recreation.
        if (AppPreferences.getSelectedEntryId(getActivity(), feedOrCategoryId) == 0 && visibleEntryId > 0) {
          AppPreferences.setSelectedEntryId(getActivity(), feedOrCategoryId, visibleEntryId);
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * The ad adapter is destroyed before the view goes away. This happens only when ads are enabled,
   * matching the case in which onViewCreated built it.
   */
  @Override
  public void onDestroyView() {

    if (AppConfig.isAdsEnabled()) {
      try {
        if (adRecyclerAdapter != null) {
          adRecyclerAdapter.destroy();
        }
      } catch (Exception e) {
        Timber.d("onDestroyView() error= %s", e.getMessage());
      }
    }

    super.onDestroyView();
  }
}
