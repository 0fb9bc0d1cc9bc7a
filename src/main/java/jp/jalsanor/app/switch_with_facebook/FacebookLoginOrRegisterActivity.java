/*
 * Runs the screen where a user signs up or logs in with Facebook, or goes on to mail-address
 * registration or the terms page. A Facebook attempt first makes sure a session is open and that
 * the profile id, access token and name are cached in FacebookManager. It then sends them to the
 * server, whose answer either logs the user in, offers to switch an existing account to Facebook,
 * or shows an error. The switch flow repeats the same session steps and then calls the account API
 * instead. Three boolean flags carry state between the asynchronous session callbacks and
 * onActivityResult. Server calls open a login transaction on the default User, which the failure
 * paths roll back.
 */
package jp.jalsanor.app.switch_with_facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import jp.jalsanor.R;
import jp.jalsanor.api.AccountAPI;
import jp.jalsanor.api.AuthenticationAPI;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.adult_dashboard.AdultDashboardActivity;
import jp.jalsanor.app.misc.WebActivity;
import jp.jalsanor.app.switch_with_mail_address.LoginOrRegisterActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.FacebookManager;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.User;
import jp.jalsanor.view.RoundedRectButton;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Implements View.OnClickListener itself, so onCreate registers this one instance on all three
 * tappable views and onClick tells them apart by view id.
 */
public class FacebookLoginOrRegisterActivity extends BaseActivity
    implements View.OnClickListener
{
    /**
     * RoboGuice fills these from whichever layout onCreate picks, so both the tablet and the phone
     * layout need all three ids; a missing one leaves its field null and onCreate throws when it
     * sets the listener.
     */
    @InjectView(R.id.termsOfUseLabel)
    protected TextView mTermsOfUseLabel;
    
    @InjectView(R.id.facebookButtonLayout)
    protected RelativeLayout mFacebookButtonLayout;
    
    @InjectView(R.id.registerWithMailAddressButton)
    protected RoundedRectButton mRegisterWithMailAddressButton;
    
    /**
     * Intent extra key, used both to read this screen's own flag and to pass that flag on to
     * LoginOrRegisterActivity.
     */
    public static final String CAN_POP_TO_ACCOUNT_INFORMATION = "canPopToAccountInformation";
    
    /**
     * With optional = true, a missing extra leaves the field at its initializer. A plain launch
     * therefore shows the secret menu, and only a caller that passes false hides it.
     */
    @InjectExtra(
        value = CAN_POP_TO_ACCOUNT_INFORMATION,
        optional = true)
    protected boolean mCanPopToAccountInformation = true;
    
    /**
     * Every Facebook status callback sets this to true, whether it comes from login or from
     * switch. Only onActivityResult clears it, after the session has accepted a RESULT_OK result.
     * While it is false, activity results are not forwarded to the session.
     */
    protected boolean mAuthenticatingFacebook;
    
    /**
     * True from the start of loginWithFacebook until loginWithFacebookUID runs. onActivityResult
     * reads it to decide whether the login must be resumed after the Facebook dialog returns.
     */
    protected boolean mLoggingInWithFacebook;
    
    /**
     * Plays the same role for the switch flow: switchWithFacebook sets it and
     * switchWithFacebookUID clears it.
     */
    protected boolean mSwitchingAccountWithFacebook;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // Puts the application context into the singleton before super.onCreate runs, so it is
        // already in place for anything that runs from there on.
        ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());
        
        super.onCreate(savedInstanceState);

        // Tablets get their own layout locked to landscape, and every other device gets the phone
        // layout locked to portrait.
        if (TabletDetector.isTablet(this)) {
            setContentView(R.layout.activity_facebook_login_or_register_tablet);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {        
            setContentView(R.layout.activity_facebook_login_or_register);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // Builds the label as two runs of styled text: the terms title in blue and underlined,
        // then the follow-up sentence in brown.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        
        sb.append(getString(R.string.terms_of_use));
        // SPAN_INCLUSIVE_EXCLUSIVE keeps the span's end fixed when text is appended there, so the
        // blue colour and underline stop at the end of the title. For a six-character title, both
        // cover 0 to 6.
        sb.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.blue)), 
                0, 
                sb.length(), 
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(new UnderlineSpan(), 0, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // nextCount marks where the brown run begins. With the six-character title, the brown span
        // runs from 6 to the new total length.
        int nextCount = sb.length();
        sb.append(getString(R.string._002c_you_may_check_));
        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.brown)), nextCount, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // The whole label is one click target, so a tap on either run opens the terms.
        mTermsOfUseLabel.setText(sb);
        mTermsOfUseLabel.setOnClickListener(this);
        mFacebookButtonLayout.setOnClickListener(this);
        mRegisterWithMailAddressButton.setOnClickListener(this);
        
        mRegisterWithMailAddressButton.setButtonColor(getResources().getColor(R.color.yellow));
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // The menu is inflated only while the flag is true, which is the default when no extra was
        // passed. The method returns true in both cases.
        if (mCanPopToAccountInformation)
        {
            getMenuInflater().inflate(R.menu.secret_menu_black, menu);
        }
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final int id = item.getItemId();
        
        // The action-bar home button just closes this screen with a slide-out animation and
        // consumes the event.
        if (id == android.R.id.home)
        {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
            return true;
        }
        else if (id == R.id.action_secret_menu)
        {
            // FLAG_ACTIVITY_CLEAR_TOP reuses a dashboard that is already in the task and finishes
            // the activities above it, including this screen when it sits above. This branch does
            // not return, so super.onOptionsItemSelected still receives the item.
            final Intent intent = new Intent(this, AdultDashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        }
        
        return super.onOptionsItemSelected(item);
    }
        
    public void showTermsOfUse()
    {
        // Opens the terms page in WebActivity, passing the path, title, page name and
        // pushedMode=false as extras. It slides up from below, unlike the sideways transitions
        // used elsewhere on this screen.
        final Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("htmlPath", "/html/admin/terms.html");
        intent.putExtra("pageTitle", getString(R.string.terms_of_use));
        intent.putExtra("pageName", "terms");
        intent.putExtra("pushedMode", false);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.do_nothing);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Back opens the dashboard with CLEAR_TOP instead of the previous screen. The event is not
        // consumed, so super.onKeyDown still receives it, and every other key passes straight
        // through.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            final Intent intent = new Intent(this, AdultDashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        }
        
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v)
    {
        // Any id other than the three wired up in onCreate falls to default and is ignored.
        switch(v.getId())
        {
        case R.id.termsOfUseLabel:
            showTermsOfUse();
            break;
        case R.id.facebookButtonLayout:
            loginWithFacebook();
            break;
        case R.id.registerWithMailAddressButton:
            showMailAddressRegistrationView();
            break;
        default:
            break;
        }
    }
    
    public void showMailAddressRegistrationView()
    {
        // Hands the same CAN_POP_TO_ACCOUNT_INFORMATION value to the mail-address screen, which
        // slides in from the right.
        final Intent intent = new Intent(this, LoginOrRegisterActivity.class);
        intent.putExtra(CAN_POP_TO_ACCOUNT_INFORMATION, mCanPopToAccountInformation);
        startActivity(intent);
        
        overridePendingTransition(R.anim.slide_in_right, R.anim.do_nothing);
    }
    
    //-------------------------------------------------------------------------
    // Facebook integration
    //-------------------------------------------------------------------------

    public void loginWithFacebook()
    {
        // Without a connection the method returns silently: no flag changes and nothing is shown.
        if (Reachability.isReachable(this))
        {
            // Set before any Facebook step, so that onActivityResult knows a login, not a switch,
            // is waiting.
            mLoggingInWithFacebook = true;
            
            final Session session = Session.getActiveSession();
            
            // The profile is fetched only when there is no active session or no cached user id.
            // Otherwise the cached id, token and name go straight to the server.
            if (session == null || FacebookManager.getFacebookUserId() == null)
            {
                showProgress();
                
                // This one callback handles every state change of the session. It always marks
                // authentication as running. On an open session it stores the token, asks the
                // Graph API for the current user and logs in with that user's id and name. An
                // exception or a non-open state only hides the progress, with no message.
                final Session.StatusCallback statusCallback = new Session.StatusCallback() 
                {
                    @Override
                    public void call(final Session session, final SessionState state, final Exception exception) 
                    {
                        mAuthenticatingFacebook = true;
                        
                        if (exception == null)
                        {
                            if (session.isOpened()) 
                            {
                                FacebookManager.setFacebookAccessToken(session.getAccessToken());

                                showProgress();
                                updateProgressMessage(getString(R.string.fetching_facebook_profile));
                                
                                // executeAsync returns at once. onCompleted runs later, and gets a
                                // null user when the profile request fails.
                                Request.newMeRequest(session, new Request.GraphUserCallback() 
                                {
                                    @Override
                                    public void onCompleted(GraphUser user, Response response)
                                    {
                                        if (user != null)
                                        {
                                            // The id, token and name are kept in FacebookManager,
                                            // so a later attempt that still has an active session
                                            // takes the direct path.
                                            FacebookManager.setFacebookUserName(user.getUsername());
                                            FacebookManager.setFacebookUserId(user.getId());
                                            
                                            loginWithFacebookUID(FacebookManager.getFacebookUserId(), FacebookManager.getFacebookAccessToken(), FacebookManager.getFacebookUserName());
                                        }
                                        else
                                        {
                                            hideProgress();                                            
                                            ErrorDialogHelper.showErrorDialogWithMessage(FacebookLoginOrRegisterActivity.this, 
                                                    getString(R.string.failed_fetching_facebook_profile), 
                                                    getString(R.string.ok));
                                        }
                                    }
                                }).executeAsync();
                            }
                            else
                            {
                                hideProgress();
                            }
                        }
                        else
                        {
                            hideProgress();
                        }
                    }
                };
                
                // An existing session that is not closed is reopened through openActiveSession
                // with the login UI allowed. A missing or closed session is replaced by a new one
                // that asks for public_profile and email.
                if (session != null && session.getState() != SessionState.CLOSED && session.getState() != SessionState.CLOSED_LOGIN_FAILED)
                {
                    Session.openActiveSession(this, true, statusCallback);
                }
                else
                {
                    final Session newSession = new Session(this);
                    final Session.OpenRequest openRequest = new Session.OpenRequest(this).setPermissions("public_profile", "email");
                    openRequest.setCallback(statusCallback);
                    // The new session is made active before openForRead because onActivityResult
                    // forwards results only to Session.getActiveSession().
                    Session.setActiveSession(newSession);
                    newSession.openForRead(openRequest);
                }
            }
            else
            {
                loginWithFacebookUID(FacebookManager.getFacebookUserId(), FacebookManager.getFacebookAccessToken(), FacebookManager.getFacebookUserName());
            }
        }
    }
    
    public void showMessageAndPopOut(final String message)
    {

        // Callers include HTTP callbacks, so the dialog is built on the UI thread. The dialog
        // cannot be cancelled, so OK is the only way out, and OK always closes this screen.
        runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                AlertDialog.Builder builder =  new AlertDialog.Builder(FacebookLoginOrRegisterActivity.this);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();                                    
                        runOnUiThread(new Runnable() 
                        {
                            @Override
                            public void run() 
                            {
                                finish();
                                overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
                            }
                        });
                    }
                    
                }).setCancelable(false)
                .setMessage(message)
                .show();
            }
            
        });
    }
    
    /**
     * Clears mLoggingInWithFacebook first, so a late onActivityResult does not start the login
     * again. beginLoginTransaction is paired with rollbackLoginTransaction on the error, declined-switch,
     * unreadable-answer and network-failure paths. On the success path, handleAuthenticationMessage
     * applies the response instead.
     */
    public void loginWithFacebookUID(String fb_id, String token, final String name)
    {
        mLoggingInWithFacebook = false;
        showProgress();
        updateProgressMessage(getString(R.string.logging_in));
        
        User.getDefaultUser().beginLoginTransaction();
        
        // The register event is sent when the request starts, so it counts attempts, not completed
        // sign-ups.
        final Tracker t = ((Application) getApplication()).getTracker();

        t.send(new HitBuilders.EventBuilder("account", "register")
            .setLabel("facebook").build());
        
        // Each callback below first hides the progress shown above, then handles the answer.
        AuthenticationAPI.loginWithFacebookUID(fb_id, token, name, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
            {
                super.onSuccess(statusCode, headers, responseBody);
                
                hideProgress();
                
                try
                {
                    final String jsonString = new String(responseBody, "UTF-8");
                    final JSONObject jsonObject = new JSONObject(jsonString);

                    // There are three outcomes. Success logs in and leaves the screen. An existing
                    // account with switchable_status "yes" offers to switch it to this Facebook
                    // login. Anything else rolls back and shows the server's msg. A missing key
                    // throws JSONException, which rolls back and shows a network error.
                    if (jsonObject.getBoolean("success"))
                    {
                        // The response is applied to the user before the message dialog appears,
                        // and that dialog's OK then leaves the screen.
                        User.getDefaultUser().handleAuthenticationMessage(jsonObject);
                        showMessageAndPopOut(jsonObject.getString("msg"));
                    }
                    else if(jsonObject.getBoolean("account_exist") && jsonObject.getString("switchable_status").equals("yes"))
                    {
                        // For example,
                        // {"success":false,"account_exist":true,"switchable_status":"yes","msg":"..."}
                        // takes this branch. With account_exist false, switchable_status is never
                        // read, because && stops early and control goes to the final else.
                        final String message = jsonObject.getString("msg");
                        
                        // The choice dialog is posted to the UI thread. No rolls back the
                        // transaction and stays on this screen. Yes goes to switchWithFacebook
                        // without rolling back, and that flow then begins its own transaction.
                        runOnUiThread(new Runnable() 
                        {
                            @Override
                            public void run() 
                            {
                                AlertDialog.Builder builder =  new AlertDialog.Builder(FacebookLoginOrRegisterActivity.this);
                                builder.setMessage(message)
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        User.getDefaultUser().rollbackLoginTransaction();
                                        dialog.dismiss(); 
                                    }
                                    
                                }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();                                    
                                        switchWithFacebook();
                                    }
                                    
                                }).setTitle(R.string.Login_Error)
                                .show();
                            }
                        });

                    }
                    else
                    {
                        User.getDefaultUser().rollbackLoginTransaction();
                        ErrorDialogHelper.showErrorDialogWithMessage(
                                FacebookLoginOrRegisterActivity.this, 
                                jsonObject.getString("msg"), 
                                getString(R.string.ok));
                    }
                }
                catch(UnsupportedEncodingException e)
                {
                    
                }
                catch(JSONException e) 
                {
                    // Also reached when any required key is missing, so malformed JSON and an
                    // answer of unexpected shape look the same to the user.
                    User.getDefaultUser().rollbackLoginTransaction();
                    ErrorDialogHelper.showNetworkErrorDialog(FacebookLoginOrRegisterActivity.this);
                }
            };

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                // Progress is hidden and the transaction undone first. The body, if one arrived,
                // is only logged, and the super call comes last.
                hideProgress();
                User.getDefaultUser().rollbackLoginTransaction();
                // no body arrives when the connection itself failed
                if (responseBody != null)
                {
                    try
                    {
                        final String jsonString = new String(responseBody, "UTF-8");
                        Log.i("", jsonString);
                    }
                    catch(UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                super.onFailure(statusCode, headers, responseBody, error);
            }            
        });
    }

    public void switchWithFacebook()
    {
        // Works like loginWithFacebook: it does nothing when offline, calls the server directly
        // when a session and a cached id exist, and otherwise opens a session first.
        if (Reachability.isReachable(this))
        {
            mSwitchingAccountWithFacebook = true;
            final Session session = Session.getActiveSession();

            // The test here is the exact opposite of the one in loginWithFacebook: here both a
            // session and a cached id must be present for the direct call.
            if (session != null && FacebookManager.getFacebookUserId() != null)
            {
                showProgress();
                updateProgressMessage(getString(R.string.creating_account));
                
                switchWithFacebookUID(FacebookManager.getFacebookUserId(), FacebookManager.getFacebookAccessToken(), FacebookManager.getFacebookUserName());
            }
            else
            {
                showProgress();

                // Unlike the login callback, this one reports each failure to the user: the
                // exception's localized message, a failed profile fetch, or a session that did not
                // open.
                final Session.StatusCallback statusCallback = new Session.StatusCallback() 
                {
                    @Override
                    public void call(final Session session, final SessionState state, final Exception exception) 
                    {                
                        mAuthenticatingFacebook = true;
                        
                        if (exception != null) 
                        {
                            hideProgress();
                            ErrorDialogHelper.showErrorDialogWithMessage(
                                    FacebookLoginOrRegisterActivity.this, 
                                    exception.getLocalizedMessage(), 
                                    getString(R.string.ok));
                        }
                        else if (session.isOpened()) 
                        {
                            FacebookManager.setFacebookAccessToken(session.getAccessToken());

                            showProgress();
                            updateProgressMessage(getString(R.string.fetching_facebook_profile));
                            
                            Request.newMeRequest(session, new Request.GraphUserCallback() 
                            {
                                @Override
                                public void onCompleted(GraphUser user, Response response)
                                {
                                    if (user != null)
                                    {
                                        FacebookManager.setFacebookUserName(user.getUsername());
                                        FacebookManager.setFacebookUserId(user.getId());
                                        
                                        // The progress text switches to account creation before
                                        // the server call, the same text the direct path above
                                        // shows.
                                        updateProgressMessage(getString(R.string.creating_account));                                            
                                        switchWithFacebookUID(FacebookManager.getFacebookUserId(), FacebookManager.getFacebookAccessToken(), FacebookManager.getFacebookUserName());
                                    }
                                    else
                                    {
                                        hideProgress();                                        
                                        ErrorDialogHelper.showErrorDialogWithMessage(
                                                FacebookLoginOrRegisterActivity.this, 
                                                getString(R.string.failed_fetching_facebook_profile), 
                                                getString(R.string.ok));
                                    }
                                }
                            }).executeAsync();                                
                        }
                        else
                        {
                            hideProgress();
                            ErrorDialogHelper.showErrorDialogWithMessage(
                                    FacebookLoginOrRegisterActivity.this, 
                                    getString(R.string.cannot_connect_facebook), 
                                    getString(R.string.ok));
                        }
                    }
                };
                
                // Follows the same reuse rule as loginWithFacebook: a session that is not closed
                // is reopened, and otherwise a fresh one is made active before it is opened for
                // read.
                if (session != null 
                        && session.getState() != SessionState.CLOSED_LOGIN_FAILED 
                        && session.getState() != SessionState.CLOSED)
                {
                    Session.openActiveSession(this, true, statusCallback);
                }
                else
                {
                    final Session newSession = new Session(this);
                    final Session.OpenRequest openRequest = new Session.OpenRequest(this).setPermissions("public_profile", "email");
                    openRequest.setCallback(statusCallback);
                    Session.setActiveSession(newSession);
                    newSession.openForRead(openRequest);
                }
            }    
        }
    }
    
    /**
     * Clears mSwitchingAccountWithFacebook and opens a login transaction, which the
     * network-failure and unreadable-answer paths roll back.
     */
    public void switchWithFacebookUID(String fb_id, String token, final String name)
    {
        mSwitchingAccountWithFacebook = false;
        
        User.getDefaultUser().beginLoginTransaction();

        final Tracker t = ((Application) getApplication()).getTracker();

        // A switch event is sent for each attempt, before any answer arrives.
        t.send(new HitBuilders.EventBuilder("account", "switch")
            .setLabel("facebook").build());

        AccountAPI.switchAccountWithFacebookUID(fb_id, token, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
            {
                super.onSuccess(statusCode, headers, responseBody);
                
                hideProgress();
                
                try
                {
                    final String jsonString = new String(responseBody, "UTF-8");
                    final JSONObject jsonObject = new JSONObject(jsonString);

                    User.getDefaultUser().handleAuthenticationMessage(jsonObject);
                    // Progress is shown again right after being hidden, to cover the free-ticket
                    // refresh that follows.
                    showProgress();
                    // The message is read into a final local so that both ticket callbacks can
                    // show it.
                    final String message = jsonObject.getString("msg");
                    // Both outcomes of the ticket refresh end the same way: progress is hidden and
                    // the message shown. A failed refresh therefore does not keep the user on this
                    // screen.
                    User.getDefaultUser().updateFreeTicketsCount(new AsyncHttpResponseHandler() {
                        
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                        {
                            super.onSuccess(statusCode, headers, responseBody);
                            hideProgress();
                            showMessageAndPopOut(message);
                        }
                        
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                        {
                            super.onFailure(statusCode, headers, responseBody, error);
                            hideProgress();
                            showMessageAndPopOut(message);
                        }
                    });
                    
                }
                catch(UnsupportedEncodingException e)
                {
                    
                }
                catch(JSONException e)
                {
                    // hideProgress is needed here as well, because a missing msg throws only after
                    // showProgress above has run.
                    hideProgress();
                    User.getDefaultUser().rollbackLoginTransaction();
                    ErrorDialogHelper.showNetworkErrorDialog(FacebookLoginOrRegisterActivity.this);
                }
            };

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                hideProgress();
                // Any transport or HTTP failure undoes the transaction and shows a generic network
                // error dialog.
                User.getDefaultUser().rollbackLoginTransaction();
                ErrorDialogHelper.showNetworkErrorDialog(FacebookLoginOrRegisterActivity.this);
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The action bar title, back icon and colours are reapplied on each resume, and so is the
        // screen-view hit. Returning from the terms page or from Facebook therefore logs another
        // view of account_register.
        ActionBarCustomizer.customizeFor(
                this, 
                getString(R.string.sign_up_login), 
                R.drawable.icon_back_black_l, 
                R.color.white, 
                getResources().getColor(R.color.brown));
        
        final Tracker t = ((Application) getApplication()).getTracker();
        t.setScreenName("account_register");
        t.send(new HitBuilders.AppViewBuilder().build());
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        final Session session = Session.getActiveSession();
        
        // Results reach the Facebook session only while a status callback has marked
        // authentication as running. Any other activity result goes straight to super.
        if (session != null && mAuthenticatingFacebook)
        {
            if(session.onActivityResult(this, requestCode, resultCode, data))
            {
                // Only a result the session accepted, with RESULT_OK, clears
                // mAuthenticatingFacebook. If the login has not yet reached loginWithFacebookUID,
                // loginWithFacebook runs again: with a cached id it sends straight to the server,
                // otherwise it opens the session again. A switch is not resumed here.
                if (resultCode == Activity.RESULT_OK)
                {
                    mAuthenticatingFacebook = false;
                    
                    if (mLoggingInWithFacebook)
                    {
                        loginWithFacebook();
                    }
                }
            }
        }
        
        // super.onActivityResult runs on every path, after the session has had its turn.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
