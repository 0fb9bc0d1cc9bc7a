/*
 * An activity for adults that reads search criteria from its launching intent (order, age range
 * and book theme), shows them as a one-line label and hands them to an injected results fragment
 * that fills the screen. A book is previewed through showBookDialogForBook and read through
 * showBook. Both refresh the user's readability from the server when the network is reachable, or
 * use the stored state when it is not, before opening a dialog overlay or the reader activity. A
 * book that is not readable is kept in mRequestedBookToShowDialog while a subscription or
 * free-ticket step runs. The kids button starts hidden below its laid-out position.
 */
package jp.jalsanor.app.search_results_for_adults;

import android.animation.Animator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;
import com.loopj.android.http.AsyncHttpResponseHandler;

import jp.jalsanor.R;
import jp.jalsanor.api.BookDescriptionAPI;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.adult_dashboard.AdultDashboardActivity;
import jp.jalsanor.app.book_dialog.BookDialogFragment;
import jp.jalsanor.app.book_reader.BookReaderActivity;
import jp.jalsanor.app.child_dashboard.DashboardActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.SubscriptionUtil;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.Book;
import jp.jalsanor.model.User;
import jp.jalsanor.model.not_persistent.BookTheme;

import org.apache.http.Header;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Implements the dialog delegate so the preview dialog's close and read buttons call back into
 * this activity, which then removes the dialog and may open the reader.
 */
public class BookSearchResultsForAdultsActivity extends BaseActivity implements BookDialogFragment.Delegate {

    public static final String AGE = "age";
    public static final String ORDER = "order";
    public static final String THEME = "theme";
    public static final String AGE_TITLE = "ageTitle";
    public static final String ORDER_TITLE = "orderTitle";

    @Inject
    protected BookSearchResultsForAdultsFragment mFragment;

    @InjectView(R.id.criteriaLabel)
    protected TextView mCriteriaLabel;
    /**
     * All extras are optional, so a missing one leaves its field null. onCreate calls getName on
     * the theme, so the THEME extra must be supplied; a missing title extra is appended as the
     * text "null".
     */
    @InjectExtra(value = ORDER, optional = true)
    protected BookDescriptionAPI.Order mOrder;
    @InjectExtra(value = ORDER_TITLE, optional = true)
    protected String mOrderTitle;
    @InjectExtra(value = THEME, optional = true)
    protected BookTheme mBookTheme;
    @InjectExtra(value = AGE, optional = true)
    protected BookDescriptionAPI.AgeType mAgeType;
    @InjectExtra(value = AGE_TITLE, optional = true)
    protected String mAgeTitle;

    /**
     * Holds the preview dialog only while it is shown; dismissBookDialog removes it and resets
     * this to null.
     */
    protected BookDialogFragment mBookDialogFragment;

    @InjectView(R.id.grayAlphaBackground)
    protected View mGrayoutView;
    @InjectView(R.id.dialogFragmentPlaceholderContainer)
    protected RelativeLayout mDialogFragmentPlaceholder;
    @InjectView(R.id.kidsButton)
    protected ImageButton mKidsButton;

    /**
     * True from the start to the end of an animated show or hide of the kids button; while it is
     * true, further show and hide calls are ignored.
     */
    protected boolean mAnimatingKidsButton;

    /**
     * Measured once by the global layout listener in onCreate; it stays 0 until the first layout
     * pass, so a hide before then moves the button by nothing.
     */
    protected int mKidsButtonHeight;

    /**
     * The book a user asked for while not readable; the free-ticket callbacks reset it to null
     * just before opening the book.
     */
    protected Book mRequestedBookToShowDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Gives the singleton the application context before super.onCreate, so any code run
        // during creation already has a context.
        ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());

        // A window feature must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_search_results_for_adults);

        // Locks tablets to landscape and everything else to portrait.
        if (TabletDetector.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // commitAllowingStateLoss lets the commit go ahead even if the activity state has already
        // been saved, instead of throwing.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentPlaceholder, mFragment)
                .commitAllowingStateLoss();

        StringBuilder stringBuilder = new StringBuilder();

        // Builds the criteria label, e.g. order title "New", age title "0-2" and theme name
        // "Animals" give "New | 0-2 | Animals".
        stringBuilder.append(mOrderTitle)
                .append(" | ")
                .append(mAgeTitle)
                .append(" | ")
                .append(mBookTheme.getName());

        mCriteriaLabel.setText(stringBuilder);

        // Passes the same criteria to the fragment that lists the results.
        mFragment.setAgeType(mAgeType);
        mFragment.setOrder(mOrder);
        mFragment.setBookTheme(mBookTheme);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentPlaceholder, mFragment)
                .commitAllowingStateLoss();

        // The gray overlay stays gone until a book dialog is shown.
        mGrayoutView.setVisibility(View.GONE);

        mKidsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(BookSearchResultsForAdultsActivity.this, DashboardActivity.class);
                // With CLEAR_TOP, an existing DashboardActivity in the task is brought forward and
                // the activities above it are finished, rather than another copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.grow_from_middle,R.anim.shrink_to_middle);

            }
        });

        // Once laid out, remember the button height and move the button out of view
        mKidsButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                // A global layout listener fires on every layout pass, so it removes itself to run
                // only once.
                mKidsButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                mKidsButtonHeight = mKidsButton.getHeight();

                // Passing false sets the translation at once: the button is shifted down by its
                // own height, out of view, with no animation.
                hideKidsButtonAnimated(false);

            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.secret_menu_black, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes this screen with a slide-out. The secret-menu item opens the adult
        // dashboard and then still falls through to the superclass result.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if ( id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
            return true;
        }
        else if (id == R.id.action_secret_menu) {

            Intent i = new Intent(BookSearchResultsForAdultsActivity.this, AdultDashboardActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here so the same slide-out transition is used as for the home
        // button.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void showBookDialogForBookWhenReadable(Book book) {

        // Reports an analytics screen named after the book, e.g. remote ID 42 gives
        // "pre_viewer_42".
        Tracker t = ((Application) getApplication()).getTracker();
        t.setScreenName(String.format("pre_viewer_%s", String.valueOf(book.getRemoteID())));
        t.send(new HitBuilders.AppViewBuilder().build());

        mGrayoutView.setVisibility(View.VISIBLE);



        // A new dialog fragment is built for each preview. Replacing into the placeholder leaves
        // at most one dialog in that container.
        mBookDialogFragment = new BookDialogFragment();
        mBookDialogFragment.setDelegate(BookSearchResultsForAdultsActivity.this);
        mBookDialogFragment.setBook(book);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        mDialogFragmentPlaceholder.setVisibility(View.VISIBLE);

        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        fragmentTransaction.replace(R.id.dialogFragmentPlaceholder, mBookDialogFragment).commitAllowingStateLoss();

        // Fades the overlay in over 300 ms. setListener(null) clears the listener left by
        // dismissBookDialog, whose end handler would otherwise hide the overlay and placeholder as
        // soon as this fade ends.
        mGrayoutView.animate().setDuration(300).alpha(1.0f).setListener(null).start();

        // The placeholder is raised after the overlay, so the dialog ends up above the gray
        // background.
        mGrayoutView.bringToFront();
        mDialogFragmentPlaceholder.bringToFront();

    }


    /**
     * Chooses one of three paths: online, refresh readability and then show the dialog or start a
     * free-ticket check; offline and readable, show the dialog at once; offline and not readable,
     * keep the book and show the subscription-expired dialog.
     */
    public void showBookDialogForBook(Book book) {

        final Book requestedBook = book;

        if (Reachability.isReachable(BookSearchResultsForAdultsActivity.this)) {

            // The progress indicator is posted to the UI thread before the network request starts.
            BookSearchResultsForAdultsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BookSearchResultsForAdultsActivity.this.showProgress();
                }
            });

            User.getDefaultUser().updateReadability(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);

                    BookSearchResultsForAdultsActivity.this.hideProgress();

                    BookSearchResultsForAdultsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Readability is read again after the refresh. If it is not readable,
                            // the book is kept and SubscriptionUtil gets a callback that clears it
                            // and opens the dialog; when that callback runs is decided by
                            // SubscriptionUtil.
                            if (User.getDefaultUser().isReadableWithRespectToExpirationDate()) {
                                BookSearchResultsForAdultsActivity.this.showBookDialogForBookWhenReadable(requestedBook);
                            }
                            else {

                                mRequestedBookToShowDialog = requestedBook;

                                SubscriptionUtil.updateFreeTicketsCountForBookToShowIfTicketsRemain(BookSearchResultsForAdultsActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        mRequestedBookToShowDialog = null;
                                        BookSearchResultsForAdultsActivity.this.showBookDialogForBookWhenReadable(requestedBook);
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);

                    BookSearchResultsForAdultsActivity.this.hideProgress();

                    // On a failed refresh no dialog is shown; only an error message appears, even
                    // if the stored state would allow reading.
                    ErrorDialogHelper.showErrorDialogWithMessage(BookSearchResultsForAdultsActivity.this,
                            BookSearchResultsForAdultsActivity.this.getString(R.string.failed_to_update_user_info),
                            BookSearchResultsForAdultsActivity.this.getString(R.string.ok));
                }
            }, BookSearchResultsForAdultsActivity.this);
        }
        else if (User.getDefaultUser().isReadableWithRespectToExpirationDate()) {
            // Offline, the readability already stored for the user decides.
            BookSearchResultsForAdultsActivity.this.showBookDialogForBookWhenReadable(requestedBook);
        }
        else {

            // Remembers the book so it is known which book was requested while the
            // expired-subscription dialog is up.
            mRequestedBookToShowDialog = requestedBook;
            SubscriptionUtil.showSubscriptionExpiredDialogOnActivity(BookSearchResultsForAdultsActivity.this);
        }


    }

    public void dismissBookDialog() {
        if (mBookDialogFragment != null) {

            // Runs any pending transactions first, so a dialog that was just committed has been
            // added before its removal is committed, e.g. when it is closed right after opening.
            this.getSupportFragmentManager().executePendingTransactions();

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

            // The reference is cleared at once, so a second dismiss skips the fragment removal and
            // only runs the fade again.
            fragmentTransaction.remove(mBookDialogFragment).commitAllowingStateLoss();
            mBookDialogFragment = null;
        }

        // Fades the overlay out over 300 ms. At the end, or on cancel, both views become GONE so
        // they stop covering the results and no longer take touches.
        mGrayoutView.animate().alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                mGrayoutView.setVisibility(View.GONE);
                mDialogFragmentPlaceholder.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationCancel(Animator animator) {

                mGrayoutView.setVisibility(View.GONE);
                mDialogFragmentPlaceholder.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        }).start();

    }


    /**
     * The book button on the dialog has no action on this screen.
     */
    @Override
    public void bookDialogFragmentBookButtonTapped(BookDialogFragment bookDialogFragment) {

    }

    @Override
    public void bookDialogFragmentCloseButtonTapped(BookDialogFragment bookDialogFragment) {
        this.dismissBookDialog();
    }

    @Override
    public void bookDialogFragmentReadButtonTapped(BookDialogFragment bookDialogFragment) {
        // The dialog is removed first, then the reader path runs with fromWeb false.
        this.dismissBookDialog();

        showBook(bookDialogFragment.getBook(), false);
    }

    /**
     * Dismisses the dialog in the same way as its close button.
     */
    public void onBackgroundClick() {
        this.dismissBookDialog();
    }

    /**
     * Follows the same readability flow as showBookDialogForBook but opens the reader. There is no
     * progress indicator here, and a failed refresh still opens the book if the user is logged in
     * and the stored state is readable.
     */
    public void showBook(final Book book, final boolean fromWeb) {

        if (Reachability.isReachable(BookSearchResultsForAdultsActivity.this)) {
            User.getDefaultUser().updateReadability(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);

                    if (User.getDefaultUser().isReadableWithRespectToExpirationDate()) {
                        BookSearchResultsForAdultsActivity.this.showBookReaderWithBook(book, fromWeb);
                    }
                    else {

                        mRequestedBookToShowDialog = book;

                        SubscriptionUtil.updateFreeTicketsCountForBookToShowIfTicketsRemain(BookSearchResultsForAdultsActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                mRequestedBookToShowDialog = null;
                                BookSearchResultsForAdultsActivity.this.showBookReaderWithBook(book, fromWeb);
                            }
                        });

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);

                    if (User.getDefaultUser().isLoggedIn() && User.getDefaultUser().isReadableWithRespectToExpirationDate()) {
                        BookSearchResultsForAdultsActivity.this.showBookReaderWithBook(book, fromWeb);
                    }
                    else {
                        ErrorDialogHelper.showErrorDialogWithMessage(BookSearchResultsForAdultsActivity.this,
                                BookSearchResultsForAdultsActivity.this.getString(R.string.failed_to_update_user_info),
                                BookSearchResultsForAdultsActivity.this.getString(R.string.ok));
                    }

                }
            }, BookSearchResultsForAdultsActivity.this);
        }
        else {
            if (User.getDefaultUser().isReadableWithRespectToExpirationDate()) {
                // Uses the one-argument overload, so the reader gets fromWeb false on this offline
                // path.
                this.showBookReaderWithBook(book);
            }
            else {

                mRequestedBookToShowDialog = book;
                SubscriptionUtil.showSubscriptionExpiredDialogOnActivity(BookSearchResultsForAdultsActivity.this);

            }
        }
    }

    public void showBookReaderWithBook(Book book) {
        this.showBookReaderWithBook(book, false);
    }

    /**
     * The reader receives the book under "book" and the flag under "fromWeb"; putExtra with a Book
     * compiles only because Book is Serializable or Parcelable.
     */
    public void showBookReaderWithBook(Book book, boolean fromWeb) {
        Intent intent = new Intent(this, BookReaderActivity.class);
        intent.putExtra("book", book);
        intent.putExtra("fromWeb", fromWeb);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_up, R.anim.do_nothing);
    }

    /**
     * Moves the button down by its measured height to hide it, animated over 1000 ms or at once;
     * calls made while an animation runs are dropped.
     */
    protected void hideKidsButtonAnimated(boolean animated) {

        if (!mAnimatingKidsButton) {

            if (animated) {

                // The listener keeps mAnimatingKidsButton true only while this animation runs.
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

            }
            else {
                mKidsButton.setTranslationY(mKidsButtonHeight);
            }
        }

    }

    /**
     * Returns the button to translation 0, its laid-out position, using the same busy-flag rule as
     * hideKidsButtonAnimated.
     */
    protected void showKidsButtonAnimated(boolean animated) {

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
            }
            else {
                mKidsButton.setTranslationY(0);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplies the action bar title, back icon and color on every resume, including the
        // return from the reader or a dashboard.
        ActionBarCustomizer.customizeFor(this, getString(R.string.Search_Results), R.drawable.icon_back_black_l, R.color.yellow);
    }
}
