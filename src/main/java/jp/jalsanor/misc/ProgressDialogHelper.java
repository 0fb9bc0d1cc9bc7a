package jp.jalsanor.misc;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows at most one progress dialog per activity. The dialogs are shared by every instance
 * (injected or made with new), so any helper can hide the dialog another one showed. Callable
 * from any thread; the work runs on the activity's UI thread, and a null activity is ignored.
 */
public class ProgressDialogHelper {
	private static final Map<Activity, ProgressDialog> sDialogs = new WeakHashMap<Activity, ProgressDialog>();

	public void showProgressDialog(final Activity activity) {
		runOnUiThread(activity, new Runnable() {

			@Override
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
				ProgressDialog dialog = sDialogs.get(activity);
				if (dialog == null) {
					dialog = new ProgressDialog(activity);
					dialog.setCancelable(false);
					sDialogs.put(activity, dialog);
				}
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
		});
	}

	public void hideProgressDialog(final Activity activity) {
		runOnUiThread(activity, new Runnable() {

			@Override
			public void run() {
				ProgressDialog dialog = sDialogs.remove(activity);
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}

	public void updateProgressDialogMessage(final Activity activity, final String message) {
		runOnUiThread(activity, new Runnable() {

			@Override
			public void run() {
				ProgressDialog dialog = sDialogs.get(activity);
				if (dialog != null) {
					dialog.setMessage(message);
				}
			}
		});
	}

	public void updateProgressDialogProgress(final Activity activity, final int max, final int progress) {
		runOnUiThread(activity, new Runnable() {

			@Override
			public void run() {
				ProgressDialog dialog = sDialogs.get(activity);
				if (dialog != null) {
					dialog.setIndeterminate(false);
					dialog.setMax(max);
					dialog.setProgress(progress);
				}
			}
		});
	}

	private static void runOnUiThread(Activity activity, Runnable runnable) {
		if (activity != null) {
			activity.runOnUiThread(runnable);
		}
	}
}
