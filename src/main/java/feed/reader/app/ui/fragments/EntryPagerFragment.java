/*
 * Shows feed entries one per page in a ViewPager, backed by a database cursor of entry ids chosen
 * by feed or category, list position, search query and view-mode preferences. When native ads are
 * enabled, AdAwarePagerAdapter and a shared MoPubStreamAdPlacer put ad pages between entries, and
 * pager indexes are converted to and from cursor rows; otherwise CursorPagerAdapter maps each
 * index straight to a row. onCreateView restores the filter state, then onViewCreated builds the
 * adapter from it, so that order is required. Paging marks the shown entry read, saves it as the
 * selected entry and reports position and count to EntryDetailActivity.
 */
package feed.reader.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.FacebookNative;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubNativeAdLoadedListener;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubStreamAdPlacer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import feed.reader.app.AppConfig;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.listeners.IntPairListener;
import feed.reader.app.listeners.ItemStateListener;
import feed.reader.app.ui.EntryDetailActivity;
import feed.reader.app.util.AppPreferences;
import timber.log.Timber;
import org.fenmero.kenya.R;

import java.util.Arrays;
import java.util.EnumSet;

public class EntryPagerFragment extends Fragment
        implements MoPubNativeAdLoadedListener {
    /**
     * Id of the entry being shown; 0 means none was given, so onViewCreated takes the first cursor
     * row instead.
     */
    private int entryId;
    /**
     * In category mode, positions 1 and 2 drop the category filter, and 2 keeps only bookmarked
     * entries; 2 also turns off the unread filter.
     */
    private int position;
    /**
     * A feed id or a category id, depending on isCategory; also the key under which the selected
     * entry is saved.
     */
    private long feedOrCategoryId;
    private boolean isCategory;
    /**
     * Empty means no text filter; any other value also disables the unread-only view mode.
     */
    private String searchQuery = "";
    private ViewPager viewPager;
    private ItemStateListener pageSelectListener;
    private IntPairListener scrollListener;
    private AdAwarePagerAdapter adAdapter;
    private CursorPagerAdapter cursorAdapter;
    private MoPubStreamAdPlacer adPlacer;
    private RequestParameters adRequestParameters;
    /**
     * Registered in onAttach and unregistered in onDetach; only a change of the font size key
     * rebuilds the pages.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key) {
            String[] preferenceKeys = new String[]{
                    "entry_detail_font_size",};

            // refreshViewPager uses viewPager and the adapters, so changes that arrive while the
            // fragment is not attached or is being removed are ignored.
            if (!isAdded() || isDetached() || isRemoving())
                return;

            try {
                // check if shared preference is relevant for entry detail
                if (Arrays.asList(preferenceKeys).indexOf(key) != -1) {
                    refreshViewPager();
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Builds the WHERE clause from isCategory, position, searchQuery and the view mode, then runs
     * a DISTINCT query for entries._id only, grouped by entries.url, so rows sharing a URL appear
     * once. For example, category 7 with query "x" gives the selection "feed_id IN (...) AND
     * (entries.title LIKE ...)" with args {"7", "x", "x"}. Returns null if anything throws.
     */
    private Cursor createCursor(Context context) {
        Cursor c = null;
        String tables;
        String selection;
        String[] selectionArgs;

        try {
            DatabaseHelper dh = DatabaseHelper.getInstance(context);
            // Both placeholders take the query, wrapped in % by SQL concatenation, so the text is
            // bound as a parameter and not spliced into the SQL.
            String whereFilterSearch = "(entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')";

            if (isCategory) {
                // Positions 1 and 2 ignore feedOrCategoryId, so their argument arrays hold only
                // the search terms, or nothing at all.
                if ((1 == position) || (2 == position)) {
                    if (TextUtils.isEmpty(searchQuery)) {
                        if (2 == position)
                            selection = "(bookmark = 1)";
                        else
                            selection = null;

                        // A null selection with null args selects every entry.
                        selectionArgs = null;
                    } else {
                        // search query and filter
                        if (2 == position)
                            selection = whereFilterSearch + " AND (bookmark = 1)";
                        else
                            selection = whereFilterSearch;

                        selectionArgs = new String[]{searchQuery, searchQuery};
                    }
                }
                else {
                    // The category id binds the first placeholder, so when a search is added its
                    // two terms must follow it in the args array.
                    selection = "feed_id IN (SELECT _id FROM feed WHERE category_id = ?)";
                    if (TextUtils.isEmpty(searchQuery))
                        selectionArgs = new String[]{String.valueOf(feedOrCategoryId)};
                    else {
                        selection += " AND " + whereFilterSearch;
                        selectionArgs = new String[]{String.valueOf(feedOrCategoryId), searchQuery, searchQuery};
                    }
                }
            } else {
                // Feed mode filters on the single feed id, with the search terms appended in the
                // same order as in category mode.
                selection = "feed_id = ?";
                if (TextUtils.isEmpty(searchQuery))
                    selectionArgs = new String[]{String.valueOf(feedOrCategoryId)};
                else {
                    selection += " AND " + whereFilterSearch;
                    selectionArgs = new String[]{String.valueOf(feedOrCategoryId), searchQuery, searchQuery};
                }
            }

            // create cursor filtered by unread status or show only all entries if user query
            if ("unread".equals(AppPreferences.getViewMode(context)) && TextUtils.isEmpty(searchQuery) && (2 != position)) {
                // Category position 1 without a query has a null selection, so the condition is
                // used alone rather than appended after "AND".
                if (TextUtils.isEmpty(selection)) {
                    selection = "(unread = 1 OR recent_read = 1)";
                } else {
                    selection += " AND (unread = 1 OR recent_read = 1)";
                }
            }

            String orderBy;
            // Oldest-first sorts by date ascending with ids descending to break ties; newest-first
            // sorts by date descending with ids ascending.
            if (AppPreferences.isOldestFirst(context))
                orderBy = "date_millis, entries._id DESC";
            else
                orderBy = "date_millis DESC, entries._id";

            // Both branches run the same query: distinct rows, only entries._id, grouped by
            // entries.url, no HAVING and no limit.
            if (TextUtils.isEmpty(searchQuery)) {
                tables = "entries LEFT JOIN feed ON (feed_id = feed._id)";

                c = dh.getDatabase()
                        .query(true, tables, new String[]{"entries._id"},
                                selection, selectionArgs, "entries.url",
                                null, orderBy, null);
            } else {
                tables = "entries LEFT JOIN feed ON (feed_id = feed._id)";
                c = dh.getDatabase()
                        .query(true, tables, new String[]{"entries._id"},
                        selection, selectionArgs, "entries.url",
                        null, orderBy, null);
            }
        }
        catch (Exception e) {
            // On failure c stays null, and both adapters then report zero pages.
            Timber.d("createCursor() error= %s", e.getMessage());
        }

        return c;
    }

    /**
     * Builds the request parameters and the ad placer and registers its renderers. It must run
     * before AdAwarePagerAdapter is built, because that constructor calls setItemCount on the
     * placer. Setting this fragment as the load listener makes loaded or removed ads trigger
     * refreshViewPager.
     */
    private void setupNativeAd(Activity activity) {
        try {
            EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(RequestParameters.NativeAdAsset.TITLE, RequestParameters.NativeAdAsset.TEXT, RequestParameters.NativeAdAsset.ICON_IMAGE, RequestParameters.NativeAdAsset.MAIN_IMAGE, RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);
            adRequestParameters = new RequestParameters.Builder()
                    .location(null)
                    .keywords("")
                    .desiredAssets(desiredAssets)
                    .build();

            // This binder maps the static ad layout's view ids and is shared by the Facebook
            // renderer and the static renderer below.
            final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_static_view_pager)
                    .titleId(R.id.native_title)
                    .textId(R.id.native_text)
                    .mainImageId(R.id.native_main_image)
                    .iconImageId(R.id.native_icon_image)
                    .callToActionId(R.id.native_cta)
                    .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                    .build();
            
            adPlacer = new MoPubStreamAdPlacer(activity);
            FacebookAdRenderer facebookRenderer = new FacebookAdRenderer(viewBinder);
            FacebookNative.setVideoEnabled(true);
            adPlacer.registerAdRenderer(facebookRenderer);

            // When video ads are on, a static renderer and a video renderer are registered as
            // well, after the Facebook one.
            if (AppConfig.isVideoAdsEnabled()) {
                final MoPubVideoNativeAdRenderer videoNativeAdRenderer = new MoPubVideoNativeAdRenderer(
                        new MediaViewBinder.Builder(R.layout.native_ad_video_view_pager)
                                .titleId(R.id.native_title)
                                .textId(R.id.native_text)
                                .mediaLayoutId(R.id.native_media_layout)
                                .iconImageId(R.id.native_icon_image)
                                .callToActionId(R.id.native_cta)
                                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                                .build()
                );
                
                final MoPubStaticNativeAdRenderer staticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
                adPlacer.registerAdRenderer(staticNativeAdRenderer);
                adPlacer.registerAdRenderer(videoNativeAdRenderer);
            }

            adPlacer.setAdLoadedListener(this);
        } catch (Exception e) {
            Timber.d("setupNativeAd() error= %s", e.getMessage());
        }
    }

    /**
     * Notifies whichever adapter is in use. Both adapters return POSITION_NONE from
     * getItemPosition, so every page fragment is rebuilt and a new font size or ad layout appears
     * on all pages.
     */
    private void refreshViewPager() {
        try {
            viewPager.invalidate();

            if (AppConfig.isNativeAdsEnabled())
                this.adAdapter.notifyDataSetChanged();
            else
                this.cursorAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Timber.d("refreshViewPager() error= %s", e.getMessage());
        }
    }

    /**
     * Stores the id, looks up its cursor row and moves the pager there. Moving the pager fires
     * onPageSelected, which marks the entry read. If the id is absent, getEntryPosition gives -1.
     */
    private void showEntry(int entryId) {
        this.entryId = entryId;
        int pagerPosition = getEntryPosition(entryId);
        // With ads on, the pager index counts the ad pages before the entry too.
        if (AppConfig.isNativeAdsEnabled() && (adPlacer != null))
            pagerPosition = adPlacer.getAdjustedPosition(pagerPosition);

        // Finds the pager through the current view, so nothing happens once the view is gone.
        View v = getView();
        if (null != v)
            ((ViewPager) v.findViewById(R.id.view_pager)).setCurrentItem(pagerPosition);
    }

    @Override
    public void onResume() {
        // Ads are requested again on each resume, using the ad unit id and the parameters built in
        // setupNativeAd.
        try {
            if (AppConfig.isNativeAdsEnabled() && adPlacer != null)
                adPlacer.loadAds(AppConfig.getNativeAdUnitId(), adRequestParameters);
        } catch (Exception e) {
            Timber.d("onResume() error= %s", e.getMessage());
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Closes the cursor of whichever adapter was in use; the isClosed check stops a second
        // close of the same cursor.
        super.onDestroy();

        try {
            if (AppConfig.isNativeAdsEnabled()) {
                if (adAdapter != null && (adAdapter.getCursor() != null) &&
                        !adAdapter.getCursor().isClosed())
                adAdapter.getCursor().close();
            } else {
                if (cursorAdapter != null && (cursorAdapter.getCursor() != null) &&
                        !cursorAdapter.getCursor().isClosed())
                    cursorAdapter.getCursor().close();
            }
        } catch (Exception e) {
            Timber.d("onDestroy() error= %s", e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewpager, container, false);

        viewPager = (ViewPager) v.findViewById(R.id.view_pager);

        // Saved state takes precedence over the intent. Defaults differ between them: a missing
        // saved position or id reads as 0, while a missing intent extra gives 1.
        if (null != savedInstanceState) {
            entryId = savedInstanceState.getInt("entry_id", 0);
            position = savedInstanceState.getInt("position");
            feedOrCategoryId = savedInstanceState.getLong("id");
            isCategory = savedInstanceState.getBoolean("is_category", true);
            searchQuery = savedInstanceState.getString("search_query", "");
        } else {
            // If the intent has no extras, the fields keep their initial values: entry 0, position
            // 0, id 0, feed mode and an empty query.
            assert getActivity() != null;
            Intent intent = getActivity().getIntent();
            if ((null != intent) && (null != intent.getExtras())) {
                entryId = intent.getIntExtra("entry_id", 0);
                position = intent.getIntExtra("position", 1);
                feedOrCategoryId = intent.getLongExtra("id", 1);
                isCategory = intent.getBooleanExtra("is_category", true);
                searchQuery = intent.getExtras().getString("search_query", "");
            }
        }

        // With isOpen false the entry is marked read and saved as selected, and the pager does not
        // move. With isOpen true, showEntry moves the pager, and the page change that follows
        // calls back here with false.
        pageSelectListener = new ItemStateListener() {
            @Override
            public void onEntryClicked(int entryId) {
                this.onItemCheckedChanged(entryId, true);
            }

            @Override
            public void onItemCheckedChanged(int entryId, boolean isOpen) {
                // An entry that is only paged to, not opened, is marked read.
                if (!isOpen) {
                    DatabaseHelper dh = DatabaseHelper.getInstance(getActivity());
                    dh.updateEntryUnreadById(entryId, false); // mark as read
                }

                if (isOpen)
                    showEntry(entryId);

                // save entry_id position
                AppPreferences.setSelectedEntryId(getActivity(), feedOrCategoryId, entryId);
            }

            @Override
            public void onEntryContextMenuCreated(int entryId) {
            }
        };

        // Converts a pager index to a cursor row before reporting it while ads are on. The cast
        // requires the host activity to be EntryDetailActivity.
        scrollListener = new IntPairListener() {
            @Override
            public void onIntPair(int pagerPosition, int count) {
                int position = pagerPosition;

                if (AppConfig.isNativeAdsEnabled() && (adPlacer != null))
                    position = adPlacer.getOriginalPosition(pagerPosition);

                Activity activity = getActivity();
                if (null != activity)
                    ((EntryDetailActivity) activity).updateEntryPosition(position, count);
            }
        };

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // getActivity is non-null here because super.onAttach has already run.
        AppPreferences.registerPreferenceChangeListener(getActivity(), preferenceListener);
    }

    @Override
    public void onDetach() {
        AppPreferences.unregisterPreferenceChangeListener(getActivity(), preferenceListener);
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this fragment handle the font size menu item in onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Row to open first; it stays 0 when the cursor is null or empty, or when entryId is not
        // found in it.
        int startPosition = 0;
        if (AppConfig.isNativeAdsEnabled()) {
            // The ad adapter uses the child fragment manager, so an AdPageFragment's parent is
            // this fragment and it can reach getAdPlacer. The plain adapter uses the outer manager
            // instead.
            setupNativeAd(getActivity());
            adAdapter = new AdAwarePagerAdapter(
                    getChildFragmentManager(), createCursor(getActivity()), adPlacer, viewPager);
        } else {
            cursorAdapter = new CursorPagerAdapter(
                    getFragmentManager(), createCursor(getActivity()));
        }

        // get position
        Cursor c = null;
        if (AppConfig.isNativeAdsEnabled() && (adAdapter != null))
            c = adAdapter.getCursor();
        else if (cursorAdapter != null)
            c = cursorAdapter.getCursor();

        if (null != c) {
            // Linear scan for the restored entry. If the entry is not found, the pager opens at
            // row 0 while the stored entryId is still the one marked read and saved.
            if (0 != entryId) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        int curId = c.getInt(c.getColumnIndex("_id"));
                        if (curId == entryId) {
                            startPosition = c.getPosition();
                            break;
                        }
                        c.moveToNext();
                    }

                    // startPosition is a cursor row, while the pager index with ads can differ. The
                    // activity is told the row and the cursor count.
                    scrollListener.onIntPair(startPosition, c.getCount());
                    pageSelectListener.onItemCheckedChanged(entryId, false);
                }
            } else {
                // With no entry given, the first row becomes the current entry and is marked read.
                // The position is not reported to the activity on this path.
                if (c.moveToFirst()) {
                    entryId = c.getInt(c.getColumnIndex("_id"));
                    pageSelectListener.onItemCheckedChanged(entryId, false);
                }
            }
        }

        // connect adapter
        viewPager.setAdapter(AppConfig.isNativeAdsEnabled() ? adAdapter : cursorAdapter);
        viewPager.setCurrentItem(startPosition);

        // Keeps entryId, read state and the activity's position display in step with swipes.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int offsetPosition, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                try {
                    Cursor c;

                    // With ads on, the activity is told whether the new page is an ad before the
                    // cursor row is worked out.
                    if (AppConfig.isNativeAdsEnabled()) {
                        c = adAdapter.getCursor();

                        try {
                            assert getActivity() != null;
                            ((EntryDetailActivity) getActivity()).setAdPageVisible(adPlacer.isAd(position));
                        } catch (Exception ignored) {}

                        int cursorPosition = position;
                        // The original position is used only when the placer reports ads before
                        // it, meaning its adjusted position is larger. If the placer throws, the
                        // pager index is used as the row.
                        try {
                            int originalPosition = adPlacer.getOriginalPosition(position);
                            if (adPlacer.getAdjustedPosition(originalPosition) > originalPosition)
                                cursorPosition = adPlacer.getOriginalPosition(position);
                        } catch (Exception ex) {
                            cursorPosition = position;
                        }

                        // If the row cannot be reached, entryId is left unchanged and nothing is
                        // marked read.
                        if (c.moveToPosition(cursorPosition)) {
                            entryId = c.getInt(c.getColumnIndex("_id"));

                            pageSelectListener.onItemCheckedChanged(entryId, false);
                        }
                    } else {
                        c = cursorAdapter.getCursor();

                        if (c.moveToPosition(position)) {
                            entryId = c.getInt(c.getColumnIndex("_id"));

                            pageSelectListener.onItemCheckedChanged(entryId, false);
                        }
                    }

                    // update current position on swipe
                    scrollListener.onIntPair(position, c.getCount());
                } catch (Exception e) {
                    Timber.d("onPageSelected() error= %s", e.getMessage());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * Moves one cursor row forward or back from the current entry, then lets showEntry convert the
     * row to a pager index. At the first or last row, or when the entry is not found, nothing
     * happens.
     */
    public void selectAdjacentEntry(boolean next) {
        try {
            int currentPosition = getEntryPosition(entryId);

            if (-1 != currentPosition) {
                int newPosition = currentPosition;
                if (next)
                    newPosition += 1;
                else
                    newPosition -= 1;


                Cursor c;
                if (AppConfig.isNativeAdsEnabled())
                    c = adAdapter.getCursor();
                else
                    c = cursorAdapter.getCursor();

                if (c.moveToPosition(newPosition)) {
                    int newId = c.getInt(c.getColumnIndex("_id"));
                    showEntry(newId);
                }
            }
        } catch (Exception e) {
            Timber.d("selectEntry() error= %s", e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (null == item)
            return false;

        final int id = item.getItemId();

        // The stored font size is an index into the font size titles array and is preselected in
        // the dialog. Picking a different item saves the new index, which fires preferenceListener
        // and rebuilds the pages; picking the same item just cancels.
        if (id == R.id.menu_font_size) {
            if (null != getActivity()) {
                final int checkedItem = Integer.parseInt(AppPreferences.getEntryDetailFontSize(getActivity()));

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.pref_title_item_font_size);
                builder.setSingleChoiceItems(getResources().getStringArray(R.array.pref_font_size_titles), checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (checkedItem == which) {
                            dialog.cancel();
                        } else {
                            AppPreferences.setEntryDetailFontSize(getActivity(), String.valueOf(which));
                            dialog.dismiss();
                        }
                    }
                });

                builder.show();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Used by each AdPageFragment in onAttach to share this fragment's placer.
     */
    public MoPubStreamAdPlacer getAdPlacer() {
        return adPlacer;
    }

    /**
     * Linear scan of the cursor that returns the row of targetEntryId, or -1 if it is absent or the
     * cursor fails.
     */
    public int getEntryPosition(int targetEntryId) {
        try {
            Cursor c;
            if (AppConfig.isNativeAdsEnabled())
                c = adAdapter.getCursor();
            else
                c = cursorAdapter.getCursor();

            // On an empty cursor isAfterLast is true straight away, so the loop is skipped and -1
            // is returned. The scan leaves the shared cursor moved, but the adapters reposition it
            // before every read.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                int curId = c.getInt(c.getColumnIndex("_id"));
                if (curId == targetEntryId)
                    return c.getPosition();
                c.moveToNext();
            }
        } catch (Exception e) {
            Timber.d("getEntryIdPosition() error= %s", e.getMessage());
        }

        return -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones onCreateView reads back.
        outState.putInt("position", position);
        outState.putInt("entry_id", entryId);

        outState.putLong("id", feedOrCategoryId);
        outState.putBoolean("is_category", isCategory);
        outState.putString("search_query", searchQuery);
    }

    @Override
    public void onDestroyView() {
        try {
            // The placer is destroyed with the view; onViewCreated makes a new one through
            // setupNativeAd when the view is rebuilt.
            if (AppConfig.isNativeAdsEnabled() && adPlacer != null)
                adPlacer.destroy();
        } catch (Exception e) {
            Timber.d("onDestroyView() error= %s", e.getMessage());
        }

        super.onDestroyView();
    }

    @Override
    public void onAdLoaded(int position) {
        // A loaded ad changes the page count and positions, so the pages are rebuilt.
        refreshViewPager();
    }

    @Override
    public void onAdRemoved(int position) {
        // A removed ad also shifts positions, so the pages are rebuilt the same way.
        refreshViewPager();
    }

    /**
     * Maps each pager index directly to a cursor row and builds an EntryDetailFragment from that
     * row's id; it returns null when the row cannot be reached.
     */
    private static class CursorPagerAdapter extends FragmentStatePagerAdapter {
        private Cursor cursor;

        CursorPagerAdapter(FragmentManager fm, Cursor newCursor) {
            super(fm);
            cursor = newCursor;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            if (cursor.moveToPosition(position))
                return EntryDetailFragment.newInstance(cursor.getInt(cursor.getColumnIndex("_id")));

            return null;
        }

        @Override
        public int getCount() {
            // A null cursor gives no pages.
            return cursor != null ? cursor.getCount() : 0;
        }

        public Cursor getCursor() {
            return cursor;
        }
    }

    /**
     * Page count is the placer's adjusted count for the cursor's rows. Each getItem places ads in
     * a window around the requested index, then returns an ad page for ad slots or an entry page
     * for the mapped row.
     */
    private static class AdAwarePagerAdapter extends FragmentStatePagerAdapter {
        private MoPubStreamAdPlacer adPlacer;
        private Cursor cursor;
        private ViewPager viewPager;
        /**
         * Only once: when the current pager item is an ad slot whose index is also a valid cursor
         * row, an entry page is built from that row instead of the ad.
         */
        private boolean firstAd = true;

        AdAwarePagerAdapter(FragmentManager fm, Cursor cursor, MoPubStreamAdPlacer adPlacer, ViewPager viewPager) {
            super(fm);
            this.cursor = cursor;
            this.adPlacer = adPlacer;
            // Gives the placer the number of content rows it lays ads among; a null cursor counts
            // as 0.
            this.adPlacer.setItemCount(this.cursor != null ? this.cursor.getCount() : 0);
            this.viewPager = viewPager;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        @Nullable
        public Fragment getItem(int position) {
            int cursorCount;
            int total;
            int cursorPosition;

            // The window spans five indexes each side; for index 12 ads are placed in 7 to 17.
            // Near the start the lower bound goes negative and is passed as it is.
            int bufferAhead = 5;
            int bufferBehind = 5;

            int minGetAdPositionIndex = position - bufferBehind;
            int maxGetAdPositionIndex = position + bufferAhead;

            adPlacer.placeAdsInRange(minGetAdPositionIndex, maxGetAdPositionIndex);

            if(adPlacer.isAd(position)) {
                if (firstAd && viewPager != null && viewPager.getCurrentItem()==position && cursor.moveToPosition(position)) {
                    firstAd = false;
                }
                else {
                    return AdPageFragment.newInstance(position);
                }
            } else {
                // map the pager position back to the cursor position when ads are placed
                cursorCount = (cursor != null ? cursor.getCount() : 0);
                total = (adPlacer.getAdjustedCount(cursor != null ? cursor.getCount() : 0));
                // An adjusted total above the row count means ads are present, so the index is
                // mapped back to a row. For example, 10 rows with 2 ads give 12 pages; with no ads
                // the index is the row.
                cursorPosition = (total > cursorCount) ? adPlacer.getOriginalPosition(position) : position;
                // An index with no row yields a placeholder page when that setting is on, and null
                // otherwise.
                if (!cursor.moveToPosition(cursorPosition)) {
                    if (AppConfig.isPlaceholderPageEnabled())
                        return new DummyFragment();
                    else
                        return null;
                }
            }

            return EntryDetailFragment.newInstance(cursor.getInt(cursor.getColumnIndex("_id")));
        }

        @Override
        public int getCount() {
            return (adPlacer.getAdjustedCount(cursor != null ? cursor.getCount() : 0));
        }

        public Cursor getCursor() {
            return cursor;
        }
    }

    /**
     * Renders one ad slot using the placer of its parent EntryPagerFragment, taken in onAttach. So
     * it only works as a child fragment of that class, which is how AdAwarePagerAdapter creates
     * it.
     */
    public static class AdPageFragment extends Fragment {
        private MoPubStreamAdPlacer adPlacer;

        public static AdPageFragment newInstance(int adPosition) {
            AdPageFragment frag = new AdPageFragment();
            Bundle args = new Bundle();
            args.putInt("ad_position", adPosition);
            frag.setArguments(args);
            return frag;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            if (adPlacer != null) {
                assert getArguments() != null;
                int adPosition = getArguments().getInt("ad_position");

                // Places ads in the same five-each-side window the adapter uses, then asks the
                // placer for the view at this slot. A null convertView is passed, so no earlier
                // view is reused.
                adPlacer.placeAdsInRange(adPosition - 5, adPosition + 5);

                return adPlacer.getAdView(adPosition, null, container);
            }

            // Without a placer the fragment has no view.
            return null;
        }

        @Override
        public void onAttach(Context context) {
            assert getParentFragment() != null;
            // The parent is cast to EntryPagerFragment before super.onAttach runs.
            adPlacer = ((EntryPagerFragment)getParentFragment()).getAdPlacer();

            super.onAttach(context);
        }
    }
}
