/*
 * Shows a grid of about-app menu buttons, tracks scrolling to slide a floating kids button in and
 * out, and routes taps to the tutorial or to web pages. The grid positions depend on the root
 * layout's measured width, so the grid is built only after the first layout pass reports a size.
 * Each tapped button is matched by its entry's type string to one destination. The kids button
 * returns to the child dashboard. The back key, the home arrow and the menu item all close this
 * screen with a slide out to the right. Scroll changes larger than 100 pixels since the last
 * toggle show or hide the kids button.
 */
package jp.jalsanor.app.about_app;

import android.animation.Animator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;

import java.util.List;
import java.util.Vector;

import jp.jalsanor.R;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.child_dashboard.DashboardActivity;
import jp.jalsanor.app.menu_entry_button.MenuEntryButton;
import jp.jalsanor.app.misc.WebActivity;
import jp.jalsanor.app.tutorial.TutorialActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.MenuLayouter;
import jp.jalsanor.misc.OverScrollDetectableScrollView;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.DashboardMenuEntry;

import roboguice.inject.InjectView;

/**
 * Acts as the delegate for every menu button it creates and as both scroll listeners of its own
 * scroll view, so taps and scroll events all come back to this one instance.
 */
public class AboutAppActivity extends BaseActivity implements MenuEntryButton.Delegate, OverScrollDetectableScrollView.OnOverScrollListener, OverScrollDetectableScrollView.OnScrollChangedListener {
    @InjectView(R.id.rootLayout)
    protected RelativeLayout mRootLayout;
    @InjectView(R.id.menuLayout)
    protected FrameLayout mMenuLayout;
    @InjectView(R.id.overscrollDetectableScrollView)
    protected OverScrollDetectableScrollView mScrollView;
    @InjectView(R.id.kidsButton)
    protected ImageButton mKidsButton;
    
    /**
     * The shared list of menu buttons; loadMenuEntries clears it at the start of each call.
     */
    @Inject
    protected Vector<MenuEntryButton> mMenuEntryButtons;
    
    /**
     * Root layout width in pixels; it stays 0 until the first global layout callback sets it, and
     * it is the only width the menu layout uses.
     */
    protected int mWidth;
    /**
     * Root layout height in pixels, also set on the first global layout.
     */
    protected int mHeight;
    /**
     * Measured height of the kids button; hideKidsButtonAnimated slides the button down by exactly
     * this many pixels.
     */
    protected int mKidsButtonHeight;
    /**
     * The scroll position (newTop) at the last show or hide toggle; it starts at 0, the top of the
     * page.
     */
    protected int mPreviousScrollOffset;
    /**
     * True while a show or hide animation is running; onAnimationStart sets it and onAnimationEnd
     * clears it, and while it is true both toggle methods ignore their calls.
     */
    protected boolean mAnimatingKidsButton;
    
    // ---- 
    // Configuration
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this call comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        
        // Tablets are locked to landscape and phones to portrait, so the width later passed to the
        // menu layouter depends on the device type.
        if (TabletDetector.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // This activity receives both scroll callbacks; only onScrollChanged acts, and it drives
        // the kids button.
        mScrollView.setOnOverScrollListener(this);
        mScrollView.setOnScrollChangedListener(this);
        
        // The root's size is 0 until layout, so building the menu waits for the first global
        // layout, when mWidth and mHeight are real.
        ViewTreeObserver viewTreeObserver = mRootLayout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout ()
            {
                mWidth = mRootLayout.getWidth();
                mHeight = mRootLayout.getHeight();
                
                // Load menu entries
                loadMenuEntries(DashboardMenuEntry.getAboutAppMenuEntries());
                
                // Removing the listener after the first pass stops later layout passes, including
                // the ones that adding buttons causes, from clearing and rebuilding the menu
                // again.
                mRootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        
        mKidsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With FLAG_ACTIVITY_CLEAR_TOP, if the dashboard is already in the task, the
                // activities above it, including this one, are finished instead of a new copy
                // being stacked on top.
                Intent intent = new Intent(AboutAppActivity.this, DashboardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
            }
        });
        
        ViewTreeObserver viewTreeObserver2 = mKidsButton.getViewTreeObserver();
        viewTreeObserver2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout ()
            {
                // The height is recorded before the button is made visible, so later hide
                // animations use its real measured size.
                mKidsButtonHeight = mKidsButton.getHeight();
                mKidsButton.setVisibility(View.VISIBLE);
                
                // Only the first layout's height is kept; later passes leave mKidsButtonHeight
                // unchanged.
                mKidsButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        ActionBarCustomizer.customizeFor(this, getString(R.string.About_PIBO), R.drawable.icon_back_black_l, 0);
        // Runs on every resume, so coming back from the tutorial or a web page sends one more
        // screen view under the same name.
        Tracker t = ((Application)getApplication()).getTracker();
        t.setScreenName("about_pibo");
        t.send(new HitBuilders.AppViewBuilder().build());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.secret_menu_black, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        
        // Get item id
        final int id = item.getItemId();
        
        // Handle specific items
        if (id == android.R.id.home) {
            // The enter animation do_nothing keeps the screen underneath still while this one
            // slides out to the right.
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        } else if (id == R.id.action_secret_menu) {
            // The menu item closes the screen in exactly the same way as the home arrow.
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        } else {
            // Any other id goes to the default handling, and its result is returned unchanged.
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result = true;
        
        // Back is handled here and true is returned, so the default back handling does not also
        // run; other keys are passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    }
    
 // ----
 // Kids Button
 
    protected void hideKidsButtonAnimated(final boolean animated) {
        // If an animation is already running, the call is dropped, not queued. The animated path
        // slides the button down by its own height over 1000 ms, and the other path jumps there at
        // once.
        if (!mAnimatingKidsButton) {
            if (animated) {
                mKidsButton.animate()
                        .setListener(new Animator.AnimatorListener() {
                            public void onAnimationStart(Animator animator) {
                                mAnimatingKidsButton = true;
                            }

                            public void onAnimationEnd(Animator animator) {
                                mAnimatingKidsButton = false;
                            }

                            public void onAnimationCancel(Animator animator) {
                            }

                            public void onAnimationRepeat(Animator animator) {
                            }
                        })
                        .translationY(mKidsButtonHeight)
                        .setDuration(1000)
                        .start();
            } else {
                mKidsButton.setTranslationY(mKidsButtonHeight);
            }
        }
    }

    /**
     * Mirrors the hide method, but it moves the button back to translation 0, its laid-out
     * position.
     */
    protected void showKidsButtonAnimated(final boolean animated) {
        if (!mAnimatingKidsButton) {
            if (animated) {
                mKidsButton.animate()
                        .setListener(new Animator.AnimatorListener() {
                            public void onAnimationStart(Animator animator) {
                                mAnimatingKidsButton = true;
                            }

                            public void onAnimationEnd(Animator animator) {
                                mAnimatingKidsButton = false;
                            }

                            public void onAnimationCancel(Animator animator) {
                            }

                            public void onAnimationRepeat(Animator animator) {
                            }
                        })
                        .translationY(0.0f)
                        .setDuration(1000)
                        .start();
            } else {
                mKidsButton.setTranslationY(0.0f);
            }
        }
    }
    
// ----
// OnOverScrollListener

    public void onOverScroll(
            OverScrollDetectableScrollView scrollView,
            int scrollX,
            int scrollY,
            boolean clampedX,
            boolean clampedY)
    {
        // Only logs the scroll position and the two clamp flags; it changes nothing on screen.
        Log.i("overscroll", String.format("%d, %d, %s, %s", scrollX, scrollY, String.valueOf(clampedX), String.valueOf(clampedY)));
    }
    
// ----
// OnScrollChangedListener

    public void onScrollChanged(OverScrollDetectableScrollView scrollView,
            int left,
            int top,
            int newLeft,
            int newTop)
    {
        // diff is positive when the page has moved back up since the last toggle. For example,
        // with a baseline of 500, newTop 380 gives diff 120, which shows the button and sets the
        // baseline to 380; newTop 620 gives diff -120, which hides it. A move of 100 or less in
        // either direction leaves the baseline alone, so small scrolls add up until the threshold
        // is crossed.
        final int diff = mPreviousScrollOffset - newTop;
        
        if (diff > 100) {
            mPreviousScrollOffset = newTop;
            showKidsButtonAnimated(true);
        } else if (diff < -100){
            mPreviousScrollOffset = newTop;
            hideKidsButtonAnimated(true);
        }
    }
    
// ----
// Menu Layout
    
    /**
     * Load app menu entries
     */
    public void loadMenuEntries(List<DashboardMenuEntry> menuEntries) {
        // The old views and the list are cleared first, so a repeated call replaces the grid
        // instead of adding to it.
        mMenuLayout.removeAllViews();
        mMenuEntryButtons.clear();
        
        int index = 0;
        int bottom = 0;

        // The position comes only from the entry's index and mWidth, so the buttons are placed in
        // list order. mWidth must already be measured, or every rect is computed for width 0.
        for (DashboardMenuEntry menuEntry : menuEntries)
        {
            // Get rect for frame
            Rect rect = MenuLayouter.getRectForDashboardMenuIndex(index, mWidth, MenuEntryButton.getDefaultSizeForWidth(mWidth));

            // Create button
            MenuEntryButton menuEntryButton = new MenuEntryButton(this);
            menuEntryButton.setDelegate(this);
            // Adding the button first lets the FrameLayout give it default layout params, which
            // the cast below then edits; the null branch is only a fallback.
            mMenuLayout.addView(menuEntryButton);

            // Set layout for button
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) menuEntryButton.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(this, null);
            }
            // The button takes the rect's size, and the margins place its top-left corner at the
            // rect's origin inside the frame.
            layoutParams.width = rect.width();
            layoutParams.height = rect.height();
            layoutParams.leftMargin = rect.left;
            layoutParams.topMargin = rect.top;
            menuEntryButton.setLayoutParams(layoutParams);

            // Increase index
            index++;
            // The entry is attached after the layout is set; the delegate was set earlier, so taps
            // already reach onClickMenuEntryButton.
            menuEntryButton.setMenuEntry(menuEntry);

            // bottom tracks the lowest edge of any button so far, whatever order the rects come
            // in.
            bottom = Math.max(rect.bottom, bottom);
        }

        // Set minimum height
        mMenuLayout.setMinimumHeight(bottom + 100);

        // postInvalidate queues a redraw and can be called from any thread, unlike invalidate.
        mMenuLayout.postInvalidate();
    }
    
// ----
// MenuEntryButton.Delegate
    
    public void onClickMenuEntryButton(MenuEntryButton menuEntryButton) {
        // The type is compared as an exact string; a type that matches none of the four branches
        // does nothing.
        String menuEntryType = menuEntryButton.getMenuEntry().getType();
        
        if (menuEntryType.equals("about_app")) {
            Intent intent = new Intent(this, TutorialActivity.class);
            // The tutorial is started in tutorial-only mode, and slide_in_right brings it in while
            // this screen stays still.
            intent.putExtra(TutorialActivity.TUTORIAL_ONLY_MODE, true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.do_nothing);
        } else if (menuEntryType.equals("terms_of_use")) {
            // The three web entries follow the same pattern and differ only in title, page path
            // and page name; each opens in pushed and adult mode with the same slide-in animation.
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra(WebActivity.PUSHED_MODE, true);
            intent.putExtra(WebActivity.PAGE_TITLE, getString(R.string.Terms_of_use));
            intent.putExtra(WebActivity.HTML_PATH, "/html/admin/terms.html");
            intent.putExtra(WebActivity.PAGE_NAME, "terms");
            intent.putExtra(WebActivity.ADULT_MODE, true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.do_nothing);
        } else if (menuEntryType.equals("privacy_policy")) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra(WebActivity.PUSHED_MODE, true);
            intent.putExtra(WebActivity.PAGE_TITLE, getString(R.string.Privacy_Policy));
            intent.putExtra(WebActivity.HTML_PATH, "/html/admin/privacy.html");
            intent.putExtra(WebActivity.PAGE_NAME, "privacy");
            intent.putExtra(WebActivity.ADULT_MODE, true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.do_nothing);
        } else if (menuEntryType.equals("about_us")) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra(WebActivity.PUSHED_MODE, true);
            intent.putExtra(WebActivity.PAGE_TITLE, getString(R.string.About_us));
            intent.putExtra(WebActivity.HTML_PATH, "/html/admin/company.html");
            intent.putExtra(WebActivity.PAGE_NAME, "company");
            intent.putExtra(WebActivity.ADULT_MODE, true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.do_nothing);
        }
    }
}
