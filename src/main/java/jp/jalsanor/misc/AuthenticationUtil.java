/*
 * Guards the parental area behind a one-digit multiplication question. Each dialog logs a screen
 * view, then calls generateCalc, which stores two factors in static fields and returns the prompt
 * shown as the input hint. The typed answer is checked against their product: a correct answer
 * opens the subscription view or AdultDashboardActivity, depending on the flag. An empty,
 * unparsable or wrong answer dismisses the dialog and opens a new one with a new question; Cancel
 * only dismisses.
 */
package jp.jalsanor.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Random;

import jp.jalsanor.R;
import jp.jalsanor.app.adult_dashboard.AdultDashboardActivity;

public class AuthenticationUtil {

	/**
	 * These hold the operands of the most recently generated question. Each new dialog overwrites
	 * them, so answers are always checked against the latest question shown.
	 */
	protected static int sLhsForCalc;
	protected static int sRhsForCalc;

	public static void showAuthenticationDialogOnActivity(
			final Activity activity, final boolean subscriptionGuidanceRequested) {

		/* Analytics */
		Tracker t = ((Application) activity.getApplication()).getTracker();
		t.setScreenName("auth");
		t.send(new HitBuilders.AppViewBuilder().build());

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final EditText editText = new EditText(activity);
		// generateCalc must run before any answer is checked, because it sets the operands the OK
		// handler compares against.
		editText.setHint(generateCalc());
		// Number input gives a numeric keyboard. A long enough digit string still overflows int,
		// which parseInt rejects with NumberFormatException, handled below by reopening.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setTitle(
				activity.getString(R.string.Solve_the_calculus_below_to_go_to_the_parental_mode_))
				.setPositiveButton(R.string.ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (editText.getText().length() > 0) {
							try {
								int res = Integer.parseInt(editText.getText()
										.toString());
								// For a hint of 7 × 4 = ?, only the input 28 passes.
								if (res == sLhsForCalc * sRhsForCalc) {
									/* Analytics */
									Tracker t = ((Application) activity
											.getApplication()).getTracker();
									t.send(new HitBuilders.EventBuilder(
											"main_menu", "unlock").setLabel(
											"success").build());

									if (subscriptionGuidanceRequested) {
										AuthenticationUtil
												.showSubscriptionViewOnActivity(activity);
									} else {
										AuthenticationUtil
												.showSecretMenuFromActivity(activity);
									}
								} else {
									/* Analytics */
									Tracker t = ((Application) activity
											.getApplication()).getTracker();
									t.send(new HitBuilders.EventBuilder(
											"main_menu", "unlock").setLabel(
											"failure").build());

									// A wrong answer logs a failure event, then replaces the
									// dialog with a fresh one carrying a new question.
									dialog.dismiss();
									AuthenticationUtil
											.showAuthenticationDialogOnActivity(
													activity,
													subscriptionGuidanceRequested);
								}
							} catch (NumberFormatException e) {
								// Unparsable and empty input reopen the dialog without logging a
								// failure event.
								dialog.dismiss();
								AuthenticationUtil
										.showAuthenticationDialogOnActivity(
												activity,
												subscriptionGuidanceRequested);
							}
						} else {
							dialog.dismiss();
							AuthenticationUtil
									.showAuthenticationDialogOnActivity(
											activity,
											subscriptionGuidanceRequested);
						}
					}
				}).setNegativeButton(R.string.cancel, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setView(editText);

		// The dialog is shown first because the focus listener below needs its window.
		// requestFocus then triggers that listener, so the keyboard opens with the dialog.
		final AlertDialog dialog = builder.show();

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Forces the soft keyboard to stay visible while the answer field has focus.
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		editText.requestFocus();
	}

	public static void showSubscriptionViewOnActivity(Activity activity) {
		SubscriptionUtil.showSubscriptionViewOnActivity(activity);
	}

	public static void showSecretMenuFromActivity(Activity activity) {
		Intent intent = new Intent(activity, AdultDashboardActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.grow_from_middle,
				R.anim.shrink_to_middle);
	}

	public static String generateCalc() {
		Random random;
		random = new Random();
		// The generator is seeded with the current time, so two calls within the same millisecond
		// produce the same question.
		random.setSeed(System.currentTimeMillis());

		// nextInt(9) returns 0 to 8, so each factor is 1 to 9 and the expected product is 1 to 81.
		sLhsForCalc = random.nextInt(9) + 1;
		sRhsForCalc = random.nextInt(9) + 1;
		return String.format("%d × %d = ?", sLhsForCalc, sRhsForCalc);
	}
}
