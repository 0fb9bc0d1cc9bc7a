/*
 * Shows a bundled HTML page from the app's assets in a scroll-observing web view, taking the
 * title, page name and mode from optional intent extras. Pushed mode closes with a back icon and a
 * slide to the right; otherwise a close action closes with a slide down. The back key goes through
 * the same closeForActionId path. In adult mode a floating kids button switches to the child
 * dashboard; it starts hidden below its position, reappears when the user scrolls up and hides on
 * scroll down. Each resume updates the action bar and reports a screen view to the analytics
 * tracker.
 */
package jp.jalsanor.app.misc;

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
import android.webkit.WebView;
import android.widget.ImageButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.jalsanor.R;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.adult_dashboard.AdultDashboardActivity;
import jp.jalsanor.app.child_dashboard.DashboardActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.view.ObservableWebView;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class WebActivity extends BaseActivity implements ObservableWebView.OnScrollChangedCallback {

    /**
     * Intent extra keys read by the injected fields below; callers put their values under these
     * names.
     */
    public static final String HTML_PATH = "htmlPath";
    public static final String PAGE_TITLE = "pageTitle";
    public static final String PAGE_NAME = "pageName";
    public static final String ADULT_MODE = "adultMode";
    public static final String PUSHED_MODE = "pushedMode";

    @InjectView(R.id.webView)
    protected WebView mWebView;

    @InjectExtra(value = HTML_PATH, optional = true)
    protected String mHtmlPath;

    @InjectExtra(value = PAGE_TITLE, optional = true)
    protected String mPageTitle;

    @InjectExtra(value = PAGE_NAME, optional = true)
    protected String mPageName;

    @InjectExtra(value = ADULT_MODE, optional = true)
    protected boolean mAdultMode;

    @InjectExtra(value = PUSHED_MODE, optional = true)
    protected boolean mPushedMode = false;

    @InjectView(R.id.kidsButton)
    protected ImageButton mKidsButton;

    /**
     * Scroll position at the last show or hide, used as the base for the 100-pixel threshold.
     */
    protected int mPreviousScrollOffset;
    /**
     * Button height measured after the first layout; hiding translates the button down by this
     * amount.
     */
    protected int mKidsButtonHeight;
    /**
     * True while a show or hide animation runs; any show or hide call made meanwhile is ignored.
     */
    protected boolean mAnimatingKidsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        this.requestWindowFeature( Window.FEATURE_ACTION_BAR );
        ApplicationSingleton.getInstance().setApplicationContext( this.getApplicationContext() );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        mWebView.loadUrl("file:///android_asset" + mHtmlPath);

        if( TabletDetector.isTablet(this) ) {
            this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );

        } else {
            this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }

        // setting up Kids button
        ViewTreeObserver kidsButtonTreeObserver = this.mKidsButton.getViewTreeObserver();

        if( mAdultMode ) {
            this.mKidsButton.setVisibility(View.VISIBLE);
            this.mKidsButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(WebActivity.this, DashboardActivity.class);
                    // If the child dashboard is already in the task, the activities above it, this
                    // one included, are finished instead of a new dashboard being stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
                }
            });

        } else {
            this.mKidsButton.setVisibility(View.GONE);
        }

        // The height is known only after layout, so this listener reads it once, unregisters
        // itself and then hides the button without animation. In non-adult mode the button is GONE
        // and its height is 0.
        kidsButtonTreeObserver.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mKidsButtonHeight = WebActivity.this.mKidsButton.getHeight();
                WebActivity.this.mKidsButton.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                hideKidsButtonAnimated(false);
            }
        });

        ((ObservableWebView)mWebView).setOnScrollChangedCallback(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pushed mode adds the secret menu for adults and no menu otherwise; non-pushed mode shows
        // the close action.
        if( mPushedMode ) {
            if( mAdultMode )
                getMenuInflater().inflate(R.menu.secret_menu_black, menu);
        } else {
            getMenuInflater().inflate(R.menu.close, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean closeForActionId = closeForActionId(id);

        if ( !closeForActionId ) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Returns true when the id closed this screen or opened the adult dashboard, so callers know
     * the action was handled; other ids return false.
     */
    public boolean closeForActionId(int actionId) {
        if( mPushedMode ) {
            if ( actionId == android.R.id.home ) {
                finish();
                overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
                return true;
            } else if ( actionId == R.id.action_secret_menu ) {
                Intent intent = new Intent( this, AdultDashboardActivity.class );
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
                return true;
            }
        } else {
            if (actionId == R.id.action_close) {
                finish();
                overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_down);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always maps to the id that closes in the current mode, so it finishes with the
            // same animation as the matching menu action and is never passed on.
            if( mPushedMode )
                return closeForActionId(android.R.id.home);
            else
                return closeForActionId(R.id.action_close);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onScroll(int l, int t, int oldl, int oldt) {
        // A positive offset means the page moved up since the base. For example, a base of 500 and
        // t of 380 gives 120, which shows the button and moves the base to 380. A t of 620 gives
        // -120 and hides it. Moves within 100 pixels change nothing.
        int offset = mPreviousScrollOffset - t;
        if( offset > 100 ) {
            mPreviousScrollOffset = t;
            this.showKidsButtonAnimated(true);
        } else if( offset < -100 ) {
            mPreviousScrollOffset = t;
            this.hideKidsButtonAnimated(true);
        }
    }

    protected void hideKidsButtonAnimated(boolean withAnimation) {
        if( mAnimatingKidsButton ) return;

        if( withAnimation ) {
            // The listener is set again on each call, so the flag tracks only the latest
            // animation.
            this.mKidsButton.animate().setListener( new Animator.AnimatorListener() {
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
            this.mKidsButton.setTranslationY(mKidsButtonHeight);
        }
    }

    /**
     * A translation of 0 returns the button to its laid-out position.
     */
    protected void showKidsButtonAnimated(boolean withAnimation) {
        if( mAnimatingKidsButton ) return;

        if( withAnimation ) {
            this.mKidsButton.animate().setListener( new Animator.AnimatorListener() {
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
            this.mKidsButton.setTranslationY(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        int topDrawable = 0;

        if( mPushedMode )
            topDrawable = R.drawable.icon_back_black_l;

        ActionBarCustomizer.customizeFor( this, this.mPageTitle, topDrawable, 0 );

        Application application = (Application) getApplication();
        Tracker tracker = application.getTracker();
        // The screen name is set on the shared tracker before the hit, so the view is reported
        // under mPageName on every resume.
        tracker.setScreenName( mPageName );
        tracker.send(new HitBuilders.AppViewBuilder().build());

    }
}
