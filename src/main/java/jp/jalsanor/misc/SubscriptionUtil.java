/*
 * Shows subscription-related alert dialogs and gates an action on the user's free ticket count.
 * Every public method posts its dialog work through runOnUiThread, so callers may invoke them from
 * any thread. The ticket check shows progress and asks the default User to refresh its free ticket
 * count over HTTP. It then either runs the caller's callback or falls back to the
 * expired-subscription dialog, which offers a path into the authentication dialog.
 */
package jp.jalsanor.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.loopj.android.http.AsyncHttpResponseHandler;

import jp.jalsanor.R;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.model.User;

import org.apache.http.Header;

public class SubscriptionUtil {

	public static void showSubscriptionViewOnActivity(final Activity activity) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Fixed notice with a single OK button and no listener, so pressing it only closes
				// the dialog.
				new AlertDialog.Builder(activity)
						.setTitle("Androidアプリ提供終了のお知らせ")
						.setMessage("2018年12月20日をもって、PIBO Androidアプリの提供を終了させて頂きます。これまでPIBO Androidをご利用頂きました皆様、誠にありがとうございました。それに伴い新規購入手続きを停止しております。")
						.setPositiveButton("OK", null).show();
			}
		});
	}

	public static void showSubscriptionExpiredDialogOnActivity(
			final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setPositiveButton(R.string.guidance,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The guidance button hands off to the authentication dialog,
								// passing true; the expired dialog itself closes on the button
								// press.
								AuthenticationUtil
										.showAuthenticationDialogOnActivity(
												activity, true);
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.setMessage(message).show();
			}
		});
	}

	public static void showSubscriptionExpiredDialogOnActivity(
			Activity activity) {
		// The overloads differ only in the string resource used as the message.
		showSubscriptionExpiredDialogOnActivity(activity,
				activity.getString(R.string.become_paid_user));
	}

	public static void showSubscriptionExpiredDialogOnActivityToUseBookshelf(
			Activity activity) {
		showSubscriptionExpiredDialogOnActivity(activity,
				activity.getString(R.string.bookshelf_is_only_for_paid_users));
	}

	public static void updateFreeTicketsCountForBookToShowIfTicketsRemain(
			final BaseActivity activity, final Runnable callbackIfTicketRemains) {
		if (Reachability.isReachable(activity)) {

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					activity.showProgress();

					// The success handler reads the count back from the default User rather than
					// from the response body.
					User.getDefaultUser().updateFreeTicketsCount(
							new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, byte[] responseBody) {
									super.onSuccess(statusCode, headers,
											responseBody);

									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											activity.hideProgress();

											// A count of zero or below means no tickets and shows
											// the expired dialog; a null callback is simply
											// skipped.
											if (User.getDefaultUser()
													.getFreeTicketsCount() > 0) {
												if (callbackIfTicketRemains != null) {
													callbackIfTicketRemains
															.run();
												}
											} else {
												showSubscriptionExpiredDialogOnActivity(activity);
											}
										}
									});
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable error) {
									super.onFailure(statusCode, headers,
											responseBody, error);

									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											activity.hideProgress();
											// A failed request is treated the same as having no
											// tickets left.
											showSubscriptionExpiredDialogOnActivity(activity);
										}
									});
								}
							});
				}
			});
		} else {
			// When offline nothing is requested, no dialog appears and the callback never runs;
			// only the progress indicator is hidden.
			activity.hideProgress();
		}
	}
}
