/*
 * Hosts the main screen, a navigation drawer beside a content frame that shows either an
 * entry-list page or the youtube page, picked by a drawer position (1 = all items, 3 = youtube).
 * Drawer clicks and fragment callbacks mostly just record the wanted position, feed or category id
 * and category flag in drawerIndex, selectedId and isCategory, and the page is swapped later in
 * showFragment, usually when the drawer finishes closing. Preference changes either restart the
 * activity for a new theme or switch the floating button between video and search mode. When ads
 * are enabled, onCreate also starts the ad SDK and its consent-dialog flow.
 */
package feed.reader.app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.view.GravityCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.ConsentStatusChangeListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;

import feed.reader.app.AppConfig;
import feed.reader.app.UpdateChecker;
import feed.reader.app.listeners.ItemChangeListener;
import feed.reader.app.listeners.ToggleListener;
import feed.reader.app.ui.fragments.EntryListFragment;
import feed.reader.app.ui.fragments.EntryListFragmentFactory;
import feed.reader.app.ui.fragments.NavigationDrawerFragment;
import feed.reader.app.ui.fragments.ThemeDialogFragment;
import feed.reader.app.ui.fragments.VideoListFragment;
import feed.reader.app.ui.fragments.YoutubeListFragment;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;

import timber.log.Timber;

import java.util.Arrays;

import org.fenmero.kenya.R;

/**
 * The activity displaying a navigation drawer and the app's main page that displays the list of entries.
 *
 */
public class MainActivity extends BaseActivity implements ItemChangeListener, ToggleListener {
	// the select view page position. Some items in this same position (unread, starred, all_items are grouped into one)
	// @see drawerListener
	private int drawerIndex = 1; // 1 = all_items
	/**
	 * Position actually on screen, copied back from the drawer fragment after each showFragment;
	 * the drawer-closed handler swaps pages only when drawerIndex differs from this value.
	 */
	private int selectedIndex = 1; // 1 = all_items

    // implementing MoPub
	PersonalInfoManager consentManager;
    /**
     * The view fields below stay null when the layout lacks the view, so every use is guarded by a
     * null check.
     */
    private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private AppBarLayout appBarLayout;
	private FloatingActionButton fab;

	private ActionBar actionBar;

	// for fragment layer 2, the feed's or category's ID
	private long selectedId = 1;
	/**
	 * Passed with selectedId to EntryListFragmentFactory when an entry-list page is built; neither
	 * value is saved across recreation, so onCreate always starts from 1 and true.
	 */
	private boolean isCategory = true; // whether selectedId is a category rather than a feed

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_main;
	}

	// show which fragment
	private void showFragment(int position, long id, boolean isCategory) {
		// A restored index of 0 (the getInt default when the key is missing) becomes 1, so the
		// fragment tag is "frag1".
		if (position == 0) { position = 1; } // condition error, default to all_items
		// Fragments are tagged "frag" plus the position; if that tag already exists nothing is
		// replaced, so the current page is not rebuilt, but the drawer is still synced and closed
		// below.
		if (getSupportFragmentManager().findFragmentByTag("frag" + position) == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment); // fade out then fade in
			// Position 3 builds the youtube list; every other position goes to the entry-list
			// factory together with the id and category flag.
			switch (position) {
				default:
					ft.replace(R.id.content_frame, EntryListFragmentFactory.newInstance(position, id, isCategory), "frag" + position);
					break;
				case 3:
					ft.replace(R.id.content_frame, YoutubeListFragment.newInstance(), "frag" + position);
					break;
			}
			ft.commit();
		}
		syncDrawerSelection(position);
		closeDrawer();
	}

	// load each fragment. all_items, unread, starred, subscriptions, youtube, folder, feed (menu_entrylist.xml), ..
	private void selectItem(int position) {
		// only update the position when it is not currently showing
		if (position != selectedIndex) {
			// Every position other than the one showing updates drawerIndex, but only 1 and 3 get
			// extra handling in the switch below.
			drawerIndex = position; // unread, starred, all_items disregarded
			switch (position) { // only process unique individual drawer index
				case 1: // all_items
					// Resets to the all-items category; the page itself appears once the drawer
					// closes and the drawer-closed handler sees drawerIndex differ from
					// selectedIndex.
					selectedId = 1;
					isCategory = true; // all_items is a category
					break;
				case 3: // youtube
					if (drawerLayout != null) {
						// With the drawer open, closing it lets the drawer-closed handler show the
						// page; with it already closed, as when the floating video button calls
						// this, no close event will come, so the page is shown here directly.
						if (drawerLayout.isDrawerOpen(GravityCompat.START)) { closeDrawer(); }
						else { resetAppBarScroll(); showFragment(position, -1, true); }
					}
					break;
			}
		}
		// Also runs when position equals selectedIndex, so tapping the current item only closes
		// the drawer.
		closeDrawer(); // required by 'else' in case: 3
	}

	/**
	 * selectedIndex is updated only when the drawer fragment is attached, and it takes whatever
	 * position the drawer reports back rather than the requested one.
	 */
	private void syncDrawerSelection(int position) {
		NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		if ((drawerFragment != null) && (drawerFragment.isAdded())) {
			drawerFragment.setSelectedPosition(position);
			selectedIndex = drawerFragment.getSelectedPosition();
		}
	}

	/**
	 * Saves which page to reopen before restarting: a title equal to the youtube drawer label
	 * stores 3, any other non-empty title stores 1. onCreate reads this value only when it starts
	 * without saved state.
	 */
	private void applyThemeChange() {
		// The cast of the title and the comparison sit inside this try, so any failure just skips
		// saving the position and the restart still happens.
		try { // extra protection against unforeseen error
			if (actionBar != null) {
				final String actionBarTitle = (String) actionBar.getTitle();

				if (!TextUtils.isEmpty(actionBarTitle)) {
					// 3 = youtube, 1 = all_items
					AppPreferences.setLastNavDrawerPosition(this, actionBarTitle.equals(getString(R.string.nav_drawer_youtube)) ? 3 : 1);
				}
			}
		} catch (Exception ignored) { }

		// restart the activity
		try {
			recreate();
		} catch (Exception e) {
			recreate(); // give it another try
		}
	}

	// make sure the appbar is visible and not collapsed
	private void resetAppBarScroll() {
		try {
			// Expands the app bar with animation so a newly shown page does not start under a
			// collapsed toolbar.
			if ( appBarLayout != null) { appBarLayout.setExpanded(true, true); }
		} catch (Exception e) {
			Timber.d("resetAppBarLayoutScroll(): error= %s", e.getMessage());
		}
	}

	// implementing MoPub start -----------------------------------------------------------------------------------------

	private SdkInitializationListener getSdkInitListener() {
		// Consent flow: once the SDK finishes initializing, a dialog is loaded only when the
		// consent manager says one should be shown; the dialog listener then shows it on load.
		return new SdkInitializationListener() {
			@Override
			public void onInitializationFinished() {
				if ((consentManager != null)&& (consentManager.shouldShowConsentDialog())) {
					// ready to to load the consent dialog, wait for callback
					consentManager.loadConsentDialog(getConsentDialogListener());
				}
			}
		};
	}

	private ConsentStatusChangeListener getConsentChangeListener() {
		// Runs the same check when the consent state changes, so a user who becomes eligible is
		// offered the dialog again; each call builds a fresh dialog listener.
		return new ConsentStatusChangeListener() {
			@Override
			public void onConsentStateChange(ConsentStatus oldConsentStatus,
											 ConsentStatus newConsentStatus,
											 boolean canCollectPersonalInformation) {
				if ((consentManager != null)&& (consentManager.shouldShowConsentDialog())) {
					// the current user can most likely be shown a dialog, wait for load callback
					consentManager.loadConsentDialog(getConsentDialogListener());
				}
			}
		};
	}

	private ConsentDialogListener getConsentDialogListener() {
		return new ConsentDialogListener() {
			// callbacks related to loading a consent dialog
			@Override
			public void onConsentDialogLoaded() {
				if (consentManager != null) { consentManager.showConsentDialog(); }
			}
			// A failed dialog load is ignored, so the user sees no dialog until the next init or
			// consent-state change.
			@Override
			public void onConsentDialogLoadFailed(MoPubErrorCode moPubErrorCode) { }
		};
	}

	// implementing MoPub end -------------------------------------------------------------------------------------------

	@Override
	public void onItemChanged(int position, long id, boolean isCategory) {
		// Unlike selectItem, this also records the id and category flag for the second-level page;
		// the page changes only if drawerIndex then differs from selectedIndex when the
		// drawer-closed handler runs.
		if (position != selectedIndex) { drawerIndex = position; }

		selectedId = id;
		this.isCategory = isCategory;
		closeDrawer();
	}

	@Override
	public void onToggleChanged(int tabPosition, boolean reselected) {
		// Only a reselected tab does anything: the visible video page scrolls to the top, and a
		// plain tab change is ignored here.
		if (reselected) {
			final VideoListFragment fragment = getCurrentYoutubePage();
			if ((fragment != null) && (fragment.isAdded())) { fragment.scrollToTop(); }
		}
	}

	// cater for some of the custom fragment pages (entrylist.xml. youtube.xml, ..)
	public void setActionBarTitles(String title, String subTitle) {
		// An empty title keeps the previous title, while the subtitle is always set, so a null or
		// empty subtitle clears it.
		try {
			if (actionBar != null) {
				if (!TextUtils.isEmpty(title)) { actionBar.setTitle(title); }

				actionBar.setSubtitle(subTitle);
			}
		} catch (Exception e) {
			Timber.d("setActionBarTitles() error= %s", e.getMessage());
		}
	}

	/**
	 * Stores the mode and sets the tag that the floating button's click handler reads in onCreate;
	 * whether the button is shown depends on a separate preference for each mode.
	 */
	public void initializeFab(boolean toVideo) { // call from onSharedPreferenceChanged()
		try {
			if (fab != null) {
				AppPreferences.setIsVideoFab(this, toVideo);
				if (toVideo) {
					fab.setTag("videoButton");
					fab.setImageResource(R.drawable.ic_ondemand_video_black_24dp);

					if (AppPreferences.isShowFloatingVideoButton(this)) { fab.show(); } // show
					else { fab.hide(); } // hide
				} else {
					fab.setTag("searchButton");
					fab.setImageResource(R.drawable.ic_search_black_24dp);

					if (AppPreferences.isShowFloatingSearchButton(this)) { fab.show(); } // show
					else { fab.hide(); } // hide
				}
			}
		} catch (Exception e) {
			Timber.d("initializeFAB() error= %s", e.getMessage());
		}
	}

	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
					// The theme check and the button-key checks are independent, so a single key
					// change can trigger only one of them.
					final boolean themeChanged = Arrays.asList(new String[] { "theme_app" }).indexOf(key) != -1;
					final String[] fabFilterVideo = { "show_floating_video_button" };
					final String[] fabFilterSearch = { "show_floating_search_button" };

					if (themeChanged) { applyThemeChange(); }

					if (Arrays.asList(fabFilterVideo).indexOf(key) != -1) {
						initializeFab(true);
					} else if (Arrays.asList(fabFilterSearch).indexOf(key) != -1) {
						initializeFab(false);
					}
				}
			};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate so that views inflated from then on use
		// it.
		AppUtils.applyTheme(this, true);

		super.onCreate(savedInstanceState);

		// The ad SDK and consent listener are set up only when banner or interstitial ads are
		// enabled; a failure is printed and the activity carries on with consentManager possibly
		// null.
		if ((AppConfig.isBannerAdsEnabled()) || (AppConfig.isInterstitialAdsEnabled())) {
			try {
				// implementing MoPub
				MoPub.initializeSdk(this,
						new SdkConfiguration.Builder(AppConfig.getMopubAdUnitId()).build(),
						getSdkInitListener());

				consentManager = MoPub.getPersonalInformationManager();
				if (consentManager != null) { // user takes some action, represents consent state
					consentManager.subscribeConsentStatusChangeListener(getConsentChangeListener());
				}
			} catch (Exception e) { e.printStackTrace(); }
		}

		// Paired with the unregister in onDestroy so the listener does not outlive the activity.
		AppPreferences.registerPreferenceChangeListener(this, preferenceListener);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		appBarLayout = (AppBarLayout) findViewById(R.id.appbar);

		// initialize the drawer toggle (burger icon) and register on change listener
		if (drawerLayout != null) {
			// The toggle and drawer listener exist only when the layout has a drawer; the
			// drawer-closed handler is what performs most page swaps.
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
					R.string.drawer_open, R.string.drawer_close);

			drawerLayout.addDrawerListener(drawerListener);
			// The shadow drawable is set only below Lollipop.
			if (!AppUtils.isLollipopOrAbove()) {
				drawerLayout.setDrawerShadow(R.drawable.drawer_list_shadow, GravityCompat.START);
			}
		}

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		// The click action depends on the tag set in initializeFab: "videoButton" opens the
		// youtube page, "searchButton" opens search, and no tag does nothing.
		fab = (FloatingActionButton) findViewById(R.id.fab);
		if (fab != null) {
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if ((view != null) && (view.getTag() != null)) {
						if (view.getTag().equals("videoButton")) {
							selectItem(3); // go to youtube page
						} else if (view.getTag().equals("searchButton")) {
							AppUtils.openSearch(MainActivity.this);
						}
					}
				}
			});
		}

		// restore the last active fragment before
		if (savedInstanceState != null) {
			// Restores both indices after recreation; a missing key reads as 0, which showFragment
			// treats as 1.
			selectedIndex = savedInstanceState.getInt("selected_index");
			drawerIndex = savedInstanceState.getInt("drawer_index");
		} else if (AppPreferences.getLastNavDrawerPosition(this) == 3) { // it is YouTube
			drawerIndex = AppPreferences.getLastNavDrawerPosition(this);
		} // else default read as all_items (1)

		// Called on every creation; after a recreate the existing "frag" tag usually means no new
		// transaction.
		showFragment(drawerIndex, selectedId, isCategory);
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			AppConfig.startRemoteConfiguration(); // retrieve remote settings
		} catch (Exception e) {
			Timber.d("startRemoteConfiguration() error= %s", e.getMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// The rater flag is cleared before the check runs, so the prompt is attempted once per
			// flag even when the check is disabled or throws.
			if (AppPreferences.isPopupAppRater(this)) {
				AppPreferences.setIsPopupAppRater(this, false); // reset the flag-up
				if (!AppPreferences.isDisableAppRater(this)) {
					new UpdateChecker(this).check(false);
				}
			}
		} catch (Exception e) { Timber.d("onResume() error= %s", e.getMessage()); }
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy, matching the registration in onCreate.
		AppPreferences.unregisterPreferenceChangeListener(this, preferenceListener);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For either of these two request codes, and only while the youtube page is current, the
		// tabs of the fragment tagged "frag3" are rebuilt; a missing fragment or one of another
		// type throws and is ignored.
		if (((requestCode == 2500)||
				(requestCode == 3000)) && (selectedIndex == 3)) {
			try {
				final YoutubeListFragment fragment =
						(YoutubeListFragment) getSupportFragmentManager().findFragmentByTag("frag3");
				fragment.setupTabs(); // in case there are channels added in previous login attempt
			} catch (Exception ignored) { }
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the burger icon with the drawer's restored open or closed state once creation has
		// finished.
		if (drawerToggle != null) { drawerToggle.syncState(); } // sync the toggle state
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) { drawerToggle.onConfigurationChanged(newConfig); } // Pass the new config to the toggle
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu may lack any of these items, so each is tinted only if found.
		final MenuItem itemSearch = menu.findItem(R.id.action_search);
		final MenuItem itemMarkItemsRead = menu.findItem(R.id.action_mark_all_as_read);
		final MenuItem itemOldest = menu.findItem(R.id.action_toggle_oldest);
		final MenuItem itemUnread = menu.findItem(R.id.action_toggle_unread);

		if (itemSearch != null) {
			AppUtils.tintMenuItem(this, itemSearch);
		}

		if (itemMarkItemsRead != null) {
			AppUtils.tintMenuItem(this, itemMarkItemsRead);
		}

		if (itemUnread != null) {
			AppUtils.tintMenuItem(this, itemUnread);
		}

		if (itemOldest != null) {
			AppUtils.tintMenuItem(this, itemOldest);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets the first chance so the burger opens the drawer; otherwise home behaves
		// like back.
		if ((drawerToggle != null)&& (drawerToggle.onOptionsItemSelected(item))) { return true; }
		if (item == null) { return false; } // condition error
		switch (item.getItemId()) {
			case android.R.id.home: // up arrow
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back works in stages: close an open drawer, else leave search mode in the current entry
		// list, else fall through to the default back behavior.
		if ((drawerLayout != null) && (drawerLayout.isDrawerOpen(GravityCompat.START))) { // close the drawer
			drawerLayout.closeDrawers();
		} else {
			final EntryListFragment fragment = getCurrentEntryListPage();
			if ((fragment != null) && (!TextUtils.isEmpty(fragment.getSearchQuery()))) {
				fragment.resetSearch(); // reset the search mode inside entry list if it is showing
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same keys.
		outState.putInt("selected_index", selectedIndex);
		outState.putInt("drawer_index", drawerIndex);
	}

	public void closeDrawer() {
		if (drawerLayout != null) { drawerLayout.closeDrawers(); }
	}

	/**
	 * Asks the pager's adapter for the item at the current page; no pager, no adapter, or a page
	 * of another type (the cast throws) all give null.
	 */
	public EntryListFragment getCurrentEntryListPage() {
		try {
			final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);

			if ((viewPager != null) && (viewPager.getAdapter() != null)) {
				final int currentPage = viewPager.getCurrentItem();
				final EntryListFragment fragment =
						(EntryListFragment) viewPager.getAdapter().instantiateItem(viewPager, currentPage);
				return fragment;
			}
		} catch (Exception e) { Timber.d("getCurrentEntryListFragmentPage(): error= %s", e.getMessage()); }

		return null;
	}

	/**
	 * Same lookup as the entry-list version; null when the current page is not a video list.
	 */
	public VideoListFragment getCurrentYoutubePage() {
		try {
			final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
			if ((viewPager != null) && (viewPager.getAdapter() != null)) {
				final int currentPage = viewPager.getCurrentItem();
				final VideoListFragment fragment =
						(VideoListFragment) viewPager.getAdapter().instantiateItem(viewPager, currentPage);
				return fragment;
			}
		} catch (Exception e) { Timber.d("getCurrentYoutubeTypeFragmentPage(): error= %s", e.getMessage()); }

		return null;
	}

	/**
	 * Main tasks, drawer related and click event listeners
	 */
	private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
		// drawer state changed
		@Override
		public void onDrawerStateChanged(int newState) {
			// Each drawer event is forwarded to the toggle so the burger icon animates with the
			// drawer.
			if (drawerToggle != null) { drawerToggle.onDrawerStateChanged(newState); }
		}

		// drawer opened
		@Override
		public void onDrawerOpened(View drawerView) {
			if (drawerToggle != null) { drawerToggle.onDrawerOpened(drawerView); }
		}

		// drawer slide
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			if (drawerToggle != null) { drawerToggle.onDrawerSlide(drawerView, slideOffset); }
		}

		// drawer closed
		@Override
		public void onDrawerClosed(View drawerView) {
			if (drawerToggle != null) { drawerToggle.onDrawerClosed(drawerView); }

			// Page swaps happen here after the close animation. Example: on youtube (selectedIndex
			// 3), tapping all items sets drawerIndex to 1 and closes the drawer; here 1 != 3, so
			// frag1 is shown and syncDrawerSelection sets selectedIndex to 1.
			int position = drawerIndex;

			if (position != selectedIndex) {
				resetAppBarScroll(); // when different from previous one
				showFragment(position, selectedId, isCategory); // show the right page, all_items by default
			}
		}
	};

	/**
	 * Listeners bound to views in the main layout
	 */
	public void onHeaderFooterItemClick(View view) {
		final Bundle shareBundle;
		int position;
		// Only all items and youtube go on to selectItem; the other entries open a dialog or
		// another screen and return, and unknown ids do nothing.
		switch (view.getId()) {
			case R.id.all_items:
				position = 1; break;
			case R.id.youtube:
				position = 3; break;

			case R.id.themes:
				final ThemeDialogFragment themeDialogFragment = new ThemeDialogFragment();
				themeDialogFragment.show(getSupportFragmentManager(), "theme");
				return;

			case R.id.share:
				// The share bundle carries only the app's share text; the other fields are left
				// empty.
				shareBundle = AppUtils.buildShareBundle("", AppConfig.getShareText(), "", "", "");
				AppUtils.showShareDialog(this, getSupportFragmentManager(), shareBundle);
				return;

			case R.id.subscribe:
				AppUtils.openSubscribe(this, false); return;

			case R.id.settings:
				AppUtils.openSettings(this); return;
			case R.id.about:
				// A failure to start the about screen is swallowed, so the tap just does nothing.
				try { startActivity(new Intent(MainActivity.this, AboutActivity.class)); }
				catch (Exception ignored) { }
				return;
			default:
				return;
		}

		selectItem(position); // for all_items and youtube
	}
}
