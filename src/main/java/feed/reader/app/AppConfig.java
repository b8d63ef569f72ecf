package feed.reader.app;

/**
 * The app's settings that are not user preferences, with plain defaults. Ads and remote services
 * are off.
 */
public class AppConfig {

    /** Set up at every start (OnlineActivity); the defaults need no set-up. */
    public static void init() {
    }

    /** Remote settings: none here, the defaults stay. */
    public static void startRemoteConfiguration() {
    }

    // ---- web services: public base URLs; one setting points them all at another host ----

    private static String serviceHost = System.getProperty("feedreader.serviceHost");

    /**
     * Points every web service at host, e.g. "http://127.0.0.1:8080" (the stub server in stubs/);
     * null restores the public services. The system property feedreader.serviceHost sets it too.
     */
    public static void setServiceHost(String host) {
        serviceHost = host;
    }

    /** The base URL of a service: its public one, or the host set by setServiceHost. */
    public static String serviceUrl(String publicBaseUrl) {
        return serviceHost == null || serviceHost.isEmpty() ? publicBaseUrl : serviceHost;
    }

    /** Feed search (v3/search/feeds). */
    public static String getFeedSearchBaseUrl() {
        return serviceUrl("https://cloud.feedly.com");
    }

    /** Site icons (icon, allicons.json). */
    public static String getIconServiceBaseUrl() {
        return serviceUrl("https://icons.better-idea.org");
    }

    /** YouTube Data API v3 (youtube/v3/search, videos, channels, playlists, playlistItems). */
    public static String getYoutubeApiBaseUrl() {
        return serviceUrl("https://www.googleapis.com");
    }

    /** YouTube query suggestions (complete/search). */
    public static String getYoutubeSuggestBaseUrl() {
        return serviceUrl("https://suggestqueries.google.com");
    }

    // ---- network ----

    public static boolean isCookieAcceptanceEnabled() {
        return true;
    }

    // ---- content ----

    /** Entry detail font size level, as stored in the preference entry_detail_font_size. */
    public static String getDefaultEntryDetailFontSize() {
        return "2";
    }

    /** Number of entries added to the list when more are loaded. */
    public static int getEntryPageSize() {
        return 50;
    }

    public static boolean isPlaceholderPageEnabled() {
        return false;
    }

    public static boolean isYoutubeSuggestionsEnabled() {
        return true;
    }

    public static String getYoutubeApiKey() {
        return "";
    }

    // ---- sharing ----

    public static boolean isDynamicLinksEnabled() {
        return false;
    }

    public static String getShareText() {
        return "";
    }

    public static String getShareViaText() {
        return "";
    }

    // ---- ads (all off) ----

    public static boolean isAdsEnabled() {
        return false;
    }

    public static boolean isAdmobEnabled() {
        return false;
    }

    public static boolean isBannerAdsEnabled() {
        return false;
    }

    public static boolean isInterstitialAdsEnabled() {
        return false;
    }

    public static boolean isNativeAdsEnabled() {
        return false;
    }

    public static boolean isVideoAdsEnabled() {
        return false;
    }

    public static boolean useFacebookAds() {
        return false;
    }

    public static boolean useFacebookBanner() {
        return false;
    }

    public static boolean useFacebookInterstitial() {
        return false;
    }

    public static String getBannerAdUnitId() {
        return "";
    }

    public static String getInterstitialAdUnitId() {
        return "";
    }

    public static String getNativeAdUnitId() {
        return "";
    }

    public static String getMopubAdUnitId() {
        return "";
    }

    /** Minimum minutes between two interstitials. */
    public static int getInterstitialIntervalMinutes() {
        return 5;
    }
}
