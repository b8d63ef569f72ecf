/*
 * Shows the stored YouTube channels and playlists as swipeable tabs, one video list for each
 * stored row, and runs the banner ad, options menu and terms dialog around them. onViewCreated
 * sets up the ad and the pager, then calls setupTabs, which reads the youtube_type rows in _order
 * and builds a fresh adapter and fresh listeners. On first use, until a preference records
 * success, updateYoutubeTypes fetches titles for the stored rows on a background thread through
 * loadYoutubeDetails and writes them to the database. It then posts back to the main thread to
 * rebuild the tabs if a shown title has changed. The tabs are also rebuilt when a started activity
 * returns with request code 2500 or 3000.
 */
package feed.reader.app.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import feed.reader.app.AppConfig;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.listeners.ToggleListener;
import feed.reader.app.models.Story;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.ui.YoutubeTypeManagerActivity;
import feed.reader.app.util.AdLoader;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import timber.log.Timber;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenmero.kenya.R;

public class YoutubeListFragment extends Fragment {

    /**
     * Set from the host activity in onAttach; told the position whenever the selected tab is
     * tapped again.
     */
    private ToggleListener tabsListener;
    /**
     * The activity's bottom banner container, kept only when a Facebook banner is added to it, so
     * onDestroyView can empty it again.
     */
    private RelativeLayout bannerLayout;

    /**
     * AdMob banner, created in onViewCreated only when ads are on and Facebook ads are not; it is
     * resumed, paused and destroyed along with the fragment.
     */
    private com.google.android.gms.ads.AdView adView;

    /**
     * Comes from this fragment's own view, so setupTabs can only run after onViewCreated has set
     * it.
     */
    private ViewPager viewPager;
    /**
     * Found in the activity layout rather than in this view, and may be null, which setupTabs
     * allows for.
     */
    private TabLayout tabLayout;
    private com.facebook.ads.AdView facebookAdView;

    public YoutubeListFragment() {
    }

    /**
     * Fetches details for a comma-joined list of ids in one request and writes each returned
     * item's id, title and channel flag through the database helper. Returns whether any response
     * came back. A response without an items array throws JSONException to the caller, while a bad
     * single item is logged and skipped so the other items still update.
     */
    private boolean loadYoutubeDetails(final String youtubeIds,
                                    final boolean isChannel,
                                    final DatabaseHelper databaseHelper) throws JSONException {

        // isChannel picks the URL builder, so all ids in one call must be of the same kind.
        final String detailsUrl = isChannel ? AppUtils.buildChannelDetailsUrl(youtubeIds, false)
                : AppUtils.buildPlaylistDetailsUrl(youtubeIds, false);

        // If this returns null, nothing is updated, rows keep their previous titles and false is
        // returned.
        JSONObject json = AppUtils.getJsonObject(detailsUrl, 10L, 15L);
        if (json != null) {

            JSONArray items = json.getJSONArray("items");

            for (int i = 0; i < items.length(); i++) {
                final Story story = new Story();
                try {
                    final JSONObject jsonObject = items.getJSONObject(i);
                    final JSONObject snippet = jsonObject.getJSONObject("snippet");

                    // A missing id or snippet throws before anything is written, and the outer
                    // catch skips this item.
                    String youtubeId = jsonObject.getString("id"), title = "";
                    // Defaults to channel, so a missing kind, or a kind that is neither channel
                    // nor playlist, is stored as a channel.
                    boolean itemIsChannel = true;
                    try {
                        String kind = jsonObject.getString("kind");
                        // For example, "youtube#playlist" becomes "playlist", which sets
                        // itemIsChannel to false.
                        kind = kind.replace("youtube#", "");
                        if (!kind.equalsIgnoreCase("channel"))
                            itemIsChannel = !kind.equalsIgnoreCase("playlist");
                    } catch (Exception ignore) {
                    }

                    // A missing title leaves it empty. An empty title becomes the platform's
                    // untitled string with angle brackets removed, or the literal fallback if the
                    // lookup throws, for example when the fragment is no longer attached.
                    try {
                        title = snippet.getString("title");
                        if (TextUtils.isEmpty(title)) {
                            try {
                                title = getString(android.R.string.untitled).replaceAll("<", "").replaceAll(">", "");
                            } catch (Exception ignored) {
                                title = "untitled";
                            }
                        }
                    } catch (Exception e) {
                    }

                    story.setYoutubeId(youtubeId);
                    story.setTitle(title);
                    story.setChannel(itemIsChannel);

                    databaseHelper.updateYouTubeType(story);
                } catch (Exception e) {
                    Timber.d("fetchAndParseYouTubeTypeDetails(): error= %s", e.getMessage());
                }
            }
        }
        return json != null;
    }

    public static YoutubeListFragment newInstance() {
        return new YoutubeListFragment();
    }

    /**
     * Runs on a new background thread because loadYoutubeDetails makes network requests and
     * database writes. Channels are fetched first, then playlists, each as one batched request. An
     * empty or null list skips its request. Once every request has been answered, the update is
     * recorded, so a failed one is tried again on the next start, and the tabs are rebuilt when a
     * fetched title differs from the one shown.
     */
    private void updateYoutubeTypes(final Context context) {
        try {
            // A plain thread with no cancellation; it keeps running even if the fragment goes
            // away, which the main-thread check below allows for.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
                        // Starts true and is combined with each request's result, so a kind with
                        // no stored rows counts as success.
                        boolean updated = true;

                        /*
                         * get channel youtube types and fetch details.
                         * */
                        List<Story> youtubeTypes = databaseHelper.getYouTubeTypesByQuery("SELECT * FROM youtube_type WHERE isChannel = 1");
                        if (youtubeTypes != null && !youtubeTypes.isEmpty()) {
                            List<String> youtubeIds = new ArrayList<>();
                            for (Story youtubeType : youtubeTypes) {
                                youtubeIds.add(youtubeType.getYoutubeId());
                            }

                            String joinedIds = TextUtils.join(",", youtubeIds);

                            // The compound assignment always evaluates its right side, so the
                            // playlist request below is still made after the channel request
                            // fails.
                            updated &= loadYoutubeDetails(joinedIds, true, databaseHelper);
                        }

                        /*
                         * get playlist youtube types and fetch details.
                         * */
                        youtubeTypes = databaseHelper.getYouTubeTypesByQuery("SELECT * FROM youtube_type WHERE isChannel = 0");
                        if (youtubeTypes != null && !youtubeTypes.isEmpty()) {
                            List<String> youtubeIds = new ArrayList<>();
                            for (Story youtubeType : youtubeTypes) {
                                youtubeIds.add(youtubeType.getYoutubeId());
                            }

                            String joinedIds = TextUtils.join(",", youtubeIds);

                            updated &= loadYoutubeDetails(joinedIds, false, databaseHelper);
                        }

                        if (updated) {
                            AppPreferences.setYoutubeTypesUpdated(context, true);
                            // The stored types are read here, in the tabs' order; the tabs are
                            // rebuilt only when a shown title is no longer the stored one.
                            final List<Story> types = databaseHelper.getYouTubeTypesByQuery(
                                    "SELECT * FROM youtube_type ORDER BY _order");
                            // The pager and tabs may only be touched on the main thread, so the
                            // comparison is posted to its looper.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment may have been detached, or its view destroyed,
                                    // while the thread ran; viewPager would then belong to a view
                                    // that is gone.
                                    if (!isAdded() || getView() == null) {
                                        return;
                                    }
                                    // setupTabs has given the pager of the current view its adapter.
                                    PagerAdapter adapter = viewPager.getAdapter();
                                    // Compares only up to the shorter of the two lists. For
                                    // example, stored titles [A, B2] against shown [A, B] differ
                                    // at index 1, so the tabs are rebuilt once and the loop ends.
                                    for (int i = 0; types != null && i < types.size() && i < adapter.getCount(); i++) {
                                        if (!TextUtils.equals(types.get(i).getTitle(), adapter.getPageTitle(i))) {
                                            setupTabs();
                                            return;
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        Timber.d("updateYoutubeTypeDetails() run() error= %s", e.getMessage());
                    }
                }
            });
            t.start();
        } catch (Exception e) {
            Timber.d("updateYoutubeTypeDetails() error= %s", e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Only the AdMob banner is resumed and paused here; the Facebook banner is only
            // destroyed, in onDestroy.
            if (adView != null)
                adView.resume();
        } catch (Exception e) {
            Timber.d("onResume() error= %s", e.getMessage());
        }
    }

    @Override
    public void onPause() {
        try {
            // The ad is paused before the superclass call, while the fragment is still in its
            // resumed state.
            if (adView != null)
                adView.pause();
        } catch (Exception e) {
            Timber.d("onPause() error= %s", e.getMessage());
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
            Timber.d("onDestroy() error= %s", e.getMessage());
        }

        try {
            // Nulled after destroying so it is not destroyed a second time.
            if (facebookAdView != null) {
                facebookAdView.destroy();
                facebookAdView = null;
            }
        } catch (Exception e) {
            Timber.d("onDestroy() error= %s", e.getMessage());
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.viewpager, container, false);

        if (getActivity() != null) {
            Resources.Theme theme = getActivity().getTheme();
            TypedValue typedValue = new TypedValue();
            // Resolves the theme's videoListBackground attribute and uses its data as a color
            // value for the page background.
            theme.resolveAttribute(R.attr.videoListBackground, typedValue, true);
            view.setBackgroundColor(typedValue.data);
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes rebuild the tabs whatever the result code; 3000 is the code used to open the
        // type manager screen. viewPager is null until onViewCreated has run, and setupTabs needs
        // it.
        switch (requestCode) {
            case 2500:
            case 3000:
                if (viewPager != null) {
                    setupTabs();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the activity does not implement ToggleListener, the failed cast is only logged
            // and tabsListener stays null.
            tabsListener = (ToggleListener) context;
        } catch (Exception e) {
            Timber.d("onAttach() %s must implement TabsEventListener. error= %s", context.toString(), e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);

        try {
            RelativeLayout bottomBanner;
            if (getActivity() != null) {
                // Clears the activity's shared bottom banner container so a banner left by an
                // earlier screen is removed before this fragment adds its own in onViewCreated.
                bottomBanner = (RelativeLayout) getActivity().findViewById(R.id.bannerLayoutBottom);
                if (bottomBanner != null) {
                    bottomBanner.removeAllViews();
                }
            }
        } catch (Exception e) {
            Timber.d("onCreate(Banner) error= %s", e.getMessage());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_search);
        if (menuItem != null) {
            // With the floating search button on, the toolbar search moves into the overflow menu;
            // with it off, it shows in the bar when there is room.
            menuItem.setShowAsAction(AppPreferences.isShowFloatingSearchButton(getActivity())
                    ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);

            AppUtils.tintMenuItem(getActivity(), menuItem);
        }

        menuItem = menu.findItem(R.id.menu_subscribe);
        if (menuItem != null) {
            AppUtils.tintMenuItem(getActivity(), menuItem);
        }

        menuItem = menu.findItem(R.id.action_toggle_floating_search_button);
        if (menuItem != null) {
            // The checkable item mirrors the stored preference every time the menu is prepared.
            menuItem.setChecked(AppPreferences.isShowFloatingSearchButton(getActivity()));
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.menu_youtube_list, menu);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            if (getActivity() != null) {
                if (AppConfig.isAdsEnabled()) {
                    if (AppConfig.useFacebookAds()) {
                        // Tablets get the taller banner size, other devices the shorter one.
                        facebookAdView = new com.facebook.ads.AdView(getActivity(),
                                "YOUR_FACEBOOK_PLACEMENT_ID",
                                AppUtils.isTablet(getActivity())
                                        ? com.facebook.ads.AdSize.BANNER_HEIGHT_90 : com.facebook.ads.AdSize.BANNER_HEIGHT_50);

                        facebookAdView.loadAd();

                        // The Facebook banner goes into the activity's bottom container, which
                        // onCreate emptied and onDestroyView empties again.
                        bannerLayout = (RelativeLayout) getActivity().findViewById(R.id.bannerLayoutBottom);
                        if (bannerLayout != null) {
                            bannerLayout.addView(facebookAdView);
                        }
                    } else {
                        adView = new com.google.android.gms.ads.AdView(getActivity());
                        // The AdMob banner is handed to AdLoader, which loads it.
                        AdLoader.loadAdmobBanner(getActivity(), adView);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        ((MainActivity) getActivity()).setActionBarTitles(getString(R.string.nav_drawer_youtube), getString(R.string.youtube_api_service));
        ((MainActivity) getActivity()).initializeFab(false);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // Unlike the pager, the tab strip is looked up in the activity, because it lives outside
        // this fragment's layout.
        tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);

        setupTabs();

        /*
         * update youtube types after first time installation so that we can display channels and playlist titles.
         * */
        if (!AppPreferences.isYoutubeTypesUpdated(getActivity())) {
            // Runs only until a fetch of both kinds succeeds; after that the stored titles are
            // used as they are.
            updateYoutubeTypes(getActivity());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem == null) {
            return false;
        }

        switch (menuItem.getItemId()) {
            case R.id.action_search:
                AppUtils.openSearch(getActivity());
                return true;

            case R.id.action_toggle_floating_search_button:
                if (getActivity() != null) {
                    // Flips the preference; invalidateOptionsMenu then makes onPrepareOptionsMenu
                    // place the search item and set the check mark again.
                    AppPreferences.setShowFloatingSearchButton(getActivity(),
                            !AppPreferences.isShowFloatingSearchButton(getActivity()));

                    getActivity().invalidateOptionsMenu();
                }
                return true;

            case R.id.menu_player_options:

                if (getActivity() != null) {
                    // The preference holds the index into the player mode entries as a string, and
                    // that index becomes the dialog's checked item.
                    final int playerOption = Integer.parseInt(AppPreferences.getYouTubePlayerOption(getActivity()));

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.youtube_player_options);
                    builder.setSingleChoiceItems(getResources().getStringArray(R.array.pref_youtube_player_modes_entries), playerOption, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking the option that is already chosen only closes the dialog;
                            // any other pick is stored as its index in string form, then the
                            // dialog closes.
                            if (playerOption == which) {
                                dialog.cancel();
                                return;
                            }

                            AppPreferences.setYouTubePlayerOption(getActivity(), String.valueOf(which));
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }

                return true;

            case R.id.menu_preference:
                if (getActivity() != null) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), YoutubeTypeManagerActivity.class);
                    // Request code 3000 makes onActivityResult rebuild the tabs when the manager
                    // screen closes.
                    startActivityForResult(intent, 3000);
                }

                return true;

            case R.id.menu_subscribe:
                AppUtils.openSubscribe(getActivity(), true);
                return true;

            case R.id.menu_youtube_terms:

                try {
                    // Shows the same terms dialog that onActivityCreated shows when the terms are
                    // not yet accepted.
                    LegalDocsDialogFragment.newInstance(false).show(getFragmentManager(), "legalDocsFragment");

                } catch (Exception ignored) {
                }

                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    public void setupTabs() {
        final DatabaseHelper db = DatabaseHelper.getInstance(getActivity());

        /*
         * load YouTube types from db.
         */
        boolean hideTabs = false;

        // Rows come back in _order, which sets the tab order; each call builds a new adapter from
        // the current database contents.
        List<Story> youtubeTypes = db.getYouTubeTypesByQuery("SELECT * FROM youtube_type ORDER BY _order");

        YoutubePagerAdapter adapter = new YoutubePagerAdapter(getChildFragmentManager());

        if (youtubeTypes != null && !youtubeTypes.isEmpty()) {
            for (Story youtubeType : youtubeTypes) {
                // The tab title is the display title written by loadYoutubeDetails.
                adapter.addFragment(VideoListFragment.newInstance(youtubeType.isChannel(),
                        youtubeType.getStoryId(), youtubeType.getYoutubeId()), youtubeType.getTitle());
            }
        } else {
            // With no rows, a single placeholder list with id 0, an empty YouTube id and an empty
            // title is shown, and the tab strip is hidden.
            hideTabs = true;
            Timber.w("NO CATEGORIES FROM DATABASE");
            adapter.addFragment(VideoListFragment.newInstance(true, 0, ""), "");
        }

        // Clearing first keeps repeated calls, such as those from onActivityResult, from stacking
        // page listeners.
        viewPager.clearOnPageChangeListeners();
        viewPager.setAdapter(adapter);

        if (tabLayout != null) {
            // Listeners added by an earlier call, including the one added below, are removed
            // before setupWithViewPager links the strip to the new adapter.
            tabLayout.clearOnTabSelectedListeners();
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // A second tap on the current tab reports its position to the activity with
                    // true.
                    tabsListener.onToggleChanged(tab.getPosition(), true);
                }
            });

            if (hideTabs) {
                tabLayout.setVisibility(View.GONE);
            } else {
                tabLayout.setVisibility(View.VISIBLE);
            }
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Every rebuild starts again at the first tab.
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The terms dialog is shown again each time the activity is created, until the preference
        // records that the terms were accepted.
        if (!AppPreferences.isYoutubeTermsAccepted(getActivity())) {

            try {
                LegalDocsDialogFragment.newInstance(false).show(getFragmentManager(), "legalDocsFragment");

            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // Removes the Facebook banner from the activity's container, since that container
            // outlives this fragment's view.
            if (bannerLayout != null) {
                bannerLayout.removeAllViews();
            }
        } catch (Exception e) {
            Timber.d("onDestroyView() error= %s", e.getMessage());
        }

        super.onDestroyView();
    }

    /**
     * Keeps the pages and their titles in two lists that stay aligned by index, because
     * addFragment appends to both. It must be filled before it is handed to the pager.
     */
    private static class YoutubePagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        YoutubePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in setupTabs rather than creating a new one.
            return fragments.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
