package jp.jalsanor.misc;

import android.app.Activity;
import android.app.AlertDialog;

import jp.jalsanor.R;

/**
 * Error and message dialogs. Callable from any thread (HTTP, Facebook and timer callbacks): the
 * dialog is built on the UI thread, and a null or finishing activity gets none.
 */
public class ErrorDialogHelper {

	public static void showErrorDialogWithMessage(final Activity activity, final String message, final String buttonTitle) {
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!activity.isFinishing()) {
					new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(buttonTitle, null).show();
				}
			}
		});
	}

	public static void showNetworkErrorDialog(Activity activity) {
		if (activity != null) {
			showErrorDialogWithMessage(activity, activity.getString(R.string.network_connection_is_unstable), activity.getString(R.string.ok));
		}
	}

	public static void showMessageDialogWithMessage(Activity activity, String message) {
		if (activity != null) {
			showErrorDialogWithMessage(activity, message, activity.getString(R.string.ok));
		}
	}
}
