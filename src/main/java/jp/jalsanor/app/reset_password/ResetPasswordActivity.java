/*
 * Lets the user set a new password using a reset code passed in the starting Intent. Tapping the
 * change button runs resetPassword, which checks that the field is non-empty and the network is
 * reachable, shows progress, and sends the password and code through AuthenticationAPI. A JSON
 * reply whose cond is true ends the activity with RESULT_OK; otherwise the server's msg is shown
 * in a dialog. The close menu item dismisses the screen with a slide-down animation, and onResume
 * sets the action bar title and reports the screen to analytics.
 */
package jp.jalsanor.app.reset_password;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import jp.jalsanor.R;
import jp.jalsanor.api.AuthenticationAPI;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.view.LabelledTextField;
import jp.jalsanor.view.RoundedRectButton;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ResetPasswordActivity extends BaseActivity {
    /**
     * Intent extra key for the reset code that is read into mResetCode.
     */
    public static final String RESET_CODE = "resetCode";

    @InjectView(R.id.passwordLabelledField)
    protected LabelledTextField mPasswordLabelledField;

    @InjectView(R.id.changeButton)
    protected RoundedRectButton mChangeButton;

    /**
     * Optional, so it is null when the extra is absent, and it is then sent as is.
     */
    @InjectExtra(value = RESET_CODE, optional = true)
    protected String mResetCode;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stores the application context before anything else, since helpers such as the paginator
        // cell read colors through ApplicationSingleton.
        ApplicationSingleton.getInstance().setApplicationContext(this.getApplicationContext());
        // Window features must be requested before the content view is set, so this call comes
        // first.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        // Tablets are locked to landscape and phones to portrait.
        if (TabletDetector.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.close, menu);
        return true;
    }

    /**
     * Close ends the activity without setting a result and plays the slide-down exit animation.
     * Other items go to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.action_close) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_down);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public void resetPassword() {
        if (this.passwordIsValid()) {
            if (Reachability.isReachable(this)) {
                this.showProgress();
                // Progress is shown before the request and hidden in both the success and failure
                // callbacks.
                AuthenticationAPI.resetPasswordToPassword(mPasswordLabelledField.getInputText().toString(), mResetCode, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        super.onSuccess(i, headers, bytes);

                        hideProgress();

                        try {
                            // The body is decoded as UTF-8 before JSON parsing.
                            String unicodeResponse = new String(bytes, "UTF-8");
                            JSONObject jsonObject = new JSONObject(unicodeResponse);

                            // A missing or false cond counts as failure and shows the server's msg
                            // with an OK button.
                            if (jsonObject.has("cond") && jsonObject.getBoolean("cond")) {
                                // RESULT_OK tells the starting activity that the reset went
                                // through.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                ErrorDialogHelper.showErrorDialogWithMessage(ResetPasswordActivity.this, jsonObject.getString("msg"), getString(R.string.ok));
                            }
                        } catch (UnsupportedEncodingException e) {

                        } catch (JSONException e) {

                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        super.onFailure(i, headers, bytes, throwable);

                        hideProgress();
                    }
                });
            } else {
                ErrorDialogHelper.showNetworkErrorDialog(this);
            }
        } else {
            ErrorDialogHelper.showErrorDialogWithMessage(this, getString(R.string.Please_input_password_), getString(R.string.ok));
        }
    }

    /**
     * Only checks that the field is non-empty; for example, a single space passes.
     */
    public boolean passwordIsValid() {
        return mPasswordLabelledField.getInputText().length() > 0;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each resume, so the title is reapplied after returning to this screen.
        ActionBarCustomizer.customizeFor(this, getString(R.string.Reset_password), 0, 0);

        // Each resume sends one screen-view hit named reset.
        Tracker tracker = ((Application)this.getApplication()).getTracker();
        tracker.setScreenName("reset");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
