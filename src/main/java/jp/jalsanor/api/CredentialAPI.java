/*
 * Wraps two credential requests: a parameterless POST to the create-user endpoint that obtains a
 * new credential string, and a POST that logs in by sending such a string.
 */
package jp.jalsanor.api;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import jp.jalsanor.misc.Server;

public class CredentialAPI extends API {
	
	/**
	 * 新規にクレデンシャル文字列を取得します
	 */
	public static void getCredentialString(AsyncHttpResponseHandler responseHandler) {
		RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.CREATE_USER), null, responseHandler);
	}

	/**
	 * クレデンシャル文字列を使って、ユーザーを特定し、ログインします
	 */
	public static void loginWithCredentialString(String credentialString, AsyncHttpResponseHandler responseHandler) {
		Map<String, String> params = new HashMap<String, String>();
		// The credential string travels under the form field uuid, the only parameter of the login
		// request.
		params.put("uuid", credentialString);
		RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.CREDENTIAL_LOGIN), params, responseHandler);
	}
}
