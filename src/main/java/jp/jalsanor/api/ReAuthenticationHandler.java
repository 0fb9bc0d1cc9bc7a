/*
 * Handles a failed API response. A 422 status starts one re-login through the default user, while
 * any other status is reported as a plain failure. A shared static flag marks a re-login that just
 * succeeded, so a second 422 in a row logs the user out. Every failure path clears the flag.
 */
package jp.jalsanor.api;

import android.app.Activity;
import android.content.Intent;

import jp.jalsanor.R;
import jp.jalsanor.app.child_dashboard.DashboardActivity;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.model.User;

public class ReAuthenticationHandler {

	public final static int FACEBOOK_REAUTHENTICATION_REQUEST_CODE = 11111; 

	/**
	 * 再ログインの結果を受け取るコールバックです。
	 */
	public interface Callback {
		void onSuccessReAuthentication();
		void onFailReAuthentication(String errorMessage);
	}
	
	/**
	 * True from a successful re-login until it is cleared; while true, a 422 skips re-login.
	 */
	protected static boolean sFailedOnce = false;
	
	public static boolean isFailedOnce() {
		return sFailedOnce;
	}

	public static void setFailedOnce(boolean sFailedOnce) {
		ReAuthenticationHandler.sFailedOnce = sFailedOnce;
	}

	public static void clearReAuthenticationFailureHistory() {
		ReAuthenticationHandler.setFailedOnce(false);
	}
	
	public static void handleStatusCode(final Activity activity,
			int statusCode, final Callback callback) {
		
		// Example: a logged-in user gets 422 with the flag clear, re-login succeeds, the flag is
		// set and the caller hears success. If the next call gets 422 again, the else branch logs
		// the user out.
		if(statusCode == 422) {
			
			if(!isFailedOnce() && User.getDefaultUser().isLoggedIn()) {
				
				User.getDefaultUser().tryReAuthentication(activity, new Callback() {
					
					@Override
					public void onSuccessReAuthentication() {
						ReAuthenticationHandler.setFailedOnce(true);
						callback.onSuccessReAuthentication();
					}
					
					@Override
					public void onFailReAuthentication(String errorMessage) {
						handleFailureWithMessage(activity, errorMessage);
						callback.onFailReAuthentication(errorMessage);
					}
				});
				
			} else {
				handleFailureWithMessage(activity,
						ApplicationSingleton.getInstance().getApplicationContext()
								.getString(R.string.Please_login));
				// The please-login text has already been shown in the dialog, so the callback gets
				// an empty string.
				callback.onFailReAuthentication("");
			}
		} else {
			// Any status other than 422 does not log out: the flag is cleared and the callback
			// gets the generic failed text.
			clearReAuthenticationFailureHistory();
			callback.onFailReAuthentication(ApplicationSingleton.getInstance()
					.getApplicationContext().getString(R.string.failed));
		}
	
	}

	/**
	 * Clears the flag, shows the error dialog, marks the user logged out and sets the dashboard's
	 * preferred tutorial page to 5. FLAG_ACTIVITY_CLEAR_TOP then closes any activities above an
	 * existing dashboard.
	 */
	public static void handleFailureWithMessage(final Activity activity, String errorMessage) {
		clearReAuthenticationFailureHistory();
		ErrorDialogHelper.showErrorDialogWithMessage(activity, errorMessage,
				activity.getString(R.string.ok));
		User.getDefaultUser().setLoggedIn(false);
		
		DashboardActivity.sPreferredTutorialPageAfterLogout = 5;
		Intent intent = new Intent(activity, DashboardActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
	}
}
