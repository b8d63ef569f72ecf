/*
 * Hosts the entry list for one feed or category, using a ViewPager that holds a single
 * EntryListFragment. Position, id and the category flag come from the arguments or from saved
 * state, and they drive the action bar title, the page that is built and the menu. A bottom banner
 * ad is created in onViewCreated, either a Facebook view placed in the activity's
 * bannerLayoutBottom container or an AdMob view. The lifecycle callbacks pause, resume and destroy
 * that banner. A preference listener is registered from onAttach to onDetach, and it rebuilds the
 * pager when the compact_layout key changes.
 */
package feed.reader.app.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import feed.reader.app.AppConfig;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Article;
import feed.reader.app.models.FeedOptions;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.util.AdLoader;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import timber.log.Timber;
import org.fenmero.kenya.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EntryListFragmentFactory extends Fragment {

    private int position;
    private long feedOrCategoryId;
    private boolean isCategory;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private com.google.android.gms.ads.AdView adView;
    private com.facebook.ads.AdView facebookAdView;
    private RelativeLayout bannerLayout;

    /**
     * Reacts only to the compact_layout key, and only while the fragment is attached and not being
     * removed. In that case it rebuilds the pager so that a fresh EntryListFragment is created.
     */
    private final OnSharedPreferenceChangeListener preferenceListener = new OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            String[] viewPagerKeys = {"compact_layout"};
            if (!isAdded() || isRemoving() || isDetached() || Arrays.asList(viewPagerKeys).indexOf(key) == -1 || getActivity() == null) {
                return;
            }
            setupViewPager();
        }
    };

    /**
     * The keys "position", "id" and "is_category" must match the ones read in onViewCreated and
     * written in onSaveInstanceState.
     */
    public static EntryListFragmentFactory newInstance(int position, long id, boolean isCategory) {
        EntryListFragmentFactory fragment = new EntryListFragmentFactory();
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        arguments.putLong("id", id);
        arguments.putBoolean("is_category", isCategory);
        fragment.setArguments(arguments);
        return fragment;
    }

    private void setupViewPager() {
        // A new adapter holding exactly one EntryListFragment is built on every call, from the
        // current position, feedOrCategoryId and isCategory.
        FragmentTabAdapter adapter = new FragmentTabAdapter(getChildFragmentManager());
        adapter.addFragment(EntryListFragment.newInstance(position, feedOrCategoryId, isCategory));

        // The activity's tab strip is hidden because the pager never has more than one page.
        if (tabLayout != null) {
            tabLayout.setVisibility(View.GONE);
        }

        // The listener can fire after onAttach but before onViewCreated. In that case viewPager is
        // still null, and the adapter is built but never shown.
        if (viewPager != null) {
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Only the AdMob banner is paused and resumed here. The Facebook view gets no such
            // calls.
            if (adView != null)
                adView.resume();
        } catch (Exception e) {
            Timber.e("onResume() error= %s", e.getMessage());
        }
    }

    @Override
    public void onPause() {
        try {
            if (adView != null)
                adView.pause();
        } catch (Exception e) {
            Timber.e("onPause() error= %s", e.getMessage());
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            if (adView != null)
                adView.destroy();
        } catch (Exception e) {
            Timber.e("onDestroy() error= %s", e.getMessage());
        }

        try {
            if (facebookAdView != null) {
                facebookAdView.destroy();
                facebookAdView = null;
            }
        } catch (Exception e) {
            Timber.e("onDestroy() error= %s", e.getMessage());
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.viewpager, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // After super.onAttach the activity is available, so getActivity() is not null at this
        // point.
        AppPreferences.registerPreferenceChangeListener(getActivity(), preferenceListener);
    }

    @Override
    public void onDetach() {
        // Unregistering before super.onDetach keeps getActivity() non-null for this call.
        AppPreferences.unregisterPreferenceChangeListener(getActivity(), preferenceListener);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, the fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected would not be invoked.
        setHasOptionsMenu(true);

        try {
            if (getActivity() != null) {
                RelativeLayout relativeLayout = (RelativeLayout) getActivity().findViewById(R.id.bannerLayoutBottom);
                if (relativeLayout != null) {
                    // Clears the activity's shared banner container so a banner from an earlier
                    // screen is gone before this fragment adds its own.
                    relativeLayout.removeAllViews();
                }
            }
        } catch (Exception e) {
            Timber.e("onCreate(Banner) error= %s", e.getMessage());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem toggleUnreadItem = menu.findItem(R.id.action_toggle_unread);
        if (null != toggleUnreadItem) {
            if ("unread".equals(AppPreferences.getViewMode(getActivity()))) {
                toggleUnreadItem.setTitle(R.string.action_view_all).setIcon(R.drawable.ic_visibility_white_24dp);
                AppUtils.tintMenuItem(getActivity(), toggleUnreadItem);
            } else {
                toggleUnreadItem.setTitle(R.string.action_view_only_unread).setIcon(R.drawable.ic_visibility_off_white_24dp);
            }

            // The unread toggle is hidden only when position is 2.
            toggleUnreadItem.setVisible(2 != position);
        }

        MenuItem toggleOldestItem = menu.findItem(R.id.action_toggle_oldest);
        if (null != toggleOldestItem) {
            // The label offers the opposite of the current order. When oldest-first is on, it
            // offers newest-first.
            toggleOldestItem.setTitle(AppPreferences.isOldestFirst(getActivity()) ? R.string.action_toggle_newest : R.string.action_toggle_oldest);
        }

        MenuItem compactItem = menu.findItem(R.id.action_toggle_layout);
        if (null != compactItem) {
            compactItem.setChecked(AppPreferences.isCompactLayout(getActivity()));
        }

        MenuItem floatingButtonItem = menu.findItem(R.id.action_toggle_floating_video_button);
        if (null != floatingButtonItem) {
            floatingButtonItem.setChecked(AppPreferences.isShowFloatingVideoButton(getActivity()));
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        try {
            menuInflater.inflate(R.menu.menu_entry_list, menu);
        } catch (Exception ex) {
            Timber.e("onCreateOptionsMenu() error= %s", ex.getMessage());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Only the Facebook branch stores bannerLayout. This means onDestroyView clears the
            // container only when that branch ran.
            if (getActivity() != null && AppConfig.isBannerAdsEnabled()) {
                if (AppConfig.useFacebookBanner()) {
                    // A banner left from an earlier view of this fragment is destroyed first.
                    if (facebookAdView != null)
                        facebookAdView.destroy();
                    facebookAdView = new com.facebook.ads.AdView(getActivity(), "YOUR_FACEBOOK_PLACEMENT_ID", AppUtils.isTablet(getActivity()) ? com.facebook.ads.AdSize.BANNER_HEIGHT_90 : com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                    facebookAdView.loadAd();

                    bannerLayout = (RelativeLayout) getActivity().findViewById(R.id.bannerLayoutBottom);
                    bannerLayout.addView(facebookAdView);

                } else {
                    if (adView != null)
                        adView.destroy();
                    adView = new com.google.android.gms.ads.AdView(getActivity());
                    AdLoader.loadAdmobBanner(getActivity(), adView);
                }
            }
        } catch (Exception e) {
            Timber.e("onViewCreated(Banner) error= %s", e.getMessage());
        }

        // Saved state takes precedence over the arguments. If both are absent, the fields keep
        // their defaults of 0 and false.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
            feedOrCategoryId = savedInstanceState.getLong("id");
            isCategory = savedInstanceState.getBoolean("is_category", false);
        } else if (getArguments() != null) {
            position = getArguments().getInt("position");
            isCategory = getArguments().getBoolean("is_category", false);
            feedOrCategoryId = getArguments().getLong("id");
        }

        // title
        String title = "";
        // In category mode, ids 1 and 2 map to the fixed all-items and bookmarks titles. For
        // example, isCategory true with id 2 shows the bookmarks string. Any other id is looked up
        // in the database, and the title stays empty if nothing is found.
        if (isCategory) {
            if (feedOrCategoryId == 1) {
                title = getString(R.string.nav_drawer_all_items);
            } else if (feedOrCategoryId == 2) {
                title = getString(R.string.nav_drawer_bookmarks);
            } else {
                FeedOptions category = DatabaseHelper.getInstance(getActivity()).getCategory(feedOrCategoryId);
                if (category != null) {
                    title = category.getTitle();
                }
            }
        } else {
            Article feed = DatabaseHelper.getInstance(getActivity()).getFeed(feedOrCategoryId);
            if (feed != null) {
                title = feed.getTitle();
            }
        }
        ((MainActivity) getActivity()).setActionBarTitles(title, "");
        ((MainActivity) getActivity()).initializeFab(true);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // The tab strip is found in the activity, not in this fragment's own view.
        tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);

        // Runs last, so the page is built from the position and id just restored.
        setupViewPager();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_toggle_unread:
                // Recent entries are marked read before the mode flips. Any mode other than
                // "unread" switches to "unread", and "unread" switches to "all_entries".
                DatabaseHelper.getInstance(getActivity()).markAllRecentRead();
                String viewMode = AppPreferences.getViewMode(getActivity());
                String nextViewMode = (!"unread".equals(viewMode)) ? "unread" : "all_entries";
                AppPreferences.setViewMode(getActivity(), nextViewMode);

                assert getActivity() != null;
                // Invalidating the menu makes onPrepareOptionsMenu run again, which updates the
                // toggle's title and icon.
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.action_toggle_oldest:
                AppPreferences.setIsOldestFirst(getActivity(), !AppPreferences.isOldestFirst(getActivity()));
                assert getActivity() != null;
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.action_toggle_layout:
                // Only the preference is flipped here. The preference listener handles the pager
                // rebuild.
                AppPreferences.setCompactLayout(getActivity(), !AppPreferences.isCompactLayout(getActivity()));
                return true;
            case R.id.action_toggle_floating_video_button:
                AppPreferences.setShowFloatingVideoButton(getActivity(), !AppPreferences.isShowFloatingVideoButton(getActivity()));
                assert getActivity() != null;
                getActivity().invalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onViewCreated can restore the same feed or category after the fragment is
        // recreated.
        outState.putInt("position", position);
        outState.putLong("id", feedOrCategoryId);
        outState.putBoolean("is_category", isCategory);
    }

    @Override
    public void onDestroyView() {
        try {
            if (bannerLayout != null) {
                // Removes the Facebook banner from the activity's container, which outlives this
                // fragment's view.
                bannerLayout.removeAllViews();
            }
        } catch (Exception e) {
            Timber.e("onDestroyView() error= %s", e.getMessage());
        }

        super.onDestroyView();
    }

    /**
     * Pages appear in the order addFragment was called. getItem must only be given an index below
     * getCount.
     */
    private static class FragmentTabAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();

        FragmentTabAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Delegating to the base adapter gives no title, which fits because the tab strip is
            // hidden.
            return super.getPageTitle(position);
        }
    }

}
