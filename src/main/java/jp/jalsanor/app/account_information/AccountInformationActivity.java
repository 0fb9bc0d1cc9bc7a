/*
 * Hosts an injected account-information fragment and can link the account to Facebook.
 * connectToFacebook makes sure there is an open Facebook session and a stored Facebook user id,
 * fetching the profile when needed. It then hands the id, token and name to
 * connectWithFacebookUID, which calls the account API and reloads the fragment on success. On an
 * HTTP failure, a reauthentication callback is stored on the fragment and the status code goes to
 * ReAuthenticationHandler. onActivityResult passes the Facebook reauthentication result to that
 * same callback, and a success restarts connectToFacebook. Orientation is locked by device type,
 * and a floating kids button leads back to the child dashboard.
 */
package jp.jalsanor.app.account_information;

import android.animation.Animator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import jp.jalsanor.R;
import jp.jalsanor.api.AccountAPI;
import jp.jalsanor.api.ReAuthenticationHandler;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.adult_dashboard.AdultDashboardActivity;
import jp.jalsanor.app.child_dashboard.DashboardActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.FacebookManager;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.User;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class AccountInformationActivity extends BaseActivity {
    /**
     * Placed into the layout in onCreate. It also holds the current reauthentication callback,
     * which onFailure sets and onActivityResult reads back through getCurrentCallback.
     */
    @Inject
    protected AccountInformationFragment mFragment;
    @InjectView(R.id.kidsButton)
    protected ImageButton mKidsButton;
    
    /**
     * Read once on the first layout; the hide animation slides the button down by this many
     * pixels.
     */
    protected int mKidsButtonHeight;
    /**
     * True while a kids button animation runs; onAnimationStart sets it and onAnimationEnd clears
     * it.
     */
    protected boolean mAnimatingKidsButton;
    protected boolean mAuthenticatingFacebook;
    /**
     * True from the moment connectToFacebook passes the network check until connectWithFacebookUID
     * starts the server request.
     */
    protected boolean mLoggingInWithFacebook;
    
// ----
// Configuration
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the singleton already holds the application context when
        // injection and the fragment setup below run.
        ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());
        // A window feature has to be requested before setContentView, which is why this comes
        // first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_information);
        
        // replace swaps out any fragment already in the placeholder. commitAllowingStateLoss does
        // not throw if the state has already been saved, at the cost of possibly losing this
        // transaction.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragmentPlaceholder, mFragment)
            .commitAllowingStateLoss();
        
        if (TabletDetector.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        mKidsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AccountInformationActivity.this, DashboardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
            }
        });

        // The listener is removed before the height is read, so only the first layout's height is
        // kept; unlike the about screen, visibility is not touched here.
        mKidsButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout ()
                    {
                        mKidsButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        mKidsButtonHeight = mKidsButton.getHeight();
                    }
                });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the white variant of the same menu resource as the about screen, to match this
        // screen's orange action bar.
        getMenuInflater().inflate(R.menu.secret_menu_white, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        
        // Get item id
        final int id = item.getItemId();
        
        // Handle specific items
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        } else if (id == R.id.action_secret_menu) {
            // The menu item opens the adult dashboard with CLEAR_TOP, which finishes the
            // activities above it if it is already in the task. It then returns the superclass
            // result, unlike the home branch, which returns true.
            Intent intent = new Intent(this, AdultDashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
            result = super.onOptionsItemSelected(item);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result = true;
        
        // Back finishes with the slide-out animation and consumes the key; other keys go to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    }
    
// ---- 
// Facebook login

    public void connectToFacebook() {
        // Without a network connection the call does nothing at all: no progress is shown and no
        // error dialog appears.
        if (Reachability.isReachable(this)) {
            mLoggingInWithFacebook = true;

            final Session session = Session.getActiveSession();
            // A missing session or a missing stored user id goes through login and a profile
            // fetch. Otherwise the stored id, token and name are sent straight to the server.
            if (session == null || FacebookManager.getFacebookUserId() == null) {
                // The progress dialog is shown before the session opens; each path in the status
                // callback that does not reach the profile request hides it again.
                showProgress();
                
                Session.StatusCallback statusCallback = new Session.StatusCallback() {
                    @Override
                    public void call(final Session session, final SessionState state, final Exception exception) {
                        // The callback hides the progress dialog if there is an exception or if
                        // the session is not open. Only an open session moves on to the profile
                        // request.
                        mAuthenticatingFacebook = true;

                        if (exception == null) {
                            if (session.isOpened()) {
                                // The token is stored before the profile request because
                                // connectWithFacebookUID reads it back from FacebookManager rather
                                // than from the session.
                                FacebookManager.setFacebookAccessToken(session.getAccessToken());
                                showProgress();
                                updateProgressMessage(getString(R.string.fetching_facebook_profile));

                                Request.newMeRequest(session, new Request.GraphUserCallback() {
                                    @Override
                                    public void onCompleted(final GraphUser graphUser, final Response response) {
                                        // A null user means the profile fetch failed, which ends
                                        // in an error dialog. Otherwise the id and username are
                                        // stored and then read back for the server call.
                                        if (graphUser != null) {
                                            FacebookManager.setFacebookUserName(graphUser.getUsername());
                                            FacebookManager.setFacebookUserId(graphUser.getId());
                                            connectWithFacebookUID(FacebookManager.getFacebookUserId(), FacebookManager.getFacebookAccessToken(), FacebookManager.getFacebookUserName());
                                        } else {
                                            hideProgress();
                                            ErrorDialogHelper.showErrorDialogWithMessage(AccountInformationActivity.this, getString(R.string.failed_fetching_facebook_profile), getString(R.string.ok));
                                        }
                                    }
                                }).executeAsync();
                            } else {
                                hideProgress();
                            }
                        } else {
                            hideProgress();
                        }
                    }
                };
                
                // A new session is built when there is none, or when the last one is closed or
                // failed to log in. It asks for public_profile and email and is made the active
                // session before opening, so getActiveSession returns it from then on.
                if (session == null || session.getState() == SessionState.CLOSED_LOGIN_FAILED || session.getState() == SessionState.CLOSED) {
                    Session newSession = new Session(this);
                    Session.OpenRequest openRequest = new Session.OpenRequest(this)
                            .setPermissions("public_profile", "email");
                    openRequest.setCallback(statusCallback);
                    Session.setActiveSession(newSession);
                    newSession.openForRead(openRequest);
                } else {
                    // A session in any other state is reopened as the active session; true allows
                    // the login UI to appear if it is needed.
                    Session.openActiveSession(this, true, statusCallback);
                }
            } else {
                connectWithFacebookUID(FacebookManager.getFacebookUserId(), FacebookManager.getFacebookAccessToken(), FacebookManager.getFacebookUserName());
            }
        }
    }

    public void connectWithFacebookUID(final String uid, final String access_token, final String user_name) {
        // Cleared here, because from this point the flow is the server request, not the Facebook
        // login.
        mLoggingInWithFacebook = false;

        showProgress();
        updateProgressMessage(getString(R.string.logging_in));

        User.getDefaultUser().beginLoginTransaction();
        
        AccountAPI.connectToFacebookWithFacebookUID(uid, access_token, user_name, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                // onSuccess runs only for 2xx responses, and it clears the handler's failed-once
                // flag before the body is read.
                ReAuthenticationHandler.setFailedOnce(false);

                // The progress dialog is hidden before parsing, so any dialog that follows is not
                // covered by it.
                hideProgress();
                
                try {
                    // The body is read as UTF-8 JSON. Success needs a "cond" key that is true;
                    // anything else shows "msg". If the body cannot be parsed, or "msg" is
                    // missing, a network error is shown.
                    String resultStr = new String(responseBody, "UTF-8");

                    JSONObject result = new JSONObject(resultStr);
                    // For example, {"cond":true} reloads the fragment, while
                    // {"cond":false,"msg":"Taken"} shows Taken in the error dialog.
                    if (result.has("cond") && result.getBoolean("cond")) {
                        mFragment.reload();
                    } else {
                        ErrorDialogHelper.showErrorDialogWithMessage(AccountInformationActivity.this, result.getString("msg"), getString(R.string.ok));
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    ErrorDialogHelper.showNetworkErrorDialog(AccountInformationActivity.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] r, Throwable error) {
                // The callback is stored on the fragment before the status code is handed over,
                // because onActivityResult later reads it from there. A successful
                // reauthentication restarts the whole connectToFacebook flow. A failed one shows
                // the given message, which is empty when it comes from onActivityResult.
                mFragment.setCurrentCallback(new ReAuthenticationHandler.Callback() {
                    @Override
                    public void onSuccessReAuthentication() {
                        hideProgress();
                        connectToFacebook();
                    }

                    @Override
                    public void onFailReAuthentication(final String errorMessage) {
                        hideProgress();
                        ErrorDialogHelper.showErrorDialogWithMessage(AccountInformationActivity.this, errorMessage, getString(R.string.ok));
                    }
                });

                // Handle the result
                ReAuthenticationHandler.handleStatusCode(AccountInformationActivity.this, statusCode, mFragment.getCurrentCallback());

                // The base failure handling runs last, after the callback is set and the status
                // code is handled.
                super.onFailure(statusCode, headers, r, error);
            }
        });
    }
    
// ----
// Kids Button
 
    protected void hideKidsButtonAnimated(final boolean animated) {
        // Ignored while an animation runs. The animated path slides the button down by its height
        // over 1000 ms, and the other path sets the offset at once.
        if (!mAnimatingKidsButton) {
            if (animated) {
                mKidsButton.animate()
                        .setListener(new Animator.AnimatorListener() {
                            public void onAnimationStart(Animator animator) {
                                mAnimatingKidsButton = true;
                            }

                            public void onAnimationEnd(Animator animator) {
                                mAnimatingKidsButton = false;
                            }

                            public void onAnimationCancel(Animator animator) {
                            }

                            public void onAnimationRepeat(Animator animator) {
                            }
                        })
                        .translationY(mKidsButtonHeight)
                        .setDuration(1000)
                        .start();
            } else {
                mKidsButton.setTranslationY(mKidsButtonHeight);
            }
        }
    }

    /**
     * Same guard as the hide method; it moves the button back to translation 0.
     */
    protected void showKidsButtonAnimated(final boolean animated) {
        if (!mAnimatingKidsButton) {
            if (animated) {
                mKidsButton.animate()
                        .setListener(new Animator.AnimatorListener() {
                            public void onAnimationStart(Animator animator) {
                                mAnimatingKidsButton = true;
                            }

                            public void onAnimationEnd(Animator animator) {
                                mAnimatingKidsButton = false;
                            }

                            public void onAnimationCancel(Animator animator) {
                            }

                            public void onAnimationRepeat(Animator animator) {
                            }
                        })
                        .translationY(0.0f)
                        .setDuration(1000)
                        .start();
            } else {
                mKidsButton.setTranslationY(0.0f);
            }
        }
    }
    
// ----
// Events
    
    @Override
    protected void onResume() {
        super.onResume();
        // The bar colour is passed as the orange resource id, while the title colour is passed as
        // an already resolved white colour value.
        ActionBarCustomizer.customizeFor(
                this, 
                getString(R.string.Account_Information), 
                R.drawable.icon_back_l, 
                R.color.orange, 
                getResources().getColor(R.color.white));

        // Each resume sends one screen view under the name account.
        Tracker t = ((Application)getApplication()).getTracker();
        t.setScreenName("account");
        t.send(new HitBuilders.AppViewBuilder().build());
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Calling super first lets FragmentActivity deliver results that belong to its fragments.
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the Facebook reauthentication is sent on to the callback. Any result other than RESULT_OK
        // counts as failure, with an empty message.
        if (requestCode == ReAuthenticationHandler.FACEBOOK_REAUTHENTICATION_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // This calls whatever callback the fragment holds at this moment, such as the one
                // set in connectWithFacebookUID's onFailure.
                mFragment.getCurrentCallback().onSuccessReAuthentication();
            } else {
                mFragment.getCurrentCallback().onFailReAuthentication("");
            }
        }
    }
}
