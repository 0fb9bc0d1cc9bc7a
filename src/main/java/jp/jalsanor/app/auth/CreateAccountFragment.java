/*
 * Lets a user create an account either with an email and password or through a Facebook login, and
 * offers a link to the terms of use. onViewCreated wires the buttons to createAccount, which
 * validates the fields and posts them, and to createAccountWithFacebook. That method reuses a
 * cached Facebook identity or opens a session and fetches the profile, then passes id, token and
 * name to createAccountWithFacebookUID. Server replies are JSON with a boolean "cond"; when it is
 * false or missing, the reply's "msg" is shown in an error dialog. A progress dialog is shown
 * before each request and hidden in both HTTP callbacks.
 */
package jp.jalsanor.app.auth;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.inject.Inject;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import jp.jalsanor.R;
import jp.jalsanor.api.AuthenticationAPI;
import jp.jalsanor.app.misc.WebActivity;
import jp.jalsanor.misc.EmailValidator;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.FacebookManager;
import jp.jalsanor.misc.ProgressDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.User;
import jp.jalsanor.view.LabelledTextField;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class CreateAccountFragment extends RoboFragment {
	
	@InjectView(R.id.emailLabelledField) protected LabelledTextField 	mEmailLabelledField;
	@InjectView(R.id.passwordLabelledField) protected LabelledTextField mPasswordLabelledField;
	@InjectView(R.id.facebookButtonLayout) protected RelativeLayout mFacebookButtonLayout;
	@InjectView(R.id.createAccountButtonLayout) protected RelativeLayout mCreateAccountButtonLayout;
	@InjectView(R.id.termsOfUseLabel) protected TextView mTermsOfUseLabel;
	
	/**
	 * One helper serves both sign-up flows, so show and hide calls from the Facebook callbacks and
	 * from the HTTP handlers act on the same dialog.
	 */
	@Inject protected ProgressDialogHelper mProgressDialogHelper; 
	
	/**
	 * Optional listener; when null, a successful email sign-up only clears the input fields.
	 */
	protected Delegate	mDelegate;
	protected boolean mAuthenticatingFacebook;
	
	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedState) {
		// Tablets get their own layout, and both layouts must define every injected id, because
		// onViewCreated uses those views without null checks.
		if (TabletDetector.isTablet(getActivity())) 
			return aInflater.inflate(R.layout.fragment_create_account_tablet, aContainer, false);
		else 
			return aInflater.inflate(R.layout.fragment_create_account, aContainer, false);
	}
	
	@Override
	public void onViewCreated(View aCreatedView, Bundle aSavedState) {
		super.onViewCreated(aCreatedView, aSavedState);
		
		mFacebookButtonLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CreateAccountFragment.this.createAccountWithFacebook();
			}
		});
		
		mCreateAccountButtonLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CreateAccountFragment.this.createAccount();
			}
		});
		
		mTermsOfUseLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTermsOfUse();
			}
		});
		
		// The underline flag is ORed in so the label's existing paint flags are kept, giving it a
		// link-like look.
		mTermsOfUseLabel.setPaintFlags(mTermsOfUseLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}
	
	public void showTermsOfUse() {
		// The fragment may be detached by the time the label is tapped. The extras give
		// WebActivity a page path, a localized title, a page name and pushedMode false.
		if (getActivity() != null) {
			Intent intent = new Intent(getActivity(), WebActivity.class);
			intent.putExtra("htmlPath", "/html/admin/terms.html");
			intent.putExtra("pageTitle", getActivity().getString(R.string.terms_of_use));
			intent.putExtra("pageName", "terms");
			intent.putExtra("pushedMode", false);
			startActivity(intent);
			// The new screen slides up from the bottom while this one stays still.
			getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.do_nothing);
		}
	}
	
	public void createAccountWithFacebook() {
		// Returns without any message when offline, unlike createAccount, which shows a network
		// error dialog.
		if (!Reachability.isReachable(getActivity())) return;
		
		Session s = Session.getActiveSession();
		// Fast path: an active session plus a cached Facebook user id means the profile was
		// already fetched, so the server call is made at once with the cached id, token and name.
		if (s != null && FacebookManager.getFacebookUserId() != null) {
			mProgressDialogHelper.showProgressDialog(getActivity());
			mProgressDialogHelper.updateProgressDialogMessage(getActivity(), getString(R.string.creating_account));
			createAccountWithFacebookUID(FacebookManager.getFacebookUserId(), FacebookManager.getFacebookAccessToken(), FacebookManager.getFacebookUserName());
		}
		else {
			mProgressDialogHelper.showProgressDialog(getActivity());
			// The callback handles three outcomes. An exception shows its message, an opened
			// session stores the token and fetches the profile, and any other state shows a
			// connect error. The progress dialog is hidden on both error paths.
			Session.StatusCallback statusCallback = new Session.StatusCallback() {
				@Override
				public void call(final Session session, SessionState state, Exception exception) {
					mAuthenticatingFacebook = true;
					if (exception != null) {
						mProgressDialogHelper.hideProgressDialog(getActivity());
						if (getActivity() != null) ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), exception.getLocalizedMessage(), getActivity().getString(R.string.ok));
					}
					else if (session.isOpened()) {
						// The token is stored before the profile request because
						// createAccountWithFacebookUID later reads it back from FacebookManager,
						// together with the name and id set in the profile callback.
						FacebookManager.setFacebookAccessToken(session.getAccessToken());
						mProgressDialogHelper.showProgressDialog(getActivity());
						if (getActivity() != null) mProgressDialogHelper.updateProgressDialogMessage(getActivity(), getString(R.string.fetching_facebook_profile));
						
						
						// The Graph "me" request runs asynchronously; a null user means the
						// profile could not be read.
						Request.newMeRequest(session, new Request.GraphUserCallback() {
				            @Override
				            public void onCompleted(GraphUser user, Response response) {
				                if (user != null) {
				                	FacebookManager.setFacebookUserName(user.getUsername());
				                	FacebookManager.setFacebookUserId(user.getId());

				        			
									if (getActivity() != null) mProgressDialogHelper.updateProgressDialogMessage(getActivity(), getString(R.string.creating_account));
				                	createAccountWithFacebookUID(FacebookManager.getFacebookUserId(), FacebookManager.getFacebookAccessToken(), FacebookManager.getFacebookUserName());
				                }
				                else {
				                	mProgressDialogHelper.hideProgressDialog(getActivity());
				                	if (getActivity() != null) ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), getString(R.string.failed_fetching_facebook_profile), getString(R.string.ok));
				                }
				            }
				        }).executeAsync();
					}
					else {
						mProgressDialogHelper.hideProgressDialog(getActivity());
						if (getActivity() != null) ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), getActivity().getString(R.string.cannot_connect_facebook), getActivity().getString(R.string.ok));
					}
				}};

				// A missing or closed session cannot be reopened, so a new one is built, made
				// active and opened for read with the public_profile and email permissions.
				// Otherwise openActiveSession reuses the current session and may show the login
				// UI, since allowLoginUI is true.
				if (s == null || s.getState() == SessionState.CLOSED_LOGIN_FAILED || s.getState() == SessionState.CLOSED) {
					s = new Session(getActivity());
					Session.OpenRequest openRequest = new Session.OpenRequest(getActivity())
				            .setPermissions("public_profile", "email");
					openRequest.setCallback(statusCallback);
					Session.setActiveSession(s);
					s.openForRead(openRequest);
				} 
				else {
					Session.openActiveSession(getActivity(), true, statusCallback);
				}
		 }
	}
	
	/**
	 * Begins a login transaction on the default user and commits it only when the server answers
	 * "cond" true. The reply's user id, state and credential are stored, with LoginMethod.UUID. On a false "cond", an HTTP
	 * failure or a parse error, nothing is committed.
	 */
	public void createAccountWithFacebookUID(String aUID, String aAccessToken, String aUserName) {
		// The transaction is opened before the request is sent; the JSON error path in the handler
		// calls rollbackLoginTransaction on this same default user.
		User.getDefaultUser().beginLoginTransaction();
		AuthenticationAPI.loginWithFacebookUID(aUID, aAccessToken, aUserName, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				mProgressDialogHelper.hideProgressDialog(getActivity());
				try {
					String jsonString = new String(responseBody,"UTF-8");
					JSONObject returnedJSON = new JSONObject(jsonString);
					
					
					
					// Both checks are needed: a reply without "cond" goes to the error branch, and
					// if "msg" is also absent, getString throws a JSONException that is handled by
					// the catch below.
					if (returnedJSON.has("cond") && returnedJSON.getBoolean("cond")) {
						User.getDefaultUser().handleAuthenticationMessage(returnedJSON);
						
						// The access key is optional in the reply; when present, it is stored
						// after the authentication data has been handled.
						if (returnedJSON.has("app_access_key")) {
							User.getDefaultUser().setAppAccessKey(returnedJSON.getString("app_access_key"));
						}
					}
					else {
						if (getActivity() != null) ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), returnedJSON.getString("msg"), getActivity().getString(R.string.ok));
					}
				} catch (UnsupportedEncodingException e) {
					
				} catch (JSONException e) {
					// A malformed reply undoes the login transaction opened above and shows the
					// parser's message.
					User.getDefaultUser().rollbackLoginTransaction();
					if (getActivity() != null) ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), e.getLocalizedMessage(), getActivity().getString(R.string.ok));
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Only the dialog is dismissed here; the parent handler still receives the
				// failure.
				mProgressDialogHelper.hideProgressDialog(getActivity());
				super.onFailure(statusCode, headers, responseBody, error);
			}

		});
	}
	
	public void createAccount() {
		// Connectivity is checked before validation, so an offline user sees the network dialog
		// even when the fields are empty.
		if (!Reachability.isReachable(getActivity())) {
			ErrorDialogHelper.showNetworkErrorDialog(getActivity());
			return;
		}
		
		// isInputValid shows its own dialog, so a false result just stops here, before any
		// progress dialog appears.
		if (!isInputValid()) 
			return;
		mProgressDialogHelper.showProgressDialog(getActivity());
		
		String userName = mEmailLabelledField.getInputText().toString();
		while (userName.endsWith(" ")) {
			userName = userName.substring(0, userName.length() - 1);
		}
		
		// The password is sent exactly as typed, with no trimming.
		AuthenticationAPI.createAccountWithUserName(userName, 
				mPasswordLabelledField.getInputText().toString(), 
				new AsyncHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						mProgressDialogHelper.hideProgressDialog(getActivity());
						
						try {
			            	String dataString = new String(responseBody,"UTF-8");
			 
			            	JSONObject jsonObj = new JSONObject(dataString);
			            	if (jsonObj.has("cond") && jsonObj.getBoolean("cond")) {
			            		// On success the fields are cleared and the optional delegate is
			            		// told, on the UI thread, while the fragment is still attached.
			            		if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mEmailLabelledField.setInputText(null);
			                    		mPasswordLabelledField.setInputText(null);
			                    		if (mDelegate != null) mDelegate.onFinishCreatingAccount(CreateAccountFragment.this);
									}
			                    });	
			            	}
			            	else {
			            		// A false or missing "cond" shows the server's "msg" while the
			            		// fields keep their contents.
			            		if (getActivity() != null) ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), jsonObj.getString("msg"), getActivity().getString(R.string.ok));
			            	}
			           }
			           catch (UnsupportedEncodingException e) {
			        	   // Decoding and parse errors are logged, and their message is shown to
			        	   // the user.
			        	   e.printStackTrace();
			        	   if (getActivity() != null) ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), e.getLocalizedMessage(), getActivity().getString(R.string.ok));
			           }
			           catch (JSONException e) {
			        	   e.printStackTrace();
			        	   if (getActivity() != null) ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), e.getLocalizedMessage(), getActivity().getString(R.string.ok));
			           }
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						mProgressDialogHelper.hideProgressDialog(getActivity());
					}
				});
	}
	
	public boolean isInputValid() {
		// Emptiness is checked before format, so an empty email gets the combined prompt rather
		// than the invalid-address message.
		if (mEmailLabelledField.getInputText().length() <= 0 || mPasswordLabelledField.getInputText().length() <= 0) {
			ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), getActivity().getString(R.string.Input_email_and_password_), getActivity().getString(R.string.ok));
			return false;
		}
		
		if (!EmailValidator.getInstance().isValidEmail(mEmailLabelledField.getInputText().toString())) {
			ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), getActivity().getString(R.string.Not_a_valid_email_address_), getActivity().getString(R.string.ok));
			return false;
		}
		
		return true;
	}
	
	public Delegate getDelegate() {
		return mDelegate;
	}

	public void setDelegate(Delegate mDelegate) {
		this.mDelegate = mDelegate;
	}
	
	/**
	 * Callback for a finished email sign-up; it runs on the UI thread and receives the fragment
	 * that created the account.
	 */
	public interface Delegate {
		public void onFinishCreatingAccount(CreateAccountFragment aCreateFragment);
	}
}
