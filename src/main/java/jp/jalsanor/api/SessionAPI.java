/*
 * Logs in by creating a server session from the default user's stored email and password. When no
 * credential is stored, it reports failure at once instead.
 */
package jp.jalsanor.api;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import jp.jalsanor.misc.Server;
import jp.jalsanor.model.User;

public class SessionAPI extends API {

	public static void create(AsyncHttpResponseHandler http_response_handler) {
		
		if(User.getDefaultUser().hasCredential()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("email", User.getDefaultUser().getUserID());
			params.put("password", User.getDefaultUser().getPassword());
			// The remember flag is always sent as 1.
			params.put("remember", "1");
			
			RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.CREATE_SESSION), params, http_response_handler);
		} else {
			// No request is made: onFailure runs immediately on the calling thread with status 0
			// and null headers, body and error. The cast picks the Throwable overload.
			http_response_handler.onFailure(0, null, null, (Throwable) null);
		}
		
	}
	
}
