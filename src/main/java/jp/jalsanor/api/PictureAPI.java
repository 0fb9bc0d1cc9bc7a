/*
 * Asks the server for the content URLs of one book's pictures. It uses a GET carrying the book's
 * remote ID and the default user's app access key.
 */
package jp.jalsanor.api;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import jp.jalsanor.misc.Server;
import jp.jalsanor.model.Book;
import jp.jalsanor.model.User;

public class PictureAPI extends API {

	/**
	 * 写真のURLを取得します
	 */
	public static void getPicturesInfoForBook(Book book, AsyncHttpResponseHandler asyncHttpResponseHandler) {
		// The short form fills in a priority of 0.
		getPicturesInfoForBook(book, asyncHttpResponseHandler, 0);
	}

	public static void getPicturesInfoForBook(Book book, AsyncHttpResponseHandler asyncHttpResponseHandler, long priority) {
		
		RequestParams parameters = new RequestParams();
		parameters.add("book_id", String.valueOf(book.getRemoteID()));
		// The key is read from the default user each time the method runs, not stored here.
		parameters.add("app_access_key", User.getDefaultUser().getAppAccessKey());
		RESTClient.getDefaultClient().get(
				Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_BOOK_CONTENT_URLS),
				parameters, asyncHttpResponseHandler);
	}

}
