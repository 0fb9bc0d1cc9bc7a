package jp.jalsanor.api;

import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;
import java.util.Map;

import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.model.User;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * The app's HTTP clients: the default one for the server's API and one for downloads of page
 * images and audio, each with its own connection pool. Both send the app's user agent and keep
 * the server's session cookie in one shared cookie store that survives restarts. The wrapper's
 * get and post add the basic authentication headers; the raw client does not.
 */
public class RESTClient {
	private static RESTClient sDefaultClient;
	private static RESTClient sDownloadClient;
	private static PersistentCookieStore sCookieStore;
	// async-http 1.4.4 holds a response handler only weakly while its reply waits for the main
	// thread, so the latest handlers are kept here until they have surely been called.
	private static final LinkedList<AsyncHttpResponseHandler> sRecentHandlers = new LinkedList<AsyncHttpResponseHandler>();

	private final AsyncHttpClient mClient = new AsyncHttpClient();

	private RESTClient() {
		mClient.setUserAgent(API.getStandardUserAgent());
		mClient.setCookieStore(getCookieStore());
	}

	public static synchronized RESTClient getDefaultClient() {
		if (sDefaultClient == null) {
			sDefaultClient = new RESTClient();
		}
		return sDefaultClient;
	}

	public static synchronized RESTClient getDownloadClient() {
		if (sDownloadClient == null) {
			sDownloadClient = new RESTClient();
		}
		return sDownloadClient;
	}

	private static synchronized PersistentCookieStore getCookieStore() {
		if (sCookieStore == null) {
			sCookieStore = new PersistentCookieStore(ApplicationSingleton.getInstance().getApplicationContext());
		}
		return sCookieStore;
	}

	public AsyncHttpClient getRawClient() {
		return mClient;
	}

	public Header[] getBasicAuthenticationHeaders() {
		User user = User.getDefaultUser();
		String credentials = user.getUserName() + ":" + user.getPassword();
		return new Header[] { new BasicHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP)) };
	}

	/**
	 * The parameters (null for none) go into the query string.
	 */
	public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		mClient.get(null, url, getBasicAuthenticationHeaders(), params, keep(responseHandler));
	}

	public void get(String url, Map<String, String> params, AsyncHttpResponseHandler responseHandler) {
		get(url, toRequestParams(params), responseHandler);
	}

	/**
	 * The parameters (null for none) are sent as a form-encoded body. This is the only 3-argument
	 * post: callers pass a bare null as params.
	 */
	public void post(String url, Map<String, String> params, AsyncHttpResponseHandler responseHandler) {
		mClient.post(null, url, getBasicAuthenticationHeaders(), toRequestParams(params), null, keep(responseHandler));
	}

	/**
	 * Called on logout by API.deleteCookies, after the webkit cookies were removed: the shared
	 * store is emptied, so no later request carries the old session.
	 */
	public void reloadCookie() {
		getCookieStore().clear();
	}

	private static synchronized AsyncHttpResponseHandler keep(AsyncHttpResponseHandler responseHandler) {
		sRecentHandlers.add(responseHandler);
		if (sRecentHandlers.size() > 64) {
			sRecentHandlers.removeFirst();
		}
		return responseHandler;
	}

	private static RequestParams toRequestParams(Map<String, String> params) {
		return params == null ? null : new RequestParams(params);
	}
}
