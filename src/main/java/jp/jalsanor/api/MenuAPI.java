/*
 * Fetches the full menu list and the dashboard menu list, each as a parameterless GET whose
 * response goes straight to the caller's handler.
 */
package jp.jalsanor.api;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import jp.jalsanor.misc.Server;

public class MenuAPI extends API {

	public static void get(AsyncHttpResponseHandler responseHandler) {
		// The cast on null picks the RequestParams overload of get.
		RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_MENU_LIST), (RequestParams)null, responseHandler);
	}

	public static void getDashboard(AsyncHttpResponseHandler responseHandler) {
		RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_DASHBOARD_MENU_LIST), (RequestParams)null, responseHandler);
	}
}
