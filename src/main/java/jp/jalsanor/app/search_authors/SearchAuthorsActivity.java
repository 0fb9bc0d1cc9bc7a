/*
 * Hosts the author search fragment and a kids button that returns to the dashboard. onCreate
 * places the injected SearchAuthorsFragment into the placeholder. After the first layout it
 * records the button's height and shifts the button down by that amount, so the button starts out
 * of view. hideKidsButtonAnimated and showKidsButtonAnimated then slide the button by that height
 * over one second; mAnimatingKidsButton makes any call during a running animation do nothing. The
 * home item, the menu item and the back key all finish the activity with a slide-out-right
 * animation.
 */
package jp.jalsanor.app.search_authors;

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
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.child_dashboard.DashboardActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.TabletDetector;

import roboguice.inject.InjectView;

public class SearchAuthorsActivity extends BaseActivity {
    @Inject
    protected SearchAuthorsFragment mSearchAuthorsFragment;

    @InjectView(R.id.kidsButton)
    protected ImageButton mKidsButton;
    /**
     * Set while a slide animation runs; hide and show do nothing while it is true.
     */
    protected boolean mAnimatingKidsButton;

    /**
     * Button height in pixels, measured after the first layout; it is 0 until then.
     */
    protected int mKidsButtonHeight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);

        ApplicationSingleton.getInstance().setApplicationContext(this.getApplicationContext());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_authors);

        if (TabletDetector.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // commitAllowingStateLoss lets the transaction commit even after the activity state has
        // been saved, at the cost that this change may not be restored.
        this.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentPlaceholder, mSearchAuthorsFragment, "searchAuthors").commitAllowingStateLoss();

        mKidsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchAuthorsActivity.this, DashboardActivity.class);
                // If a dashboard is already in the task, CLEAR_TOP brings it back and removes the
                // activities above it, including this one, instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
            }
        });

        // The height is only known after layout, so it is read in the first global layout pass.
        // The listener removes itself so this runs only once.
        mKidsButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mKidsButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                mKidsButtonHeight = mKidsButton.getHeight();
                // Unanimated hide: the button moves down by its own height. For example, a 120 px
                // button shifts 120 px below its laid-out place.
                hideKidsButtonAnimated(false);
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.secret_menu_black, menu);
        return true;
    }

    /**
     * Returns true for the two items handled here; any other item defers to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        } else if (item.getItemId() == R.id.action_secret_menu) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishing here lets the custom exit animation play; the event is still passed on to the
        // base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * With animated false the button jumps straight to the hidden offset; with true a one-second
     * translation runs. The busy flag is raised when the animation starts and cleared when it
     * ends.
     */
    protected void hideKidsButtonAnimated(boolean animated) {
        if (!mAnimatingKidsButton) {
            if (animated) {
                mKidsButton.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mAnimatingKidsButton = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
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
    }

    /**
     * Mirror of hide: moves the button back to translation 0, its laid-out position.
     */
    protected void showKidsButtonAnimated(boolean animated) {
        if (!mAnimatingKidsButton) {
            if (animated) {
                mKidsButton.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mAnimatingKidsButton = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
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
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Title, back icon and colors are reapplied on each resume.
        ActionBarCustomizer.customizeFor(this, getString(R.string.Search_Authors), R.drawable.icon_back_black_l, R.color.yellow, getResources().getColor(R.color.brown));

        Tracker tracker = ((Application)this.getApplication()).getTracker();
        // Each resume sends one screen-view hit named authors.
        tracker.setScreenName("authors");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
