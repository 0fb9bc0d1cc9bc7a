/*
 * Android screen where a user signs in with an email address and password, or moves an existing
 * account over to that address when the server allows it. onCreate picks a tablet or phone layout
 * and routes three clickable views to onClick. loginWithMailAddress checks connectivity and input,
 * opens a login transaction on the default User, and posts the credentials. The reply either
 * applies the authentication, offers a switch that runs switchWithMailAddress, or rolls the
 * transaction back. Both success paths end in showMessageAndPopOut, whose destination depends on
 * the optional CAN_POP_TO_ACCOUNT_INFORMATION extra.
 */
package jp.jalsanor.app.switch_with_mail_address;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import jp.jalsanor.R;
import jp.jalsanor.api.AccountAPI;
import jp.jalsanor.api.AuthenticationAPI;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.account_information.AccountInformationActivity;
import jp.jalsanor.app.adult_dashboard.AdultDashboardActivity;
import jp.jalsanor.app.auth.ForgotPasswordActivity;
import jp.jalsanor.app.misc.WebActivity;
import jp.jalsanor.app.subscription.SubscriptionActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.User;
import jp.jalsanor.view.LabelledTextField;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Implements View.OnClickListener itself, so a single onClick serves the create-account layout,
 * the terms-of-use layout and the forgot-password label, told apart by view id.
 */
public class LoginOrRegisterActivity extends BaseActivity implements
		View.OnClickListener {

	@InjectView(R.id.createAccountButtonLayout)
	protected RelativeLayout mCreateAccountButtonLayout;

	@InjectView(R.id.forgotPasswordLabel)
	protected TextView mForgotPasswordLabel;

	@InjectView(R.id.termsOfUseLayout)
	protected RelativeLayout mTermsOfUseLayout;

	@InjectView(R.id.termsOfUseLabel)
	protected TextView mTermsOfUseLabel;

	@InjectView(R.id.emailLabelledField)
	protected LabelledTextField mEmailLabelledField;

	@InjectView(R.id.passwordLabelledField)
	protected LabelledTextField mPasswordLabelledField;

	/**
	 * Optional extra that stays true when the launching intent omits it. It decides both whether
	 * the secret menu is inflated and whether a finished login goes to AccountInformationActivity
	 * (true) or SubscriptionActivity (false).
	 */
	@InjectExtra(optional = true, value = CAN_POP_TO_ACCOUNT_INFORMATION)
	protected boolean mCanPopToAccountInformation = true;

	public static final String CAN_POP_TO_ACCOUNT_INFORMATION = "canPopToAccountInformation";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to be called before any content view is set, which is why it
		// comes ahead of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ApplicationSingleton.getInstance().setApplicationContext(
				this.getApplicationContext());
		super.onCreate(savedInstanceState);

		// Tablets get the landscape layout and phones the portrait one. Both layouts must provide
		// every injected id, because the fields are used right after setContentView.
		if (TabletDetector.isTablet(this)) {
			setContentView(R.layout.activity_login_or_register_tablet);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setContentView(R.layout.activity_login_or_register);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mTermsOfUseLayout.setOnClickListener(this);
		mCreateAccountButtonLayout.setOnClickListener(this);
		mForgotPasswordLabel.setOnClickListener(this);
		// The underline flag is ORed into the existing paint flags, so flags already set on the
		// label are kept.
		mTermsOfUseLabel.setPaintFlags(mTermsOfUseLabel.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);

		mEmailLabelledField.reloadTextField();
		mPasswordLabelledField.reloadTextField();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When the flag is false no items are inflated, but true is still returned, so an empty
		// menu is allowed.
		if (mCanPopToAccountInformation) {
			getMenuInflater().inflate(R.menu.secret_menu_black, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.do_nothing,
					R.anim.slide_out_right);
			return true;
		}
		// The secret item brings AdultDashboardActivity to the front with CLEAR_TOP. It does not
		// return true, so handling also falls through to super.
		if (id == R.id.action_secret_menu) {
			Intent intent = new Intent(this, AdultDashboardActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.createAccountButtonLayout:
			loginWithMailAddress();
			break;
		case R.id.termsOfUseLayout:
			showTermsOfUse();
			break;
		case R.id.forgotPasswordLabel:
			showForgotPasswordView();
			break;
		default:
			break;
		}
	}

	// 利用規約の表示
	/**
	 * Show the terms of use page.
	 */
	public void showTermsOfUse() {
		Intent intent = new Intent(this, WebActivity.class);
		// These extra keys and values are what WebActivity reads to pick the page and its title.
		// The slide-in-up animation matches a modal-style presentation.
		intent.putExtra("htmlPath", "/html/admin/terms.html");
		intent.putExtra("pageTitle", getString(R.string.terms_of_use));
		intent.putExtra("pageName", "terms");
		intent.putExtra("pushedMode", false);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_up, R.anim.do_nothing);
	}

	// レスポンスを受けてアラートのほか、画面を戻す処理
	/**
	 * Show the message in a dialog and pop out.
	 * 
	 * @param message
	 *            Message string
	 */
	public void showMessageAndPopOut(String message) {

		// Wrapped in runOnUiThread because it is called from HTTP callbacks. The dialog cannot be
		// cancelled, so the OK button is the only way out of it.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						LoginOrRegisterActivity.this);
				dialogBuilder
						.setPositiveButton(
								R.string.ok,
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										// The button callback already runs on the UI thread, so
										// this inner Runnable runs at once. CLEAR_TOP brings an
										// existing target instance to the front and closes the
										// activities above it in the task.
										LoginOrRegisterActivity.this
												.runOnUiThread(new Runnable() {
													public void run() {
														if (mCanPopToAccountInformation) {
															Intent intent = new Intent(
																	LoginOrRegisterActivity.this,
																	AccountInformationActivity.class);
															intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
															startActivity(intent);
															overridePendingTransition(
																	R.anim.do_nothing,
																	R.anim.slide_out_right);
														} else {
															Intent intent = new Intent(
																	LoginOrRegisterActivity.this,
																	SubscriptionActivity.class);
															intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
															startActivity(intent);
															overridePendingTransition(
																	R.anim.do_nothing,
																	R.anim.slide_out_right);
														}
													}
												});
									}
								}).setCancelable(false).setMessage(message)
						.show();
			}

		});
	}

	// メールアドレス登録処理
	/**
	 * Log in with email address.
	 */
	public void loginWithMailAddress() {
		// Reachability is checked first, then that both fields are non-empty. Either failure only
		// shows a dialog, before any transaction or progress has started.
		if (Reachability.isReachable(this)) {
			
			if (mEmailLabelledField.getInputText().length() > 0
					&& mPasswordLabelledField.getInputText().length() > 0) {

				// The login transaction opens only after validation succeeds, so the early error
				// branches have nothing to roll back.
				showProgress();
				User.getDefaultUser().beginLoginTransaction();

				String email = mEmailLabelledField.getInputText().toString();

				// strip trailing spaces
				while (email.endsWith(" ")) {
					email = email.substring(0,
							email.length() - 1);
				}
				// The analytics event is sent before the request, so it counts attempts whatever
				// their outcome.
				Tracker t = (( Application ) getApplication()).getTracker();
				t.send(new HitBuilders.EventBuilder("account", "register").setLabel("email").build());

				// The password is read straight from the inner EditText with id textField, while
				// switchWithMailAddress uses getInputText.
				String password = ((EditText) mPasswordLabelledField.findViewById(R.id.textField)).getText().toString();

				AuthenticationAPI.loginWithUserName(
						email,
						password,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								hideProgress();

								String response;
								try {
									response = new String(responseBody, "UTF-8");
									JSONObject jsonObject = new JSONObject(
											response);
									// A true "success" applies the auth payload to the default
									// User, then shows "msg" and navigates away once OK is tapped.
									if (jsonObject.getBoolean("success")) {
										User.getDefaultUser()
												.handleAuthenticationMessage(
														jsonObject);
										showMessageAndPopOut(jsonObject
												.getString("msg"));
									} else {

										// アカウントが存在していて、切替可能だったら
										if (jsonObject.getBoolean("account_exist")
												&& jsonObject.getString("switchable_status").equals("yes")) {

											// ダイアログを表示
											final String message = jsonObject.getString("msg");
											// "No" rolls back and keeps the user on the form.
											// "Yes" leaves this transaction as it is and hands
											// over to switchWithMailAddress, which begins its own.
											runOnUiThread(new Runnable() {
												public void run() {
													AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
															LoginOrRegisterActivity.this);

													dialogBuilder
															.setMessage(message)
															.setNegativeButton(
																	R.string.no,
																	new android.content.DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(
																				final DialogInterface dialog,
																				final int which) {
																			// Declining ends the login transaction and closes
																			// the dialog; the user stays on this form.
																			User.getDefaultUser().rollbackLoginTransaction();
																			dialog.dismiss();
																		}
																	})
															.setPositiveButton(
																	R.string.yes,
																	new android.content.DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(
																				final DialogInterface dialog,
																				final int which) {
																			dialog.dismiss();
																			switchWithMailAddress();
																		}
																	}).setTitle(R.string.Login_Error).show();

												}
											});
										} else {
											// Any other refusal ends the transaction and shows the
											// server's "msg" text.
											User.getDefaultUser()
													.rollbackLoginTransaction();
											ErrorDialogHelper
													.showErrorDialogWithMessage(
															LoginOrRegisterActivity.this,
															jsonObject
																	.getString("msg"),
															getString(R.string.ok));

										}
									}
								} catch (UnsupportedEncodingException
										| JSONException e) {
									// Undecodable or non-JSON bodies are reported as a network
									// error after rolling back.
									User.getDefaultUser().rollbackLoginTransaction();
									ErrorDialogHelper.showNetworkErrorDialog(LoginOrRegisterActivity.this);
								}

								super.onSuccess(statusCode, headers,
										responseBody);
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								// Transport errors and non-2xx replies hide progress and roll
								// back. Unlike the switch path, no dialog is shown here.
								hideProgress();
								User.getDefaultUser().rollbackLoginTransaction();
								super.onFailure(statusCode, headers,
										responseBody, error);
							}
						});

			} else {
				ErrorDialogHelper.showErrorDialogWithMessage(this,
						getString(R.string.Input_email_and_password_),
						getString(R.string.ok));
			}
		} else {
			ErrorDialogHelper.showNetworkErrorDialog(LoginOrRegisterActivity.this);
		}
	}

	// パスワード忘れた場合に画面遷移
	/**
	 * Show the forgot password page.
	 */
	public void showForgotPasswordView() {
		Intent intent = new Intent(this, ForgotPasswordActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_up, R.anim.do_nothing);
	}

	// 他のアカウントからの切替処理
	public void switchWithMailAddress() {
		// Begins its own login transaction. onFailure and an unreadable answer roll it back, and
		// onSuccess applies the auth response.
		User.getDefaultUser().beginLoginTransaction();

		Tracker t = (( Application ) getApplication()).getTracker();
		t.send(new HitBuilders.EventBuilder("account", "switch").setLabel("email").build());
		
		// Strips trailing spaces from the address, as loginWithMailAddress does.
		AccountAPI.switchAccountWithMailAddress(
				mEmailLabelledField.getInputText().toString().replaceAll(" +$", ""),
				mPasswordLabelledField.getInputText().toString(),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						// Here super.onSuccess runs before the body is handled, the reverse of the
						// order in the login handler.
						super.onSuccess(statusCode, headers, responseBody);
						// This method never calls showProgress. The call only clears whatever
						// indicator is still showing.
						hideProgress();

						try {
							String response = new String(responseBody, "UTF-8");
							JSONObject jsonObject = new JSONObject(response);
							// The auth payload is applied as received, with no "success" check. A
							// missing "msg" then throws into the catch below.
							User.getDefaultUser().handleAuthenticationMessage(
									jsonObject);

							// update free tickets count
							final String message = jsonObject.getString("msg");
							// The free-ticket refresh calls showMessageAndPopOut with the same
							// message on success and on failure, so navigation never depends on
							// the refresh result.
							User.getDefaultUser()
									.updateFreeTicketsCount(
											new AsyncHttpResponseHandler() {
												@Override
												public void onSuccess(
														int statusCode,
														Header[] headers,
														byte[] responseBody) {
													super.onSuccess(
															statusCode,
															headers,
															responseBody);
													showMessageAndPopOut(message);
												}

												@Override
												public void onFailure(
														int statusCode,
														Header[] headers,
														byte[] responseBody,
														Throwable error) {
													super.onFailure(
															statusCode,
															headers,
															responseBody,
															error);
													showMessageAndPopOut(message);
												}
											});
						} catch (UnsupportedEncodingException
								| JSONException e) {
							User.getDefaultUser().rollbackLoginTransaction();
							ErrorDialogHelper.showNetworkErrorDialog(LoginOrRegisterActivity.this);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// The transaction is rolled back and a network error dialog is shown, so
						// the user stays on the form.
						hideProgress();
						User.getDefaultUser().rollbackLoginTransaction();
						ErrorDialogHelper
								.showNetworkErrorDialog(LoginOrRegisterActivity.this);
						super.onFailure(statusCode, headers, responseBody,
								error);
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The action bar is restyled in onResume, so the title, icon and colours are applied again
		// each time the screen returns to the foreground.
		ActionBarCustomizer.customizeFor(
				this,
				getString(R.string.sign_up_with_mail_address_login),
				R.drawable.icon_back_black_l,
				R.color.white,
				getResources().getColor(R.color.brown));
		Tracker tracker = (( Application ) getApplication()).getTracker();
		// The screen name is set before the view hit is sent, so the hit is recorded under that
		// name.
		tracker.setScreenName("account_register_email");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens AdultDashboardActivity with CLEAR_TOP, yet the event still goes to super, so
		// the default back handling is not suppressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, AdultDashboardActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.do_nothing,
					R.anim.slide_out_right);
		}

		return super.onKeyDown(keyCode, event);
	}
}
