/*
 * Stores user settings and app state flags as key-value pairs in the default shared preferences
 * file, with a static getter and setter per setting that a caller can use from anywhere with a
 * Context. The class holds no state of its own beyond the key constants. Each call resolves the
 * same preferences object again through getPreferences. Settings kept per feed, category or
 * YouTube type are stored by appending the id to a base key, so one constant serves any number of
 * ids. A key that was never written returns a default chosen per setting. A read that fails
 * returns a fallback, and for some settings that fallback differs from the missing-key default.
 */
package feed.reader.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.fenmero.kenya.R;

import timber.log.Timber;
import feed.reader.app.common.Theme;
import feed.reader.app.jobs.PeriodicSyncJob;

/**
 * Wraps the app's default SharedPreferences. Every accessor catches any exception, logs it through
 * Timber.d and returns a fallback, so callers never see a failure. One example is the
 * ClassCastException thrown when a key holds a value of another type. Writes use apply(), which
 * updates the in-memory map at once and writes to disk in the background, so a read right after a
 * write sees the new value. Key strings are persisted, so renaming one orphans the values users
 * already have.
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public class AppPreferences {
    // Package-private, unlike most keys here, and used only through the package-private
    // setInterstitialAdLastShown and getInterstitialAdLastShown pair, which store and return a
    // long.
    static final String INTERSTITIAL_AD_LAST_SHOWN = "interstitial_ad_last_shown";
    private static final String LAST_NAVIGATION_DRAWER_POSITION = "last_nav_drawer_position";
    // A persisted flag rather than an in-memory one: once stored as true it survives a process
    // restart until setIsSyncing writes false.
    private static final String IS_SYNCING = "is_syncing";
    private static final String LAST_UNREAD_COUNT = "last_unread_count";
    private static final String APP_FIRST_TIME_DATABASE = "app_first_time_database";
    private static final String APP_FIRST_TIME_SYNCING = "app_first_time_syncing";
    private static final String APP_RATER_DATE_FIRST_LAUNCH = "app_rater_date_first_launch";
    private static final String APP_RATER_LAUNCH_COUNT = "app_rater_launch_count";
    private static final String THEME_APP = "theme_app";
    private static final String YOUTUBE_PLAYER_OPTIONS = "youtube_player_options";
    // Public, like IS_YOUTUBE_TYPES_UPDATED and the two refresh prefixes below, so code outside
    // this class can name the exact key, for instance to pass to removePrefKey or to compare in a
    // change listener.
    public static final String YOUTUBE_TERMS_AND_PRIVACY = "youtube_terms_and_privacy";
    private static final String GLOBAL_REFRESH = "global_refresh";
    private static final String NOTIFICATIONS_NEW_UNREAD_ARTICLES = "notifications_new_unread_articles";
    private static final String NOTIFICATIONS_LED = "notifications_led";
    private static final String NOTIFICATIONS_VIBRATE = "notifications_vibrate";
    private static final String NOTIFICATIONS_RINGTONE = "notifications_ringtone";
    private static final String COMPACT_LAYOUT = "compact_layout";
    private static final String OLDEST_FIRST = "oldest_first";
    private static final String ENTRY_LIST_ITEMS_LIMIT = "entry_list_items_limit";
    // Holds a mode string, not a boolean. This class only reads it, and isAutoSync tests it
    // against "SYNC_ENABLE" and "WIFI_ONLY".
    private static final String SYNCHRONIZATION = "synchronization";
    private static final String INITIATE_REMOTE_CONFIG = "init_remote_config";
    private static final String VIEW_MODE = "view_mode";
    private static final String USE_VOLUME_KEYS = "use_volume_keys";
    private static final String SHOW_ITEM_THUMBNAIL = "show_item_thumbnail";
    private static final String SHOW_FLOATING_VIDEO_BUTTON = "show_floating_video_button";
    private static final String SHOW_FLOATING_SEARCH_BUTTON = "show_floating_search_button";
    private static final String TOOLBAR_CLICKED = "toolbar_clicked";
    private static final String IS_FIND_FAVICON = "find_favicon";
    // A base key: the YouTube type id is appended with no separator, so type 3 is stored under
    // youtube_next_page_token3.
    private static final String YOUTUBE_NEXT_PAGE_TOKEN = "youtube_next_page_token";
    public static final String IS_YOUTUBE_TYPES_UPDATED = "is_youtube_types_updated";
    // A prefix ending in an underscore, with the id appended. Video type 7 becomes
    // is_video_type_refreshed_7, and IS_CATEGORY_REFRESHED and IS_FEED_REFRESHED build their keys
    // the same way.
    public static final String IS_VIDEO_TYPE_REFRESHED = "is_video_type_refreshed_";
    public static final String IS_CATEGORY_REFRESHED = "is_category_refreshed_";
    private static final String IS_FEED_REFRESHED = "is_feed_refreshed_";
    private static final String ENTRY_DETAIL_FONT_SIZE = "entry_detail_font_size";
    // A base key with no separator: id 12 gives selected_entry12, and id -5 gives
    // selected_entry-5.
    private static final String SELECTED_ENTRY_ID = "selected_entry";
    private static final String IS_POPUP_APP_RATER = "is_popup_app_rater";
    private static final String IS_DISABLE_APP_RATER = "is_disable_app_rater";
    private static final String ITEMS_STORAGE_LIMIT = "items_storage_limit";
    private static final String HARDWARE_ACCELERATION = "hardware_acceleration";
    private static final String IS_VIDEO_FAB = "is_video_fab";
    private static final String SYNC_ON_STARTUP = "sync_on_startup";
    private static final String SYNC_INTERVAL_MINUTES = "sync_interval_minutes";

    // A missing key takes its default from a boolean resource, so the unset value can differ by
    // device configuration. If the resource lookup or the preference read throws, the result is
    // true.
    public static boolean isCompactLayout(Context context) {
        try {
            return getPreferences(context).getBoolean(COMPACT_LAYOUT, context.getResources().getBoolean(R.bool.smallest_screen_width_320dp));
        } catch (Exception e) {
            Timber.d("isCompactLayout() error= %s", e.getMessage());
            return true;
        }
    }

    public static boolean isOldestFirst(Context context) {
        try {
            return getPreferences(context).getBoolean(OLDEST_FIRST, false);
        } catch (Exception e) {
            Timber.d("isOldestFirst() error= %s", e.getMessage());
            return false;
        }
    }

    public static boolean isUseVolumeKeysToNavigate(Context context) {
        try {
            return getPreferences(context).getBoolean(USE_VOLUME_KEYS, false);
        } catch (Exception e) {
            Timber.d("useVolumeKeysToNavigate() error= %s", e.getMessage());
            return false;
        }
    }

    // Thumbnails are on until a false is stored; the error fallback is also true.
    public static boolean isShowArticleThumbnail(Context context) {
        try {
            return getPreferences(context).getBoolean(SHOW_ITEM_THUMBNAIL, true);
        } catch (Exception e) {
            Timber.d("isShowArticleThumbnail() error= %s", e.getMessage());
            return true;
        }
    }

    public static boolean isVideoFab(Context context) {
        try {
            return getPreferences(context).getBoolean(IS_VIDEO_FAB, true);
        } catch (Exception e) {
            Timber.d("isVideoFAB() error= %s", e.getMessage());
            return true;
        }
    }

    public static void setIsVideoFab(Context context, boolean isVideoFab) {
        try {
            getPreferences(context).edit().putBoolean(IS_VIDEO_FAB, isVideoFab).apply();
        } catch (Exception e) {
            Timber.d("setIsVideoFAB() error= %s", e.getMessage());
        }
    }

    // An unset key gives true, but a failed read gives false, so the two cases do not agree.
    // isShowFloatingSearchButton behaves the same way.
    public static boolean isShowFloatingVideoButton(Context context) {
        try {
            return getPreferences(context).getBoolean(SHOW_FLOATING_VIDEO_BUTTON, true);
        } catch (Exception e) {
            Timber.d("isShowFloatingVideoButton() error= %s", e.getMessage());
            return false;
        }
    }

    public static void setShowFloatingVideoButton(Context context, boolean isShow) {
        try {
            getPreferences(context).edit().putBoolean(SHOW_FLOATING_VIDEO_BUTTON, isShow).apply();
        } catch (Exception e) {
            Timber.d("setShowFloatingVideoButton() error= %s", e.getMessage());
        }
    }

    public static boolean isShowFloatingSearchButton(Context context) {
        try {
            return getPreferences(context).getBoolean(SHOW_FLOATING_SEARCH_BUTTON, true);
        } catch (Exception e) {
            Timber.d("isShowFloatingSearchButton() error= %s", e.getMessage());
            return false;
        }
    }

    public static void setShowFloatingSearchButton(Context context, boolean isShow) {
        try {
            getPreferences(context).edit().putBoolean(SHOW_FLOATING_SEARCH_BUTTON, isShow).apply();
        } catch (Exception e) {
            Timber.d("setShowFloatingSearchButton() error= %s", e.getMessage());
        }
    }

    // The mode is an open string: setViewMode stores whatever it receives, and only an absent key
    // or a failed read yields "unread".
    public static String getViewMode(Context context) {
        try {
            return getPreferences(context).getString(VIEW_MODE, "unread");
        } catch (Exception e) {
            Timber.d("getViewMode() error= %s", e.getMessage());
            return "unread";
        }
    }

    // This class only reads the key; an unset value means no sync at startup.
    public static boolean isSyncOnStartup(Context context) {
        try {
            return getPreferences(context).getBoolean(SYNC_ON_STARTUP, false);
        } catch (Exception e) {
            Timber.d("isSyncOnStartup() error= %s", e.getMessage());
            return false;
        }
    }

    // The interval is kept as a String, so numeric use needs parsing. If the key holds another
    // type, getString throws ClassCastException and the method returns
    // PeriodicSyncJob.DEFAULT_INTERVAL, the same value as when the key is missing.
    public static String getSyncInterval(Context context) {
        try {
            return getPreferences(context).getString(SYNC_INTERVAL_MINUTES, PeriodicSyncJob.DEFAULT_INTERVAL);
        } catch (Exception e) {
            Timber.d("getSyncInterval() error= %s", e.getMessage());
            return PeriodicSyncJob.DEFAULT_INTERVAL;
        }
    }

    // Returned as text, "5000" on a fresh install or after a failed read, so any numeric use must
    // parse it.
    public static String getItemsStorageLimit(Context context) {
        try {
            return getPreferences(context).getString(ITEMS_STORAGE_LIMIT, "5000");
        } catch (Exception e) {
            Timber.d("getItemsStorageLimit() error= %s", e.getMessage());
            return "5000";
        }
    }

    // Kept as a String to match setEntryDetailFontSize. If this key were ever written with putInt,
    // every later read would throw inside getString and return "2".
    public static String getEntryDetailFontSize(Context context) {
        try {
            return getPreferences(context).getString(ENTRY_DETAIL_FONT_SIZE, "2");
        } catch (Exception e) {
            Timber.d("getEntryDetailFontSize() error= %s", e.getMessage());
            return "2";
        }
    }

    // Stored and returned as a String code, "0" when unset or unreadable; setYouTubePlayerOption
    // writes it back as a String.
    public static String getYouTubePlayerOption(Context context) {
        try {
            return getPreferences(context).getString(YOUTUBE_PLAYER_OPTIONS, "0");
        } catch (Exception e) {
            Timber.d("getYouTubePlayerOption() error= %s", e.getMessage());
            return "0";
        }
    }

    // Defaults to true both when unset and when the read fails.
    public static boolean isHardwareAccelerated(Context context) {
        try {
            return getPreferences(context).getBoolean(HARDWARE_ACCELERATION, true);
        } catch (Exception e) {
            Timber.d("isHardwareAccelerated() error= %s", e.getMessage());
            return true;
        }
    }

    // Not cached in a field. getDefaultSharedPreferences returns the same cached instance for the
    // same file within a process, so after the first load this is a lookup. The first call in a
    // process may block while the file loads from disk. A null context throws here, inside the
    // caller's try block, so the caller returns its fallback.
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Private; toggleRefreshAll is its only caller.
    private static boolean isRefreshAll(Context context) {
        try {
            return getPreferences(context).getBoolean(GLOBAL_REFRESH, false);
        } catch (Exception e) {
            Timber.d("isRefreshAll() error= %s", e.getMessage());
            return false;
        }
    }

    // A synchronized static method locks on the class, so it is ordered only against the other
    // synchronized accessors, not against the unsynchronized ones.
    public static synchronized void setLastUnreadEntriesCount(Context context, int count) {
        try {
            getPreferences(context).edit().putInt(LAST_UNREAD_COUNT, count).apply();
        } catch (Exception e) {
            Timber.d("setLastUnreadEntriesCount() error= %s", e.getMessage());
        }
    }

    // Each YouTube type id keeps its own paging token under a suffixed key, so switching types
    // doesn't lose another type's position.
    public static void setNextPageToken(Context context, int typeId, String nextPageToken) {
        try {
            getPreferences(context).edit().putString(YOUTUBE_NEXT_PAGE_TOKEN + typeId, nextPageToken).apply();
        } catch (Exception e) {
            Timber.d("setNextPageToken() error= %s", e.getMessage());
        }
    }

    // Writes one flag per video type under IS_VIDEO_TYPE_REFRESHED plus the id, the same key
    // isVideoTypeRefreshed reads.
    public static void setIsVideoTypeRefreshed(Context context, int typeId, boolean isRefreshed) {
        try {
            getPreferences(context).edit().putBoolean(IS_VIDEO_TYPE_REFRESHED + String.valueOf(typeId), isRefreshed).apply();
        } catch (Exception e) {
            Timber.d("setIsVideoTypeRefreshed() error= %s", e.getMessage());
        }
    }

    // Stores the given value as is. Counting one more launch means reading getAppRaterLaunchCount
    // and writing the sum back here.
    public static void setAppRaterLaunchCount(Context context, long launchCount) {
        try {
            getPreferences(context).edit().putLong(APP_RATER_LAUNCH_COUNT, launchCount).apply();
        } catch (Exception e) {
            Timber.d("setAppRaterLaunchCount() error= %s", e.getMessage());
        }
    }

    // Stored per feed or category. The key is SELECTED_ENTRY_ID followed directly by the id.
    public static synchronized void setSelectedEntryId(Context context, long feedOrCategoryId, int selectedEntryId) {
        try {
            getPreferences(context).edit().putInt(SELECTED_ENTRY_ID + feedOrCategoryId, selectedEntryId).apply();
        } catch (Exception e) {
            Timber.d("setSelectedEntryId() error= %s", e.getMessage());
        }
    }

    // The id is a long in both this method and isCategoryRefreshed, so both build the same key
    // text, for example is_category_refreshed_42.
    public static void setIsCategoryRefreshed(Context context, long categoryId, boolean isCategoryRefreshed) {
        try {
            getPreferences(context).edit().putBoolean(IS_CATEGORY_REFRESHED + String.valueOf(categoryId), isCategoryRefreshed).apply();
        } catch (Exception e) {
            Timber.d("setIsCategoryRefreshed() error= %s", e.getMessage());
        }
    }

    // SharedPreferences keeps only a weak reference to the listener, so the caller must hold a
    // strong one or it may stop receiving calls. The listener hears writes made by every setter
    // here, including removePrefKey.
    public static void registerPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener changeListener) {
        try {
            getPreferences(context).registerOnSharedPreferenceChangeListener(changeListener);
        } catch (Exception e) {
            Timber.d("registerOnSharedPreferenceChangeListener() error= %s", e.getMessage());
        }
    }

    // Pass the same instance that was registered; unregistering a listener that is not registered
    // has no effect.
    public static void unregisterPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener changeListener) {
        try {
            getPreferences(context).unregisterOnSharedPreferenceChangeListener(changeListener);
        } catch (Exception e) {
            Timber.d("unregisterOnSharedPreferenceChangeListener() error= %s", e.getMessage());
        }
    }

    // Stores the enum constant's name, which getAppTheme returns as a String. A null theme throws
    // in theme.name(), the exception is caught, and nothing is written. Renaming a Theme constant
    // leaves older stored names that no longer match it.
    public static void setAppTheme(Context context, Theme theme) {
        try {
            getPreferences(context).edit().putString(THEME_APP, theme.name()).apply();
        } catch (Exception e) {
            Timber.d("setAppTheme() error= %s", e.getMessage());
        }
    }

    public static void setViewMode(Context context, String viewMode) {
        try {
            getPreferences(context).edit().putString(VIEW_MODE, viewMode).apply();
        } catch (Exception e) {
            Timber.d("setViewMode() error= %s", e.getMessage());
        }
    }

    // isInitiateRemoteConfig reads true until this stores false.
    public static void setInitiateRemoteConfig(Context context, boolean isInitiateRemoteConfig) {
        try {
            getPreferences(context).edit().putBoolean(INITIATE_REMOTE_CONFIG, isInitiateRemoteConfig).apply();
        } catch (Exception e) {
            Timber.d("setInitiateRemoteConfig() error= %s", e.getMessage());
        }
    }

    public static boolean isInitiateRemoteConfig(Context context) {
        try {
            return getPreferences(context).getBoolean(INITIATE_REMOTE_CONFIG, true);
        } catch (Exception e) {
            Timber.d("isInitiateRemoteConfig() error= %s", e.getMessage());
            return true;
        }
    }

    // Any int is stored without checking, including zero or negative values.
    // getEntryListItemsLimit returns 50 only when the key is unset or unreadable.
    public static synchronized void setEntryListItemsLimit(Context context, int limit) {
        try {
            getPreferences(context).edit().putInt(ENTRY_LIST_ITEMS_LIMIT, limit).apply();
        } catch (Exception e) {
            Timber.d("setEntryListItemsLimit() error= %s", e.getMessage());
        }
    }

    // getAppRaterDateFirstLaunch returns 0 until this has stored a time, so 0 marks that none was
    // recorded.
    public static void setAppRaterDateFirstLaunch(Context context, long time) {
        try {
            getPreferences(context).edit().putLong(APP_RATER_DATE_FIRST_LAUNCH, time).apply();
        } catch (Exception e) {
            Timber.d("setAppRaterDateFirstLaunch() error= %s", e.getMessage());
        }
    }

    // The key is IS_FEED_REFRESHED plus the feed id, for example is_feed_refreshed_9. It shares no
    // key with the category flags, because the prefixes differ.
    public static void setIsFeedRefreshed(Context context, long feedId, boolean isFeedRefreshed) {
        try {
            getPreferences(context).edit().putBoolean(IS_FEED_REFRESHED + String.valueOf(feedId), isFeedRefreshed).apply();
        } catch (Exception e) {
            Timber.d("setIsFeedRefreshed() error= %s", e.getMessage());
        }
    }

    public static void setEntryDetailFontSize(Context context, String size) {
        try {
            getPreferences(context).edit().putString(ENTRY_DETAIL_FONT_SIZE, size).apply();
        } catch (Exception e) {
            Timber.d("setEntryDetailFontSize() error= %s", e.getMessage());
        }
    }

    // isPopupAppRater reads true until this stores false.
    public static void setIsPopupAppRater(Context context, boolean isPopupAppRater) {
        try {
            getPreferences(context).edit().putBoolean(IS_POPUP_APP_RATER, isPopupAppRater).apply();
        } catch (Exception e) {
            Timber.d("setIsPopupAppRater() error= %s", e.getMessage());
        }
    }

    public static boolean isPopupAppRater(Context context) {
        try {
            return getPreferences(context).getBoolean(IS_POPUP_APP_RATER, true);
        } catch (Exception e) {
            Timber.d("isPopupAppRater() error= %s", e.getMessage());
            return true;
        }
    }

    // Any int is stored without a range check. getLastNavDrawerPosition returns 1 when nothing is
    // stored.
    public static void setLastNavDrawerPosition(Context context, int position) {
        try {
            getPreferences(context).edit().putInt(LAST_NAVIGATION_DRAWER_POSITION, position).apply();
        } catch (Exception e) {
            Timber.d("setLastNavDrawerPosition() error= %s", e.getMessage());
        }
    }

    static void setInterstitialAdLastShown(Context context, long timestamp) {
        try {
            getPreferences(context).edit().putLong(INTERSTITIAL_AD_LAST_SHOWN, timestamp).apply();
        } catch (Exception e) {
            Timber.d("setInterstitialAdLastShown() error= %s", e.getMessage());
        }
    }

    public static void setYouTubePlayerOption(Context context, String option) {
        try {
            getPreferences(context).edit().putString(YOUTUBE_PLAYER_OPTIONS, option).apply();
        } catch (Exception e) {
            Timber.d("setYouTubePlayerOption() error= %s", e.getMessage());
        }
    }

    public static void setIsDisableAppRater(Context context, boolean disableAppRate) {
        try {
            getPreferences(context).edit().putBoolean(IS_DISABLE_APP_RATER, disableAppRate).apply();
        } catch (Exception e) {
            Timber.d("setIsDisableAppRater() error= %s", e.getMessage());
        }
    }

    // Unset means false, but a failed read returns true.
    public static boolean isDisableAppRater(Context context) {
        try {
            return getPreferences(context).getBoolean(IS_DISABLE_APP_RATER, false);
        } catch (Exception e) {
            Timber.d("isDisableAppRater() error= %s", e.getMessage());
            return true;
        }
    }

    // Returns 0 both when nothing is stored for this id and when the read fails, so neither case
    // can be told apart from a stored 0. Feeds and categories share one key pattern, so a feed and
    // a category with the same id read and overwrite the same value.
    public static int getSelectedEntryId(Context context, long feedOrCategoryId) {
        try {
            return getPreferences(context).getInt(SELECTED_ENTRY_ID + feedOrCategoryId, 0);
        } catch (Exception e) {
            Timber.d("getSelectedEntryId() error= %s", e.getMessage());
            return 0;
        }
    }

    public static long getAppRaterLaunchCount(Context context) {
        try {
            return getPreferences(context).getLong(APP_RATER_LAUNCH_COUNT, 0);
        } catch (Exception e) {
            Timber.d("getAppRaterLaunchCount() error= %s", e.getMessage());
            return 0;
        }
    }

    // Takes a raw key, so the caller must build it exactly as the accessors do, for example
    // IS_CATEGORY_REFRESHED + id. Once the key is removed, the matching getter returns its
    // missing-key default again. Removing an absent key changes nothing.
    public static void removePrefKey(Context context, String key) {
        try {
            getPreferences(context).edit().remove(key).apply();
        } catch (Exception e) {
            Timber.d("removePrefKey() error= %s", e.getMessage());
        }
    }

    public static void setAppFirstTimeDatabase(Context context, boolean flag) {
        try {
            getPreferences(context).edit().putBoolean(APP_FIRST_TIME_DATABASE, flag).apply();
        } catch (Exception e) {
            Timber.d("setAppFirstTimeDatabase() error= %s", e.getMessage());
        }
    }

    // Unset gives false, but a failed read gives true; isCategoryRefreshed and isFeedRefreshed
    // follow the same rule.
    public static boolean isVideoTypeRefreshed(Context context, int typeId) {
        try {
            return getPreferences(context).getBoolean(IS_VIDEO_TYPE_REFRESHED + String.valueOf(typeId), false);
        } catch (Exception e) {
            Timber.d("isVideoTypeRefreshed() error= %s", e.getMessage());
            return true;
        }
    }

    // Returns 0 when no first-launch time has been stored.
    public static long getAppRaterDateFirstLaunch(Context context) {
        try {
            return getPreferences(context).getLong(APP_RATER_DATE_FIRST_LAUNCH, 0);
        } catch (Exception e) {
            Timber.d("getAppRaterDateFirstLaunch() error= %s", e.getMessage());
            return 0;
        }
    }

    // An empty string means no token is stored for this YouTube type id.
    public static String getNextPageToken(Context context, int typeId) {
        // No separator between base key and id, matching setNextPageToken; both must build the key
        // the same way for a token to be found.
        try {
            return getPreferences(context).getString(YOUTUBE_NEXT_PAGE_TOKEN + typeId, "");
        } catch (Exception e) {
            Timber.d("getNextPageToken() error= %s", e.getMessage());
            return "";
        }
    }

    public static void setAppFirstTimeSyncing(Context context, boolean flag) {
        try {
            getPreferences(context).edit().putBoolean(APP_FIRST_TIME_SYNCING, flag).apply();
        } catch (Exception e) {
            Timber.d("setAppFirstTimeSyncing() error= %s", e.getMessage());
        }
    }

    // The key is IS_CATEGORY_REFRESHED plus the id, as in setIsCategoryRefreshed.
    public static boolean isCategoryRefreshed(Context context, long categoryId) {
        try {
            return getPreferences(context).getBoolean(IS_CATEGORY_REFRESHED + String.valueOf(categoryId), false);
        } catch (Exception e) {
            Timber.d("isCategoryRefreshed() error= %s", e.getMessage());
            return true;
        }
    }

    public static void setAcceptYoutubeTerms(Context context, boolean isAccepted) {
        try {
            getPreferences(context).edit().putBoolean(YOUTUBE_TERMS_AND_PRIVACY, isAccepted).apply();
        } catch (Exception e) {
            Timber.d("setAcceptYoutubeTerms() error= %s", e.getMessage());
        }
    }

    // Reads true on a fresh install and stays true until setAppFirstTimeDatabase stores false.
    public static boolean isAppFirstTimeDatabase(Context context) {
        try {
            return getPreferences(context).getBoolean(APP_FIRST_TIME_DATABASE, true);
        } catch (Exception e) {
            Timber.d("isAppFirstTimeDatabase() error= %s", e.getMessage());
            return true;
        }
    }

    public static boolean isFeedRefreshed(Context context, long feedId) {
        try {
            return getPreferences(context).getBoolean(IS_FEED_REFRESHED + String.valueOf(feedId), false);
        } catch (Exception e) {
            Timber.d("isFeedRefreshed() error= %s", e.getMessage());
            return true;
        }
    }

    public static void setIsSyncing(Context context, boolean isSyncing) {
        try {
            getPreferences(context).edit().putBoolean(IS_SYNCING, isSyncing).apply();
        } catch (Exception e) {
            Timber.d("setIsSyncing() error= %s", e.getMessage());
        }
    }

    // Like isAppFirstTimeDatabase, this reads true until setAppFirstTimeSyncing stores false.
    public static boolean isAppFirstTimeSyncing(Context context) {
        try {
            return getPreferences(context).getBoolean(APP_FIRST_TIME_SYNCING, true);
        } catch (Exception e) {
            Timber.d("isAppFirstTimeSyncing() error= %s", e.getMessage());
            return true;
        }
    }

    public static void setFindFavicon(Context context, boolean isFindFavicon) {
        try {
            getPreferences(context).edit().putBoolean(IS_FIND_FAVICON, isFindFavicon).apply();
        } catch (Exception e) {
            Timber.d("setFindFavicon() error= %s", e.getMessage());
        }
    }

    // Unset means not accepted (false), but a failed read returns true.
    public static boolean isYoutubeTermsAccepted(Context context) {
        try {
            return getPreferences(context).getBoolean(YOUTUBE_TERMS_AND_PRIVACY, false);
        } catch (Exception e) {
            Timber.d("isYoutubeTermsAccepted() error= %s", e.getMessage());
            return true;
        }
    }

    // Returns 0 when no time has been stored under INTERSTITIAL_AD_LAST_SHOWN.
    static long getInterstitialAdLastShown(Context context) {
        try {
            return getPreferences(context).getLong(INTERSTITIAL_AD_LAST_SHOWN, 0);
        } catch (Exception e) {
            Timber.d("getInterstitialAdLastShown() error= %s", e.getMessage());
            return 0;
        }
    }

    public static void setYoutubeTypesUpdated(Context context, boolean isYoutubeTypesUpdated) {
        try {
            getPreferences(context).edit().putBoolean(IS_YOUTUBE_TYPES_UPDATED, isYoutubeTypesUpdated).apply();
        } catch (Exception e) {
            Timber.d("setYoutubeTypesUpdated() error= %s", e.getMessage());
        }
    }

    // Returns the stored mode string, or "SYNC_ENABLE" when the key is unset or unreadable.
    public static String getSynchronization(Context context) {
        try {
            return getPreferences(context).getString(SYNCHRONIZATION, "SYNC_ENABLE");
        } catch (Exception e) {
            Timber.d("synchronization() error= %s", e.getMessage());
            return "SYNC_ENABLE";
        }
    }

    public static void setToolbarClicked(Context context, boolean isToolbarClicked) {
        try {
            getPreferences(context).edit().putBoolean(TOOLBAR_CLICKED, isToolbarClicked).apply();
        } catch (Exception e) {
            Timber.d("setToolbarClicked() error= %s", e.getMessage());
        }
    }

    public static void setCompactLayout(Context context, boolean isCompactLayout) {
        try {
            getPreferences(context).edit().putBoolean(COMPACT_LAYOUT, isCompactLayout).apply();
        } catch (Exception e) {
            Timber.d("setCompactLayout() error= %s", e.getMessage());
        }
    }

    // Calls getSynchronization twice; that method catches its own errors. Example: a stored
    // "WIFI_ONLY" fails the first test and passes the second, giving true. A missing key gives
    // "SYNC_ENABLE" and so also true, while any other stored string gives false.
    public static boolean isAutoSync(Context context) {
        try {
            return getSynchronization(context).equals("SYNC_ENABLE") || getSynchronization(context).equals("WIFI_ONLY");
        } catch (Exception e) {
            Timber.d("isAutoSync() error= %s", e.getMessage());
            return true;
        }
    }

    public static void setIsOldestFirst(Context context, boolean oldestFirst) {
        try {
            getPreferences(context).edit().putBoolean(OLDEST_FIRST, oldestFirst).apply();
        } catch (Exception e) {
            Timber.d("setIsOldestFirst() error= %s", e.getMessage());
        }
    }

    // Returns the flag set by setIsSyncing; false when unset or unreadable.
    public static boolean isSyncing(Context context) {
        try {
            return getPreferences(context).getBoolean(IS_SYNCING, false);
        } catch (Exception e) {
            Timber.d("isSyncing() error= %s", e.getMessage());
            return false;
        }
    }

    public static synchronized int getLastUnreadEntriesCount(Context context) {
        try {
            return getPreferences(context).getInt(LAST_UNREAD_COUNT, 0);
        } catch (Exception e) {
            Timber.d("getLastUnreadEntriesCount() error= %s", e.getMessage());
            return 0;
        }
    }

    // Synchronized like setEntryListItemsLimit; 50 is both the unset default and the error
    // fallback.
    public static synchronized int getEntryListItemsLimit(Context context) {
        try {
            return getPreferences(context).getInt(ENTRY_LIST_ITEMS_LIMIT, 50);
        } catch (Exception e) {
            Timber.d("getEntryListItemsLimit() error= %s", e.getMessage());
            return 50;
        }
    }

    // Returns 1, not 0, when no position has been stored or the read fails.
    public static synchronized int getLastNavDrawerPosition(Context context) {
        try {
            return getPreferences(context).getInt(LAST_NAVIGATION_DRAWER_POSITION, 1);
        } catch (Exception e) {
            Timber.d("getLastNavDrawerPosition() error= %s", e.getMessage());
            return 1;
        }
    }

    // Returns the theme's name as text, not a Theme value; an unset key or a failed read gives
    // Theme.LIGHT.name().
    public static String getAppTheme(Context context) {
        try {
            return getPreferences(context).getString(THEME_APP, Theme.LIGHT.name());
        } catch (Exception e) {
            Timber.d("getAppTheme() error= %s", e.getMessage());
            return Theme.LIGHT.name();
        }
    }

    // Favicon lookup is on (true) until setFindFavicon stores false.
    public static boolean isFindFavicon(Context context) {
        try {
            return getPreferences(context).getBoolean(IS_FIND_FAVICON, true);
        } catch (Exception e) {
            Timber.d("isFindFavicon() error= %s", e.getMessage());
            return true;
        }
    }

    public static boolean isYoutubeTypesUpdated(Context context) {
        try {
            return getPreferences(context).getBoolean(IS_YOUTUBE_TYPES_UPDATED, false);
        } catch (Exception e) {
            Timber.d("isYoutubeTypesUpdated() error= %s", e.getMessage());
            return false;
        }
    }

    // Reads the flag through isRefreshAll and writes its negation. On a fresh install the first
    // call stores true and the second stores false. A failed read counts as false, so the toggle
    // then stores true.
    public static void toggleRefreshAll(Context context) {
        setRefreshAll(context, !isRefreshAll(context));
    }

    private static void setRefreshAll(Context context, boolean refreshAll) {
        try {
            getPreferences(context).edit().putBoolean(GLOBAL_REFRESH, refreshAll).apply();
        } catch (Exception e) {
            Timber.d("setRefreshAll() error= %s", e.getMessage());
        }
    }

    public static boolean isToolbarClicked(Context context) {
        try {
            return getPreferences(context).getBoolean(TOOLBAR_CLICKED, false);
        } catch (Exception e) {
            Timber.d("isToolbarClicked() error= %s", e.getMessage());
            return false;
        }
    }

    // This class only reads the notification keys. New-article notifications default to on, while
    // LED and vibrate below default to off.
    public static boolean isNotificationEnabled(Context context) {
        try {
            return getPreferences(context).getBoolean(NOTIFICATIONS_NEW_UNREAD_ARTICLES, true);
        } catch (Exception e) {
            Timber.d("isNotificationEnabled() error= %s", e.getMessage());
            return true;
        }
    }

    public static boolean isNotificationLed(Context context) {
        try {
            return getPreferences(context).getBoolean(NOTIFICATIONS_LED, false);
        } catch (Exception e) {
            Timber.d("isNotificationLED() error= %s", e.getMessage());
            return false;
        }
    }

    public static boolean isNotificationVibrate(Context context) {
        try {
            return getPreferences(context).getBoolean(NOTIFICATIONS_VIBRATE, false);
        } catch (Exception e) {
            Timber.d("isNotificationVibrate() error= %s", e.getMessage());
            return false;
        }
    }

    // Returns null, not an empty string, when no ringtone is stored or the read fails, so callers
    // must check for null before using the value.
    public static String getNotificationRingtone(Context context) {
        try {
            return getPreferences(context).getString(NOTIFICATIONS_RINGTONE, null);
        } catch (Exception e) {
            Timber.d("getNotificationRingtone() error= %s", e.getMessage());
            return null;
        }
    }
}
