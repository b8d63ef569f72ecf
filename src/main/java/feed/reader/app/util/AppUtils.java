package feed.reader.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Locale;

import feed.reader.app.AppConfig;
import feed.reader.app.MyApplication;
import feed.reader.app.common.Theme;
import feed.reader.app.ui.ExploreActivity;
import feed.reader.app.ui.SettingsActivity;
import feed.reader.app.ui.YoutubePlayerActivity;
import feed.reader.app.ui.YoutubeSearchActivity;
import feed.reader.app.ui.fragments.ShareDialog;
import org.fenmero.kenya.R;

import timber.log.Timber;

/**
 * Static helpers used across the app.
 */
public class AppUtils {

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** True on a large (tablet) screen. */
    public static boolean isTablet(Activity activity) {
        // Sizes are ordered constants (small < normal < large < xlarge), so both large and xlarge
        // screens count as tablets.
        return (activity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The device's country as an upper-case ISO code ("US"), the ids of default_feeds.json. */
    public static String getCountryCode() {
        // Locale.ROOT keeps upper-casing free of language rules such as the Turkish dotted i. A
        // locale without a country gives "".
        return Locale.getDefault().getCountry().toUpperCase(Locale.ROOT);
    }

    /** True when url is one of the listed urls (ignoring case and a trailing slash). */
    public static boolean isUrlListed(String url, String[] urls) {
        if (TextUtils.isEmpty(url) || urls == null) return false;
        String u = url.trim().replaceAll("/+$", "");
        for (String listed : urls) {
            if (listed != null && listed.trim().replaceAll("/+$", "").equalsIgnoreCase(u)) return true;
        }
        return false;
    }

    /** The charset named in the Content-Type header of a response, or "" when it names none. */
    public static String detectCharset(Headers headers) {
        // Each step may yield null: no header, a type MediaType can't parse, or no charset
        // parameter. Any of them ends in "".
        String contentType = headers != null ? headers.get("Content-Type") : null;
        MediaType mediaType = contentType != null ? MediaType.parse(contentType) : null;
        Charset charset = mediaType != null ? mediaType.charset() : null;
        return charset != null ? charset.name() : "";
    }

    // ---- share dialogs, adapters and views ----

    /** dp to whole pixels on this device. */
    public static int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel: 3 dp at density 1.5 is 4.5, giving 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** True from Android 4.2 (API 17) on. */
    public static boolean hasJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /** True when the stored app theme (theme_app) is the dark one. */
    public static boolean isDarkTheme(Context context) {
        return Theme.DARK.name().equals(AppPreferences.getAppTheme(context));
    }

    /** The placeholder/error drawable (a theme-matching colour) for list thumbnails. */
    public static int getPlaceholderColor(Activity activity) {
        return isDarkTheme(activity) ? R.color.grey_800 : R.color.grey_400;
    }

    public static void copyToClipboard(Activity activity, String text) {
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The text doubles as the clip's label.
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }

    public static void showToast(Context context, String message, boolean longDuration) {
        Toast.makeText(context, message,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * The bundle the share dialogs read: subject, body (text or link), image URL, and the deep-link
     * value and scheme that buildShareLink turns into a link.
     */
    public static Bundle buildShareBundle(String subject, String body, String image, String link, String scheme) {
        Bundle bundle = new Bundle();
        bundle.putString("shareSubject", subject);
        bundle.putString("shareBody", body);
        bundle.putString("shareImage", image);
        bundle.putString("shareLink", link);
        bundle.putString("shareScheme", scheme);
        return bundle;
    }

    /** The long link of a share bundle: "scheme://link", or the body when there is no link. */
    public static Uri buildShareLink(Bundle bundle) {
        // Missing keys read as "", never null.
        String link = bundle.getString("shareLink", "");
        String scheme = bundle.getString("shareScheme", "");
        if (TextUtils.isEmpty(link)) {
            // Without a link the body is parsed as it is; plain text gives a Uri with no scheme.
            return Uri.parse(bundle.getString("shareBody", ""));
        }
        return Uri.parse(TextUtils.isEmpty(scheme) ? link : scheme + "://" + link);
    }

    /** Shortens a link with the URL-shortener service; its JSON reply ("id" = short link), or null. */
    public static JSONObject shortenLink(String longUrl) {
        // This is a blocking network call, so run it off the main thread. Any failure, a non-2xx
        // reply or a non-JSON body gives null.
        try {
            JSONObject request = new JSONObject().put("longUrl", longUrl);
            Request post = new Request.Builder()
                    .url(AppConfig.serviceUrl("https://www.googleapis.com") + "/urlshortener/v1/url")
                    .post(RequestBody.create(MediaType.parse("application/json"), request.toString()))
                    .build();
            // try-with-resources closes the response on every path, the early null return
            // included.
            try (Response response = MyApplication.getInstance().getHttpClient().newCall(post).execute()) {
                if (!response.isSuccessful() || response.body() == null) return null;
                return new JSONObject(response.body().string());
            }
        } catch (Exception e) {
            Timber.d("shortenLink() error= %s", e.getMessage());
            return null;
        }
    }

    private static Intent buildSendIntent(Bundle bundle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Missing keys give empty subject or text rather than null extras.
        intent.putExtra(Intent.EXTRA_SUBJECT, bundle.getString("shareSubject", ""));
        intent.putExtra(Intent.EXTRA_TEXT, bundle.getString("shareBody", ""));
        return intent;
    }

    /** Shares subject and body through the system chooser. */
    public static void shareViaSystem(Activity activity, Bundle bundle) {
        activity.startActivity(Intent.createChooser(buildSendIntent(bundle),
                activity.getString(R.string.share)));
    }

    /** Shares subject and body with one app; when it is not installed, through the system chooser. */
    public static void shareToApp(Activity activity, Bundle bundle, String packageName) {
        Intent intent = buildSendIntent(bundle).setPackage(packageName);
        // resolveActivity is null when the package is absent or takes no text/plain send. Falling
        // back to the chooser keeps startActivity from throwing.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            shareViaSystem(activity, bundle);
        }
    }

    /** The Facebook app takes a link only: the body is shared as the text, through shareToApp. */
    public static void shareToFacebook(Activity activity, Bundle bundle, String packageName) {
        shareToApp(activity, bundle, packageName);
    }

    // ---- YouTube (Data API v3 URLs, suggestions, playing a video) ----

    /** Results per page of the YouTube lists (search, a channel's videos, a playlist's items). */
    private static final int YOUTUBE_PAGE_SIZE = 10;

    /** A YouTube Data API v3 URL: AppConfig's base, youtube/v3/resource, the parameters and the key. */
    private static String buildYoutubeApiUrl(String resource, String... params) {
        Uri.Builder builder = Uri.parse(AppConfig.getYoutubeApiBaseUrl())
                .buildUpon().appendPath("youtube").appendPath("v3").appendPath(resource);
        // params are name/value pairs. A trailing name without a value is ignored, and a null
        // value drops its pair; that is how pageToken is left out for the first page.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) builder.appendQueryParameter(params[i], params[i + 1]);
        }
        // The key is always appended last, after the caller's parameters.
        builder.appendQueryParameter("key", AppConfig.getYoutubeApiKey());
        return builder.build().toString();
    }

    /** Video search for query; the page of pageToken when hasToken. */
    public static String buildSearchUrl(String query, String pageToken, boolean hasToken) {
        // With hasToken false a null pageToken is passed, so the first page is asked for.
        return buildYoutubeApiUrl("search", "part", "id", "type", "video", "q", query,
                "maxResults", String.valueOf(YOUTUBE_PAGE_SIZE), "pageToken", hasToken ? pageToken : null);
    }

    /** Channel (channelSearch) or playlist search for query; the page of pageToken when hasToken. */
    public static String buildSearchUrl(String query, String pageToken, boolean hasToken, boolean channelSearch) {
        return buildYoutubeApiUrl("search", "part", "id", "type", channelSearch ? "channel" : "playlist",
                "q", query, "maxResults", String.valueOf(YOUTUBE_PAGE_SIZE), "pageToken", hasToken ? pageToken : null);
    }

    /** A channel's videos, newest first; the page of pageToken when hasToken. */
    public static String buildChannelVideosUrl(String channelId, String pageToken, boolean hasToken) {
        // order=date gives the newest videos first.
        return buildYoutubeApiUrl("search", "part", "id", "type", "video", "channelId", channelId, "order", "date",
                "maxResults", String.valueOf(YOUTUBE_PAGE_SIZE), "pageToken", hasToken ? pageToken : null);
    }

    /** A playlist's items (contentDetails.videoId); the page of pageToken when hasToken. */
    public static String buildPlaylistItemsUrl(String playlistId, String pageToken, boolean hasToken) {
        return buildYoutubeApiUrl("playlistItems", "part", "contentDetails", "playlistId", playlistId,
                "maxResults", String.valueOf(YOUTUBE_PAGE_SIZE), "pageToken", hasToken ? pageToken : null);
    }

    /** Details (snippet, duration, view count) of the videos with the comma-joined ids. */
    public static String buildVideoDetailsUrl(String videoIds) {
        return buildYoutubeApiUrl("videos", "part", "snippet,contentDetails,statistics", "id", videoIds);
    }

    /** The channels with the comma-joined ids: snippet, and their counts when withStatistics. */
    public static String buildChannelDetailsUrl(String channelIds, boolean withStatistics) {
        return buildYoutubeApiUrl("channels", "part", withStatistics ? "snippet,statistics" : "snippet",
                "id", channelIds, "maxResults", "50");
    }

    /** The playlists with the comma-joined ids: snippet, and their item counts when withDetails. */
    public static String buildPlaylistDetailsUrl(String playlistIds, boolean withDetails) {
        return buildYoutubeApiUrl("playlists", "part", withDetails ? "snippet,contentDetails" : "snippet",
                "id", playlistIds, "maxResults", "50");
    }

    /** The suggest service's URL for query suggestions (its XML reply) as the user types. */
    public static String buildSuggestionsUrl(String query) {
        return Uri.parse(AppConfig.getYoutubeSuggestBaseUrl()).buildUpon()
                .appendPath("complete").appendPath("search")
                .appendQueryParameter("ds", "yt").appendQueryParameter("client", "toolbar")
                .appendQueryParameter("q", query).build().toString();
    }

    /** A video's thumbnail: the snippet's largest, else YouTube's image URL for the id. */
    public static String getThumbnailUrl(JSONObject snippet, String videoId) {
        JSONObject thumbnails = snippet == null ? null : snippet.optJSONObject("thumbnails");
        if (thumbnails != null) {
            // Largest size first; the first one with a non-empty url wins.
            for (String size : new String[]{"maxres", "standard", "high", "medium", "default"}) {
                JSONObject thumbnail = thumbnails.optJSONObject(size);
                if (thumbnail != null && !TextUtils.isEmpty(thumbnail.optString("url"))) {
                    return thumbnail.optString("url");
                }
            }
        }
        // Reached when there is no snippet, no thumbnails, or no size with a url.
        return "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
    }

    /** A count given as a number string in format's pattern ("1234567" as "1,234,567"). */
    public static String formatCount(DecimalFormat format, String count) {
        // count must hold only digits (surrounding spaces allowed). Null, a blank, other text or a
        // value beyond Long.MAX_VALUE throws.
        return format.format(Long.parseLong(count.trim()));
    }

    /** The web page of a YouTube channel. */
    public static String getChannelUrl(String channelId) {
        return "https://www.youtube.com/channel/" + channelId;
    }

    /** The web page of a YouTube playlist. */
    public static String getPlaylistUrl(String playlistId) {
        return "https://www.youtube.com/playlist?list=" + playlistId;
    }

    /**
     * Plays a video as the player option (youtube_player_options) says: 0 in YoutubePlayerActivity,
     * otherwise in the YouTube app (vnd.youtube:) when one is there, else its watch page.
     */
    public static void openVideo(Activity activity, String videoId, int playerOption) {
        // Option 0 is the in-app player; any other value opens the video outside the app.
        if (playerOption == 0) {
            Intent intent = new Intent(activity, YoutubePlayerActivity.class);
            intent.putExtra("video_id", videoId);
            activity.startActivity(intent);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("vnd.youtube:" + videoId));
        // No app handles vnd.youtube: links here, so the watch page goes to whatever handles https
        // links.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/watch?v=" + videoId));
        }
        // With no handler for either Uri, a short toast shows instead of a crash.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(activity, e.getMessage(), false);
        }
    }

    /** Sends intent to the app packageName when that app is installed; otherwise leaves it open. */
    public static void openWithPackage(Activity activity, Intent intent, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the app is absent. The intent then
            // keeps no package, so any matching app can take it. Nothing is started here.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            intent.setPackage(packageName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    /** Hides the status and navigation bars (immersive), as the full-screen player wants. */
    public static void applyWindowFlags(Activity activity) {
        // The LAYOUT flags keep the content laid out full-screen so it doesn't jump when the bars
        // hide. With IMMERSIVE_STICKY a swipe shows the bars briefly, and they hide again on their
        // own.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Applies the hardware_acceleration preference to the activity's window. */
    public static void refreshScreenSettings(Activity activity) {
        // Only ever sets the flag; with the preference off, the window is left as it was.
        if (AppPreferences.isHardwareAccelerated(activity)) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    /** Nothing app-wide to refresh: the player keeps no status besides its window flags. */
    public static void refreshStatus() {
    }

    /** Shows (fullscreen false) or hides the status bar; called before the content view is set. */
    public static void setFullscreen(Activity activity, boolean fullscreen) {
        if (fullscreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** The closing animation of a screen left with back. */
    public static void finishTransition(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Lets the search item's SearchView take the whole toolbar width when expanded. */
    public static void setupSearchMenuItem(Activity activity, MenuItem item) {
        View view = item.getActionView();
        if (view instanceof SearchView) {
            ((SearchView) view).setMaxWidth(Integer.MAX_VALUE);
        }
    }

    // ---- main screen (MainActivity, drawer, entry and video lists) ----

    /** Sets the activity theme stored in theme_app, before super.onCreate; isMainScreen is kept for the callers. */
    public static void applyTheme(Context context, boolean isMainScreen) {
        Theme theme;
        try {
            // valueOf throws on null or an unknown name, and both cases fall back to LIGHT.
            theme = Theme.valueOf(AppPreferences.getAppTheme(context));
        } catch (Exception e) {
            theme = Theme.LIGHT;
        }
        // Every theme but DARK gets the light style.
        context.setTheme(theme == Theme.DARK
                ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
    }

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Swipe-refresh colours: the theme's colour (scheme true) or the spinner background (false). */
    public static int getThemeColorRes(Activity activity, boolean scheme) {
        boolean dark = isDarkTheme(activity);
        if (scheme) {
            return dark ? Theme.DARK.getColorRes() : Theme.LIGHT.getColorRes();
        }
        return dark ? android.R.color.background_dark : android.R.color.white;
    }

    /** Tints a toolbar menu item's icon with the toolbar's text colour. */
    public static void tintMenuItem(Activity activity, MenuItem item) {
        if (item == null || item.getIcon() == null) return;
        // mutate() keeps the tint on this item's drawable and off others loaded from the same
        // resource. The tint is always white, whatever the theme.
        Drawable icon = DrawableCompat.wrap(item.getIcon().mutate());
        DrawableCompat.setTint(icon, Color.WHITE);
        item.setIcon(icon);
    }

    public static void showTooltip(Context context, String text, boolean longDuration) {
        showToast(context, text, longDuration);
    }

    public static void showYoutubeInfo(Context context) {
        showTooltip(context, context.getString(R.string.nav_drawer_youtube), false);
    }

    /** Opens a web page in the browser. */
    public static void openUrlInBrowser(Context context, String url) {
        // An empty url does nothing. NEW_TASK lets a non-activity context start the browser, and
        // with no browser nothing happens.
        if (TextUtils.isEmpty(url)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }


    /** YouTube search screen. */
    public static void openSearch(Activity activity) {
        activity.startActivity(new Intent(activity, YoutubeSearchActivity.class));
    }

    /** The explore ("add") screen, for result 2500; youtube opens it on its YouTube tabs. */
    public static void openSubscribe(Activity activity, boolean youtube) {
        // The result comes back to this activity's onActivityResult with request code 2500.
        activity.startActivityForResult(new Intent(activity, ExploreActivity.class)
                .putExtra("YOUTUBE_VIDEO_LIST", youtube), 2500);
    }

    public static void openSettings(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    /** A site's favicon from the favicon service. */
    public static String getFaviconUrl(String siteUrl) {
        // A url without a scheme ("example.com") parses with no host, so the raw url is sent as
        // domain. A null url sends an empty domain.
        String host = siteUrl == null ? "" : Uri.parse(siteUrl).getHost();
        return Uri.parse(AppConfig.serviceUrl("https://www.google.com")).buildUpon()
                .appendPath("s2").appendPath("favicons").appendQueryParameter("domain", host == null ? siteUrl : host)
                .build().toString();
    }

    /** MD5 (32 lower-case hex digits) of the bitmap's pixels as PNG. */
    public static String getBitmapHash(Bitmap bitmap) throws NoSuchAlgorithmException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 is ignored, and equal pixels give equal bytes and an
        // equal hash.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] digest = MessageDigest.getInstance("MD5").digest(out.toByteArray());
        StringBuilder hex = new StringBuilder();
        // %02x prints each byte, negative ones too, as two digits (-1 as "ff"), so 16 bytes give
        // 32 characters.
        for (byte b : digest) hex.append(String.format(Locale.US, "%02x", b));
        return hex.toString();
    }

    /** Feed search service (results[] with feedId, title, website, visualUrl/iconUrl/logo). */
    public static String getFeedSearchUrl(String query, int count) {
        return Uri.parse(AppConfig.getFeedSearchBaseUrl()).buildUpon()
                .appendPath("v3").appendPath("search").appendPath("feeds")
                .appendQueryParameter("query", query).appendQueryParameter("count", String.valueOf(count))
                .build().toString();
    }

    /** Icon service lookup for a site (icons[] with url). */
    public static String getIconLookupUrl(String siteUrl) {
        return Uri.parse(AppConfig.getIconServiceBaseUrl()).buildUpon()
                .appendPath("allicons.json").appendQueryParameter("url", siteUrl)
                .build().toString();
    }

    /** Synchronous GET of a JSON object with the app's client; null on any failure. */
    public static JSONObject getJsonObject(String url, long connectTimeoutSec, long readTimeoutSec) {
        try {
            // This call is blocking, so make it off the main thread. Every failure, non-2xx reply
            // or non-JSON body gives null.
            OkHttpClient client = NetworkHelper.applyTimeoutsAndCookies(
                    MyApplication.getInstance().getHttpClient(), false, connectTimeoutSec, readTimeoutSec);
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) return null;
                return new JSONObject(response.body().string());
            }
        } catch (Exception e) {
            return null;
        }
    }

    // ---- explore (feed search, suggestions, OPML import and export) ----

    /** Request codes of the storage permissions; ExploreActivity resumes the OPML export (400) or import (401). */
    public static final int REQUEST_WRITE_STORAGE = 400;
    public static final int REQUEST_READ_STORAGE = 401;

    /** The parsed JSON object of assets/fileName, or null when it is missing or not JSON. */
    public static JSONObject loadJsonAsset(Context context, String fileName) {
        // try-with-resources closes the asset stream, and the text is read as UTF-8.
        try (InputStream in = context.getAssets().open(fileName)) {
            return new JSONObject(IOUtils.toString(in, "UTF-8"));
        } catch (Exception e) {
            Timber.w("loadJsonAsset() error= %s", e.getMessage());
            return null;
        }
    }

    /** A site's icon from the icon service. */
    public static String getIconUrl(String siteUrl) {
        return Uri.parse(AppConfig.getIconServiceBaseUrl()).buildUpon()
                .appendPath("icon").appendQueryParameter("url", siteUrl).appendQueryParameter("size", "64")
                .build().toString();
    }

    /** True for a well-formed web address (with or without http:// or https://). */
    public static boolean isValidUrl(String url) {
        // Surrounding spaces are ignored, and a bare host such as "example.com" also passes.
        return !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url.trim()).matches();
    }

    /** OPML import and export use the storage access framework (documents), there from API 19. */
    public static boolean isImportExportEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** Storage permissions are only asked up to API 28; documents need none from API 29 on. */
    private static boolean hasPermission(Activity activity, String permission) {
        // From API 29 on, this reports granted without asking the system.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWritePermission(Activity activity) {
        return hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestWritePermission(Activity activity) {
        // The answer arrives in the activity's onRequestPermissionsResult with code 400.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
    }

    public static boolean hasReadPermission(Activity activity) {
        return hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static void requestReadPermission(Activity activity) {
        // The answer arrives in the activity's onRequestPermissionsResult with code 401.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
    }

    /** Hides the soft keyboard shown for view. */
    public static void hideKeyboard(View view, Activity activity) {
        if (view == null || activity == null) return;
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** The device's language code ("en"), as the ids of assets/locales.json. */
    public static String getLocaleCode() {
        // Only the language, never the region, so "pt_BR" ids match through the prefix rule of
        // isLocaleMatch.
        return Locale.getDefault().getLanguage();
    }

    /** True when a locales.json id ("en", "pt_BR") is the device's language, or its language and region. */
    public static boolean isLocaleMatch(String deviceCode, String localeId) {
        if (TextUtils.isEmpty(deviceCode) || TextUtils.isEmpty(localeId)) return false;
        // '-' and '_' are made equal and case is ignored. Device "pt" matches "pt_BR", and "pt-BR"
        // matches "pt_br". The required "_" keeps "pt" from matching "ptx".
        String id = localeId.replace('-', '_');
        String device = deviceCode.replace('-', '_');
        return id.equalsIgnoreCase(device) || id.toLowerCase(Locale.ROOT).startsWith(device.toLowerCase(Locale.ROOT) + "_")
                || device.toLowerCase(Locale.ROOT).startsWith(id.toLowerCase(Locale.ROOT) + "_");
    }

    // ---- settings (SettingsActivity) ----

    /** MyApplication counts every started activity (this one too) through its lifecycle callbacks; nothing more to record. */
    public static void activityResumed() {
    }

    /** See activityResumed. */
    public static void activityPaused() {
    }

    /** Applies the screen settings (hardware_acceleration) when a settings screen comes back to the front. */
    public static void refreshOnResume(Context context) {
        // A non-activity context has no window, so nothing is applied.
        if (context instanceof Activity) {
            refreshScreenSettings((Activity) context);
        }
    }

    /** Shows the share dialog (ShareDialog) with a bundle made by buildShareBundle. */
    public static void showShareDialog(Activity activity, FragmentManager fragmentManager, Bundle bundle) {
        // The tag "shareDialog" names the fragment in fragmentManager.
        ShareDialog.newInstance(bundle).show(fragmentManager, "shareDialog");
    }
}
