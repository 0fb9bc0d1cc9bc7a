/*
 * Sends sign-in, sign-up, account activation and password-reset requests as POSTs through the
 * shared default RESTClient, each to its own Server endpoint. Two generations of login exist side
 * by side. The v2_ methods send exactly the same fields as their plain counterparts and differ
 * only in the endpoint they target, so a caller picks the protocol by picking the method.
 */
package jp.jalsanor.api;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import jp.jalsanor.misc.Server;

/**
 * This provides access to authentication.
 */
public class AuthenticationAPI extends API {
    /**
     * The userName argument travels under the "email" key, so callers pass the mail address here.
     */
    public static void v2_loginWithUserName(String userName, String password, AsyncHttpResponseHandler callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", userName);
        params.put("password", password);

        RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.PASSWORD_LOGIN_V2), params, callback);
    }

    /**
     * A Facebook login is identified by the Facebook user ID and access token; the display name
     * rides along under "username".
     */
    public static void v2_loginWithFacebookUID(String uid, String token, String name, AsyncHttpResponseHandler callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("username", name);
        params.put("token", token);

        RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.FACEBOOK_LOGIN_V2), params, callback);
    }

    /**
     * Older login endpoint; its field names match v2_loginWithUserName.
     */
    public static void loginWithUserName(String userName, String password, AsyncHttpResponseHandler callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", userName);
        params.put("password", password);

        RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.PASSWORD_LOGIN), params, callback);
    }

    public static void loginWithFacebookUID(String uid, String token, String name, AsyncHttpResponseHandler callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("username", name);
        params.put("token", token);

        RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.FACEBOOK_LOGIN), params, callback);
    }

    /**
     * Sign-up sends the same two fields as a password login, only to the SIGN_UP endpoint.
     */
    public static void createAccountWithUserName(String email, String password, AsyncHttpResponseHandler callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);

        RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.SIGN_UP), params, callback);
    }

    /**
     * Only the mail address is sent.
     */
    public static void sendResetPasswordInstructionToEmail(String email, AsyncHttpResponseHandler callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);

        RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.SEND_RESET_PASSWORD_INSTRUCTION),
                params, callback);
    }

    /**
     * The activation key is sent as the "code".
     */
    public static void activateUserWithActivationKey(String activationKey, AsyncHttpResponseHandler callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("code", activationKey);

        RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.ACTIVATE_USER), params, callback);
    }

    /**
     * The reset code goes under the camel-case key "resetCode", unlike the other keys in these
     * APIs, and the new password goes under "password".
     */
    public static void resetPasswordToPassword(String password, String resetCode, AsyncHttpResponseHandler callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("resetCode", resetCode);
        params.put("password", password);

        RESTClient.getDefaultClient().post(Server.getAbsoluteURLForEndpoint(Server.Endpoint.RESET_PASSWORD), params, callback);
    }
}
