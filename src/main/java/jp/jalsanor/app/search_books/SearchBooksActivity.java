/*
 * Search screen for books that hosts the injected SearchBooksFragment and locks the orientation to
 * landscape on tablets and portrait elsewhere. The search button builds an intent for the adult
 * results screen from the default BookSearchCriteria, adding display titles for the age and the
 * order. The kids button opens the dashboard. After the first layout, the kids button is measured
 * and shifted down by its own height, out of view, and the show/hide methods share
 * mAnimatingKidsButton so they do not overlap. Home, the secret menu item and the back key all
 * finish with a slide-out transition.
 */
package jp.jalsanor.app.search_books;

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
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;

import jp.jalsanor.R;
import jp.jalsanor.api.BookDescriptionAPI;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.child_dashboard.DashboardActivity;
import jp.jalsanor.app.search_results_for_adults.BookSearchResultsForAdultsActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.not_persistent.BookSearchCriteria;
import jp.jalsanor.view.RoundedRectButton;

import roboguice.inject.InjectView;

public class SearchBooksActivity extends BaseActivity {

    @Inject
    protected SearchBooksFragment mSearchBooksFragment;

    @InjectView(R.id.rootLayout)
    protected RelativeLayout mRootLayout;

    @InjectView(R.id.searchButton)
    protected RoundedRectButton mSearchButton;

    @InjectView(R.id.kidsButton)
    protected ImageButton mKidsButton;

    /**
     * Set after the first layout pass and used as the downward translation that hides the kids
     * button.
     */
    protected int mKidsButtonHeight;

    /**
     * True while a show or hide animation runs; calls to either method are ignored while it is
     * set.
     */
    protected boolean mAnimatingKidsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // Stores the application context in the singleton before any list cell reads it to choose
        // its tablet or phone layout.
        ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_books);

        if (TabletDetector.isTablet(SearchBooksActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // commitAllowingStateLoss does not throw if the state was already saved, but the
        // transaction may then be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentPlaceholder, mSearchBooksFragment, "searchBooks").commitAllowingStateLoss();

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSearchButton();
            }
        });

        mKidsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View view) {
                Intent dashboardIntent = new Intent(SearchBooksActivity.this, DashboardActivity.class);
                // CLEAR_TOP removes any activities above an existing dashboard on the back stack
                // instead of stacking a new one on top.
                dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(dashboardIntent);
                overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
            }
        });

        // Height is 0 until the button is laid out, so it is read in the first global layout
        // callback. The listener removes itself so this runs once, then hides the button without
        // animation.
        final ViewTreeObserver vto = mKidsButton.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.secret_menu_black, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        // Handle action bar item clicks here.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        } else if (item.getItemId() == R.id.action_secret_menu) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        } else {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Finishes here with the custom transition and still forwards the event to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)  {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * All values come from the default search criteria. For example, age _2 with SORT_BY_RANK adds
     * the Age_2_ string as AGE_TITLE and the Rank string as ORDER_TITLE. An age or order not
     * listed in the switches adds no title extra.
     */
    public void onClickSearchButton() {
        Intent searchResultsIntent = new Intent(this, BookSearchResultsForAdultsActivity.class);
        BookDescriptionAPI.AgeType ageType =  BookSearchCriteria.getDefaultCriteria().getAgeType();
        searchResultsIntent.putExtra(BookSearchResultsForAdultsActivity.AGE, ageType);
        BookDescriptionAPI.Order order = BookSearchCriteria.getDefaultCriteria().getOrder();
        searchResultsIntent.putExtra(BookSearchResultsForAdultsActivity.ORDER, order);
        searchResultsIntent.putExtra(BookSearchResultsForAdultsActivity.THEME, BookSearchCriteria.getDefaultCriteria().getTheme());

        switch (ageType) {
            case NONE:
                searchResultsIntent.putExtra(BookSearchResultsForAdultsActivity.AGE_TITLE, getString(R.string.All_Ages));
                break;
            case _0_1:
                searchResultsIntent.putExtra(BookSearchResultsForAdultsActivity.AGE_TITLE, getString(R.string.Age_0_007e1_));
                break;
            case _2:
                searchResultsIntent.putExtra(BookSearchResultsForAdultsActivity.AGE_TITLE, getString(R.string.Age_2_));
                break;
            case _3:
                searchResultsIntent.putExtra(BookSearchResultsForAdultsActivity.AGE_TITLE, getString(R.string.Age_3_));
                break;
            case _4:
                searchResultsIntent.putExtra(BookSearchResultsForAdultsActivity.AGE_TITLE, getString(R.string.Age_4_));
                break;
            case _5:
                searchResultsIntent.putExtra(BookSearchResultsForAdultsActivity.AGE_TITLE, getString(R.string.Age_5_));
                break;
            case _6:
                searchResultsIntent.putExtra(BookSearchResultsForAdultsActivity.AGE_TITLE, getString(R.string.Age_6__));
                break;
        }

        switch (order) {
            case SORT_BY_DATE:
                searchResultsIntent.putExtra(BookSearchResultsForAdultsActivity.ORDER_TITLE, getString(R.string.From_Latest));
                break;
            case SORT_BY_RANK:
                searchResultsIntent.putExtra(BookSearchResultsForAdultsActivity.ORDER_TITLE, getString(R.string.Rank));
                break;
        }

        startActivity(searchResultsIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.do_nothing);
    }

    /**
     * When animated, slides the button down by its measured height over 1000 ms, with the listener
     * raising the busy flag at start and clearing it at end. Otherwise the offset is applied at
     * once.
     */
    protected void hideKidsButtonAnimated(boolean animated) {
        if (!mAnimatingKidsButton) {
            if (animated) {
                mKidsButton.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) { mAnimatingKidsButton = true; }

                    @Override
                    public void onAnimationEnd(Animator animation) { mAnimatingKidsButton = false; }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                }).translationY(mKidsButtonHeight).setDuration(1000).start();
            } else {
                mKidsButton.setTranslationY(mKidsButtonHeight);
            }
        }
    }

    /**
     * Mirror of hideKidsButtonAnimated that moves the button back to translation 0.
     */
    protected void showKidsButtonAnimated(boolean animated) {
        if (!mAnimatingKidsButton) {
            if (animated) {
                mKidsButton.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) { mAnimatingKidsButton = true; }

                    @Override
                    public void onAnimationEnd(Animator animation) { mAnimatingKidsButton = false; }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                }).translationY(0).setDuration(1000).start();
            } else {
                mKidsButton.setTranslationY(0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action bar title, icon and colours are applied on every resume.
        ActionBarCustomizer.customizeFor(this, getString(R.string.Search_Books), R.drawable.icon_back_black_l, R.color.yellow, getResources().getColor(R.color.brown));

        // A screen-view hit named "search" is sent each time the screen resumes.
        Tracker t = ((Application) getApplication()).getTracker();
        t.setScreenName("search");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

}
