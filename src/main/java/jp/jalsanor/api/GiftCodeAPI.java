/*
 * Registers a gift code, uses an already registered code, and lists the registered codes, each as
 * one request to its own endpoint through the default REST client. Both calls that take a code
 * send it under the same form field, giftcd.
 */
package jp.jalsanor.api;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import jp.jalsanor.misc.Server;

public class GiftCodeAPI extends API {

	/**
	 * プレゼントコードを登録します。
	 */
	public static void registerNewGiftCode(String giftCode, AsyncHttpResponseHandler responseHandler) {
		Map<String, String> params = new HashMap<String,String>();
		params.put("giftcd", giftCode);
		
		RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.REGISTER_GIFT_CODE), params, responseHandler);
	}

	/**
	 * 登録されているプレゼントコードを使用します。
	 */
	public static void useRegisteredGiftCode(String giftCode, AsyncHttpResponseHandler responseHandler) {
		Map<String, String> params = new HashMap<String,String>();
		// The field name matches registration, so only the endpoint tells using a code apart from
		// registering it.
		params.put("giftcd", giftCode);
		
		RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.USE_REGISTERED_GIFT_CODE), params, responseHandler);
	}

	/**
	 * 登録されているプレゼントコードの一覧を取得します。
	 */
	public static void getRegisteredGiftCodes(AsyncHttpResponseHandler responseHandler) {
		// The list request carries no parameters, and the cast on null selects the map-taking get
		// overload.
		RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_REGISTERED_GIFT_CODES), (Map<String,String>)null, responseHandler);
	}
}
