/*
 * Sends subscription payment data to the server. It sends either card details for a direct card
 * payment or the fields of a Google Play purchase to report it. Every value becomes a string form
 * field before the POST.
 */
package jp.jalsanor.api;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import jp.jalsanor.misc.Server;

public class PaymentAPI extends API {

	
	/**
	 * 有料会員登録のための支払いを行います。（クレジットカード)
	 */
	public static void makeSubscriptionPaymentWithCreditCard(String cardNumber,
			int expirationMonth, int expirationYear, int secureNumber,
			AsyncHttpResponseHandler responseHandler) {
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("cc_num", cardNumber);
		// %02d only pads to at least two digits: month 3 becomes 03, year 7 becomes 07, and year
		// 2027 stays 2027.
		params.put("cc_expires_month", String.format("%02d", expirationMonth));
		params.put("cc_expires_year", String.format("%02d", expirationYear));
		// The security number goes as its plain decimal value, so 123 becomes "123".
		params.put("cc_sec_num", String.valueOf(secureNumber));
	
		RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.MAKE_SUBSCRIPTION_PAYMENT_WITH_CREDIT_CARD), params, responseHandler);
	}
	
	/**
	 * Googleの有料会員登録のための支払いの結果を通知します。
	 */
	public static void notifyGooglePlaySubscription(String orderId, String productId,
			long purchaseTime, int purchaseState, String developerPayload,
			String purchaseToken, AsyncHttpResponseHandler asyncHttpResponseHandler) {
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("order_id", orderId);
		params.put("product_id", productId);
		// Purchase time and state are sent as decimal text; a state of 0 becomes "0".
		params.put("purchase_time", String.valueOf(purchaseTime));
		params.put("purchase_state", String.valueOf(purchaseState));
		// String.valueOf turns a null payload into the text "null" instead of leaving the field
		// out.
		params.put("developer_payload", String.valueOf(developerPayload));
		params.put("purchase_token", purchaseToken);
		
		RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.NOTIFY_GOOGLE_PLAY_SUBSCRIPTION), params, asyncHttpResponseHandler);
		
	}

}
