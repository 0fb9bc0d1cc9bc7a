/*
 * Sends a user inquiry to the contact endpoint as one POST. Its form fields come from whichever
 * arguments are non-null, including device, OS and app version details.
 */
package jp.jalsanor.api;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import jp.jalsanor.misc.Server;

public class ContactAPI extends API {

	public static void postMessage(String message, String title, String name, String email, String device, String os, String appVersion, AsyncHttpResponseHandler responseHandler) {
		Map<String, String> params = new HashMap<String, String>();
		// Null arguments are left out rather than sent empty. The message goes as inquiry and the
		// app version as version, so with only a message and an email the map holds just those two
		// keys.
		if(message != null) {
			params.put("inquiry", message);
		}
		if(title != null) {
			params.put("title", title);
		}
		if(name != null) {
			params.put("name", name);
		}
		if(email != null) {
			params.put("email", email);
		}
		if(device != null) {
			params.put("device", device);
		}
		if(os != null) {
			params.put("os", os);
		}
		if(appVersion != null) {
			params.put("version", appVersion);
		}
		
		RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.CONTACT_ADMIN), params, responseHandler);
	}
}
