/*
 * Requests books related to a given book with a GET carrying the fixed type relation and the
 * book's remote ID.
 */
package jp.jalsanor.api;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import jp.jalsanor.misc.Server;
import jp.jalsanor.model.Book;

public class RecommendationAPI extends API {
	
	
	public static void getRecommendationsForBook(Book book, AsyncHttpResponseHandler responseHandler) {
		
		RequestParams params = new RequestParams();
		params.add("type", "relation");
		// The remote ID identifies the book to the server.
		params.add("book_id", String.valueOf(book.getRemoteID()));
		
		RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_RECOMMENDATIONS), params, responseHandler);
		
	}

}
