/*
 * Hosts the author search results for one capital letter, which comes from optional intent extras,
 * inside a fragment. onCreate requests the action bar, fixes the orientation by device type and
 * wires the kids button to the child dashboard. It also hands the letter to the injected fragment
 * and, after the first layout, hides the kids button below its place. The fragment's scroll
 * handler later calls showKidsButtonAnimated and hideKidsButtonAnimated, which share the
 * mAnimatingKidsButton flag. Home and the back key both finish with a slide-out, and onResume sets
 * the action bar title and reports a screen view to Google Analytics.
 */
package jp.jalsanor.app.author_search_results;

import android.animation.Animator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;

import jp.jalsanor.R;
import jp.jalsanor.api.AuthorAPI;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.adult_dashboard.AdultDashboardActivity;
import jp.jalsanor.app.child_dashboard.DashboardActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.TabletDetector;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class AuthorSearchResultsActivity extends BaseActivity
{

    @InjectExtra(optional = true, value = CAPITAL_LETTER)
    protected AuthorAPI.CapitalLetter mCapitalLetter;

    @InjectExtra(optional = true, value = CAPITAL_LETTER_TITLE)
    protected String mCapitalLetterTitle;

    /**
     * Intent extra keys a caller uses to pass the letter and its display title.
     */
    public static final String CAPITAL_LETTER = "capitalLetter";
    public static final String CAPITAL_LETTER_TITLE = "capitalLetterTitle";

    @InjectView(R.id.kidsButton)
    protected ImageButton mKidsButton;
    /**
     * Button height measured after the first layout; hiding translates the button down by this
     * amount. It stays 0 until then.
     */
    protected int mKidsButtonHeight;
    /**
     * True while a show or hide animation runs; both methods ignore calls while it is set.
     */
    protected boolean mAnimatingKidsButton;

    @Inject
    protected AuthorSearchResultsFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application context is stored first, before the fragment and its cells are created.
        ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());
        // Window features must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_author_search_results);

        if (TabletDetector.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Returns to the child dashboard. FLAG_ACTIVITY_CLEAR_TOP reuses an instance already in
        // this task and closes the activities above it.
        mKidsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AuthorSearchResultsActivity.this, DashboardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
            }
        });

        // The letter must be set before the fragment is attached, because the fragment's first
        // reload, run on its first layout, reads it. commitAllowingStateLoss lets the commit go
        // through even after state has been saved.
        mFragment.setCapitalLetter(mCapitalLetter);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentPlaceholder, mFragment).commitAllowingStateLoss();

        // The button height is only known after layout. The button is then moved down by its own
        // height without animation so it starts hidden, and the listener removes itself so this
        // happens once.
        ViewTreeObserver viewTreeObserver = mKidsButton.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mKidsButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mKidsButtonHeight = mKidsButton.getHeight();
                hideKidsButtonAnimated(false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.secret_menu_black, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button acts like back: finish with a slide-out to the right.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
            return true;
        }
        // Opens the adult dashboard. Unlike home, this branch does not return true, so the call
        // still reaches the superclass.
        if (id == R.id.action_secret_menu) {
            Intent intent = new Intent(this, AdultDashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here so the custom slide-out runs instead of the default
        // transition.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Moves the button down by its height, over 1000 ms when animated or at once otherwise. The
     * flag is set when the animation starts and cleared when it ends, so a show or hide requested
     * during a running animation is dropped.
     */
    protected void hideKidsButtonAnimated(boolean animated) {
        if (mAnimatingKidsButton) {
            return;
        }
        if (animated) {
            mKidsButton.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    mAnimatingKidsButton = true;
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    mAnimatingKidsButton = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).translationY(mKidsButtonHeight).setDuration(1000).start();
        } else {
            mKidsButton.setTranslationY(mKidsButtonHeight);
        }
    }

    /**
     * Mirror of hideKidsButtonAnimated that moves the button back to translation 0.
     */
    protected void showKidsButtonAnimated(boolean animated) {
        if (mAnimatingKidsButton) {
            return;
        }
        if (animated) {
            mKidsButton.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    mAnimatingKidsButton = true;
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    mAnimatingKidsButton = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).translationY(0).setDuration(1000).start();
        } else {
            mKidsButton.setTranslationY(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title joins the localized search label and the letter title; for example, a title of
        // "A" gives "<label>: A".
        ActionBarCustomizer.customizeFor(
                this,
                String.format("%s: %s", getString(R.string.Search_Authors), mCapitalLetterTitle),
                R.drawable.icon_back_black_l,
                R.color.yellow
        );

        // Google Analytics screen view.
        {
            Tracker t = ((Application)getApplication()).getTracker();
            // The screen name adds the letter's key to a prefix; for example, a key of "a" gives
            // "authors_a".
            t.setScreenName(String.format("authors_%s", mCapitalLetter.getKey()));
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }

}
