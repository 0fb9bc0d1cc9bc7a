/*
 * Holds the current user's login, readability, subscription, free-ticket and free-trial state
 * behind a lazily created shared instance, and runs the network calls that change that state.
 * State is split three ways: the Setting store keeps the user ID, the logged-in and readable
 * flags, the ticket count and the trial flags; a private SharedPreferences file named "User" keeps
 * the stored email credentials, app access key, version, subscription flag, readability expiry and
 * login method; the transaction flags live only in memory. Login paths open a login transaction,
 * call an API and, on a positive JSON reply, commit it. The credential and account-switch paths
 * commit through handleAuthenticationMessage, which also records the user ID and refreshes
 * readability, subscription, trial and credential data. tryReAuthentication picks the email,
 * Facebook or credential path from the stored login method, and a repeating timer re-authenticates
 * with the credential string every two minutes.
 */
package jp.jalsanor.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalsanor.R;
import jp.jalsanor.api.API;
import jp.jalsanor.api.AccountAPI;
import jp.jalsanor.api.AuthenticationAPI;
import jp.jalsanor.api.CredentialAPI;
import jp.jalsanor.api.FreeTicketAPI;
import jp.jalsanor.api.ReAuthenticationHandler;
import jp.jalsanor.app.background.BackgroundLoginActivity;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.FacebookManager;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.Setting;
import jp.jalsanor.model.not_persistent.Credential;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for the current user.
 */
public class User {
    /**
     * Keys looked up in the userInfo map passed to commitLoginTransactionWithUserIdAndMethod; only
     * the EMAIL method reads them.
     */
    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";

    public static final int USER_ENSURE_CREDENTIAL_FACEBOOK_LOGIN_REQUEST_CODE = 22222;

    /* Enumeration constants */
    public enum LoginMethod {
            /**
             * The integer of each constant is what setCurrentLoginMethod writes to preferences, so
             * renumbering a constant would make already stored values decode to a different
             * method.
             */
            NONE(0),
            FACEBOOK(1),
            EMAIL(2),
            UUID(3);

            /**
             * Integer code persisted under LOGIN_METHOD and read back through ofValue.
             */
            protected int mValue = 0;

            LoginMethod(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }

            /**
             * Decodes a stored integer back to a constant; any value outside 0 to 3, for example
             * 7, falls through the switch and yields NONE, which sends tryReAuthentication down
             * the credential path.
             */
            public static LoginMethod ofValue(int value) {
                LoginMethod res = LoginMethod.NONE;
                switch (value) {
                    case 0:
                        res = LoginMethod.NONE;
                        break;
                    case 1:
                        res = LoginMethod.FACEBOOK;
                        break;
                    case 2:
                        res = LoginMethod.EMAIL;
                        break;
                    case 3:
                        res = LoginMethod.UUID;
                        break;
                }
                return res;
            }
    }

    /* Models */
    protected static User sInstance;

    /* Instance variables */
    protected boolean mOnLoginTransaction;
    /**
     * In-memory only, so an app restart clears an open logout transaction; commitLogoutTransaction
     * acts only while this is true.
     */
    protected boolean mOnLogoutTransaction;
    protected boolean mPreviouslyInFreeTrial;

    /* Constant strings */
    protected static final String PREFERENCE_NAME = "User";
    /**
     * Keys for values kept in the Setting store, as opposed to the keys below that live in the
     * "User" SharedPreferences file.
     */
    protected static final String USER_ID_KEY = "userId";
    protected static final String LOGGED_IN_KEY = "loggedIn";
    protected static final String READABLE_KEY = "readable";
    /**
     * SharedPreferences keys for the email and password saved by an EMAIL login;
     * tryReAuthentication and ensureCredential read them back to log in again.
     */
    protected static final String PIBO_USER_NAME = "piboUserName";
    protected static final String PIBO_PASSWORD = "piboPassword";
    protected static final String APP_ACCESS_KEY = "appAccessKey";
    /**
     * Stores the CURRENT_VERSION that setLoggedIn(true) writes; getVersion reads 0 when it was
     * never written.
     */
    protected static final String VERSION = "version";

    protected static final String SUBSCRIPTION_PURCHASED = "subscriptionPurchased";

    /**
     * Static, so one timer is shared by every User instance; startReadabilitySynchronizationTimer
     * cancels the previous one before replacing it, keeping at most one schedule alive.
     */
    protected static Timer sReadabilitySynchronizationTimer;

    protected static final String READABILITY_EXPIRES_AT = "readabilityExpiresAt";
    /**
     * Held in Setting as a decimal string and parsed by getFreeTicketsCount.
     */
    protected static final String FREE_TICKETS_COUNT_KEY = "freeTicketsCount";
    protected static final String LOGIN_METHOD = "loginMethod";

    /**
     * Setting key for the trial flag; when unset, isInFreeTrial reports true.
     */
    protected static final String IN_FREE_TRIAL_KEY = "inFreeTrial";
    protected static final String FREE_TRIAL_ENDED_NOTIFIED_KEY = "freeTrialEndedNotified";

    /* Basic Authentication */
    private static final String BASIC_AUTH_USER_NAME = "BASIC_AUTH_USER_PLACEHOLDER";
    /**
     * getUserName and getPassword return these constants directly, so neither value depends on who
     * is logged in.
     */
    private static final String BASIC_AUTH_PASSWORD = "BASIC_AUTH_PASSWORD_PLACEHOLDER";

    /* Constant Numbers */
    public static final int CURRENT_VERSION = 2;

    /* Default instance method */
    public static User getDefaultUser() {
        // The instance is created on the first call and reused afterwards; callbacks in this class
        // reach shared state through this method rather than a captured reference.
        if (sInstance == null) {
            sInstance = new User();
        }
        return sInstance;
    }

    /* Instance Methods */
    public User() {
    }

    /**
     * getPassword returns the non-null constant BASIC_AUTH_PASSWORD, so in practice the result is
     * false only when no user ID is stored in Setting.
     */
    public boolean hasCredential() {
        boolean result = true;
        if (getUserID() == null) {
            result = false;
        } else if (getPassword() == null) {
            result = false;
        }
        return result;
    }

    /**
     * Opens a login transaction; the flag lets commitLoginTransaction mark the user logged in and
     * lets replaceUserIdIfInLoginTransaction overwrite the ID.
     */
    public void beginLoginTransaction() {
        setOnLoginTransaction(true);
    }

    public void rollbackLoginTransaction() {
        setOnLoginTransaction(false);
    }

    /**
     * Has no effect unless a transaction is open, so handleAuthenticationMessage called outside a
     * login (as in switchWithEmail or ensureCredential) updates data without flipping the
     * logged-in flag.
     */
    protected void commitLoginTransaction() {
        if (isOnLoginTransaction()) {
            setOnLoginTransaction(false);
            setLoggedIn(true);
        }
    }

    /**
     * Marks a logout in progress; nothing changes until commitLogoutTransaction runs.
     */
    public void  beginLogoutTransaction() {
        setOnLogoutTransaction(true);
    }

    public void rollbackLogoutTransaction() {
        setOnLogoutTransaction(false);
    }

    /**
     * setLoggedIn(false) runs while the flag is still set and clears Facebook data, cookies,
     * stored email credentials and the app access key before the transaction flag is dropped.
     */
    public void commitLogoutTransaction() {
        if (isOnLogoutTransaction()) {
            setLoggedIn(false);
            setOnLogoutTransaction(false);
        }
    }

    /* Readability Status Synchronization */
    public void startReadabilitySynchronizationTimer() {
        // Cancels a running schedule first so that calling this twice does not leave two timers
        // firing.
        if (sReadabilitySynchronizationTimer != null) {
            sReadabilitySynchronizationTimer.cancel();
        }

        sReadabilitySynchronizationTimer = new Timer();
        // First run happens at once (delay 0), then it repeats every 2 * 60 * 1000 = 120000 ms,
        // that is every two minutes, on the Timer's own background thread.
        sReadabilitySynchronizationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronizeReadabilityOnce(sReadabilitySynchronizationTimer);
            }
        } , 0, 2 * 60 * 1000);
    }

    /**
     * One sync cycle: re-authenticates with the credential through updateReadability and, on
     * success, checks the refreshed readable flag and expiry.
     */
    protected void synchronizeReadabilityOnce(Timer t) {
        updateReadability(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);

                // When the user can no longer read by flag or expiry, the free-ticket count is
                // refreshed so the UI can offer tickets; the null handler means the result is only
                // stored.
                if (!User.getDefaultUser().isReadableWithRespectToExpirationDate()) {
                    updateFreeTicketsCount(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        }, null);
    }

    /**
     * Re-authenticates with the stored credential string and translates the outcome into the
     * handler's HTTP-style callbacks, success as status 200 and failure as status 401, each with
     * empty headers and body.
     */
    public void updateReadability(AsyncHttpResponseHandler handler, Activity activity) {
        final AsyncHttpResponseHandler innerHandler = handler;
        Context context = ApplicationSingleton.getInstance().getApplicationContext();
        // When the network is unreachable nothing is requested and the handler receives no
        // callback.
        if (Reachability.isReachable(context)) {
            //再ログイン
            tryReAuthenticationWithCredential(Credential.getCredentialString(), new ReAuthenticationHandler.Callback() {
                @Override
                public void onSuccessReAuthentication() {
                    if (innerHandler != null) {
                        // The credential path has already applied the server reply through
                        // handleAuthenticationMessage, so the readable flag and expiry are current
                        // when this runs.
                        innerHandler.onSuccess(200, new Header[0], new byte[0]);
                    }
                }

                @Override
                public void onFailReAuthentication(String errorMessage) {
                    if (innerHandler != null) {
                        // Also reached when no credential string is stored, because
                        // tryReAuthenticationWithCredential reports failure for a null credential.
                        innerHandler.onFailure(401, new Header[0], new byte[0], null);
                    }
                }
            });
        }
    }

    /**
     * Overwrites the stored user ID only while a login transaction is open; outside one the call
     * does nothing.
     */
    public void replaceUserIdIfInLoginTransaction(String userID) {
        if (isOnLoginTransaction()) {
            setUserID(userID);
        }
    }

    /* Basic authentication infos */
    public String getUserName() {
        // Returns the basic-auth constant, not a value from storage.
        return BASIC_AUTH_USER_NAME;
    }

    public String getPassword() {
        return BASIC_AUTH_PASSWORD;
    }

    /* Accessors */
    public String getUserID() {
        // The user ID lives in Setting, unlike most of the credential fields, which use the "User"
        // preferences file.
        return Setting.getValue(USER_ID_KEY);
    }

    public void setUserID(String userID) {
        Setting.putValue(USER_ID_KEY, userID);
    }

    public String getPiboUserName() {
        return getSharedPreferences().getString(PIBO_USER_NAME, null);
    }

    /**
     * A null argument removes the key rather than storing null, so getPiboUserName then returns
     * its null default; setPiboPassword and setAppAccessKey follow the same rule.
     */
    public void setPiboUserName(String piboUserName) {
        if(piboUserName != null) {
            getSharedPreferences().edit().putString(PIBO_USER_NAME, piboUserName).commit();
        } else {
            getSharedPreferences().edit().remove(PIBO_USER_NAME).commit();
        }
    }

    public String getPiboPassword() {
        return getSharedPreferences().getString(PIBO_PASSWORD, null);
    }

    public void setPiboPassword(String piboPassword) {
        if(piboPassword != null) {
            getSharedPreferences().edit().putString(PIBO_PASSWORD, piboPassword).commit();
        } else {
            getSharedPreferences().edit().remove(PIBO_PASSWORD).commit();
        }
    }

    public boolean isOnLogoutTransaction() {
        return mOnLogoutTransaction;
    }

    public void setOnLogoutTransaction(boolean onLogoutTransaction) {
        this.mOnLogoutTransaction = onLogoutTransaction;
    }

    public boolean isOnLoginTransaction() {
        return mOnLoginTransaction;
    }

    public void setOnLoginTransaction(boolean onLoginTransaction) {
        this.mOnLoginTransaction = onLoginTransaction;
    }

    /**
     * Stores the flag as the string "true" or "false", then broadcasts LOGIN_STATUS_CHANGED
     * locally so listeners can refresh, then clears or versions stored data.
     */
    public void setLoggedIn(boolean loggedIn) {
        Setting.putValue(LOGGED_IN_KEY, String.valueOf(loggedIn));
        Intent i = new Intent("LOGIN_STATUS_CHANGED");
        LocalBroadcastManager.getInstance(ApplicationSingleton.getInstance().getApplicationContext()).sendBroadcast(i);

        // Reads back the value just written; on logout every stored login artefact (Facebook info,
        // HTTP cookies, email credentials and app access key) is cleared so the next login starts
        // empty.
        if (!isLoggedIn()) {
            FacebookManager.deleteInformation();
            API.deleteCookies();
            setPiboPassword(null);
            setPiboUserName(null);
            setAppAccessKey(null);
        } else {
            // Each successful login stamps the stored data with CURRENT_VERSION.
            setVersion(CURRENT_VERSION);
        }
    }

    /**
     * A missing entry counts as logged out; Boolean.parseBoolean accepts "true" in any letter case
     * and treats any other text as false.
     */
    public boolean isLoggedIn() {
        String res = Setting.getValue(LOGGED_IN_KEY);
        return res == null ? false : Boolean.parseBoolean(res);
    }

    /**
     * Stored as a string in Setting; isReadable reads a missing entry as false.
     */
    public void setReadable(boolean readable) {
        Setting.putValue(READABLE_KEY, String.valueOf(readable));
    }

    public boolean isReadable() {
        String res = Setting.getValue(READABLE_KEY);
        return res == null ? false : Boolean.parseBoolean(res);
    }

    /**
     * Commits the transaction first; then, if a different user ID was stored before, the local
     * books, orderings, read history and last-sync marker are wiped so one account's data never
     * shows under another. For example stored "12" and new "34" clears everything, while a first
     * login with no stored ID keeps it.
     */
    private void commitLoginTransactionWithUserId(String userId) {
        commitLoginTransaction();
        String currentUserId = getUserID();
        if (currentUserId != null && !currentUserId.equals(userId)) {
            BookOrdering.destroyAll();
            Book.destroyAll();
            ReadHistoryEntry.destroyAll();
            BookOrdering.clearLastSync();
        }

        // Written after the comparison above, so the check always sees the previous ID.
        setUserID(userId);
    }

    /**
     * Commits the login, records the method used, and for EMAIL saves the password and email taken
     * from userInfo under the PASSWORD and EMAIL keys; a null userInfo leaves previously saved
     * credentials untouched.
     */
    public void commitLoginTransactionWithUserIdAndMethod(String userId, LoginMethod method, Map<String, String> userInfo) {
        commitLoginTransactionWithUserId(userId);
        setCurrentLoginMethod(method);
        switch (method) {
            case EMAIL:
                // tryReAuthenticationWithEmail passes null here, so re-authentication keeps the
                // credentials saved at first login.
                if (userInfo != null) {
                    setPiboPassword(userInfo.get(User.PASSWORD));
                    setPiboUserName(userInfo.get(User.EMAIL));
                }
                break;
            case FACEBOOK:
                break;
            default:
                break;
        }
    }

    public void tryReAuthenticationWithCallbackHandler(LoginCallbackHandler callbackHandler) {
    }

    /**
     * With nothing stored, the default NONE value 0 is read, and ofValue maps it back to NONE.
     */
    public LoginMethod getCurrentLoginMethod() {
        return LoginMethod.ofValue(getSharedPreferences().getInt(LOGIN_METHOD, LoginMethod.NONE.getValue()));
    }

    public void setCurrentLoginMethod(LoginMethod loginMethod) {
        getSharedPreferences().edit().putInt(LOGIN_METHOD, loginMethod.getValue()).commit();
    }

    /**
     * Every preference accessor reopens the private "User" file through the application context,
     * so these methods work without an activity.
     */
    protected static SharedPreferences getSharedPreferences() {
        return ApplicationSingleton.getInstance().getApplicationContext()
                .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }


    /**
     * Chooses the re-login path from the stored method: EMAIL reuses the saved email credentials,
     * FACEBOOK starts the background login activity, and UUID, NONE or any unknown value uses the
     * stored credential string.
     */
    public void tryReAuthentication(Activity activity, ReAuthenticationHandler.Callback callback) {
        switch (getCurrentLoginMethod()) {
            case EMAIL:
                tryReAuthenticationWithEmail(getPiboUserName(), getPiboPassword(), callback);
                break;
            case FACEBOOK:
                tryReAuthenticationWithFacebook(activity, callback);
                break;
            case UUID:
            case NONE:
            default:
                tryReAuthenticationWithCredential(Credential.getCredentialString(), callback);
                break;
        }
    }

    /**
     * Logs in with an email and password through the v2 API; the JSON field "cond" decides
     * success, and on success the returned "user_id" is committed with method EMAIL.
     */
    public void tryReAuthenticationWithEmail(final String userName, final String password, final ReAuthenticationHandler.Callback callback) {
        final Context context = ApplicationSingleton.getInstance().getApplicationContext();

        if (Reachability.isReachable(context)) {
            // The transaction must be open before the request so that the commit inside the
            // success callback marks the user logged in.
            getDefaultUser().beginLoginTransaction();

            AuthenticationAPI.v2_loginWithUserName(userName, password, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                    try {
                        String response = new String(responseBody, "UTF-8");
                        JSONObject jsonObject = new JSONObject(response);
                        // A false "cond" forwards the server's "msg" text to the callback
                        // unchanged.
                        if (jsonObject.getBoolean("cond")) {
                            User.getDefaultUser().commitLoginTransactionWithUserIdAndMethod(
                                    jsonObject.getString("user_id"), LoginMethod.EMAIL, null);
                            callback.onSuccessReAuthentication();
                        } else {
                            callback.onFailReAuthentication(jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                    } catch (UnsupportedEncodingException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    // Transport-level failure reports the generic localized failure string instead
                    // of a server message.
                    callback.onFailReAuthentication(context.getString(R.string.failed));
                }
            });
        } else {
            // With no connection no request is made and the callback fails immediately with the
            // unstable-network message.
            callback.onFailReAuthentication(context.getString(R.string.network_connection_is_unstable));
        }
    }

    public void tryReAuthenticationWithFacebook(Activity activity, ReAuthenticationHandler.Callback callback) {
        // Hands the Facebook login to BackgroundLoginActivity, started for a result with
        // FACEBOOK_REAUTHENTICATION_REQUEST_CODE, so the outcome reaches the calling activity's
        // result handling; the callback argument is not invoked here.
        Intent intent = new Intent(activity, BackgroundLoginActivity.class);
        activity.startActivityForResult(intent, ReAuthenticationHandler.FACEBOOK_REAUTHENTICATION_REQUEST_CODE);
        // Fades the background activity in and out in place of the default transition.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void tryReAuthenticationWithCredential(final String credentialString, final ReAuthenticationHandler.Callback callback) {
        // Both conditions are required; a missing credential string and a missing network each end
        // in the same network-inactive message below.
        if(Reachability.isReachable(ApplicationSingleton.getInstance().getApplicationContext()) && credentialString != null) {
            // Opened on this instance so that handleAuthenticationMessage in the success branch
            // commits it and sets logged-in.
            this.beginLoginTransaction();

            CredentialAPI.loginWithCredentialString(credentialString, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                    try {
                        String response = new String(responseBody, "UTF-8");
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("success")) {
                            // Applies user ID, expiry, readable flag, subscription, trial state
                            // and any new uuid before the callback runs, so the callback sees
                            // updated state.
                            handleAuthenticationMessage(jsonObject);
                            if (callback != null)
                                callback.onSuccessReAuthentication();
                        } else {
                            if (callback != null)
                                callback.onFailReAuthentication(jsonObject.has("msg") ? jsonObject.getString("msg") : "");
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);

                    if (callback != null)
                        callback.onFailReAuthentication("");
                }
            });
        } else {
            // The callback may be null here and in the branches above; every call is guarded.
            if (callback != null)
                callback.onFailReAuthentication(ApplicationSingleton.getInstance().getApplicationContext().getString(R.string.network_is_not_active));
        }
    }

    /**
     * Null removes the stored key, and getAppAccessKey then returns null.
     */
    public void setAppAccessKey(String accessKey) {
        if(accessKey != null) {
            getSharedPreferences().edit().putString(APP_ACCESS_KEY, accessKey).commit();
        } else {
            getSharedPreferences().edit().remove(APP_ACCESS_KEY).commit();
        }
    }

    public String getAppAccessKey() {
        return getSharedPreferences().getString(APP_ACCESS_KEY, null);
    }

    /**
     * Returns 0 when no version was ever stored, which is below CURRENT_VERSION.
     */
    public int getVersion() {
        return getSharedPreferences().getInt(VERSION, 0);
    }

    public void setVersion(int version) {
        getSharedPreferences().edit().putInt(VERSION, version).commit();
    }

    /**
     * AuthenticationAPI with an email.
     * @param email
     * @param password
     */
    public void switchWithEmail(final String email, final String password, final AsyncHttpResponseHandler handler) {
        // Switches the account to the given email login; the reply is applied to user state before
        // success is checked, so fields present in a failure reply are stored too.
        AccountAPI.switchAccountWithMailAddress(email, password, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                try {
                    String response = new String(responseBody, "UTF-8");
                    JSONObject jsonObject = new JSONObject(response);
                    // This path opens no login transaction, so the commit inside only takes effect
                    // if a caller opened one beforehand.
                    handleAuthenticationMessage(jsonObject);
                    // A parsed reply with "success" false is passed on as a failure with a null
                    // error and the original body, so the caller can read the server's message.
                    if (jsonObject.getBoolean("success") == true) {
                        if (handler != null) {
                            handler.onSuccess(statusCode, headers, responseBody);
                        }
                    } else {
                        if (handler != null) {
                            handler.onFailure(statusCode, headers, responseBody, null);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    // Decoding or parsing errors reach the handler as failures carrying the
                    // exception.
                    if (handler != null) {
                        handler.onFailure(statusCode, headers, responseBody, e);
                    }
                } catch (JSONException e) {
                    if (handler != null) {
                        handler.onFailure(statusCode, headers, responseBody, e);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (handler != null) {
                    handler.onFailure(statusCode, headers, responseBody, error);
                }
            }
        });
    }

    /**
     * Defaults to false; handleAuthenticationMessage rewrites it on every authentication reply.
     */
    public boolean isSubscriptionPurchased() {
        boolean result = getSharedPreferences().getBoolean(SUBSCRIPTION_PURCHASED, false);
        return result;
    }

    public void setSubscriptionPurchased(boolean purchased) {
        getSharedPreferences().edit().putBoolean(SUBSCRIPTION_PURCHASED, purchased).commit();
    }

    /**
     * Always returns a Date; an unset expiry gives Date(0), the start of the epoch.
     */
    public Date readabilityExpiresAt() {
        Date res = new Date(getSharedPreferences().getLong(READABILITY_EXPIRES_AT, 0));
        return res;
    }

    /**
     * A null date is stored as 0 milliseconds, which readabilityExpiresAt reads back as Date(0).
     */
    public void setReadabilityExpiresAt(Date date) {
        long l = date == null ? 0 : date.getTime();
        getSharedPreferences().edit().putLong(READABILITY_EXPIRES_AT, l).commit();
    }

    /**
     * Applies an authentication response to the user state.
     * @param jsonObject
     */
    public void handleAuthenticationMessage(JSONObject jsonObject) {
        // Applies a server authentication reply. Fields absent from the JSON keep these defaults,
        // so a reply without "user_id" is committed as user ID "0" and one without "readable"
        // marks the user unreadable.
        try {
            int userId = 0;
            boolean readable = false;
            String uuid = null;

            if (jsonObject.has("user_id")) {
                userId = jsonObject.getInt("user_id");
            }

            if (jsonObject.has("uuid")) {
                uuid = jsonObject.getString("uuid");
            }

            if (jsonObject.has("expires")) {
                // The server sends seconds while Date takes milliseconds, so "expires" 60 becomes
                // 60000 ms; without the field the previous expiry stays stored.
                long expirationSerial = jsonObject.getLong("expires") * 1000;
                setReadabilityExpiresAt(new Date(expirationSerial));
            }

            if (jsonObject.has("readable")) {
                readable = jsonObject.getBoolean("readable");
            }

            // Any non-empty "pay_kind" counts as a purchased subscription; missing or empty clears
            // the flag.
            if (jsonObject.has("pay_kind") && jsonObject.getString("pay_kind").length() > 0) {
                setSubscriptionPurchased(true);
            } else {
                setSubscriptionPurchased(false);
            }

            // Always records the method as UUID, replacing whatever method was stored before;
            // ensureCredential reads the old method before calling this for that reason.
            this.commitLoginTransactionWithUserIdAndMethod(String.valueOf(userId), LoginMethod.UUID, null);
            this.setReadable(readable);

            // Rewritten on each reply: true only when "status" is "welcome" or "hello".
            setIsInFreeTrial(this.isResponseForFreeTrialUser(jsonObject));

            // A uuid in the reply replaces the stored credential string used by the credential
            // login path; without one the old credential stays.
            if (uuid != null) {
                Credential.setCredentialString(uuid);
            }
        } catch(JSONException e) {

        }
    }

    /**
     * readabilityExpiresAt always returns a Date, so the result is the readable flag combined with
     * the expiry lying in the future; an unset expiry, Date(0), makes it false.
     */
    public boolean isReadableWithRespectToExpirationDate() {
        return readabilityExpiresAt() == null ?
                isReadable() : isReadable() && readabilityExpiresAt().after(new Date());
    }

    /**
     * Makes sure a credential string exists. If one is stored, the handler succeeds with status
     * 200 at once; if none exists and the user is not logged in, no request is made and the
     * handler gets no callback.
     */
    public void ensureCredential(final AsyncHttpResponseHandler handler, final Activity activity) {
        if (Credential.getCredentialString() == null) {
            // A logged-in user without a credential fetches one from the server, then re-attaches
            // the account to the previous Facebook or email login.
            if (isLoggedIn()) {
                CredentialAPI.getCredentialString(new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        String response = null;
                        try {
                            response = new String(responseBody, "UTF-8");
                            JSONObject jsonObject = new JSONObject(response);
                            // Read before handleAuthenticationMessage, which overwrites the stored
                            // method with UUID.
                            LoginMethod previousMethod = getCurrentLoginMethod();
                            handleAuthenticationMessage(jsonObject);
                            // Only FACEBOOK and EMAIL can be switched back; UUID, NONE or other
                            // values report failure with status 500 and empty content.
                            switch (previousMethod) {
                                case FACEBOOK:
                                    switchWithFacebook(activity, handler);
                                    break;
                                case EMAIL:
                                    switchWithEmail(getPiboUserName(), getPiboPassword(), handler);
                                    break;
                                case UUID:
                                case NONE:
                                default:
                                    if (handler != null) {
                                        handler.onFailure(500, new Header[0], new byte[0], null);
                                    }
                                    break;
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        if (handler != null) {
                            handler.onFailure(statusCode, headers, responseBody, error);
                        }
                    }
                });
            }
        } else {
            // Success is reported synchronously with placeholder status 200 and empty headers and
            // body.
            if (handler != null) {
                handler.onSuccess(200, new Header[0], new byte[0]);
            }
        }
    }

    /**
     * AuthenticationAPI with Facebook, this could require 2 obtain access token from Facebook.
     * @param activity
     */
    public void switchWithFacebook(final Activity activity, final AsyncHttpResponseHandler handler) {
        // Without a network connection nothing happens and the handler is not called.
        if (Reachability.isReachable(ApplicationSingleton.getInstance().getApplicationContext())) {
            Session session = Session.getActiveSession();
            // With an active session and a cached Facebook user ID, the stored ID, token and name
            // are used directly without opening a session.
            if (session != null && FacebookManager.getFacebookUserId() != null) {
                switchWithFacebookUID(FacebookManager.getFacebookUserId(), FacebookManager.getFacebookAccessToken(),
                        FacebookManager.getFacebookUserName(), activity, handler);
            } else {
                // Called as the session changes state; only an opened session without an error
                // proceeds, and a callback with an exception does nothing.
                Session.StatusCallback statusCallback = new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState sessionState, Exception e) {
                        if (e == null) {
                            if (session.isOpened()) {
                                // The token is saved before the profile request so
                                // switchWithFacebookUID below reads it from FacebookManager.
                                FacebookManager.setFacebookAccessToken(session.getAccessToken());

                                // Fetches the user's own profile to get the Facebook ID and user
                                // name that the switch call needs; a null graphUser fails the
                                // handler with status 400.
                                Request me = Request.newMeRequest(session, new Request.GraphUserCallback() {
                                    @Override
                                    public void onCompleted(GraphUser graphUser, Response response) {
                                        if (graphUser != null) {
                                            FacebookManager.setFacebookUserName(graphUser.getUsername());
                                            FacebookManager.setFacebookUserId(graphUser.getId());

                                            switchWithFacebookUID(
                                                    FacebookManager.getFacebookUserId(),
                                                    FacebookManager.getFacebookAccessToken(),
                                                    FacebookManager.getFacebookUserName(),
                                                    activity, handler);
                                        } else {
                                            if (handler != null) {
                                                handler.onFailure(400, new Header[0], new byte[0], null);
                                            }
                                        }
                                    }
                                });
                                // Runs asynchronously, so the switch happens later in onCompleted,
                                // not before this callback returns.
                                me.executeAsync();
                            } else {
                                if (handler != null) {
                                    handler.onFailure(400, new Header[0], new byte[0], null);
                                }
                            }
                        }
                    }
                };

                // An existing session that did not end in CLOSED or CLOSED_LOGIN_FAILED is
                // reopened with the login UI allowed; otherwise a fresh session asking for
                // public_profile and email is made active and opened for reading.
                if (session != null &&
                        session.getState() != SessionState.CLOSED_LOGIN_FAILED &&
                        session.getState() != SessionState.CLOSED) {
                    Session.openActiveSession(activity, true, statusCallback);
                } else {
                    // Made the active session before opening, so later Session.getActiveSession
                    // calls see it.
                    session = new Session(activity);
                    Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions("public_profile", "email");
                    openRequest.setCallback(statusCallback);
                    Session.setActiveSession(session);
                    session.openForRead(openRequest);
                }
            }
        }
    }

    /**
     * AuthenticationAPI with Facebook by UID, this doesn't require 2 obtain facebook access token.
     * @param userId
     * @param accessToken
     */
    public void switchWithFacebookUID(final String userId, final String accessToken,
                                      final String userName,
                                      final Activity activity,
                                      final AsyncHttpResponseHandler handler) {
        // The transaction is opened here so the commit inside handleAuthenticationMessage marks
        // the user logged in, and it is rolled back on failure.
        getDefaultUser().beginLoginTransaction();
        // Assumes the activity's application is this app's Application subclass; an "account /
        // switch / facebook" analytics event is sent before the request.
        Tracker tracker = ((Application)activity.getApplication()).getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("account")
                .setAction("switch")
                .setLabel("facebook")
                .build());
        AccountAPI.switchAccountWithFacebookUID(userId, accessToken, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                String response = null;
                try {
                    response = new String(responseBody, "UTF-8");
                    JSONObject jsonObject = new JSONObject(response);
                    User.getDefaultUser().handleAuthenticationMessage(jsonObject);
                    if (handler != null) {
                        handler.onSuccess(statusCode, headers, responseBody);
                    }
                } catch (UnsupportedEncodingException e) {

                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Rolled back before the handler is told, so the handler already sees no open
                // login transaction.
                User.getDefaultUser().rollbackLoginTransaction();
                super.onFailure(statusCode, headers, responseBody, error);
                if (handler != null) {
                    handler.onFailure(statusCode, headers, responseBody, error);
                }
            }
        });
    }

    /* Free Tickets Actions */

    protected void handleFreeTicketsResponse(int statusCode, Header[] headers, byte[] responseBody, AsyncHttpResponseHandler handler) {
        // Shared parser for the ticket count and ticket consumption replies: success needs
        // "success" true and an integer at free.count.
        try {
            String response = new String(responseBody, "UTF-8");
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                int count = jsonObject.getJSONObject("free").getInt("count");
                // A count of zero or more is stored and reported as success; a negative count, for
                // example -1, stores 0 and reports failure.
                if (count >= 0) {
                    setFreeTicketsCount(count);

                    if (handler != null) {
                        handler.onSuccess(statusCode, headers, responseBody);
                    }
                } else {
                    setFreeTicketsCount(0);

                    if (handler != null) {
                        handler.onFailure(statusCode, headers, responseBody, null);
                    }
                }
            } else {
                // A missing or false "success" leaves the stored count unchanged.
                if (handler != null) {
                    handler.onFailure(statusCode, headers, responseBody, null);
                }
            }
        } catch (UnsupportedEncodingException e) {
            if (handler != null) {
                handler.onFailure(statusCode, headers, responseBody, e);
            }
        } catch (JSONException e) {
            if (handler != null) {
                handler.onFailure(statusCode, headers, responseBody, e);
            }
        }
    }

    /**
     * Asks the server how many free tickets remain and stores the count through
     * handleFreeTicketsResponse.
     */
    public void updateFreeTicketsCount(final AsyncHttpResponseHandler handler) {
        if (Reachability.isReachable(ApplicationSingleton.getInstance().getApplicationContext())) {
            FreeTicketAPI.getRemainingCount(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                    handleFreeTicketsResponse(statusCode, headers, responseBody, handler);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    if (handler != null) {
                        handler.onFailure(statusCode, headers, responseBody, error);
                    }
                }
            });
        } else {
            // Offline calls fail at once with status 0 and empty content, with no request made;
            // consumeFreeTicket does the same.
            if (handler != null) {
                handler.onFailure(0, new Header[0], new byte[0], null);
            }
        }
    }

    /**
     * A missing value reads as 0; the value is parsed from the decimal string written by
     * setFreeTicketsCount.
     */
    public int getFreeTicketsCount() {
        String valueString = Setting.getValue(FREE_TICKETS_COUNT_KEY);
        return valueString != null ? Integer.parseInt(valueString) : 0;
    }

    public void setFreeTicketsCount(int freeTicketsCount) {
        Setting.putValue(FREE_TICKETS_COUNT_KEY, String.valueOf(freeTicketsCount));
    }

    /**
     * Uses one free ticket on the server; the reply carries the new remaining count, which is
     * stored as in updateFreeTicketsCount.
     */
    public void consumeFreeTicket(final AsyncHttpResponseHandler handler) {
        if (Reachability.isReachable(ApplicationSingleton.getInstance().getApplicationContext())) {
            FreeTicketAPI.consume(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                    handleFreeTicketsResponse(statusCode, headers, responseBody, handler);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    if (handler != null) {
                        handler.onFailure(statusCode, headers, responseBody, error);
                    }
                }
            });
        } else {
            if (handler != null) {
                handler.onFailure(0, new Header[0], new byte[0], null);
            }
        }
    }

    /**
     * Maps counts 0 through 3 to their badge images; any other count, for example 4, returns 0,
     * meaning no drawable.
     */
    public int getDrawableResourceForCurrentFreeTicketCount() {
        int drawableResource = 0;
        switch (getFreeTicketsCount()) {
            case 0:
                drawableResource = R.drawable.count_0;
                break;
            case 1:
                drawableResource = R.drawable.count_1;
                break;
            case 2:
                drawableResource = R.drawable.count_2;
                break;
            case 3:
                drawableResource = R.drawable.count_3;
                break;
        }
        return drawableResource;
    }

    /* Free Trial Actions */

    /**
     * 以下のstatusだったらfree trialのユーザ:
     * status = "welcome" or status = "hello"
     * それ以外の場合はfalse
     * @param jsonObject
     * @return
     */
    public boolean isResponseForFreeTrialUser(JSONObject jsonObject) {
        // Compares the raw "status" value with equals, so only those exact strings match; a
        // non-string status or a missing key gives false.
        boolean result = false;
        try {
            if(jsonObject.has("status")) {
                if(jsonObject.get("status").equals("welcome") || jsonObject.get("status").equals("hello")) {
                    result = true;
                }
            }
        } catch (JSONException e) {
        }
        return result;

    }

    /**
     * An unset flag counts as in the free trial, so a user with no authentication reply yet is
     * treated as a trial user.
     */
    public boolean isInFreeTrial() {
        String value = Setting.getValue(IN_FREE_TRIAL_KEY);
        return value != null ? Boolean.valueOf(value) : true;
    }

    public void setIsInFreeTrial(boolean isInFreeTrial) {
        Setting.putValue(IN_FREE_TRIAL_KEY, String.valueOf(isInFreeTrial));
    }

    /**
     * An unset flag counts as not yet notified.
     */
    public boolean isFreeTrialEndedNotified() {
        String value = Setting.getValue(FREE_TRIAL_ENDED_NOTIFIED_KEY);
        return value != null ? Boolean.valueOf(value) : false;
    }

    public void setFreeTrialEndedNotified(boolean isNotified) {
        Setting.putValue(FREE_TRIAL_ENDED_NOTIFIED_KEY, String.valueOf(isNotified));
    }

    /* Model extensions and interfaces */
    public interface LoginCallbackHandler {
        /**
         * Callback shape taken by tryReAuthenticationWithCallbackHandler: success has no data,
         * failure carries an error message.
         */
        public void onSuccessLogin();
        public void onFailLogin(String errorMessage);
    }
}
