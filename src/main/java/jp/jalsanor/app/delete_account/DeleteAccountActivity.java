package jp.jalsanor.app.delete_account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import jp.jalsanor.R;
import jp.jalsanor.api.AccountAPI;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.adult_dashboard.AdultDashboardActivity;
import jp.jalsanor.app.child_dashboard.DashboardActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.ErrorDialogHelper;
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
 * Explains and performs the deletion of the account, opened from the account screen. A paid
 * subscription gets a warning. After deletion the user is logged out and taken back to the
 * dashboard, which then opens the tutorial.
 */
public class DeleteAccountActivity extends BaseActivity {
    public static final String SUBSCRIPTION_PURCHASED = "subscriptionPurchased";

    @InjectExtra(value = SUBSCRIPTION_PURCHASED, optional = true)
    protected boolean mSubscriptionPurchased;
    @InjectView(R.id.subscriptionWarningLabel)
    protected TextView mSubscriptionWarningLabel;
    @InjectView(R.id.deleteAccountButton)
    protected RoundedRectButton mDeleteAccountButton;
    @InjectView(R.id.kidsButton)
    protected ImageButton mKidsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);

        if (TabletDetector.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mSubscriptionWarningLabel.setVisibility(mSubscriptionPurchased ? View.VISIBLE : View.GONE);
        mDeleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askIfRemoveAccount();
            }
        });

        mKidsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeleteAccountActivity.this, DashboardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
            }
        });
    }

    public void askIfRemoveAccount() {
        new AlertDialog.Builder(this).setMessage(R.string.remove_account_)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        removeAccount();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * The logout is committed only when the server answers "success" true. A refusal shows its
     * "msg"; offline or an HTTP failure shows the network error.
     */
    public void removeAccount() {
        if (!Reachability.isReachable(this)) {
            ErrorDialogHelper.showNetworkErrorDialog(this);
            return;
        }
        showProgress();
        Tracker tracker = ((Application) getApplication()).getTracker();
        tracker.send(new HitBuilders.EventBuilder("account", "remove").build());
        User.getDefaultUser().beginLogoutTransaction();
        AccountAPI.deleteAccount(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                hideProgress();
                try {
                    JSONObject result = new JSONObject(new String(responseBody, "UTF-8"));
                    if (result.getBoolean("success")) {
                        // The reply holds the state the device has from now on (readability,
                        // subscription, credential); the deleted account is then logged out.
                        User.getDefaultUser().handleAuthenticationMessage(result);
                        User.getDefaultUser().commitLogoutTransaction();
                        showMessageAndLeave(result.getString("msg"));
                    } else {
                        User.getDefaultUser().rollbackLogoutTransaction();
                        ErrorDialogHelper.showErrorDialogWithMessage(DeleteAccountActivity.this, result.getString("msg"), getString(R.string.ok));
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    User.getDefaultUser().rollbackLogoutTransaction();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                User.getDefaultUser().rollbackLogoutTransaction();
                hideProgress();
                ErrorDialogHelper.showNetworkErrorDialog(DeleteAccountActivity.this);
            }
        });
    }

    /**
     * The dashboard below this screen is brought back with everything above it closed; as the
     * user is logged out, it opens the tutorial.
     */
    protected void showMessageAndLeave(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(DeleteAccountActivity.this).setMessage(message).setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(DeleteAccountActivity.this, DashboardActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
                            }
                        }).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.secret_menu_white, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
            return true;
        } else if (id == R.id.action_secret_menu) {
            Intent intent = new Intent(this, AdultDashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActionBarCustomizer.customizeFor(this, getString(R.string.Delete_account), R.drawable.icon_back_l,
                R.color.orange, getResources().getColor(R.color.white));

        Tracker tracker = ((Application) getApplication()).getTracker();
        tracker.setScreenName("account_delete");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
