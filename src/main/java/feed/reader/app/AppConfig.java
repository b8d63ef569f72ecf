package feed.reader.app;

/**
 * The app's settings that are not user preferences, with plain defaults. Remote services are off.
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
        // Read by serviceUrl on every call, so base URLs built after this use the new host.
        // Strings already returned keep the old one.
        serviceHost = host;
    }

    /** The base URL of a service: its public one, or the host set by setServiceHost. */
    public static String serviceUrl(String publicBaseUrl) {
        return serviceHost == null || serviceHost.isEmpty() ? publicBaseUrl : serviceHost;
    }

    /** Feed search (v3/search/feeds). */
    public static String getFeedSearchBaseUrl() {
        // All four getters go through serviceUrl, so one set host stands in for every service at
        // once. They cannot be pointed at different hosts.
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

    /** Number of entries added to the list when more are loaded. */
    public static int getEntryPageSize() {
        // This is also the step by which the list grows: 50, 100, 150 and so on.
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

    /** What "Share app" sends: the app's store page. */
    public static String getShareText() {
        return "https://play.google.com/store/apps/details?id=org.fenmero.kenya";
    }

    public static String getShareViaText() {
        return "";
    }

    // ---- ads: AdMob banners and interstitials, MoPub native ads; video and Facebook ads off ----

    public static boolean isAdsEnabled() {
        return true;
    }

    public static boolean isAdmobEnabled() {
        return true;
    }

    public static boolean isBannerAdsEnabled() {
        return true;
    }

    public static boolean isInterstitialAdsEnabled() {
        return true;
    }

    public static boolean isNativeAdsEnabled() {
        return true;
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
