/*
 * Replaces an activity's action bar title with an inflated custom view centred in the bar. It also
 * sets the bar's background colour and home icon, and shows a free-ticket image taken from the
 * default user. The five-argument overload first runs the four-argument one, then recolours the
 * title text inside the custom view just installed, so the order of those two steps matters.
 */
package jp.jalsanor.misc;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import jp.jalsanor.R;
import jp.jalsanor.model.User;

public class ActionBarCustomizer {

	public static void customizeFor(Activity activity, String title,
			int backButtonImage, int backgroundColor, int textColor) {
		// This must run first: it installs the custom view that getCustomView returns below.
		customizeFor(activity, title, backButtonImage, backgroundColor);

		ActionBar actionBar = activity.getActionBar();
		TextView textView = (TextView) actionBar.getCustomView().findViewById(
				R.id.actionbar_textview);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
	}

	public static void customizeFor(Activity activity, String title,
			int backButtonImage, int backgroundColor) {
		ActionBar abar = activity.getActionBar();
		// The bar starts white and is replaced below only when backgroundColor is non-zero.
		abar.setBackgroundDrawable(new ColorDrawable(activity.getResources()
				.getColor(R.color.white)));

		View viewActionBar = activity.getLayoutInflater().inflate(
				R.layout.actionbar_titletext_layout, null);

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
				Gravity.CENTER);

		abar.setDisplayShowCustomEnabled(true);
		// The built-in title is enabled but set to spaces, so the visible title text comes only
		// from the custom view.
		abar.setDisplayShowTitleEnabled(true);
		abar.setTitle("     ");
		abar.setHomeButtonEnabled(true);

		// A backButtonImage of 0 hides the home area and sets a transparent icon. Any other id is
		// shown as the home icon; with the home button enabled, tapping it sends android.R.id.home
		// to onOptionsItemSelected.
		if (backButtonImage != 0) {
			abar.setDisplayHomeAsUpEnabled(false);
			abar.setDisplayShowHomeEnabled(true);

			abar.setIcon(backButtonImage);
		} else {
			abar.setDisplayHomeAsUpEnabled(false);
			abar.setDisplayShowHomeEnabled(false);

			abar.setIcon(R.drawable.transparent_rect);
		}

		TextView textviewTitle = ((TextView) viewActionBar
				.findViewById(R.id.actionbar_textview));
		textviewTitle.setText(title);

		// backgroundColor is a colour resource id, used as the custom view's background resource
		// and resolved into a colour for the bar. By contrast, textColor in the other overload is
		// an already resolved colour value.
		if (backgroundColor != 0) {
			viewActionBar.setBackgroundResource(backgroundColor);
			abar.setBackgroundDrawable(new ColorDrawable(
					ApplicationSingleton.getInstance()
							.getApplicationContext().getResources().getColor(
							backgroundColor)));
		}

		ImageView imageView = (ImageView) viewActionBar
				.findViewById(R.id.free_tickets_count_image);
		// The ticket image is shown only for a logged-in user whose reading is not allowed by
		// expiration date; otherwise it is GONE and takes no space.
		if (User.getDefaultUser().isLoggedIn()
				&& !User.getDefaultUser()
						.isReadableWithRespectToExpirationDate()) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(User.getDefaultUser()
					.getDrawableResourceForCurrentFreeTicketCount());
		} else {
			imageView.setVisibility(View.GONE);
		}

		abar.setCustomView(viewActionBar, params);
	}
}
