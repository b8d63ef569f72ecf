/*
 * Shared networking helpers: one derives an OkHttp client with timeouts and optional cookies, and
 * the other checks whether the device currently has a connected network.
 */
package feed.reader.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import feed.reader.app.AppConfig;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

public class NetworkHelper {

    /**
     * Both timeouts are in seconds. A cookie jar is added only when both the app config and the
     * caller allow cookies. Each call creates a new in-memory CookieManager that accepts all
     * cookies, so clients built by separate calls do not share cookies.
     */
    public static OkHttpClient applyTimeoutsAndCookies(OkHttpClient client, boolean allowCookies, long connectTimeout, long readTimeout) {
        try {
            return (AppConfig.isCookieAcceptanceEnabled() && allowCookies) ?
                    client.newBuilder().connectTimeout(connectTimeout, TimeUnit.SECONDS)
                            .readTimeout(readTimeout, TimeUnit.SECONDS)
                            .cookieJar(new JavaNetCookieJar(new CookieManager(null, CookiePolicy.ACCEPT_ALL))).build() :
                    client.newBuilder().connectTimeout(connectTimeout, TimeUnit.SECONDS)
                            .readTimeout(readTimeout, TimeUnit.SECONDS).build();
        } catch (Exception ignored) {
            // If the config lookup throws, this fallback still returns a client with the timeouts
            // but without cookies.
            return client.newBuilder().connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS).build();
        }
    }

    public static boolean isConnected(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                // The result is false when there is no active network, and also on any exception,
                // which is logged.
                return (ni != null && ni.isConnected());
            }
        } catch (Exception e) {
            Timber.d("isConnected() error= %s", e.getMessage());
        }
        return false;
    }
}
