/*
 * Screen that asks the server to email password-reset instructions for an entered address.
 * onButtonClick routes the send button to sendResetPasswordRequest, which checks the address and
 * connectivity, shows a progress dialog and posts the address. On a true "cond" in the JSON reply,
 * becomeSentState swaps the field and button for a sent-mail label; otherwise the reply's "msg" is
 * shown. onResume sets the action bar title and sends an analytics screen view.
 */
package jp.jalsanor.app.auth;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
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
import jp.jalsanor.api.AuthenticationAPI;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.EmailValidator;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.ProgressDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.view.LabelledTextField;
import jp.jalsanor.view.RoundedRectButton;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ForgotPasswordActivity extends BaseActivity {
	@InjectView(R.id.emailLabelledField) protected LabelledTextField mEmailLabelledField;
	@InjectView(R.id.sentMailLabel) protected TextView mSentMailLabel;
	@InjectView(R.id.sendButton) protected RoundedRectButton mSendButton;
	
	/**
	 * Built directly instead of being injected, so each activity instance has its own helper.
	 */
	protected ProgressDialogHelper mProgressDialogHelper = new ProgressDialogHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		
		// The application context is stored both before and after super.onCreate, so it is
		// available to code run inside the base class's onCreate as well as afterwards.
		ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());
		super.onCreate(savedInstanceState);
		ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());

		setContentView(R.layout.activity_forgot_password);
		
		// Tablets are locked to landscape and phones to portrait.
		if (TabletDetector.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		mSendButton.setButtonColor(getResources().getColor(R.color.yellow));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.forgot_password, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_close) {
			this.finish();
			// The screen leaves with a slide-down exit while the screen beneath stays still.
			overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_down);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onButtonClick(View aView) {
		// Clicks from any other view passed here are ignored.
		if (aView.getId() == R.id.sendButton) {
			sendResetPasswordRequest();
		}
	}
	
	public void sendResetPasswordRequest() {
		// Format is checked before connectivity, the reverse of the sign-up fragment's order. An
		// empty field also fails this check and shows the same invalid-address message.
		if (!isInputEmailValid()) {
			ErrorDialogHelper.showErrorDialogWithMessage(this, getString(R.string.Not_a_valid_email_address_), getString(R.string.ok));
			return;
		}
		if (!Reachability.isReachable(this)) {
			ErrorDialogHelper.showNetworkErrorDialog(this);
			return;
		}
		mProgressDialogHelper.showProgressDialog(this);
		AuthenticationAPI.sendResetPasswordInstructionToEmail(mEmailLabelledField.getInputText().toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				mProgressDialogHelper.hideProgressDialog(ForgotPasswordActivity.this);
				
				try {
	            	String dataString = new String(responseBody,"UTF-8");
	 
	            	JSONObject jsonObj = new JSONObject(dataString);
	            	// A missing or false "cond" keeps the form visible and shows the server's
	            	// "msg".
	            	if (jsonObj.has("cond") && jsonObj.getBoolean("cond")) {
	            		becomeSentState();
	            	}
	            	else {
	            		ErrorDialogHelper.showErrorDialogWithMessage(ForgotPasswordActivity.this, jsonObj.getString("msg"), getString(R.string.ok));
	            	}
	           }
	           catch (UnsupportedEncodingException e) {
	           }
	           catch (JSONException e) {
	           }
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				mProgressDialogHelper.hideProgressDialog(ForgotPasswordActivity.this);
			}
		});
	}
	
	public boolean isInputEmailValid() {
		if (mEmailLabelledField.getInputText().length() == 0) return false;
		
		return EmailValidator.getInstance().isValidEmail(mEmailLabelledField.getInputText().toString());
	}
	
	public void becomeSentState() {
		// Posted to the UI thread because it is called from the HTTP response handler. The sent
		// state is one-way, since nothing in the activity shows the field and button again.
		runOnUiThread(new Runnable() {
			public void run() {
				mEmailLabelledField.setVisibility(View.GONE);
				mSendButton.setVisibility(View.GONE);
				mSentMailLabel.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Done in onResume so the title is reapplied and a screen view is sent each time the
		// screen comes back to the foreground.
		ActionBarCustomizer.customizeFor(this, getString(R.string.Reset_password), 0, 0);
		
		Tracker t = ((Application) getApplication()).getTracker();
		t.setScreenName("account_register_forgotpw");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
}
