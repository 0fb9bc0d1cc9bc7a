/*
 * Hosts the author detail screen. It takes a BookAuthor from the intent extra, hands it to the
 * injected AuthorDetailFragment and places that fragment in the layout, locking tablets to
 * landscape and phones to portrait. A floating kids button returns to the child dashboard. The
 * button is measured after the first layout and hidden by its own height, then the fragment slides
 * it in or out through showKidsButtonAnimated and hideKidsButtonAnimated as the list scrolls. Back
 * and the home icon close the screen with a slide-out, and each resume sets the action bar title
 * and sends a screen view named after the author ID.
 */
package jp.jalsanor.app.author_detail;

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
import jp.jalsanor.app.adult_dashboard.AdultDashboardActivity;
import jp.jalsanor.app.child_dashboard.DashboardActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.not_persistent.BookAuthor;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class AuthorDetailActivity extends BaseActivity {

    /**
     * Extra key under which callers pass the BookAuthor; onCreate hands it to the fragment and
     * onResume reads its name and ID, so a caller has to supply it.
     */
    public final static String BOOK_AUTHOR = "bookAuthor";

    // Layout
    @InjectView(R.id.kidsButton)
    protected ImageButton mKidsButton;
    /**
     * Button height in pixels, taken after the first layout; it is 0 until then, so a hide before
     * that moves the button nowhere.
     */
    protected int mKidsButtonHeight;
    /**
     * Set by the animation start and end listeners; while it is true, show and hide calls are
     * dropped, so a scroll reversal mid-animation has no effect until the running one ends.
     */
    protected boolean mAnimatingKidsButton;
    @InjectExtra(value = BOOK_AUTHOR, optional = true)
    protected BookAuthor mBookAuthor;
    @Inject
    protected AuthorDetailFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());
        // Window features must be requested before any content is set, so this precedes both
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_author_detail);

        // The fragment is injected by this point, and the author is passed before the fragment is
        // attached, because its onViewCreated reload reads the author ID.
        mFragment.setBookAuthor(mBookAuthor);

        if (TabletDetector.isTablet(this)) {
            //横向きのみ
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            //縦向きのみ
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // kids buttonのセッティング
        mKidsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AuthorDetailActivity.this, DashboardActivity.class);
                // CLEAR_TOP removes the activities above an existing DashboardActivity in the task
                // instead of stacking a new one on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
            }
        });

        // commitAllowingStateLoss lets the replace proceed even after state has been saved,
        // accepting that the transaction may not be restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentPlaceholder, mFragment).commitAllowingStateLoss();

        //Measure button height
        mKidsButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                // The listener removes itself, so the height is read and the button hidden only
                // once, on the first layout pass.
                AuthorDetailActivity.this.mKidsButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mKidsButtonHeight = mKidsButton.getHeight();

                //Hide kids button initially
                hideKidsButtonAnimated(false);
            }
        });
    }

    /// Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.secret_menu_black, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and the back key both finish with the same slide-out to the right and return true,
        // so the base class does not also handle them.
        boolean doDefault = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
            doDefault = false;
        } else if (id == R.id.action_secret_menu) {
            // Opens the adult dashboard; this branch leaves doDefault true, so the base handler
            // still receives the item afterwards.
            Intent intent = new Intent(this, AdultDashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        }

        if (doDefault) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean doDefault = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
            doDefault = false;
        }

        if (doDefault) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }

    /// Button showing and hiding

    protected void hideKidsButtonAnimated(final boolean animated) {
        // A call made while an animation runs is dropped, not queued.
        if (!mAnimatingKidsButton) {
            if (animated) {
                // Slides the button down by its measured height over one second; each call
                // replaces the animator's listener with a new one that sets and clears the busy
                // flag.
                mKidsButton.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        mAnimatingKidsButton = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mAnimatingKidsButton = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }).translationY(mKidsButtonHeight).setDuration(1000).start();
            } else {
                // The instant path used on first layout; it leaves the busy flag untouched.
                mKidsButton.setTranslationY(mKidsButtonHeight);
            }
        }
    }

    /**
     * Mirrors hideKidsButtonAnimated, but returns the button to translation 0, its laid-out
     * position.
     */
    protected void showKidsButtonAnimated(final boolean animated) {
        if (!mAnimatingKidsButton) {
            if (animated) {
                mKidsButton.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        mAnimatingKidsButton = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mAnimatingKidsButton = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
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

        // Custom Actionbar
        ActionBarCustomizer.customizeFor(this, mBookAuthor.getName(), R.drawable.icon_back_black_l, R.color.yellow);

        // 画面計測
        Tracker tracker = ((Application) getApplication()).getTracker();
        // Example: an author ID of 42 gives the screen name "author_42".
        tracker.setScreenName(String.format("author_%s", mBookAuthor.getAuthorID()));
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
