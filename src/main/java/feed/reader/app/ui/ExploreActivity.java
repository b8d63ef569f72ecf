/*
 * Shows the explore screen: a ViewPager of tabs whose set and order depend on intent extras, plus
 * the callbacks that those tab fragments and their dialogs report back to. onCreate reads the
 * YOUTUBE_VIDEO_LIST flag and the country_code extra, builds a TabPagerAdapter and binds it to the
 * TabLayout. Reselecting a tab scrolls or refreshes the fragment at that position. Adding a feed
 * or YouTube entry shows an undo snackbar that deletes the new row, a click opens a preview dialog
 * only while online, and a context menu opens a share dialog. Picking a country starts another
 * instance of this activity with that code.
 */
package feed.reader.app.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import feed.reader.app.database.DatabaseManager;
import feed.reader.app.listeners.FeedEventListener;
import feed.reader.app.listeners.ItemActionListener;
import feed.reader.app.listeners.TextPairListener;
import feed.reader.app.models.Article;
import feed.reader.app.models.Feed;
import feed.reader.app.models.Story;
import feed.reader.app.ui.fragments.CountryPickerFragment;
import feed.reader.app.ui.fragments.ExploreFeedsFragment;
import feed.reader.app.ui.fragments.ExplorePreviewFragment;
import feed.reader.app.ui.fragments.ExploreYoutubePreviewFragment;
import feed.reader.app.ui.fragments.ExploreSuggestionsFragment;
import feed.reader.app.ui.fragments.ExploreYoutubeFragment;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.fenmero.kenya.R;

import timber.log.Timber;

/**
 * Acts as the listener for its tab fragments through the three listener interfaces, and receives
 * storage permission results, which it passes on to the feeds tab.
 */
public class ExploreActivity extends CommonActivity
        implements androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback, FeedEventListener, ItemActionListener,
        TextPairListener {
    /**
     * Anchor view for the undo snackbar; it stays null if the layout lacks the id, and then no
     * snackbar is shown.
     */
    private CoordinatorLayout coordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the views created there use it.
        AppUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore);

        // Extract country code var
        Intent intent = getIntent();
        // Stays null when there are no extras, which leads to the four-tab layout below.
        String countryCode = null;
        boolean showYouTubePickerCountry = false;
        if (intent != null && intent.getExtras() != null) {
            // True selects the three-tab YouTube layout, whatever country_code holds.
            showYouTubePickerCountry = intent.getBooleanExtra("YOUTUBE_VIDEO_LIST", false);
            countryCode = intent.getExtras().getString("country_code", null);
        }

        // Show toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Show actionbar with back-button
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getString(R.string.add));
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            // If a country is set, show its name as the title
            if (!TextUtils.isEmpty(countryCode)) {
                // A Locale with an empty language and only a region gives that country's name in
                // the device language, e.g. code "DE" shows "Germany" on an English device.
                Locale countryLocale = new Locale("", countryCode);
                ab.setTitle(countryLocale.getDisplayCountry());
            }
        }

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        // Each branch adds all but its last fragment; the last fragment/title pair is left in
        // these variables and added after the branch. Resulting tabs: the YouTube flag gives
        // YouTube, Country, Suggestions; a country code alone gives RSS feed, YouTube; otherwise
        // RSS feed, YouTube, Suggestions, Country.
        String title;
        Fragment fragment;
        // Initialize viewpager-adapter and add the fragments
        if (showYouTubePickerCountry) {
            fragment = ExploreYoutubeFragment.newInstanceForCountry(countryCode);
            title = getString(R.string.youtube_api_service);
            adapter.addFragment(fragment, title);

            // The activity passes itself as the TextPairListener, so a picked country arrives in
            // onTextPair.
            fragment = CountryPickerFragment
                    .newInstance(this);
            title = getString(R.string.country);
            adapter.addFragment(fragment, title);

            fragment = ExploreSuggestionsFragment.newInstance();
            title = getString(R.string.suggestions);
        } else if (!TextUtils.isEmpty(countryCode)) {
            fragment = ExploreFeedsFragment.newInstanceForCountry(countryCode);
            title = getString(R.string.rss_feed);
            adapter.addFragment(fragment, title);

            fragment = ExploreYoutubeFragment.newInstanceForCountry(countryCode);
            title = getString(R.string.youtube_api_service);
        } else {
            fragment = ExploreFeedsFragment.newInstanceForCountry(countryCode);
            title = getString(R.string.rss_feed);
            adapter.addFragment(fragment, title);

            fragment = ExploreYoutubeFragment.newInstanceForCountry(countryCode);
            title = getString(R.string.youtube_api_service);
            adapter.addFragment(fragment, title);

            fragment = ExploreSuggestionsFragment.newInstance();
            title = getString(R.string.suggestions);
            adapter.addFragment(fragment, title);

            fragment = CountryPickerFragment
                    .newInstance(this);
            title = getString(R.string.country);
        }
        adapter.addFragment(fragment, title);

        // Set up the ViewPager with the sections adapter
        final ViewPager viewPager = findViewById(R.id.view_pager);
        if (viewPager != null) {
            // The adapter's fragment list is complete here and is not changed afterwards, so its
            // count stays fixed once the pager reads it.
            viewPager.setAdapter(adapter);
            TabLayout tabLayout = findViewById(R.id.tabs);
            if (tabLayout != null) {
                // setupWithViewPager creates one tab per adapter page, titled by getPageTitle.
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // Keeps the pager on the same index as the tab the user picked.
                        int pos = tab.getPosition();
                        viewPager.setCurrentItem(pos);
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        try {
                            // The position comes from the pager, i.e. the page actually showing.
                            final int pos = viewPager.getCurrentItem();
                            assert viewPager.getAdapter() != null;
                            // The positions map to the default four-tab order. Tab layouts from
                            // the country and YouTube branches put different fragments at these
                            // positions. instantiateItem returns the fragment already attached at
                            // this position instead of making a new one.
                            Object page = viewPager.getAdapter().instantiateItem(viewPager, pos);
                            switch (pos) {
                                case 0:
                                    // The YouTube branch puts YouTube at position 0. Otherwise
                                    // position 0 is taken to be the RSS feed tab.
                                    if (page instanceof ExploreYoutubeFragment) {
                                        ExploreYoutubeFragment fragment = (ExploreYoutubeFragment) page;
                                        if (fragment.isAdded()) {
                                            fragment.scrollToTop();
                                        }
                                    } else {
                                        ExploreFeedsFragment fragment = (ExploreFeedsFragment) page;
                                        if (fragment.isAdded()) {
                                            fragment.scrollToTop();
                                        }
                                    }
                                    break;
                                case 1:
                                    // The YouTube branch puts the country tab at position 1.
                                    if (page instanceof CountryPickerFragment) {
                                        ((CountryPickerFragment) page).scrollToTop();
                                        break;
                                    }
                                    ExploreYoutubeFragment fragment = (ExploreYoutubeFragment) page;
                                    if (fragment.isAdded()) {
                                        fragment.scrollToTop();
                                    }
                                    break;

                                case 2:
                                    ExploreSuggestionsFragment suggestionsFragment = (ExploreSuggestionsFragment) page;
                                    if (suggestionsFragment.isAdded()) {
                                        suggestionsFragment.refreshList();
                                    }
                                    break;

                                case 3:
                                    CountryPickerFragment countryFragment = (CountryPickerFragment) page;
                                    if (countryFragment.isAdded()) {
                                        countryFragment.scrollToTop();
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            // Any failure here, such as a cast to a fragment type that the page
                            // does not have, is logged and the reselect is ignored.
                            Timber.w("onCreate() error= %s", e.getMessage());
                        }
                    }
                });
            }
            // Every layout opens on its first tab.
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is reported as not handled.
        if (item == null) {
            return false;
        }

        int itemId = item.getItemId();
        // The up button enabled in onCreate behaves the same as back.
        if (itemId == android.R.id.home) {
            // close activity when back button is pressed
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the first grant result is checked. REQUEST_WRITE_STORAGE resumes the OPML export and
     * REQUEST_READ_STORAGE the OPML import. Other codes, or a denial, do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which Android delivers when the request is cancelled, is treated
        // the same as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The fragment is looked up from the current page, so the result reaches it only while
            // the feeds tab is showing.
            ExploreFeedsFragment fragment = getExploreFeedFragment();
            if (fragment != null) {
                if (fragment.isAdded()) {
                    if (requestCode == AppUtils.REQUEST_WRITE_STORAGE) {
                        fragment.exportOpml();
                    } else if (requestCode == AppUtils.REQUEST_READ_STORAGE) {
                        fragment.importOpml();
                    }
                }
            }
        }
    }

    /**
     * Casts the fragment on the current page to ExploreFeedsFragment; instantiateItem hands back
     * the instance already attached at that position. Returns null when there is no pager or
     * adapter, or when the current page is another type and the cast throws (logged).
     */
    private ExploreFeedsFragment getExploreFeedFragment() {
        try {
            final ViewPager viewPager = findViewById(R.id.view_pager);
            if (viewPager == null || viewPager.getAdapter() == null) {
                return null;
            }

            int pos = viewPager.getCurrentItem();
            return (ExploreFeedsFragment) viewPager.getAdapter()
                    .instantiateItem(viewPager, pos);
        } catch (Exception e) {
            Timber.w("getExploreFeedFragment(): error= %s", e.getMessage());
        }
        return null;
    }

    /**
     * Moves the pager to a tab index and does nothing without a pager; ViewPager clamps an index
     * outside 0..count-1 to the nearest valid tab.
     */
    public void setCurrentPage(int position) {
        try {
            final ViewPager viewPager = findViewById(R.id.view_pager);
            if (viewPager != null) {
                viewPager.setCurrentItem(position);
            }
        } catch (Exception e) {
            Timber.w("setCurruntItem() error= %s", e.getMessage());
        }
    }

    /**
     * Exactly one of article and story is expected to be non-null, and isFeed tells which one. An
     * added article or story is named by its title. Undo deletes the matching database row.
     */
    private void showUndoSnackbar(final Article article, final Story story, final boolean isFeed) {
        try {
            if (coordinatorLayout != null) {
                // isFeed picks which argument supplies the name; the other one is not read.
                String name = isFeed ? article.getTitle() : story.getTitle();
                // The message is the R.string.added format string filled with that name.
                String title = getString(R.string.added, name);

                final Snackbar snackbar = Snackbar.make(coordinatorLayout, title, Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.txt_undo),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The click handler captures the same Article or Story
                                        // that was just added and passes it to the matching delete
                                        // call.
                                        if (isFeed) {
                                            DatabaseManager.deleteFeedFromDatabase(ExploreActivity.this, article);
                                        } else {
                                            DatabaseManager.deleteYouTubeTypeFromDatabase(ExploreActivity.this, story);
                                        }
                                    }
                                });

                snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.app_primary_material_orange));
                snackbar.show();
            }
        } catch (Exception e) {
            // Any failure is logged, and the user sees no snackbar.
            Timber.w("insertFeedback() error= %s", e.getMessage());
        }
    }

    @Override
    public void onFeedAdded(Article article) {
        // Undo in the snackbar deletes only the database row; it does not reverse this toggle or
        // the favicon flag set below.
        AppPreferences.toggleRefreshAll(this);
        showUndoSnackbar(article, null, true);
        // Only feed additions set this flag; onYouTubeTypeAdded does not.
        AppPreferences.setFindFavicon(this, true);
    }

    @Override
    public void onFeedClicked(Feed feed) {
        try {
            // While offline the click is ignored, with no message to the user.
            if (NetworkHelper.isConnected(this)) {
                ExplorePreviewFragment fragment = ExplorePreviewFragment.newInstance(feed);
                // Shown as a dialog fragment in the activity's fragment manager under the tag
                // feedPreview.
                fragment.show(getSupportFragmentManager(),
                        "feedPreview");
            }
        } catch (Exception e) {
            Timber.w("onFeedClicked() error= %s", e.getMessage());
        }
    }


    @Override
    public void onExploreFeedContextMenuCreated(Feed feed) {
        try {
            String title = feed.getTitle();
            String link = feed.getLink();
            String iconUrl = feed.getIconUrl();
            String feedUrl = feed.getUrl();
            // This subtitle marks the shared item as a feed; the YouTube share uses the channel or
            // playlist strings instead.
            String subTitle = getString(R.string.scheme_kurasa);
            Bundle bundle = AppUtils.buildShareBundle(title, link, iconUrl, feedUrl, subTitle);

            AppUtils.showShareDialog(this, getSupportFragmentManager(), bundle);
        } catch (Exception e) {
            Timber.w("onExploreFeedContextMenuCreated() error= %s", e.getMessage());
        }
    }

    @Override
    public void onYouTubeTypeClicked(Story story) {
        try {
            if (NetworkHelper.isConnected(this)) {
                ExploreYoutubePreviewFragment fragment = ExploreYoutubePreviewFragment.newInstance(story);
                fragment.show(getSupportFragmentManager(),
                        "youTubeTypePreview");
            }
        } catch (Exception e) {
            Timber.w("onYouTubeTypeClicked() error= %s", e.getMessage());
        }
    }

    @Override
    public void onYouTubeTypeAdded(Story story) {
        // Same steps as onFeedAdded, but without the favicon flag.
        AppPreferences.toggleRefreshAll(this);
        showUndoSnackbar(null, story, false);
    }

    @Override
    public void onYoutubeContextMenuCreated(Story story) {
        try {
            String channelUrl;
            String subTitle;

            // isChannel() selects a channel URL; otherwise the id is treated as a playlist. Both
            // are built from story.getYoutubeId().
            if (story.isChannel()) {
                channelUrl = AppUtils.getChannelUrl(story.getYoutubeId());
                subTitle = getString(R.string.scheme_channel);
            } else {
                channelUrl = AppUtils.getPlaylistUrl(story.getYoutubeId());
                subTitle = getString(R.string.scheme_playlist);
            }
            // The fourth argument, which carries the feed URL in onExploreFeedContextMenuCreated,
            // gets the raw YouTube id here, while the link argument gets the built URL.
            Bundle bundle = AppUtils.buildShareBundle(story.getTitle(), channelUrl, story.getThumbnailUrl(), story.getYoutubeId(),
                    subTitle);

            AppUtils.showShareDialog(this, getSupportFragmentManager(), bundle);
        } catch (Exception e) {
            Timber.w("onYoutubeContextMenuCreated() error= %s", e.getMessage());
        }
    }

    /**
     * The country tab's listener, given in onCreate and taken again by a tab that the system has
     * made again (after a rotation).
     */
    @Override
    public void onTextPair(String countryName, String countryCode) {
        // Each picked country opens a new ExploreActivity on top of this one
        // rather than reloading it.
        try {
            // Only country_code is put on the intent, so the new screen, having no
            // YOUTUBE_VIDEO_LIST flag, builds the two-tab RSS feed and YouTube layout for that
            // country.
            Intent intent = new Intent();
            intent.putExtra("country_code", countryCode);
            // The application context only names the package for the component; startActivity is
            // this activity's own, so back from the new screen returns here.
            intent.setClass(getApplicationContext(), ExploreActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            Timber.w("onSelectCountry() error= %s", e.getMessage());
        }
    }

    /**
     * Serves a fixed set of fragments built up front. titles and fragments are parallel lists that
     * addFragment keeps in step, so index i of one matches index i of the other. As a
     * FragmentStatePagerAdapter it may save and destroy off-screen pages, and getItem then hands
     * back the same prebuilt instance when the page returns.
     */
    private static class TabPagerAdapter extends FragmentStatePagerAdapter {
        private final List<String> titles = new ArrayList<>();
        private final List<Fragment> fragments = new ArrayList<>();

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance rather than a new one; an index outside 0..count-1
            // throws.
            return fragments.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            // Two to four tabs, depending on the branch taken in onCreate.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // return title, so TabLayout get the title for tabs
            return titles.get(position);
        }
    }
}
