/*
 * Fetches author data from a single Server endpoint, where a "type" field chooses between a list
 * of authors filtered by initial and the detail of one author.
 */
package jp.jalsanor.api;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import jp.jalsanor.misc.Server;

/**
 * APIs about authors.
 */
public class AuthorAPI extends API {
    public static void getAuthorsWithCapitalLetter(CapitalLetter letter, AsyncHttpResponseHandler callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "list");
        // The enum is sent as its lowercase key, so K goes out as capital=ka.
        params.put("capital", letter.getKey());
        RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_AUTHOR_LIST),
                params, callback);
    }

    public static void getAuthorDetailWithAuthorID(String authorID, AsyncHttpResponseHandler callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "detail");
        // The author ID is passed through unchanged as author_id.
        params.put("author_id", authorID);
        RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_AUTHOR_LIST),
                params, callback);
    }

    /**
     * Initial letters for the author list; each constant except NONE maps to a lowercase key
     * through getKey.
     */
    public static enum CapitalLetter {
        NONE,
        A,
        K,
        S,
        T,
        N,
        H,
        M,
        Y,
        R,
        W;

        /**
         * NONE matches no case and returns the empty string, which is then sent as the capital
         * value.
         */
        public String getKey() {
            String res = "";
            switch (this) {
            case A:
                res = "a";
                break;
            case K:
                res = "ka";
                break;
            case S:
                res = "sa";
                break;
            case T:
                res = "ta";
                break;
            case N:
                res = "na";
                break;
            case H:
                res = "ha";
                break;
            case M:
                res = "ma";
                break;
            case Y:
                res = "ya";
                break;
            case R:
                res = "ra";
                break;
            case W:
                res = "wa";
                break;
            }
            return res;
        }
    }
}
