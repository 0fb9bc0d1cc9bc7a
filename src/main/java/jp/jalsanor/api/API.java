package jp.jalsanor.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.TabletDetector;

import org.apache.http.cookie.Cookie;

/**
 * APIs to communicate with server.
 */
public class API {
    /**
     * Built on first use by getStandardUserAgent and then kept for the life of the process.
     * Nothing guards it, so two first callers may both build it, with the same text.
     */
    protected static String sUserAgent = null;

    public static void saveCookies(List<Cookie> cookies) {
    }

    public static void deleteCookies() {
        // The shared cookie store is emptied first and the REST clients reload only after that.
        // Reversing the order would let them reload the old cookies.
        CookieManager.getInstance().removeAllCookie();
        RESTClient.getDefaultClient().reloadCookie();
        RESTClient.getDownloadClient().reloadCookie();
    }

    /**
     * Tests whether it is url to access viewer or not.
     *
     * @param s a url
     * @return true if s can access viewer, otherwise false
     */
    public static boolean isViewerURL(String s) {
        // This is a plain substring test, so the path matches anywhere in s, even inside a query
        // string. A null s throws.
        return s.contains("/viewer/startup");
    }

    /**
     * Extracts the query parameters from a viewer URL.
     *
     * @param viewerURL URL to Viewer
     * @return map of query parameter names to values
     */
    public static Map<String, Object> extractInfoFromViewerURL(String viewerURL) {
        // Each name keeps only its first value, so "a=1&a=2" gives a -> "1". The values are always
        // Strings despite the Object type. Opaque URIs such as "mailto:x" make
        // getQueryParameterNames throw.
        Map<String, Object> res = new HashMap<String, Object>();
        Uri uri = Uri.parse(viewerURL);
        Set<String> queryParamNames = uri.getQueryParameterNames();
        for (String key: queryParamNames) {
            res.put(key, uri.getQueryParameter(key));
        }

        return res;
    }

    public static void getImageAtURL(String urlString, AsyncHttpResponseHandler callback) {
        RESTClient.getDownloadClient().get(urlString, (RequestParams) null, callback);
    }

    /**
     * Audio files use the same download client and the same GET with no parameters as images.
     */
    public static void getAudioFileAtURL(String urlString, AsyncHttpResponseHandler callback) {
        getImageAtURL(urlString, callback);
    }

    /**
     * Returns standard user agent including application version.
     *
     * @return standard user agent
     */
    public static String getStandardUserAgent() {
        if (sUserAgent == null) {
            // The result looks like "pibo/1.2.0 (Android, Tablet)". The form factor is fixed at
            // the first call.
            sUserAgent = String.format("pibo/%s (Android, %s)", getAppVersion(),
                    TabletDetector.isTablet(ApplicationSingleton.getInstance().getApplicationContext()) ? "Tablet" : "Mobile");
        }
        return sUserAgent;
    }

    public static String getAppVersion() {
        Context context = ApplicationSingleton.getInstance().getApplicationContext();
        // If the package lookup fails this stays empty, so the user agent becomes "pibo/ (Android,
        // Mobile)".
        String versionName = "";

        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
