/*
 * Sends account-management requests for the signed-in user: fetching account details, linking or
 * unlinking a Facebook login, changing the password, ending a paid subscription, deleting the
 * account and switching to another account. Each method builds a string map of form fields and
 * resolves the URL through Server.getAbsoluteURLForEndpoint. It hands both to the shared default
 * RESTClient, which reports the outcome to the caller's AsyncHttpResponseHandler. Only the
 * account-information request is a GET.
 */
package jp.jalsanor.api;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import jp.jalsanor.misc.Server;

public class AccountAPI extends API {
    public static void getAccountInformation(AsyncHttpResponseHandler callback) {
        // Passing a null map sends the request with no parameters; the cast selects the Map
        // overload of get rather than the RequestParams one.
        RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_ACCOUNT_INFORMATION), (Map<String, String>) null, callback);
    }

    public static void disconnectFacebook(AsyncHttpResponseHandler callback) {
        RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.DISCONNECT_FACEBOOK),
                (Map<String, String>) null, callback);
    }

    /**
     * The display name goes in the "username" field, beside the Facebook user ID and access token.
     */
    public static void connectToFacebookWithFacebookUID(String uid, String token, String name, AsyncHttpResponseHandler callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("username", name);
        params.put("token", token);

        RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.CONNECT_TO_FACEBOOK),
                params, callback);
    }

    public static void changePasswordToPassword(String password, AsyncHttpResponseHandler callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("new_password", password);
        RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.CHANGE_PASSWORD), params, callback);
    }

    public static void unsubscribePaidSubscription(AsyncHttpResponseHandler callback) {
        RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.UNSUBSCRIBE_PAID_SUBSCRIPTION), (Map<String, String>) null, callback);
    }

    public static void deleteAccount(AsyncHttpResponseHandler callback) {
        RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.DELETE_ACCOUNT), (Map<String, String>) null, callback);
    }

    /**
     * Unlike connecting, switching sends only the Facebook user ID and token, with no name field.
     */
    public static void switchAccountWithFacebookUID(String uid, String token, AsyncHttpResponseHandler callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("token", token);
        RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.SWITCH_ACCOUNT_WITH_FACEBOOK),
                params, callback);
    }

    /**
     * The userName argument is sent under the "email" key.
     */
    public static void switchAccountWithMailAddress(String userName, String password, AsyncHttpResponseHandler callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", userName);
        params.put("password", password);
        RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.SWITCH_ACCOUNT_WITH_EMAIL),
                params, callback);
    }
}
