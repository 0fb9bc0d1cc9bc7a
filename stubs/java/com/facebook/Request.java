// Stand-in for the Facebook SDK 3.x Request: only the "me" request, answered locally (on the main thread) with one
// user whose id and name are the system properties "facebook.user.id" and "facebook.user.name" (defaults
// "100000000000001" and "local.user"); no user when the session is not open.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
    private final Session mSession;
    private final GraphUserCallback mCallback;

    private Request(Session session, GraphUserCallback callback) {
        mSession = session;
        mCallback = callback;
    }

    static String getLocalUserId() {
        return System.getProperty("facebook.user.id", "100000000000001");
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = null;
                if (mSession != null && mSession.isOpened()) {
                    final String id = getLocalUserId();
                    final String name = System.getProperty("facebook.user.name", "local.user");
                    user = new GraphUser() {
                        @Override
                        public String getId() {
                            return id;
                        }

                        @Override
                        public String getUsername() {
                            return name;
                        }
                    };
                }
                mCallback.onCompleted(user, new Response());
            }
        });
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
