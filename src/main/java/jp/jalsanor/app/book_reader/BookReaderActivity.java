/*
 * Shows a book as swipeable pages with per-page narration, followed by one recommendations page.
 * After the first resume, setUpPagers looks up the book named in the intent. setBook then either
 * shows the stored pages after a one-second delay, or fetches the book's info and downloads its
 * pages while a one-second poll and the download's progress callbacks pass the highest saved page
 * to initializePagesTo. That method raises mPageLoadedTo, which with mNumberOfPages sets the
 * adapter's page count; its first accepted call records history, shows page 0 and may consume a
 * free ticket. Selecting a page goes through setCurrentPage, which schedules playAudioForPage, and
 * audio completion or a page without audio fades in the next-page indicator; timer threads reach
 * the views through runOnUiThread.
 */
package jp.jalsanor.app.book_reader;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalsanor.R;
import jp.jalsanor.api.BookshelfAPI;
import jp.jalsanor.api.ReAuthenticationHandler;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.OnMethodChainProgressHandler;
import jp.jalsanor.misc.ProgressDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.model.Book;
import jp.jalsanor.model.BookOrdering;
import jp.jalsanor.model.ReadHistoryEntry;
import jp.jalsanor.model.User;
import jp.jalsanor.view.CustomViewPager;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Serves as the delegate of the page, header, last-page and page-number fragments and as the
 * completion listener of its own MediaPlayer, so taps, button presses and playback completion from
 * those parts all arrive at methods of this class.
 */
public class BookReaderActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, BookPageFragment.Delegate, BookReaderHeaderFragment.Delegate, LastPageFragment.Delegate, PageNumberFragment.Delegate
{
    /**
     * Book being shown. setBook replaces it, and the reading-again path sets it to null for a
     * moment so that setBook accepts the reloaded record.
     */
    protected Book mBook;
    protected Fragment mCurrentBookControl;
    /**
     * Zero-based index last passed to setCurrentPage. The page number fragment is given this value
     * plus one, so index 0 is shown as page 1.
     */
    protected int mCurrentPage;
    /**
     * Page count last read from mBook. Pager position mNumberOfPages, one past the last book page,
     * is the recommendations page.
     */
    protected int mNumberOfPages;
    /**
     * Set when the user chooses to read again. It forces a read-history entry even for a book
     * opened from the web, and it keeps initializePagesTo from asking for a ticket.
     */
    protected boolean mReadOnce;
    /**
     * Highest page index exposed to the pager, with -1 meaning none yet. initializePagesTo only
     * ever raises it, and it is put back to -1 before the same book or another book is loaded
     * again; getCount derives the number of pager positions from it.
     */
    protected int mPageLoadedTo = -1;
    /**
     * While pages download, this timer polls the stored files once a second. endProgressCheckTimer
     * cancels it when the last page is loaded or the activity is destroyed.
     */
    protected Timer mProgressCheckTimer = new Timer();

    protected PageNumberFragment mPageNumberFragment;
    protected RelativeLayout mGrayoutView;
    /**
     * False while a page image is zoomed. The forward and backward buttons check it, and swiping
     * is turned off at the same moment through the custom pager.
     */
    protected boolean mPageTransitionEnabled = true;


    /**
     * Set when narration finishes and cleared on each page selection. Turning narration on replays
     * the current page only while this is false.
     */
    protected boolean mAudioPlayedForCurrentPage;
    /**
     * Holds the single pending audio start or retry. Each new schedule replaces it, so cancelling
     * this field stops the current chain of attempts.
     */
    protected Timer mAudioRetryTimer;
    protected MediaPlayer mMediaPlayer;

    protected RelativeLayout mBaseLayout;
    /**
     * Progress dialog that the download, bookshelf and re-authentication callbacks hide when they
     * finish.
     */
    protected ProgressDialogHelper mProgressDialogHelper = new ProgressDialogHelper();


    protected Button mForwardButton;
    protected Button mBackwardButton;

    /**
     * False until initializePagesTo has run its one-time start steps for the current book. It is
     * reset whenever a book is read again or replaced.
     */
    protected boolean mFirstPageSet;
    protected boolean mPageAnimating;
    protected boolean mPageAnimationFinished;
    /**
     * Taken from the intent's "fromWeb" extra, which defaults to false. While it is true and
     * mReadOnce is false, no read-history entry is created.
     */
    protected boolean mFromWeb;
    /**
     * Loading animation, made visible while book info and pages are fetched and hidden once the
     * first page is shown or loading fails.
     */
    protected ImageView mAnimationImageView;
    /**
     * Guards setUpPagers so that it runs on the first onResume only and not on later resumes.
     */
    protected boolean mPagerSetUp = false;

    /**
     * True from the start of a fade-in until that animation ends or is cancelled. While it is set,
     * hideNextIndicator returns without doing anything.
     */
    protected boolean mShowingNextButton;
    /**
     * True from the start of a fade-out until that animation ends or is cancelled. While it is
     * set, showNextIndicator returns without doing anything.
     */
    protected boolean mHidingNextButton;
    /**
     * Running fade animation of the indicator, kept so that the next show or hide can cancel it
     * before starting its own.
     */
    protected ViewPropertyAnimator mCurrentNextButtonAnimator;
    /**
     * Wait in milliseconds between the end of narration and the fade-in of the next indicator.
     */
    protected static final long sDelayAfterAudioCompletionToShowNextIndicator = 1000L;

    protected BookPagerAdapter mPagerAdapter;

    protected BookReaderHeaderFragment mBookReaderHeaderFragment;
    protected RelativeLayout mDialogFragmentPlaceholder;

    /**
     * Pager whose swiping can be switched off through setPagingEnabled while an image is zoomed.
     */
    protected CustomViewPager mViewPager;

    /**
     * Indicator button that advances one page. It is filled by the injection annotation from the
     * layout and is first used in setUpPagers.
     */
    @InjectView(R.id.nextIndicatorButton)
    protected ImageButton mNextIndicatorButton;

    /**
     * Prepares the media player and reads the base views only. Building the pager and loading the
     * book wait for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ApplicationSingleton.getInstance().setApplicationContext(this.getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_reader);

        mMediaPlayer = new MediaPlayer();
        // The activity registers itself as the completion listener, so finished narration leads to
        // onCompletion.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(this);

        mFromWeb = getIntent().getBooleanExtra("fromWeb", false);

        mBaseLayout = (RelativeLayout) findViewById(R.id.bookReaderBaseLayout);
        mViewPager = (CustomViewPager) findViewById(R.id.viewPager);
    }

    /**
     * The pager is built on the first resume only, because mPagerSetUp stays true afterwards.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (!mPagerSetUp)
        {
            setUpPagers();
            mPagerSetUp = true;
        }
    }

    /**
     * Builds the adapter and page listener, finds the header and page-number fragments, wires the
     * buttons and finally loads the book from the intent. setBook has to stay last because it uses
     * the adapter, the header fragment and the animation view set up before it. The intent must
     * carry a "book" parcelable, which is used only for its remote ID to look up the stored
     * record.
     */
    public void setUpPagers()
    {
        mPagerAdapter = new BookPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(final int position)
            {
                super.onPageSelected(position);

                // A newly selected page has not played its narration yet, so enabling narration on
                // it starts playback.
                mAudioPlayedForCurrentPage = false;

                // Position mNumberOfPages is the recommendations page, where the header and page
                // number are shown. On book pages both are hidden. For a 10-page book, position 10
                // shows them and positions 0 to 9 hide them.
                if (position == mNumberOfPages)
                {
                    setPageNumberFragmentHidden(false);
                    setHeaderFragmentHidden(false);
                }
                else
                {
                    setPageNumberFragmentHidden(true);
                    setHeaderFragmentHidden(true);
                }

                // instantiateItem returns the fragment already held for this position or creates
                // one through getItem. The image or the recommendations are then loaded for the
                // page that just became current.
                Fragment f = (Fragment)mPagerAdapter.instantiateItem(mViewPager, position);

                if (f instanceof BookPageFragment)
                {
                    BookPageFragment page = (BookPageFragment) f;

                    if (page != null)
                    {
                        page.loadPageImage();
                    }
                }
                else if (f instanceof LastPageFragment)
                {
                    LastPageFragment page = (LastPageFragment) f;

                    if (f != null)
                    {
                        page.loadRecommendations();
                    }
                }

                // Each page change fades the indicator out, because it belongs to the page the
                // user just left.
                hideNextIndicator();

                // Stops any audio of the previous page and schedules narration for the new
                // position.
                setCurrentPage(position);

                // Screen name for analytics, built from the book id and the position. Book id 42
                // at position 3 gives view_mode_42_3, and on the recommendations page it gives
                // view_mode_42_recommend.
                Tracker t = ((Application) getApplication()).getTracker();

                if (position == mNumberOfPages)
                {
                    t.setScreenName(String.format("view_mode_%s_recommend", String.valueOf(mBook.getId())));
                }
                else
                {
                    t.setScreenName(String.format("view_mode_%s_%d", String.valueOf(mBook.getId()), position));
                }

                t.send(new HitBuilders.AppViewBuilder().build());
            }
        });

        mGrayoutView = (RelativeLayout) findViewById(R.id.grayAlphaBackground);
        mGrayoutView.setVisibility(View.GONE);

        mBookReaderHeaderFragment = (BookReaderHeaderFragment) getSupportFragmentManager().findFragmentById(R.id.bookReaderHeaderFragment);
        mPageNumberFragment = (PageNumberFragment) getSupportFragmentManager().findFragmentById(R.id.pageNumberFragment);
        // mNumberOfPages still holds its earlier value here, 0 on first start. initializePagesTo
        // sets the real total once pages are exposed.
        mPageNumberFragment.setTotalPages(mNumberOfPages);
        mPageNumberFragment.setDelegate(this);
        mBookReaderHeaderFragment.setDelegate(this);

        mDialogFragmentPlaceholder = (RelativeLayout) findViewById(R.id.dialogFragmentPlaceholderContainer);

        mAnimationImageView = (ImageView) findViewById(R.id.animationImageView);
        // The animation view's drawable is cast to AnimationDrawable, so the layout must give it a
        // frame animation or this line throws.
        AnimationDrawable anim = (AnimationDrawable) mAnimationImageView.getDrawable();
        anim.start();

        mForwardButton = (Button) findViewById(R.id.forwardButton);
        mBackwardButton = (Button) findViewById(R.id.backwardButton);

        mForwardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BookReaderActivity.this.onGoToNextPageRequested();
            }
        });

        mBackwardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BookReaderActivity.this.onGoToPreviousPageRequested();
            }
        });

        // The parcel from the intent is used only for its remote ID. setBook gets the stored Book
        // found by that ID.
        Book b = getIntent().getParcelableExtra("book");
        Book b2 = Book.findFirstByRemoteID(b.getRemoteID());
        setBook(b2);

        mNextIndicatorButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Advances only when a next position exists. With 5 positions and current item 4,
                // the test 5 > 5 fails and nothing happens. Unlike the forward button, this does
                // not check mPageTransitionEnabled.
                if (mPagerAdapter.getCount() > mViewPager.getCurrentItem() + 1)
                {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////
    // getter setter

    public Book getBook()
    {
        return mBook;
    }

    /**
     * Does nothing when the same instance is passed again, and the book must be non-null. It takes
     * one of three paths: stored pages are shown if every page is saved and no refresh is flagged;
     * otherwise, when the network is reachable, the book's info is fetched and its pages are
     * downloaded; otherwise an error dialog is shown.
     */
    public void setBook(Book book)
    {
        if (mBook != book)
        {
            mBook = book;

            mBookReaderHeaderFragment.setTitle(mBook.getName());

            // Brings the loading animation above the pager so that it covers pages while they
            // load.
            mAnimationImageView.bringToFront();

            // Marked as in the bookshelf only when an ordering exists and is active; a missing
            // ordering counts as not in the shelf.
            mBookReaderHeaderFragment.setBookIsInBookshelf(mBook.getOrdering() != null && mBook.getOrdering().isActive());

            // Refreshes the record of which files are stored, so that allPagesAreSaved reads the
            // current state of storage.
            mBook.updateFilesStoredInfo();

            if (mBook.allPagesAreSaved() && !mBook.isRefreshNext())
            {
                Log.i("test", "all pages are saved");

                mNumberOfPages = (int) mBook.getNumberOfPages();
                mPagerAdapter.notifyDataSetChanged();

                // Pages are exposed after one second on a Timer thread. initializePages moves the
                // work to the UI thread.
                Timer t = new Timer();
                t.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        initializePages();
                    }
                }, 1000L);
            }
            else if (Reachability.isReachable(this))
            {
                Log.i("test", "fetch info start: " + mBook.getRemoteID());
                mAnimationImageView.setVisibility(View.VISIBLE);

                // On success the title is refreshed, the one-second poll starts and the page
                // download begins. Progress then reaches the pager through both the poll and
                // onProgress.
                mBook.fetchInfo(new AsyncHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                    {
                        super.onSuccess(statusCode, headers, responseBody);

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mBookReaderHeaderFragment.setTitle(mBook.getName());
                            }
                        });

                        mBook.updateFilesStoredInfo();
                        // Runs alongside the download's own progress callbacks. Both feed
                        // initializePagesTo, which ignores any value not above mPageLoadedTo, so a
                        // page reported twice is harmless.
                        startProgressCheckTimer();

                        Log.i("test", "loading pages start: " + mBook.getRemoteID());

                        mBook.startLoadingPages(new AsyncHttpResponseHandler()
                        {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                            {
                                super.onSuccess(statusCode, headers, responseBody);
                                // Once the download completes, the book is saved and its page
                                // count reread, and initializePages exposes everything up to the
                                // last index.
                                mBook.save();
                                mNumberOfPages = (int) mBook.getNumberOfPages();
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mProgressDialogHelper.hideProgressDialog(BookReaderActivity.this);
                                        mPagerAdapter.notifyDataSetChanged();
                                    }
                                });

                                Log.i("test", "initializing pages: " + mBook.getRemoteID());

                                initializePages();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                            {
                                super.onFailure(statusCode, headers, responseBody, error);

                                Log.i("test", "failed loading pages: " + mBook.getRemoteID());
                                Log.i("test", error.getLocalizedMessage());

                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The failure path skips its work once the activity is
                                        // finishing. Otherwise it still saves the book and exposes
                                        // whatever pages were stored before the failure.
                                        if (!isFinishing())
                                        {
                                            mBook.save();
                                            mNumberOfPages = (int) mBook.getNumberOfPages();

                                            runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    mPagerAdapter.notifyDataSetChanged();
                                                    mAnimationImageView.setVisibility(View.GONE);
                                                    mProgressDialogHelper.hideProgressDialog(BookReaderActivity.this);
                                                    mProgressDialogHelper.hideProgressDialog(BookReaderActivity.this);
                                                }
                                            });

                                            initializePages();
                                        }
                                    }
                                });
                            }
                        }, new OnMethodChainProgressHandler()
                        {
                            // Saves after each progress step and recomputes the highest saved
                            // page. A negative value means nothing is saved yet, so the pager is
                            // left alone.
                            @Override
                            public void onProgress(Object o)
                            {
                                mBook.save();
                                mBook.updateFilesStoredInfo();
                                final long maxPage = mBook.getMaxSavedPage();
                                Log.i("test", "progress max pages: " + maxPage);
                                if (maxPage >= 0)
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            initializePagesTo((int) maxPage);
                                        }
                                    });
                                }
                            }
                        }, 1L, BookReaderActivity.this);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                    {
                        super.onFailure(statusCode, headers, responseBody, error);
                        // Failing to fetch the book info shows a network error and starts no
                        // download. The loading animation is not hidden on this path.
                        mProgressDialogHelper.hideProgressDialog(BookReaderActivity.this);
                        ErrorDialogHelper.showNetworkErrorDialog(BookReaderActivity.this);
                    }
                });
            }
            else
            {
                // Offline with pages missing: the animation is hidden and a failure dialog is
                // shown instead of pages.
                mAnimationImageView.setVisibility(View.GONE);
                ErrorDialogHelper.showErrorDialogWithMessage(this, getString(R.string.failed), getString(R.string.ok));
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // BookReaderHeaderFragmentDelegate

    @Override
    public void bookReaderHeaderFragmentCloseButtonClicked(BookReaderHeaderFragment bookReaderHeaderFragment)
    {
        // Closes the reader with a slide-down exit animation, the same way the double tap and
        // failed ticket use do.
        this.finish();
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_down);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // BookControlDialogFragmentDelegate

    public void bookControlDialogFragmentRequestedAddingToBookshelf(final boolean addToBookshelf)
    {
        if (mBook.getOrdering() == null)
        {
            BookOrdering ordering = new BookOrdering();
            ordering.setBook(mBook);
            ordering.setBookID(mBook.getRemoteID());
            ordering.save();
        }

        if (addToBookshelf)
        {
            mBook.getOrdering().setActive(true);
            mBook.getOrdering().save();
            mBook.save();
        }
        else
        {
            mBook.getOrdering().setActive(false);
            mBook.getOrdering().save();
            mBook.save();
        }

        if (Reachability.isReachable(this))
        {
            mProgressDialogHelper.showProgressDialog(BookReaderActivity.this);

            // 本棚の状態変更をAPIサーバーに反映
            if (mBook.getOrdering().isActive())
            {
                mProgressDialogHelper.updateProgressDialogMessage(this, getString(R.string.inserting_into_bookshelf));
            }
            else
            {
                mProgressDialogHelper.updateProgressDialogMessage(this, getString(R.string.removing_from_bookshelf));
            }

            BookshelfAPI.updateOrderings(Arrays.asList(mBook.getOrdering()), new AsyncHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                    super.onSuccess(statusCode, headers, responseBody);
                    try
                    {
                        String str = new String(responseBody, "UTF-8");
                        JSONObject json = new JSONObject(str);
                        // The server accepts the change only when the response has "cond" set to
                        // true. Any other reply flags the ordering for later upload and shows a
                        // dialog, and the header is updated in both cases.
                        if (!(json.has("cond") && json.getBoolean("cond")))
                        {
                            BookshelfAPI.setShouldUploadOrdering(true);

                            ErrorDialogHelper.showErrorDialogWithMessage(BookReaderActivity.this, getString(R.string.failed_will_send_later), getString(R.string.ok));
                        }
                        else
                        {
                            if (mBook.getOrdering().isActive())
                            {
                            }
                        }
                        // If decoding or JSON parsing throws, control skips this line, so the
                        // header keeps its old state; the finally block still hides the progress
                        // dialog.
                        mBookReaderHeaderFragment.setBookIsInBookshelf(addToBookshelf);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                    }
                    catch (JSONException e)
                    {
                    }
                    finally
                    {
                        mProgressDialogHelper.hideProgressDialog(BookReaderActivity.this);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                {
                    super.onFailure(statusCode, headers, responseBody, error);

                    // On a failed request the local change stays and the ordering is flagged for
                    // the next upload.
                    ErrorDialogHelper.showErrorDialogWithMessage(BookReaderActivity.this, getString(R.string.failed_will_send_later), getString(R.string.ok));

                    mProgressDialogHelper.hideProgressDialog(BookReaderActivity.this);
                    BookshelfAPI.setShouldUploadOrdering(true);
                }
            });
        }
        else
        {
            // Offline, the local change stands, it is queued for later upload and the header
            // reflects it at once.
            BookshelfAPI.setShouldUploadOrdering(true);

            mBookReaderHeaderFragment.setBookIsInBookshelf(addToBookshelf);
        }
    }

    /**
     * Resets the load state so that initializePagesTo runs its start steps again and sets
     * mReadOnce so no ticket is asked for. For a 10-page book, initializePagesTo(9) now passes its
     * guard because mPageLoadedTo is -1. When the book reports 0 pages, it is instead reloaded
     * from storage by remote ID and goes through setBook again.
     */
    public void bookControlDialogFragmentRequestedReadingAgain()
    {
        mPageLoadedTo = -1;
        mFirstPageSet = false;
        mReadOnce = true;

        if (mBook.getNumberOfPages() == 0)
        {
            long id = mBook.getRemoteID();
            // Clearing mBook makes setBook's identity check pass for the record found by this ID.
            mBook = null;

            BookPageFragment deletedPage = (BookPageFragment) mPagerAdapter.instantiateItem(mViewPager, mNumberOfPages - 1);
            deletedPage.dismissPageImage();

            setBook(Book.findFirstByRemoteID((int) id));
        }
        else
        {
            initializePages();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Book Pager

    public void initializePages()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                initializePagesTo(mNumberOfPages - 1);
            }
        });
    }

    /**
     * Raises mPageLoadedTo to the given index; calls while finishing or with an index not above
     * the current one do nothing. With mPageLoadedTo 3, progress reporting 3 again is ignored,
     * while 5 sets it to 5 and getCount becomes 6. The first accepted call for a book runs the
     * start steps once.
     */
    public void initializePagesTo(int to)
    {
        if (!isFinishing() && mPageLoadedTo < to)
        {
            if (mBook != null)
            {
                // The last-read time is updated and saved each time more pages become visible.
                mBook.setLastReadAt(new Date());
                mBook.save();
            }

            mPageLoadedTo = to;
            mNumberOfPages = (int) mBook.getNumberOfPages();

            // Reaching the last page index ends the progress poll. For 10 pages, that happens when
            // the index is 9.
            if (mPageLoadedTo == mNumberOfPages - 1 && mNumberOfPages != 0)
            {
                endProgressCheckTimer();
            }

            mPageNumberFragment.setTotalPages(mNumberOfPages);

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mPagerAdapter.notifyDataSetChanged();
                    mBaseLayout.invalidate();
                }
            });

            // Start steps, run once per book: a history entry, page 0 selected and shown, the
            // loading animation removed, the header and page number hidden and, when needed, a
            // ticket use.
            if (!mFirstPageSet)
            {
                mFirstPageSet = true;

                // A history entry is made unless the book came from the web and is being read for
                // the first time.
                if (!mFromWeb || mReadOnce)
                {
                    ReadHistoryEntry.createWithBook(mBook);
                }

                setCurrentPage(0);

                mAnimationImageView.setVisibility(View.GONE);

                mPagerAdapter.notifyDataSetChanged();
                mViewPager.setCurrentItem(0);

                mBaseLayout.invalidate();

                setHeaderFragmentHidden(true);
                setPageNumberFragmentHidden(true);

                // A free ticket is used only when the user's expiration date does not allow
                // reading and the book is not being read again.
                if (!mReadOnce && !User.getDefaultUser().isReadableWithRespectToExpirationDate())
                {
                    tryConsumeTicket();
                }
            }
            else
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mPagerAdapter.notifyDataSetChanged();
                        mBaseLayout.invalidate();
                    }
                });
            }
        }
    }

    /**
     * When the page really changes, any pending audio start is cancelled and playback stops.
     * Setting the same page again skips that stop but still reschedules narration. The page number
     * fragment shows the index plus one, so index 0 is page 1.
     */
    public void setCurrentPage(final int to)
    {
        if (mCurrentPage != to)
        {
            if (mAudioRetryTimer != null)
            {
                mAudioRetryTimer.cancel();
                mAudioRetryTimer = null;
            }

            stopPlayingAudio();
        }

        mCurrentPage = to;
        mPageNumberFragment.setCurrentPage(to + 1);

        // On the recommendations position this gives the last-page fragment, so no image is
        // loaded.
        Fragment f = (Fragment)mPagerAdapter.instantiateItem(mViewPager, to);

        if (f instanceof BookPageFragment)
        {
            BookPageFragment page = (BookPageFragment) f;
            page.loadPageImage();
        }

        // Audio starts 500 ms after the page is set, on a Timer thread. It is kept as the retry
        // timer, so a page change before it fires, or a later call, cancels it.
        if (mAudioRetryTimer != null)
        {
            mAudioRetryTimer.cancel();
        }
        mAudioRetryTimer = new Timer();
        mAudioRetryTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                playAudioForPage(to);
            }
        }, 500);
    }

    /**
     * Commits a fade transaction only when the visible state differs from the request, and does
     * nothing once the activity is finishing. commitAllowingStateLoss lets the change go through
     * even after the activity's state has been saved.
     */
    public void setPageNumberFragmentHidden(boolean hidden)
    {
        if (isFinishing())
        {
            return;
        }

        if (!mPageNumberFragment.isHidden() && hidden)
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.hide(mPageNumberFragment).commitAllowingStateLoss();
        }
        else if (mPageNumberFragment.isHidden() && !hidden)
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.show(mPageNumberFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Same rule as setPageNumberFragmentHidden, applied to the header: a transaction happens only
     * when the state changes.
     */
    public void setHeaderFragmentHidden(boolean hidden)
    {
        if (isFinishing())
        {
            return;
        }

        if (!mBookReaderHeaderFragment.isHidden() && hidden)
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.hide(mBookReaderHeaderFragment).commitAllowingStateLoss();
        }
        else if (mBookReaderHeaderFragment.isHidden() && !hidden)
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.show(mBookReaderHeaderFragment).commitAllowingStateLoss();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // BookPageFragmentDelegate

    @Override
    public void bookPageFragmentDoubleClickDetected(BookPageFragment page)
    {
        // A double tap closes the reader with the slide-down animation.
        this.finish();
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_down);
    }

    @Override
    public void bookPageFragmentSingleClickDetected(BookPageFragment page)
    {
        // Each fragment is toggled from its own current state, so a single tap shows both or hides
        // both when they start out alike.
        setPageNumberFragmentHidden(!mPageNumberFragment.isHidden());
        setHeaderFragmentHidden(!mBookReaderHeaderFragment.isHidden());
    }

    @Override
    public void bookPageFragmentImageZoomed(BookPageFragment page, boolean zoomed)
    {
        // While zoomed, both swiping and the forward and backward buttons are off, so that panning
        // the image does not turn the page.
        mViewPager.setPagingEnabled(!zoomed);
        mPageTransitionEnabled = !zoomed;
    }

    /**
     * Cancels any earlier poll, then checks the stored files right away and every 1000 ms on a
     * Timer thread. Each check posts the highest saved page to initializePagesTo on the UI thread.
     */
    public void startProgressCheckTimer()
    {
        endProgressCheckTimer();

        mProgressCheckTimer = new Timer();
        mProgressCheckTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                mBook.updateFilesStoredInfo();
                final int maxPage = (int) mBook.getMaxSavedPage();
                Log.i("test", "progress checking: max page: " + maxPage);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (maxPage >= 0)
                        {
                            initializePagesTo(maxPage);
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Cancels without clearing the field. A cancelled Timer may be cancelled again, so this can
     * run both at the last page and in onDestroy.
     */
    public void endProgressCheckTimer()
    {
        if (mProgressCheckTimer != null)
        {
            mProgressCheckTimer.cancel();
        }
    }

    /**
     * Moves one page forward with a smooth scroll if zooming allows it and a next position exists.
     * With 6 positions and current item 5, it does nothing.
     */
    public void onGoToNextPageRequested()
    {
        if (mPageTransitionEnabled)
        {
            if (mPagerAdapter.getCount() > mViewPager.getCurrentItem() + 1)
            {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            }
        }
    }

    /**
     * Moves one page back with a smooth scroll unless zoomed or already at position 0.
     */
    public void onGoToPreviousPageRequested()
    {
        if (mPageTransitionEnabled)
        {
            if (mViewPager.getCurrentItem() > 0)
            {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // BookReaderHeaderButton
    @Override
    public void bookReaderHeaderFragmentAddToOrRemoveFromBookshelfButtonClicked(BookReaderHeaderFragment headerFragment)
    {
        // Adds the book when it has no ordering or an inactive one, and removes it otherwise.
        bookControlDialogFragmentRequestedAddingToBookshelf(mBook.getOrdering() == null || !mBook.getOrdering().isActive());
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // lastPageFragment
    @Override
    public void lastPageFragmentBackgroundTapped(LastPageFragment lastPage)
    {
        // A tap on the recommendations background acts like a single tap on a page, toggling the
        // header and page number. The page argument is not read there, so null is passed.
        bookPageFragmentSingleClickDetected(null);
    }

    @Override
    public void lastPageFragmentRequestedReadingAgain(LastPageFragment lastPageFragment)
    {
        bookControlDialogFragmentRequestedReadingAgain();
    }

    /**
     * Resets the load state and clears mFromWeb so that the new book gets a history entry.
     * Detaching and reattaching the adapter drops the fragments of the old book, since
     * notifyDataSetChanged alone keeps existing items under the default item-position rule, and
     * setBook then loads the new book.
     */
    @Override
    public void lastPageFragmentRequestedReadingAnotherBook(LastPageFragment lastPage, final Book b2)
    {
        mFromWeb = false;
        mPageLoadedTo = -1;
        mFirstPageSet = false;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mViewPager.setAdapter(null);
                mViewPager.setAdapter(mPagerAdapter);

                mPagerAdapter.notifyDataSetChanged();

                setBook(b2);
            }
        });
    }

    /**
     * After a successful re-authentication with ReAuthenticationHandler's request code, restarts
     * the page download with the same handling as in setBook: progress feeds initializePagesTo,
     * and success or a failure while not finishing exposes the stored pages. Unlike setBook, it
     * does not start the one-second poll.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ReAuthenticationHandler.FACEBOOK_REAUTHENTICATION_REQUEST_CODE && resultCode == RESULT_OK)
        {
            mBook.startLoadingPages(new AsyncHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                    super.onSuccess(statusCode, headers, responseBody);

                    mBook.save();
                    mNumberOfPages = (int) mBook.getNumberOfPages();
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mPagerAdapter.notifyDataSetChanged();
                            mProgressDialogHelper.hideProgressDialog(BookReaderActivity.this);
                        }
                    });

                    initializePages();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                {
                    super.onFailure(statusCode, headers, responseBody, error);

                    if (!isFinishing())
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mBook.save();
                                mNumberOfPages = (int) mBook.getNumberOfPages();

                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mPagerAdapter.notifyDataSetChanged();
                                        mProgressDialogHelper.hideProgressDialog(BookReaderActivity.this);
                                        mAnimationImageView.setVisibility(View.GONE);
                                    }
                                });

                                initializePages();
                            }
                        });
                    }
                }
            }, new OnMethodChainProgressHandler()
            {
                @Override
                public void onProgress(Object o)
                {
                    mBook.save();
                    mBook.updateFilesStoredInfo();
                    final int maxPage = (int) mBook.getMaxSavedPage();
                    if (maxPage >= 0)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                initializePagesTo(maxPage);
                            }
                        });
                    }
                }
            }, 1L, this);
        }
    }

    /**
     * Stops the poll and releases the player. The book and its files are then deleted unless an
     * active ordering keeps it, and an inactive ordering is deleted together with the book.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        endProgressCheckTimer();

        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
        }

        if (mBook != null)
        {
            if (mBook.getOrdering() == null)
            {
                mBook.deleteWithDeletingFiles();
            }
            else if (!mBook.getOrdering().isActive())
            {
                mBook.getOrdering().delete();
                mBook.deleteWithDeletingFiles();
            }
        }

        Book.clean();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Audio

    @Override
    public void onChangeNarrationSetting(PageNumberFragment pageNumberFragment, boolean available)
    {
        if (available)
        {
            if (!mAudioPlayedForCurrentPage)
            {
                playAudioForPage(mViewPager.getCurrentItem());
            }
        }
        else
        {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            {
                mMediaPlayer.stop();
            }
        }
    }

    /**
     * Runs only when audio is enabled, a book is set and the page is below the page count; the
     * recommendations position equals the page count, so it only stops audio. A stored, non-empty
     * file is played, with another try 300 ms later if playback throws. A page that has audio not
     * yet on disk is retried every 300 ms until the file exists. A page without audio stops
     * playback and shows the indicator after 100 ms.
     */
    public void playAudioForPage(final int page)
    {
        if (Book.shouldPlayAudio() && mBook != null && mBook.getNumberOfPages() > page)
        {
            String path = mBook.getAbsoluteStoragePathForAudioFileOfPage(page);
            if (path != null && path.length() > 0)
            {
                File f = new File(path);
                if (f.exists() && f.length() != 0)
                {
                    Uri uri = Uri.fromFile(f);
                    Log.i("test", "play audio");
                    try
                    {
                        try
                        {
                            if (mMediaPlayer.isPlaying())
                            {
                                mMediaPlayer.stop();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // reset puts the player back into its idle state, which setDataSource
                        // requires after a previous playback. The stream type and listener are set
                        // again afterwards.
                        mMediaPlayer.reset();
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mMediaPlayer.setOnCompletionListener(this);
                        mMediaPlayer.setDataSource(this, uri);
                        // prepare blocks until the file is ready. It runs on the Timer thread that
                        // called this method, not on the UI thread.
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        if (mAudioRetryTimer != null)
                        {
                            try
                            {
                                mAudioRetryTimer.cancel();
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                        // The retry replaces mAudioRetryTimer, so a page change that cancels that
                        // field also ends the retries for the old page.
                        mAudioRetryTimer = new Timer();
                        mAudioRetryTimer.schedule(new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                Log.i("test", "retry play audio");
                                // Retries stop once the activity is finishing.
                                if (!isFinishing())
                                {
                                    playAudioForPage(page);
                                }
                            }
                        }, 300L);
                    }

                }
                else if (mBook.pageHasAudioFile(page))
                {
                    // audio file not downloaded yet; retry shortly
                    if (mAudioRetryTimer != null)
                    {
                        try
                        {
                            mAudioRetryTimer.cancel();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    mAudioRetryTimer = new Timer();
                    mAudioRetryTimer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            Log.i("test", "retry play audio");
                            if (!isFinishing())
                            {
                                playAudioForPage(page);
                            }
                        }
                    }, 300L);
                }
                else
                {
                    // A page without narration shows the next indicator after a short delay
                    // instead of waiting for a completion event.
                    Log.i("test", "stop audio 1");
                    stopPlayingAudio();
                    Timer t = new Timer();
                    t.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            showNextIndicator();
                        }
                    }, 100L);
                }
            }
            else
            {
                Log.i("test", "stop audio 2");
                stopPlayingAudio();
                Timer t = new Timer();
                t.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        showNextIndicator();
                    }
                }, 100L);
            }
        }
        else
        {
            Log.i("test", "stop audio 3");
            stopPlayingAudio();
        }
    }

    /**
     * Stops only while playing. isPlaying throws in some player states, so any exception is
     * printed rather than passed on to callers such as setCurrentPage.
     */
    public void stopPlayingAudio()
    {
        try
        {
            if (mMediaPlayer.isPlaying())
            {
                mMediaPlayer.stop();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Records that this page's narration finished, then fades the indicator in after
     * sDelayAfterAudioCompletionToShowNextIndicator, 1000 ms, on a Timer thread.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        mAudioPlayedForCurrentPage = true;

        Timer t = new Timer();
        t.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                showNextIndicator();
            }
        }, sDelayAfterAudioCompletionToShowNextIndicator);
    }

    /**
     * Returns while a fade-out is running. Otherwise it sets the showing flag at once, then on the
     * UI thread makes the button visible and fades its alpha to 1 over 500 ms. The flag is cleared
     * when that animation ends or is cancelled.
     */
    public void showNextIndicator()
    {
        if (mHidingNextButton)
        {
            return;
        }

        mShowingNextButton = true;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mNextIndicatorButton.setVisibility(View.VISIBLE);

                // Cancelling the running animator calls that animator's own cancel listener, which
                // clears the flag it had set.
                if (mCurrentNextButtonAnimator != null)
                {
                    mCurrentNextButtonAnimator.cancel();
                }

                mCurrentNextButtonAnimator = mNextIndicatorButton.animate().setDuration(500).alpha(1).setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animator)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator)
                    {
                        mCurrentNextButtonAnimator = null;
                        mShowingNextButton = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator)
                    {
                        mCurrentNextButtonAnimator = null;
                        mShowingNextButton = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator)
                    {
                    }
                });

                mCurrentNextButtonAnimator.start();
            }
        });
    }

    /**
     * Returns while a fade-in is running, so a page change during that half second leaves the
     * button in place. Otherwise it fades the alpha to 0 over 500 ms on the UI thread.
     */
    public void hideNextIndicator()
    {
        if (mShowingNextButton)
        {
            return;
        }

        mHidingNextButton = true;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mCurrentNextButtonAnimator != null)
                {
                    mCurrentNextButtonAnimator.cancel();
                }

                mCurrentNextButtonAnimator = mNextIndicatorButton.animate().alpha(0).setDuration(500).setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animator)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator)
                    {
                        mHidingNextButton = false;
                        // The button becomes GONE only when the fade-out completes; a cancelled
                        // fade-out leaves the visibility to the animation that replaced it.
                        mNextIndicatorButton.setVisibility(View.GONE);

                        mCurrentNextButtonAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator)
                    {
                        mHidingNextButton = false;
                        mCurrentNextButtonAnimator = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator)
                    {
                    }
                });

                mCurrentNextButtonAnimator.start();
            }
        });
    }

    /**
     * Online, it asks the server to use one free ticket and then reports how many remain, or that
     * all are used; if the request fails, it shows an error and closes the reader. Offline, it
     * shows a network error and closes the reader at once.
     */
    public void tryConsumeTicket()
    {
        if (Reachability.isReachable(this))
        {
            showProgress();

            User user = User.getDefaultUser();
            user.consumeFreeTicket(new AsyncHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                    super.onSuccess(statusCode, headers, responseBody);

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            hideProgress();
                            // The remaining count comes from the default user after the call, so 2
                            // tickets left fills the format with 2, while 0 shows the all-consumed
                            // message.
                            if (User.getDefaultUser().getFreeTicketsCount() > 0)
                            {
                                ErrorDialogHelper.showMessageDialogWithMessage(BookReaderActivity.this, String.format(getString(R.string.remaining_tickets_count_format), User.getDefaultUser().getFreeTicketsCount()));
                            }
                            else
                            {
                                ErrorDialogHelper.showMessageDialogWithMessage(BookReaderActivity.this, getString(R.string.all_tickets_are_consumed));
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                {
                    super.onFailure(statusCode, headers, responseBody, error);

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            hideProgress();
                            ErrorDialogHelper.showErrorDialogWithMessage(BookReaderActivity.this, getString(R.string.all_tickets_are_consumed), getString(R.string.ok));
                            finish();
                            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_down);
                        }
                    });
                }
            });
        }
        else
        {
            ErrorDialogHelper.showNetworkErrorDialog(BookReaderActivity.this);
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_down);
        }
    }

    // -------------------------------------------------------------------------------------//
    // BookPagerAdapter
    // -------------------------------------------------------------------------------------//

    public class BookPagerAdapter extends FragmentStatePagerAdapter
    {

        /**
         * Reads mNumberOfPages, mPageLoadedTo and mBook from the enclosing activity on each call,
         * so notifyDataSetChanged is enough after those fields change. Fragments moved off screen
         * are destroyed and their state is saved by the state-keeping base class.
         */
        public BookPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        /**
         * Position 0 and any position other than mNumberOfPages become book pages; position
         * mNumberOfPages becomes the recommendations page. For 10 pages, positions 0 to 9 are
         * pages and 10 is the recommendations page, while for 0 pages position 0 is still a book
         * page.
         */
        @Override
        public Fragment getItem(int position)
        {
            if (position == 0 || position != mNumberOfPages)
            {
                BookPageFragment page = new BookPageFragment();
                page.setBook(mBook);
                page.setPage(position);
                page.setDelegate(BookReaderActivity.this);
                page.loadPageImage();

                return page;
            }
            else
            {
                LastPageFragment lastPage = new LastPageFragment();
                lastPage.setBook(mBook);
                lastPage.setDelegate(BookReaderActivity.this);
                lastPage.loadRecommendations();

                return lastPage;
            }
        }

        // one extra page (recommendations) once all pages are loaded
        @Override
        public int getCount()
        {
            // Worked numbers for a 10-page book: mPageLoadedTo 4 gives 5 positions (0 to 4).
            // mPageLoadedTo 9 gives 11, where position 10 is the recommendations page. Before
            // anything loads (-1) the count is 0. An empty book stays at 0 because of the
            // mNumberOfPages != 0 test.
            return mPageLoadedTo == mNumberOfPages - 1 && mNumberOfPages != 0 ? mNumberOfPages + 1 : Math.max(mPageLoadedTo + 1, 0);
        }

        /**
         * No titles are given, so a title strip attached to this pager would show nothing.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }
}
