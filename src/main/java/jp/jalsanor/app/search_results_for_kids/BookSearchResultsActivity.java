/*
 * Activity that shows a list of book search results and lays a book-detail dialog over it, then
 * opens the reader. The results fragment is set up from optional intent extras and is reloaded on
 * every resume. A tap on a book goes through showBookDialogForBook, which refreshes the user's
 * readability when the network is reachable and otherwise uses the stored state, before showing
 * the dialog over a grey backdrop. The dialog's Read button goes through showBook, which repeats
 * the same check before starting the reader. While the subscription or free-ticket flow is
 * pending, mRequestedBookToShowDialog holds the book that was asked for.
 */
package jp.jalsanor.app.search_results_for_kids;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;
import com.loopj.android.http.AsyncHttpResponseHandler;

import jp.jalsanor.R;
import jp.jalsanor.api.BookDescriptionAPI;
import jp.jalsanor.api.ReAuthenticationHandler;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.book_dialog.BookDialogFragment;
import jp.jalsanor.app.book_reader.BookReaderActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.SubscriptionUtil;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.Book;
import jp.jalsanor.model.DashboardMenuEntry;
import jp.jalsanor.model.User;
import jp.jalsanor.model.not_persistent.BookTheme;

import org.apache.http.Header;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class BookSearchResultsActivity extends BaseActivity implements BookDialogFragment.Delegate {

    /**
     * Intent extra keys. Each one is injected as optional, so any of them may be null.
     */
    public static final String MENU_ENTRY = "menuEntry";
    public static final String BOOK_THEME = "bookTheme";
    public static final String API_TYPE = "apiType";
    public static final String AGE_TYPE = "ageType";

    /**
     * One injected fragment instance is configured in onCreate and later reloaded and asked for
     * callbacks.
     */
    @Inject
    protected BookSearchResultsListFragment mBookSearchResultsListFragment;

    @InjectView(R.id.dialogFragmentPlaceholderContainer)
    protected RelativeLayout mDialogFragmentPlaceholder;

    protected BookDialogFragment mBookDialogFragment;
    @InjectView(R.id.grayAlphaBackground)
    protected View mGrayoutView;

    @InjectExtra(value = MENU_ENTRY, optional = true)
    protected DashboardMenuEntry mDashboardMenuEntry;
    @InjectExtra(value = BOOK_THEME, optional = true)
    protected BookTheme mBookTheme;
    @InjectExtra(value = API_TYPE, optional = true)
    protected String mAPIType;
    @InjectExtra(value = AGE_TYPE, optional = true)
    protected BookDescriptionAPI.AgeType mAgeType;


    /**
     * Set when a book cannot be read yet and a subscription or free-ticket flow has started. It is
     * cleared again only on the path where a free ticket lets the book open.
     */
    protected Book mRequestedBookToShowDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes first.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // Set before super.onCreate so that code resolving resources through ApplicationSingleton
        // has a context from the start.
        ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_book_search_results);
        if (TabletDetector.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The fragment gets its filters before it is attached. A missing extra is passed on as
        // null.
        mBookSearchResultsListFragment.setAgeType(this.mAgeType);
        mBookSearchResultsListFragment.setAPIType(this.mAPIType);
        mBookSearchResultsListFragment.setBookTheme(this.mBookTheme);

        // Allowing state loss lets the commit go through even if state has already been saved,
        // instead of throwing.
        this.getSupportFragmentManager().beginTransaction().replace(R.id.listViewPlaceholder, mBookSearchResultsListFragment, "list").commitAllowingStateLoss();

        // The backdrop and dialog container stay hidden until showBookDialogForBookWhenReadable
        // shows them.
        mGrayoutView.setVisibility(View.GONE);
        mGrayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookSearchResultsActivity.this.onBackgroundClick();
            }
        });

        mDialogFragmentPlaceholder.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without adding items keeps the options menu empty; the home button is
        // handled in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            this.overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // The back key closes the activity with the same slide-out as the home button, including
        // while the book dialog is open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            this.overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The menu entry name wins over the theme name for the title; with neither extra present,
        // the action bar is left as it is.
        if (mDashboardMenuEntry != null) {
            ActionBarCustomizer.customizeFor(this, mDashboardMenuEntry.getName(), R.drawable.icon_back_l, R.color.green, getResources().getColor(R.color.white));
        } else if (mBookTheme != null) {
            ActionBarCustomizer.customizeFor(this, mBookTheme.getName(), R.drawable.icon_back_l, R.color.green, getResources().getColor(R.color.white));
        }

        // Reloading on every resume refreshes the list, for example after returning from the
        // reader.
        BookSearchResultsActivity.this.mBookSearchResultsListFragment.reload();

        Tracker tracker = ((Application) this.getApplication()).getTracker();

        // The screen name is chosen in order: API type, then theme, then age. For example, API
        // type "x" gives "books_x", and an age type with ordinal 2 gives "books_age_2". If nothing
        // matches, the hit is sent with whatever screen name the tracker already holds.
        if (mAPIType != null) {
            tracker.setScreenName(String.format("books_%s", mAPIType));
        } else if (mBookTheme != null) {
            tracker.setScreenName(String.format("book_theme_%s", mBookTheme.getTheme()));
        } else if (mAgeType != null && mAgeType != BookDescriptionAPI.AgeType.NONE) {
            tracker.setScreenName(String.format("books_age_%d", mAgeType.ordinal()));
        }
        tracker.send(new HitBuilders.AppViewBuilder().build());

    }


    /**
     * Shows the dialog without any readability check of its own; callers make that check first.
     * The book's remote ID goes into the "pre_viewer_" screen hit.
     */
    public void showBookDialogForBookWhenReadable(final Book book) {
        Tracker tracker = ((Application) this.getApplication()).getTracker();
        tracker.setScreenName(String.format("pre_viewer_%s", String.valueOf(book.getRemoteID())));
        tracker.send(new HitBuilders.AppViewBuilder().build());

        mGrayoutView.setVisibility(View.VISIBLE);
        mBookDialogFragment = new BookDialogFragment();
        mBookDialogFragment.setDelegate(this);
        mBookDialogFragment.setBook(book);
        FragmentTransaction transaction = BookSearchResultsActivity.this.getSupportFragmentManager().beginTransaction();
        mDialogFragmentPlaceholder.setVisibility(View.VISIBLE);

        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.replace(R.id.dialogFragmentPlaceholder, mBookDialogFragment).commitAllowingStateLoss();
        // setListener(null) removes the listener left by dismissBookDialog, which the animator
        // would otherwise keep and which would hide the backdrop and container again when this
        // fade-in ends.
        mGrayoutView.animate().setDuration(300).alpha(1).setListener(null).start();
        mGrayoutView.bringToFront();
        // The container is brought to the front last, so the dialog sits above the grey backdrop.
        mDialogFragmentPlaceholder.bringToFront();
    }

    /**
     * When online, a progress indicator is shown while readability is refreshed from the server.
     * On success the cached state decides: a readable user gets the dialog, and otherwise
     * SubscriptionUtil is asked to spend a free ticket, and its runnable clears the pending book
     * and shows the dialog. On failure, an error dialog is shown and no dialog for the book
     * appears.
     */
    public void showBookDialogForBook(final Book book) {
        if (Reachability.isReachable(this)) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BookSearchResultsActivity.this.showProgress();
                }
            });
            User.getDefaultUser().updateReadability(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    super.onSuccess(i, headers, bytes);
                    BookSearchResultsActivity.this.hideProgress();
                    BookSearchResultsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (User.getDefaultUser().isReadableWithRespectToExpirationDate()) {
                                BookSearchResultsActivity.this.showBookDialogForBookWhenReadable(book);
                            } else {
                                BookSearchResultsActivity.this.mRequestedBookToShowDialog = book;
                                SubscriptionUtil.updateFreeTicketsCountForBookToShowIfTicketsRemain(BookSearchResultsActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        BookSearchResultsActivity.this.mRequestedBookToShowDialog = null;
                                        BookSearchResultsActivity.this.showBookDialogForBookWhenReadable(book);
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    super.onFailure(i, headers, bytes, throwable);
                    BookSearchResultsActivity.this.hideProgress();
                    ErrorDialogHelper.showErrorDialogWithMessage(BookSearchResultsActivity.this,
                            BookSearchResultsActivity.this.getString(R.string.failed_to_update_user_info), BookSearchResultsActivity.this.getString(R.string.ok));
                }
            }, this);
        } else {
            // Offline, the stored readability decides. An unreadable user gets the
            // subscription-expired dialog, and the book is remembered.
            if (User.getDefaultUser().isReadableWithRespectToExpirationDate()) {
                showBookDialogForBookWhenReadable(book);
            } else {
                mRequestedBookToShowDialog = book;
                SubscriptionUtil.showSubscriptionExpiredDialogOnActivity(this);
            }
        }
    }


    /**
     * Can be called with no dialog open; the backdrop still fades out and both views are then
     * hidden.
     */
    public void dismissBookDialog() {
        if (mBookDialogFragment != null) {
            // Queued transactions, such as the replace that added the dialog, are run before the
            // removal is queued.
            this.getSupportFragmentManager().executePendingTransactions();
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            transaction.remove(mBookDialogFragment).commitAllowingStateLoss();
            mBookDialogFragment = null;
        }
        // The views are hidden only when the fade ends or is cancelled, so the backdrop stays
        // visible during the 300 ms fade.
        mGrayoutView.animate().setDuration(300).alpha(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mGrayoutView.setVisibility(View.GONE);
                mDialogFragmentPlaceholder.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mGrayoutView.setVisibility(View.GONE);
                mDialogFragmentPlaceholder.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();
    }

    @Override
    public void bookDialogFragmentBookButtonTapped(BookDialogFragment bookDialogFragment) {

    }

    @Override
    public void bookDialogFragmentCloseButtonTapped(BookDialogFragment bookDialogFragment) {
        dismissBookDialog();
    }

    /**
     * The dialog is closed before readability is checked again and the reader is opened. fromWeb
     * is false on this path.
     */
    @Override
    public void bookDialogFragmentReadButtonTapped(BookDialogFragment bookDialogFragment) {
        dismissBookDialog();
        showBook(bookDialogFragment.getBook(), false);
    }

    public void onBackgroundClick() {
        dismissBookDialog();
    }

    /**
     * Same readability flow as showBookDialogForBook, but it opens the reader and shows no
     * progress indicator. If the refresh fails, a logged-in user falls back to the stored
     * readability, while a user who is not logged in gets no response at all.
     */
    public void showBook(final Book book, final boolean fromWeb) {
        if (Reachability.isReachable(this)) {
            User.getDefaultUser().updateReadability(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    super.onSuccess(i, headers, bytes);
                    if (User.getDefaultUser().isReadableWithRespectToExpirationDate()) {
                        BookSearchResultsActivity.this.showBookReaderWithBook(book, fromWeb);
                    } else {
                        BookSearchResultsActivity.this.mRequestedBookToShowDialog = book;
                        SubscriptionUtil.updateFreeTicketsCountForBookToShowIfTicketsRemain(BookSearchResultsActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                BookSearchResultsActivity.this.mRequestedBookToShowDialog = null;
                                BookSearchResultsActivity.this.showBookReaderWithBook(book, fromWeb);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    super.onFailure(i, headers, bytes, throwable);
                    if (User.getDefaultUser().isLoggedIn()) {
                        if (User.getDefaultUser().isReadableWithRespectToExpirationDate()) {
                            BookSearchResultsActivity.this.showBookReaderWithBook(book, fromWeb);
                        } else {
                            BookSearchResultsActivity.this.mRequestedBookToShowDialog = book;
                            SubscriptionUtil.showSubscriptionExpiredDialogOnActivity(BookSearchResultsActivity.this);
                        }
                    }
                }
            }, this);
        } else {
            if (User.getDefaultUser().isReadableWithRespectToExpirationDate()) {
                showBookReaderWithBook(book, fromWeb);
            } else {
                mRequestedBookToShowDialog = book;
                SubscriptionUtil.showSubscriptionExpiredDialogOnActivity(this);
            }
        }

    }

    public void showBookReaderWithBook(Book book) {
        showBookReaderWithBook(book, false);
    }

    /**
     * Posted to the UI thread because it can be reached from network callbacks. The book and
     * fromWeb flag travel as intent extras, and the reader slides up over this screen.
     */
    public void showBookReaderWithBook(final Book book, final boolean fromWeb) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BookSearchResultsActivity.this, BookReaderActivity.class);
                intent.putExtra("book", book);
                intent.putExtra("fromWeb", fromWeb);
                BookSearchResultsActivity.this.startActivity(intent);
                BookSearchResultsActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.do_nothing);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the re-authentication screen
        if(requestCode == ReAuthenticationHandler.FACEBOOK_REAUTHENTICATION_REQUEST_CODE) {
            // Any result other than RESULT_OK counts as a failure and is reported with an empty
            // message.
            if(resultCode == Activity.RESULT_OK) {
                mBookSearchResultsListFragment.getCurrentCallback().onSuccessReAuthentication();
            } else {
                mBookSearchResultsListFragment.getCurrentCallback().onFailReAuthentication("");
            }
        }
    }
}
