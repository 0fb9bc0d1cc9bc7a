/*
 * Fetches the default user's status with a GET to the user-status endpoint.
 */
package jp.jalsanor.api;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import jp.jalsanor.misc.Server;
import jp.jalsanor.model.User;

public class UserStatusAPI extends API {

	public static void get(AsyncHttpResponseHandler responseHandler) {
		// Without an access key params stays null, so the request goes out with no query
		// parameters rather than an empty key.
		RequestParams params = null;
		if(User.getDefaultUser().getAppAccessKey() != null) {
			params = new RequestParams();
			params.add("app_access_key", User.getDefaultUser().getAppAccessKey());
		}
		
		RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_USER_STATUS), params, responseHandler);
	}

}
