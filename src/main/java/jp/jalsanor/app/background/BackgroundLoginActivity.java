package jp.jalsanor.app.background;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import jp.jalsanor.api.AuthenticationAPI;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.FacebookManager;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.model.User;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invisible screen that logs a Facebook user in again when the server asks for it (request code
 * 11111 from User.tryReAuthenticationWithFacebook). It answers RESULT_OK when the server login
 * succeeded and RESULT_CANCELED otherwise, and has no content of its own.
 */
public class BackgroundLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());
        super.onCreate(savedInstanceState);

        if (!Reachability.isReachable(this)) {
            finishWithResult(RESULT_CANCELED);
        } else if (Session.getActiveSession() != null && FacebookManager.getFacebookUserId() != null) {
            // The stored id, token and name are used directly, as the other Facebook flows do.
            loginWithFacebookUID(FacebookManager.getFacebookUserId(), FacebookManager.getFacebookAccessToken(), FacebookManager.getFacebookUserName());
        } else {
            openSession();
        }
    }

    protected void openSession() {
        Session.StatusCallback statusCallback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (exception != null || state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED) {
                    finishWithResult(RESULT_CANCELED);
                } else if (session.isOpened()) {
                    FacebookManager.setFacebookAccessToken(session.getAccessToken());
                    Request.newMeRequest(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser graphUser, Response response) {
                            if (graphUser != null) {
                                FacebookManager.setFacebookUserId(graphUser.getId());
                                FacebookManager.setFacebookUserName(graphUser.getUsername());
                                loginWithFacebookUID(FacebookManager.getFacebookUserId(), FacebookManager.getFacebookAccessToken(), FacebookManager.getFacebookUserName());
                            } else {
                                finishWithResult(RESULT_CANCELED);
                            }
                        }
                    }).executeAsync();
                }
            }
        };

        Session session = Session.getActiveSession();
        if (session != null && session.getState() != SessionState.CLOSED && session.getState() != SessionState.CLOSED_LOGIN_FAILED) {
            Session.openActiveSession(this, true, statusCallback);
        } else {
            Session newSession = new Session(this);
            Session.OpenRequest openRequest = new Session.OpenRequest(this).setPermissions("public_profile", "email");
            openRequest.setCallback(statusCallback);
            Session.setActiveSession(newSession);
            newSession.openForRead(openRequest);
        }
    }

    /**
     * The same server login as the e-mail re-login, for a Facebook account: a login transaction
     * committed on "cond" true and rolled back otherwise.
     */
    protected void loginWithFacebookUID(String uid, String token, String name) {
        User.getDefaultUser().beginLoginTransaction();
        AuthenticationAPI.v2_loginWithFacebookUID(uid, token, name, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(new String(responseBody, "UTF-8"));
                    if (jsonObject.has("cond") && jsonObject.getBoolean("cond")) {
                        User.getDefaultUser().commitLoginTransactionWithUserIdAndMethod(jsonObject.getString("user_id"), User.LoginMethod.FACEBOOK, null);
                        if (jsonObject.has("app_access_key")) {
                            User.getDefaultUser().setAppAccessKey(jsonObject.getString("app_access_key"));
                        }
                        finishWithResult(RESULT_OK);
                        return;
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                }
                User.getDefaultUser().rollbackLoginTransaction();
                finishWithResult(RESULT_CANCELED);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                User.getDefaultUser().rollbackLoginTransaction();
                finishWithResult(RESULT_CANCELED);
            }
        });
    }

    protected void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login screen, when one was needed, answers to the session.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
