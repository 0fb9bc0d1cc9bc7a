/*
 * Requests the audio file list for one book by appending the book's remote ID directly to the
 * endpoint URL, passing the default user's app access key as a query parameter.
 */
package jp.jalsanor.api;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import jp.jalsanor.misc.Server;
import jp.jalsanor.model.Book;
import jp.jalsanor.model.User;

public class AudioAPI {
    public static void getAudioFilesInfoForBook(Book book, AsyncHttpResponseHandler callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_access_key", User.getDefaultUser().getAppAccessKey());

        RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_AUDIO_FILES_LIST).
            concat(String.valueOf(book.getRemoteID())), params, callback);
    }
}
