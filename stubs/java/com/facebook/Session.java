// Stand-in for the Facebook SDK 3.x Session: no network and no login screen. Opening succeeds at once as the
// one local user of Request's stand-in; the status callback then gets OPENED, posted to the main thread. With the
// system property "facebook.login.error" set, opening fails instead (as when the user cancels the login): the callback
// gets CLOSED_LOGIN_FAILED and an exception with that message.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Session {
    private static Session sActiveSession;

    private volatile SessionState mState = SessionState.CREATED;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /** Makes a new active session and opens it. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.open(callback);
        return session;
    }

    public void openForRead(OpenRequest openRequest) {
        open(openRequest.mCallback);
    }

    private void open(final StatusCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String error = System.getProperty("facebook.login.error");
                mState = error == null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
                if (callback != null) {
                    callback.call(Session.this, mState, error == null ? null : new Exception(error));
                }
            }
        });
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public String getAccessToken() {
        return isOpened() ? "local-token-" + Request.getLocalUserId() : null;
    }

    /** No login screen is ever started, so no activity result belongs to the session. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private StatusCallback mCallback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(String... permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }
}
