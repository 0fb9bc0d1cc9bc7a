/*
 * Screen that stops a credit-card paid subscription. onCreate picks a tablet or phone layout,
 * locks the orientation, builds a two-colour terms-of-use label and wires the label and the
 * unsubscribe button to onClick. When the network is reachable, the button logs an analytics
 * event, shows progress and calls the account API. A successful reply shows a message dialog whose
 * OK re-authenticates the default user and closes the screen. Back, home and the secret-menu item
 * all leave with a slide-out animation. onResume restyles the action bar and records a screen view
 * each time the screen comes back.
 */
package jp.jalsanor.app.unsubscribe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import jp.jalsanor.R;
import jp.jalsanor.api.AccountAPI;
import jp.jalsanor.api.ReAuthenticationHandler;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.adult_dashboard.AdultDashboardActivity;
import jp.jalsanor.app.misc.WebActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.User;
import jp.jalsanor.model.not_persistent.Credential;
import jp.jalsanor.view.RoundedRectButton;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * One listener serves both the button and the terms label, and onClick tells them apart by view
 * id.
 */
public class UnsubscribeActivity extends BaseActivity implements View.OnClickListener {

    @InjectView(R.id.unsubscribeButton)
    protected RoundedRectButton mUnsubscribeButton;

    @InjectView(R.id.termsOfUseLabel)
    protected TextView mTermsOfUseLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android needs window features requested before any content is set, so this must stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());

        super.onCreate(savedInstanceState);

        // Tablets get the tablet layout locked to landscape, and phones get the phone layout
        // locked to portrait.
        if (TabletDetector.isTablet(UnsubscribeActivity.this)) {
            setContentView(R.layout.activity_unsubscribe_tablet);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setContentView(R.layout.activity_unsubscribe);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(getString(R.string.check_terms_of_use1));
            // INCLUSIVE_EXCLUSIVE spans do not grow over text appended at their end, so the second
            // string appended later is neither underlined nor blue.
            ssb.setSpan(new UnderlineSpan(), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // len marks where the second string starts. If the first string is 10 characters long,
            // the brown span covers 10 to the new end.
            int len = ssb.length();
            ssb.append(getString(R.string.check_terms_of_use2));
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.brown)), len, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            mTermsOfUseLabel.setText(ssb);
            // The whole label is clickable, not just the underlined part.
            mTermsOfUseLabel.setOnClickListener(UnsubscribeActivity.this);
        }

        mUnsubscribeButton.setOnClickListener(this);
        mUnsubscribeButton.setButtonColor(getResources().getColor(R.color.yellow));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true makes the inflated menu visible.
        getMenuInflater().inflate(R.menu.secret_menu_black, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the home case, which is fully handled here.
        boolean ret = true;
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finish();
            this.overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        } else if (itemId == R.id.action_secret_menu) {
            Intent intent = new Intent(UnsubscribeActivity.this, AdultDashboardActivity.class);
            // If the dashboard is already in the task, the activities above it are cleared instead
            // of a new copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
            ret = super.onOptionsItemSelected(item);
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        // Back is consumed here and returns true. The screen finishes with the same slide-out as
        // home instead of the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            this.overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    public void onClick(View v) {
        // Views with any other id are ignored.
        switch (v.getId()) {
            case R.id.unsubscribeButton:
                unsubscribe();
                break;
            case R.id.termsOfUseLabel:
                showTermsOfUse();
                break;
        }
    }

    public void showTermsOfUse() {
        Intent intent = new Intent(UnsubscribeActivity.this, WebActivity.class);
        // These extras are read by WebActivity, so the keys must match the ones it expects.
        intent.putExtra("htmlPath", "/html/admin/terms.html");
        intent.putExtra("pageTitle", getString(R.string.terms_of_use));
        intent.putExtra("pageName", "terms");
        intent.putExtra("pushedMode", false);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.do_nothing);
    }

    public void unsubscribe() {
        // When the network is unreachable nothing happens: no progress, no request and no message.
        if (Reachability.isReachable(this)) {
            // GA処理
            showProgress();
            Application application = (Application) getApplication();
            Tracker tracker = application.getTracker();
            // The event is sent before the request, so it is logged whatever the server answers.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("account")
                    .setAction("stop_creditcard_payment")
                    .build());

            AccountAPI.unsubscribePaidSubscription(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                    // Progress is hidden before parsing, so it is already gone on every outcome of
                    // this path.
                    hideProgress();
                    try {
                        // The body must be JSON with a "msg" string and a "success" boolean. A
                        // missing key or a bad body lands in the catch blocks, which only print
                        // the stack trace and show no dialog.
                        String resString = new String(responseBody, "UTF-8");
                        JSONObject jsResponse = new JSONObject(resString);
                        // Declared final so the dialog built inside the Runnable can use it as its
                        // message.
                        final String msg = jsResponse.getString("msg");
                        boolean isSuccess = jsResponse.getBoolean("success");
                        if (isSuccess) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog is not cancelable, so OK is the only way out. Its
                                    // handler shows progress again while re-authentication runs.
                                    new AlertDialog.Builder(UnsubscribeActivity.this)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    showProgress();
                                                    dialog.dismiss();
                                                    // Re-authenticates the default user with the stored
                                                    // credential string. The screen closes only after
                                                    // this succeeds.
                                                    User.getDefaultUser().tryReAuthenticationWithCredential(
                                                            Credential.getCredentialString(),
                                                            new ReAuthenticationHandler.Callback() {
                                                                @Override
                                                                public void onSuccessReAuthentication() {
                                                                    hideProgress();
                                                                    finish();
                                                                    UnsubscribeActivity.this.overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
                                                                }

                                                                @Override
                                                                public void onFailReAuthentication(String msg) {
                                                                    // On failure the screen stays open and shows a
                                                                    // failed-to-update-user-info error instead of the
                                                                    // server message.
                                                                    hideProgress();
                                                                    ErrorDialogHelper.showErrorDialogWithMessage(
                                                                            UnsubscribeActivity.this,
                                                                            getString(R.string.failed_to_update_user_info),
                                                                            getString(R.string.ok));
                                                                }
                                                            });
                                                }
                                            })
                                            .setMessage(msg)
                                            .setCancelable(false)
                                            .show();
                                }
                            });
                        } else {
                            // When success is false, the server's own msg is shown in an error
                            // dialog.
                            ErrorDialogHelper.showErrorDialogWithMessage(UnsubscribeActivity.this, msg, getString(R.string.ok));
                        }
                    } catch (UnsupportedEncodingException ex) {
                        ex.printStackTrace();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    // A failed HTTP exchange shows the generic network-error dialog and never
                    // reads the body.
                    hideProgress();
                    ErrorDialogHelper.showNetworkErrorDialog(UnsubscribeActivity.this);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The brown is resolved to a colour value here, while white is passed below as a resource
        // id, so the two arguments take different kinds of int.
        int multiplyColor = getResources().getColor(R.color.brown);
        ActionBarCustomizer.customizeFor(this,
            getString(R.string.unsubscribe_),
            R.drawable.icon_back_black_l,
            R.color.white,
            multiplyColor);

        // for GA
        Application application = (Application) getApplication();
        Tracker tracker = application.getTracker();
        // The screen name is set before sending, so the view hit is recorded under it.
        tracker.setScreenName("account_stop_creditcard");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
