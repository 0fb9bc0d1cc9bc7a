/*
 * Shows the screen for stopping a Google Play subscription, picking a tablet layout locked to
 * landscape or a phone layout locked to portrait. It builds a two-part, styled terms-of-use label;
 * tapping the label opens WebActivity on the terms page. The home item and the back key finish the
 * screen with a slide-out animation, and the secret menu item opens AdultDashboardActivity.
 * onResume restyles the action bar and sends an analytics screen view each time the screen comes
 * to the front.
 */
package jp.jalsanor.app.unsubscribe_google_play;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.jalsanor.R;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.adult_dashboard.AdultDashboardActivity;
import jp.jalsanor.app.misc.WebActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.TabletDetector;

import roboguice.inject.InjectView;

public class UnsubscribeGooglePlayActivity extends BaseActivity implements View.OnClickListener {
	@InjectView(R.id.termsOfUseLabel)
	protected TextView mTermsOfUseLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate and setContentView. The application context is stored in the singleton
		// first, so it is already set while the base class runs.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ApplicationSingleton.getInstance().setApplicationContext(
				getApplicationContext());

		// RoboGuice fills injected views such as mTermsOfUseLabel when setContentView runs, so the
		// label must not be touched before one of the two layouts below is set.
		super.onCreate(savedInstanceState);

		if (TabletDetector.isTablet(this)) {
			setContentView(R.layout.activity_unsubscribe_google_play_tablet);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setContentView(R.layout.activity_unsubscribe_google_play);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The first string is underlined and blue over its whole range [0, length). lastLength
		// marks where the second string starts, so its brown span covers only the appended text.
		// For example, a first part of 10 characters and a second of 5 gives brown over [10, 15).
		SpannableStringBuilder buf = new SpannableStringBuilder();
		buf.append(getString(R.string.check_terms_of_use1));
		buf.setSpan(new UnderlineSpan(), 0, buf.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		buf.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.blue)), 0, buf.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		int lastLength = buf.length();
		buf.append(getString(R.string.check_terms_of_use2));
		buf.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.brown)), lastLength, buf.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		// The listener is on the whole label, so tapping the brown part also opens the terms.
		mTermsOfUseLabel.setText(buf);
		mTermsOfUseLabel.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.secret_menu_black, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home branch marks the item handled. The secret menu branch starts the dashboard but
		// leaves handled false, so that item still falls through to super, and super's result is
		// returned.
		int id = item.getItemId();
		boolean handled = false;
		if (id == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
			handled = true;
		} else if (id == R.id.action_secret_menu) {
			Intent intent = new Intent(this, AdultDashboardActivity.class);
			// With FLAG_ACTIVITY_CLEAR_TOP, if the dashboard is already in the task, the
			// activities above it are finished instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is consumed here, so the slide-out animation replaces the default transition. All
		// other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
			handled = true;
		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public void onClick(View v) {
		// Only termsOfUseLabel registers this listener; clicks from any other id are ignored.
		switch (v.getId()) {
		case R.id.termsOfUseLabel:
			showTermsOfUse();
			break;
		}
	}

	public void showTermsOfUse() {
		Intent intent = new Intent(this, WebActivity.class);
		// Page path, title, analytics page name and mode are passed as extras for WebActivity to
		// read; the page slides in from below.
		intent.putExtra("htmlPath", "/html/admin/terms.html");
		intent.putExtra("pageTitle",
				getString(R.string.terms_of_use));
		intent.putExtra("pageName", "terms");
		intent.putExtra("pushedMode", false);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_up, R.anim.do_nothing);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, not just once in onCreate, so the title, back icon and
		// brown-on-white colours are applied again whenever the screen returns to the front.
		ActionBarCustomizer.customizeFor(this,
				getString(R.string.unsubscribe_), R.drawable.icon_back_black_l,
				R.color.white, getResources().getColor(R.color.brown));

		/* Analytics */
		Tracker t = ((Application) getApplication()).getTracker();
		// The screen name is set on the shared tracker before the view hit is built, so the hit is
		// recorded under this name.
		t.setScreenName("account_stop_google_play");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
}
