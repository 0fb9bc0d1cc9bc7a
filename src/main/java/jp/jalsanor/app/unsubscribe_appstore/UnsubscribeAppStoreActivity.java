/*
 * Screen for a subscription bought through an app store. It shows the same tablet or phone layout
 * choice, orientation lock and two-colour terms-of-use label as the card flow, but has no
 * unsubscribe request of its own. Only the terms label is interactive, and it opens the terms page
 * in WebActivity. Back, home and the secret-menu item finish with a slide-out animation. onResume
 * restyles the action bar and records the "account_stop_appstore" screen view each time the screen
 * returns.
 */
package jp.jalsanor.app.unsubscribe_appstore;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

public class UnsubscribeAppStoreActivity extends BaseActivity implements View.OnClickListener {
    @InjectView(R.id.termsOfUseLabel)
    protected TextView mTermsOfUseLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run before setContentView, because Android rejects feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());

        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape with the tablet layout, and phones to portrait.
        if (TabletDetector.isTablet(UnsubscribeAppStoreActivity.this)) {
            setContentView(R.layout.activity_unsubscribe_app_store_tablet);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setContentView(R.layout.activity_unsubscribe_app_store);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(getString(R.string.check_terms_of_use1));
            // INCLUSIVE_EXCLUSIVE keeps the underline and blue from spreading onto the text
            // appended after this part.
            ssb.setSpan(new UnderlineSpan(), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // len is the start of the second string. With a 10-character first string, the brown
            // span runs from 10 to the end.
            int len = ssb.length();
            ssb.append(getString(R.string.check_terms_of_use2));
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.brown)), len, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            mTermsOfUseLabel.setText(ssb);
            // The whole label is the click target.
            mTermsOfUseLabel.setOnClickListener(UnsubscribeAppStoreActivity.this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.secret_menu_black, menu);
        // Returns the base class's result instead of a fixed true.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            this.overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        } else if (itemId == R.id.action_secret_menu) {
            Intent intent = new Intent(UnsubscribeAppStoreActivity.this, AdultDashboardActivity.class);
            // An existing dashboard in the task is brought up by clearing the activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
            ret = super.onOptionsItemSelected(item);
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        // Back is consumed and finishes with a slide-out instead of the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            this.overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    public void onClick(View v) {
        // Only the terms label is handled, and any other view id is ignored.
        switch (v.getId()) {
            case R.id.termsOfUseLabel:
                showTermsOfUse();
                break;
        }
    }

    public void showTermsOfUse() {
        Intent intent = new Intent(UnsubscribeAppStoreActivity.this, WebActivity.class);
        // These extra keys must match the ones WebActivity reads.
        intent.putExtra("htmlPath", "/html/admin/terms.html");
        intent.putExtra("pageTitle", getString(R.string.terms_of_use));
        intent.putExtra("pageName", "terms");
        intent.putExtra("pushedMode", false);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.do_nothing);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Brown goes in as a resolved colour, white as a resource id.
        int multiplyColor = getResources().getColor(R.color.brown);
        ActionBarCustomizer.customizeFor(this,
                getString(R.string.unsubscribe_),
                R.drawable.icon_back_black_l,
                R.color.white,
                multiplyColor);

        // for GA
        Application application = (Application) getApplication();
        Tracker tracker = application.getTracker();
        // Set before the send so the hit carries this screen name.
        tracker.setScreenName("account_stop_appstore");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
