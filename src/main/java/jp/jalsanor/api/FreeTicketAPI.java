/*
 * Queries how many free tickets remain with a parameterless GET, and spends one with a
 * parameterless POST. The outcome reaches only the given handler.
 */
package jp.jalsanor.api;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Map;

import jp.jalsanor.misc.Server;

public class FreeTicketAPI {


	public static void getRemainingCount(AsyncHttpResponseHandler responseHandler) {
		// Casting null to a map picks the map-taking get overload, so the request has no query
		// parameters.
		RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_FREE_TICKETS_COUNT), (Map<String, String>) null, responseHandler);
	}
	
	public static void consume(AsyncHttpResponseHandler responseHandler) {
		
		RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.CONSUME_FREE_TICKET), null, responseHandler);
	
	}
}
