/*
 * Uploads reading history to the server. It sends either a batch of entries as a JSON array in the
 * request body, or one entry posted as a book ID form field. Both append the default user's app
 * access key to the URL as a query parameter.
 */
package jp.jalsanor.api;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.Server;
import jp.jalsanor.model.ReadHistoryEntry;
import jp.jalsanor.model.User;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;

public class ReadHistoryAPI extends API {

	public static void addHistoryEntries(List<ReadHistoryEntry> readHistoryEntryList, AsyncHttpResponseHandler http_response_handler) {

		
		// Each entry becomes one object in the array, so three entries give a body of three JSON
		// objects.
		JSONArray readHistoryDicts = ReadHistoryEntry.getDictionaryRepresentationsForEntries(readHistoryEntryList);
		
		String jsonString = readHistoryDicts.toString();
		
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonString);
		} catch (UnsupportedEncodingException e) {
		}
		
		// The batch call goes through the raw client instead of the wrapper's post. It therefore
		// fetches the basic authentication headers itself and sends them with a JSON content type.
		Header[] headers = RESTClient.getDefaultClient().getBasicAuthenticationHeaders();
		
		// The key is appended after a question mark, so key abc gives the endpoint URL followed by
		// ?app_access_key=abc.
		RESTClient.getDefaultClient().getRawClient().post(ApplicationSingleton.getInstance().getApplicationContext()
				, Server.getAbsoluteURLForEndpoint(Server.Endpoint.UPDATE_READING_HISTORIES).concat(String.format("?app_access_key=%s", User.getDefaultUser().getAppAccessKey())), headers, entity, "application/json", http_response_handler);
	}

	public static void addHistoryEntry(ReadHistoryEntry entry, AsyncHttpResponseHandler responseHandler) {
		Map<String, String> params = new HashMap<String, String>();
		// Only the entry's book ID is sent; nothing else the entry holds is included.
		params.put("book_id", String.valueOf(entry.getBookID()));
		
		RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.CREATE_READING_HISTORY).concat(String.format("?app_access_key=%s", User.getDefaultUser().getAppAccessKey())), params, responseHandler);
	}
}
