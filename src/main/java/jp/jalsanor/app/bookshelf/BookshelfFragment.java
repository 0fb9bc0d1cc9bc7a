/*
 * Shows the user's books on a vertically scrolling shelf: loadBooks builds mBooks from locally
 * stored BookOrdering records, syncBooks merges server changes, and layoutBackgrounds plus
 * layoutBooks rebuild one BookshelfView per row and one BookView per book, placing books by
 * translation inside mInnerScrollLayout. A long press calls setEditing(true) on
 * mCurrentMovingView. Dragging it over another book reorders mBooks, mBookViews and mBookOrderings
 * together, and dragging it low on screen arms deletion. Releasing either snaps the view back or
 * deletes its book, then saveOrderings renumbers and uploads the order. Tapping a book checks
 * readability with the User and opens a BookDialogFragment over a gray overlay, whose buttons lead
 * to the Delegate or to BookReaderActivity.
 */
package jp.jalsanor.app.bookshelf;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import jp.jalsanor.R;
import jp.jalsanor.api.BookshelfAPI;
import jp.jalsanor.app.book_dialog.BookDialogFragment;
import jp.jalsanor.app.book_reader.BookReaderActivity;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.CriticalCounter;
import jp.jalsanor.misc.DisplayStorage;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.GraphicsUtil;
import jp.jalsanor.misc.MovableView;
import jp.jalsanor.misc.ProgressDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.SubscriptionUtil;
import jp.jalsanor.model.Book;
import jp.jalsanor.model.BookOrdering;
import jp.jalsanor.model.User;
import jp.jalsanor.view.BookView;
import jp.jalsanor.view.BookshelfView;
import jp.jalsanor.view.CustomRelativeLayout;
import jp.jalsanor.view.LockableScrollView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three-per-row bookshelf with drag-to-reorder, drag-to-delete and a book dialog. mBooks and
 * mBookViews share indices.
 */
public class BookshelfFragment extends Fragment implements BookDialogFragment.Delegate, MovableView.Delegate, BookView.PositionProvider {
    /**
     * Repeating timer owned by startUpdatingBookViewVisibility; null when stopped, and
     * endUpdatingBookViewVisibility cancels and nulls it.
     */
    protected Timer mEnsureBookViewVisibilityTimer;

    /**
     * Callbacks to the host. In this class, the info variant fires from the dialog's book button,
     * the sliding-menu variant fires with true when editing starts and false when it ends, and the
     * authentication variant fires when a sync returns HTTP 401.
     */
    public interface Delegate {
        void bookshelfFragmentRequiresShowBook(BookshelfFragment ref, Book book);
        void bookshelfFragmentRequiresShowBookInfo(BookshelfFragment ref, Book book);
        void bookshelfFragmentRequiresStopSlidingMenu(BookshelfFragment ref, boolean stop);
        void bookshelfFragmentRequiresAuthentication(BookshelfFragment ref);
    }

    /**
     * May be null; each call site in this class checks getDelegate() before calling it.
     */
    protected Delegate mDelegate;

    /**
     * Root view inflated in onCreateView; its size-change listener recomputes the inner layout's
     * minimum height.
     */
    protected CustomRelativeLayout mBaseLayout;

    /**
     * Books in shelf order. loadBooks rebuilds this list from mBookOrderings and skips orderings
     * whose Book is null, so it can be shorter than mBookOrderings.
     */
    protected Vector<Book> mBooks;
    protected LockableScrollView mScrollView;
    /**
     * One row view per three books, rebuilt by layoutBackgrounds. Book positions read element 0's
     * max width, so at least one row must exist before any book position is computed.
     */
    protected Vector<BookshelfView> mBookshelfViews;
    /**
     * Views for mBooks, rebuilt by layoutBooks; index i here shows mBooks element i.
     */
    protected Vector<BookView> mBookViews;

    /**
     * Display size in pixels, read in onCreateView and refreshed in onConfigurationChanged. mWidth
     * centres the rows and mHeight places the footer.
     */
    protected int mWidth;
    protected int mHeight;

    /**
     * Visible only when there are no active orderings, as set in loadBooks.
     */
    protected TextView mHelpLabel;

    /**
     * Dim layer behind the book dialog: it fades to alpha 1 on show, and fades to 0 then goes GONE
     * on dismiss; a click on it dismisses the dialog.
     */
    protected RelativeLayout mGrayoutView;

    /**
     * Footer whose top margin layoutBackgrounds moves below the last row.
     */
    protected RelativeLayout mFooterLayout;

    /**
     * True from a long press until the touch ends; change it only through setEditing, which
     * compares against it to act on transitions.
     */
    protected boolean mEditing;

    /**
     * Refreshes book appearances on the local "pagesSaved" broadcast; registered in onResume and
     * unregistered in onPause, so one instance is reused for both calls.
     */
    protected Receiver mReceiver;
    /**
     * Timer owned by startInvalidationTimer and endInvalidationTimer.
     */
    protected Timer mInvalidationTimer;

    /**
     * View picked up by the latest long press. setEditing, movingDone and the delete animation all
     * act on it, and it is not cleared afterwards.
     */
    protected MovableView mCurrentMovingView;

    /**
     * Child fragment shown as the drop zone for deletion while editing; beginAnimation and
     * endAnimation are driven from movableViewDidMove.
     */
    protected DeleteFromBookshelfFragment mDeleteFromBookshelfFragment;
    /**
     * True while the dragged view sits in the bottom delete zone. setEditing(false) reads it to
     * choose between deleting and snapping back.
     */
    protected boolean mStackingDeleteView;
    /**
     * Frame inside the scroll view that holds both row views and book views; book translations and
     * the visible rect are all in its coordinates.
     */
    protected FrameLayout mInnerScrollLayout;
    /**
     * Lock that blocks further reordering until every shift animation of the current insertion has
     * ended or been cancelled.
     */
    protected boolean mInsertingView;
    protected ProgressBar mProgressBar;

    /**
     * Blocking progress dialog shown while readability is refreshed before opening the book
     * dialog; sync also hides it on completion.
     */
    protected ProgressDialogHelper mProgressDialogHelper;
    /**
     * All orderings sorted by sequence, including those without a Book; saveOrderings numbers them
     * in exactly this order.
     */
    protected Vector<BookOrdering> mBookOrderings;

    /**
     * Container for the book dialog fragment; it is made visible on show and set GONE when the
     * overlay fade-out ends.
     */
    protected RelativeLayout mDialogFragmentPlaceholder;
    protected boolean mNavigating;

    /**
     * Dialog currently shown, or null; dismissBookDialog removes it and nulls it.
     */
    protected BookDialogFragment mBookDialogFragment;

    protected ConditionVariable mLayoutCondition;
    /**
     * Book whose dialog or reader was refused because the subscription had expired. onResume tries
     * once more to show its dialog, then clears it.
     */
    protected Book mRequestedBookToShowDialog;
    protected boolean mLayoutEnabled;
    protected CriticalCounter mMovingCounter;

    /**
     * Called after the display size is read in onCreateView and onConfigurationChanged; its body
     * here is empty.
     */
    public void startUpdatingMinHeight() {
    }

    /**
     * Collections, the receiver and helpers are created here rather than in onCreateView. The
     * lists are therefore non-null before any view exists and survive view recreation, and the
     * same receiver instance is registered and unregistered.
     */
    public BookshelfFragment() {
         mBookOrderings= new Vector<>();
         mBooks = new Vector<>();
         mBookshelfViews = new Vector<>();
         mBookViews = new Vector<>();
         mReceiver = new Receiver();
         mProgressDialogHelper = new ProgressDialogHelper();
        mLayoutCondition = new ConditionVariable();
        mLayoutEnabled = true;
    }

    /**
     * Detaches a listener from mBaseLayout's tree observer, so call it only after onCreateView has
     * assigned mBaseLayout.
     */
    @TargetApi(17)
    public void removeGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener) {
        mBaseLayout.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Order matters here. mProgressBar must be found before hideProgress, which ignores a null
     * bar. The delete fragment must exist before showDeleteControl reads isHidden(). The display
     * size must be read before any layout uses mWidth or mHeight.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root layout params come from the host container when
        // the fragment attaches it.
        mBaseLayout = (CustomRelativeLayout)inflater.inflate(R.layout.fragment_bookshelf, null);
        mScrollView = (LockableScrollView)mBaseLayout.findViewById(R.id.scrollView);
        mHelpLabel = (TextView) mBaseLayout.findViewById(R.id.helpLabel);
        mProgressBar = (ProgressBar)mBaseLayout.findViewById(R.id.syncProgressBar);
        hideProgress();
        mGrayoutView = (RelativeLayout)mBaseLayout.findViewById(R.id.grayAlphaBackground);
        mGrayoutView.setVisibility(View.GONE);
        // A click on the dim overlay counts as a tap outside the dialog and closes it.
        mGrayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookshelfFragment.this.onBackgroundClick();
            }
        });
        mDeleteFromBookshelfFragment = new DeleteFromBookshelfFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.deleteFromBookshelfBaseLayoutParentLayout, mDeleteFromBookshelfFragment);
        // commitAllowingStateLoss does not throw if the activity state is already saved, and the
        // transaction runs later on the main thread rather than immediately.
        transaction.commitAllowingStateLoss();
        mInnerScrollLayout = (FrameLayout)mBaseLayout.findViewById(R.id.innerScrollLayout);
        // The freshly added fragment is not hidden yet, so this queues a hide without animation;
        // the drop zone stays invisible until editing starts.
        showDeleteControl(false,false);
        mDialogFragmentPlaceholder = (RelativeLayout)mBaseLayout.findViewById(R.id.dialogFragmentPlaceholderContainer);
        mFooterLayout = (RelativeLayout)mBaseLayout.findViewById(R.id.footerBaseLayout);
        Point point = new Point();
        ApplicationSingleton.getInstance().getDisplaySize(getActivity(), point);
        mWidth = point.x;
        mHeight = point.y;
        startUpdatingMinHeight();
        // Any size change of the root, such as a keyboard or rotation, recomputes the scroll
        // content's minimum height from the new root height.
        mBaseLayout.setOnSizeChangeListener(new CustomRelativeLayout.OnSizeChangeListener() {
            @Override
            public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                BookshelfFragment.this.updateScrollViewContentSize();
            }
        });

        return mBaseLayout;
    }



    /**
     * A new width changes row widths, centring and every book slot. The method refreshes the
     * stored size, lets each row recompute its max width, and then reloads books on the UI thread,
     * which rebuilds rows and book views from the new values.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayStorage.restoreSize(getActivity());
        Point point = new Point();
        ApplicationSingleton.getInstance().getDisplaySize(getActivity(), point);
        mWidth = point.x;
        mHeight = point.y;

        for (BookshelfView shelfView : mBookshelfViews) {
            shelfView.updateMaxWidth(getActivity());
        }

        startUpdatingMinHeight();

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadBooks();
                    updateScrollViewContentSize();
                }
            });
        }
    }

    /**
     * Minimum height equals the root height minus 100dp; offset is 0. For example, a 1600px root
     * at density 2 gives 1600 - 0 - 200 = 1400px, so the inner layout stays at least that tall
     * even with few rows.
     */
    public void updateScrollViewContentSize() {
        int demanded_border = mBaseLayout.getHeight();
        int offset = 0;
        mInnerScrollLayout.setMinimumHeight(demanded_border - offset - ApplicationSingleton.getInstance().dipToPixels(100));
        mBaseLayout.invalidate();
    }

    /**
     * Does nothing and never calls handler when the network is unreachable. Otherwise it uploads
     * local orderings, fetches orderings changed since the last sync, merges them and starts page
     * storage. handler.onSuccess receives the raw response only when the body carries "cond" true.
     * A false or missing "cond", or an unreadable body, leads to handler.onFailure. An HTTP
     * failure is handled here without forwarding to handler.
     */
    public void syncBooks(final AsyncHttpResponseHandler handler)
    {
        if (Reachability.isReachable(getActivity())) {
            showProgress();
            BookshelfAPI.getOrderingsChangedAfterDateWithUploadingLocalOrderingsBeforehand(BookOrdering.getLastSync(), new AsyncHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                    try
                    {
                        String responseString = new String(responseBody, "UTF-8");
                        Log.i("test",responseString);
                        JSONObject jsonObject = new JSONObject(responseString);
                        // A missing "cond" key is treated like false, so the response counts as
                        // failed.
                        if (jsonObject.has("cond") && jsonObject.getBoolean("cond")) {
                            // isNull is also true for a missing key, so a response without
                            // "shelves" skips the merge but still succeeds.
                            if (!jsonObject.isNull("shelves")) {
                                List<BookOrdering> orderings = BookOrdering.getBookOrderingsWithDictionaryArray(jsonObject.getJSONArray("shelves"));
                                BookOrdering.mergeOrderings(orderings);
                            }
                            // Page downloads start with no-op callbacks, and handler is called
                            // right after without waiting for them to finish.
                            Book.storeAllPages(new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    super.onSuccess(statusCode, headers, responseBody);
                                }
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                                    super.onFailure(statusCode, headers, response, error);
                                }
                            });
                            if(handler != null) handler.onSuccess(statusCode,headers,responseBody);
                        }
                        else {
                            if (getActivity() != null) {
                                ErrorDialogHelper.showNetworkErrorDialog(getActivity());
                            }
                            // The Error only gives onFailure a non-null Throwable; the status code
                            // is the HTTP status, which can be 200.
                            if(handler != null) handler.onFailure(statusCode, headers, responseBody, new Error());
                        }
                    }
                    catch (UnsupportedEncodingException e) {
                        if(handler != null) handler.onFailure(statusCode, headers, responseBody, e);
                    }
                    catch (JSONException e) {
                        if(handler != null) handler.onFailure(statusCode, headers, responseBody, e);
                    }
                    // Reached after success, after a false "cond", and after either caught
                    // exception, so the bar and dialog are hidden in all of those cases.
                    hideProgress();
                    if (getActivity() != null) mProgressDialogHelper.hideProgressDialog(getActivity());
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    hideProgress();
                    if (responseBody != null) {
                        try
                        {
                            String response = new String(responseBody, "UTF-8");
                            Log.i("debug", response);
                        }
                        catch (UnsupportedEncodingException e) {

                        }
                    }
                    if (getActivity() != null) mProgressDialogHelper.hideProgressDialog(getActivity());
                    // An HTTP 401 marks the stored user as logged out and asks the host to
                    // authenticate again.
                    if (statusCode == 401) {
                        User.getDefaultUser().setLoggedIn(false);
                        if (getDelegate() != null) {
                            getDelegate().bookshelfFragmentRequiresAuthentication(BookshelfFragment.this);
                        }
                    }
                }
            });
        }
    }
    /**
     * Used by onResume only when reachable. After a successful sync it waits 1000ms on a Timer
     * thread, then reloads the shelf from local storage on the UI thread, so merged orderings
     * appear.
     */
    public void syncBooks() {
        showProgress();
        syncBooks(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                hideProgress();
                Log.i("test","syncing success");
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadBooks();
                                }
                            });

                        }
                    }
                }, 1000);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                hideProgress();
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }


    public void removeCache(){

    }

    /**
     * Shares the fragment's monitor with movableViewDidMove. Indices come from mBooks. Each book
     * between the two slots shifts one slot toward the dragged book's old slot, and the dragged
     * view's initial point becomes the destination slot so movingDone later snaps it there.
     * mInsertingView stays true until every shift animation ends or is cancelled, blocking new
     * insertions meanwhile.
     */
    public synchronized void insertBookViewToPositionOfAnotherBookView(final BookView bookView, final BookView anotherBookView) {
        if (!isInsertingView()) {
            setInsertingView(true);
            // moving others
            int insertionTargetIndex = mBooks.indexOf(bookView.getBook());
            int insertionDestinationIndex = mBooks.indexOf(anotherBookView.getBook());

            final List<ViewPropertyAnimator> animators = new ArrayList<ViewPropertyAnimator>();

            // Example: dragging index 5 onto index 1 shifts views 1 to 4 to slots 2 to 5. Dragging
            // index 1 onto index 4 takes the else branch and shifts views 2 to 4 to slots 1 to 3.
            if (insertionDestinationIndex < insertionTargetIndex) {
                for (int i = insertionDestinationIndex; i < insertionTargetIndex; ++i) {
                    BookView bv = mBookViews.get(i);
                    // The BookView argument is not read by this overload, so the target depends
                    // only on the index. Animating by (target minus current translation) ends the
                    // view exactly at the target slot.
                    Point position = getPositionOfBookViewAtIndex(bv, i + 1);
                    Point current = new Point((int) bv.getTranslationX(), (int) bv.getTranslationY());
                    ViewPropertyAnimator animator = bv.animate().translationXBy(position.x - current.x).translationYBy(position.y - current.y);
                    animators.add(animator);
                }

                // Only the initial point is set; the dragged view keeps following the finger until
                // the touch ends.
                Point point = getPositionOfBookViewAtIndex(mBookViews.get(insertionTargetIndex), insertionDestinationIndex);
                mBookViews.get(insertionTargetIndex).setInitialPoint(point);
            } else {
                for (int i = insertionTargetIndex + 1; i <= insertionDestinationIndex; ++i) {
                    BookView bv = mBookViews.get(i);
                    Point position = getPositionOfBookViewAtIndex(bv, i - 1);
                    Point current = new Point((int) bv.getTranslationX(), (int) bv.getTranslationY());
                    ViewPropertyAnimator animator = bv.animate().translationXBy(position.x - current.x).translationYBy(position.y - current.y);
                    animators.add(animator);
                }

                Point point = getPositionOfBookViewAtIndex(mBookViews.get(insertionTargetIndex), insertionDestinationIndex);
                mBookViews.get(insertionTargetIndex).setInitialPoint(point);
            }

            // mBooks and mBookViews are index-aligned, so both are reordered the same way.
            // mBookOrderings also holds orderings whose Book is missing, so the dragged book's
            // ordering moves to the other book's ordering's index. Removing first and then
            // inserting at the destination index leaves the element at exactly that index in both
            // directions.
            mBooks.remove(bookView.getBook());
            mBooks.insertElementAt(bookView.getBook(), insertionDestinationIndex);
            BookOrdering bookOrdering = bookView.getBook().getOrdering();
            int orderingDestinationIndex = mBookOrderings.indexOf(anotherBookView.getBook().getOrdering());
            mBookOrderings.remove(bookOrdering);
            mBookOrderings.insertElementAt(bookOrdering, orderingDestinationIndex);

            mBookViews.remove(bookView);
            mBookViews.insertElementAt(bookView, insertionDestinationIndex);

            // Animators are collected on the calling thread but started on the UI thread, where
            // each gets a counting listener before start() so no end event is missed.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final CriticalCounter counter = new CriticalCounter();

                    for (ViewPropertyAnimator viewPropertyAnimator : animators) {
                        viewPropertyAnimator.setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                // Incremented on start and decremented on end or cancel; reaching
                                // zero releases the insertion lock.
                                counter.increment();
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                counter.decrement();

                                if (counter.getCount() == 0) {
                                    setInsertingView(false);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                counter.decrement();

                                if (counter.getCount() == 0) {
                                    setInsertingView(false);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        viewPropertyAnimator.start();
                    }
                }
            });
        }
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Local books are loaded first so the shelf shows at once, and a sync follows only when
     * online. The receiver registration here is paired with the unregistration in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            if (Reachability.isReachable(getActivity())) {
                loadBooks();
                syncBooks();
            } else {
                loadBooks();
            }
        }
        updateScrollViewContentSize();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("pagesSaved"));
        // Offline, showBookDialogForBook sets a refused request synchronously and the next line
        // clears it. Online, the refusal arrives asynchronously and sets it again after the clear.
        if (mRequestedBookToShowDialog != null) {
            showBookDialogForBook(mRequestedBookToShowDialog);
        }
        mRequestedBookToShowDialog = null;
    }

    /**
     * With no active orderings it empties mBooks and lays out zero rows and views; mBookOrderings
     * is left as it was. Otherwise mBookOrderings is reloaded by sequence and mBooks filled from
     * it. runOnUiThread runs at once on the UI thread and otherwise queues in call order, so in
     * both cases rows are rebuilt before layoutBooks computes book positions.
     */
    public void loadBooks() {
        if (BookOrdering.getActiveCount() == 0) {
            mBooks.clear();
            layoutBackgrounds();
            layoutBooks();
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mHelpLabel.setVisibility(View.VISIBLE);
                        mHelpLabel.invalidate();
                    }
                });

            }
        }
        else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mHelpLabel.setVisibility(View.GONE);
                        mHelpLabel.invalidate();
                    }
                });
            }
            mBooks.clear();
            mBookOrderings.clear();
            // Orderings whose Book is null stay in this list so their sequence numbers are kept
            // when saveOrderings renumbers.
            mBookOrderings.addAll(BookOrdering.allSortedWithSequence());
            for (BookOrdering ordering : mBookOrderings) {
                if (ordering.getBook()!=null) mBooks.add(ordering.getBook());
            }
            Log.i("test","loading bookshelf");
            layoutBackgrounds();
            layoutBooks();

        }
    }

    /**
     * Rebuilds the rows on the UI thread. Row count is ceil(books / 3), so zero books gives zero
     * rows. Row 0 keeps its XML top margin and uses the top-row height. Row i > 0 starts at normal
     * height x (i - 1) + top height; with top height T and normal height H, row 2 starts at H + T.
     */
    public void layoutBackgrounds(){
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (BookshelfView bookshelfView : mBookshelfViews) {
                        mInnerScrollLayout.removeView(bookshelfView);
                    }

                    mBookshelfViews.clear();

                    int numberOfRows = getNumberOfRows();
                    int maxHeight = 0;
                    for (int i = 0; i < numberOfRows; ++i) {
                        // Inflating with the parent but without attaching yields
                        // FrameLayout.LayoutParams, which the cast on the params below relies on.
                        BookshelfView bookshelfView = (BookshelfView) getActivity().getLayoutInflater().inflate(R.layout.bookshelf_row, mInnerScrollLayout, false);
                        bookshelfView.setIsTop(i == 0);
                        mBookshelfViews.add(bookshelfView);
                        bookshelfView.updateMaxWidth(getActivity());

                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bookshelfView.getLayoutParams();
                        // Centres the row: a 1080px screen and a 960px row give a 60px left
                        // margin.
                        layoutParams.leftMargin = (mWidth - bookshelfView.getMaxWidth()) / 2;
                        if (i != 0) layoutParams.topMargin = BookshelfView.getActualHeight(false) * (i - 1) + BookshelfView.getActualHeight(true);
                        bookshelfView.updateSize(layoutParams.leftMargin, layoutParams.topMargin);

                        // Tracks the bottom of the lowest row, measured with the normal row
                        // height, for footer placement.
                        maxHeight = Math.max(maxHeight, layoutParams.topMargin + BookshelfView.getActualHeight(false));
                    }

                    /* reposition footer layout */
                    final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mFooterLayout.getLayoutParams());

                    // Footer top is the larger of screen height minus 150dp and the rows' bottom
                    // plus 100dp. Example at density 3: screen 1920 gives 1470, rows ending at
                    // 1600 give 1900, so the footer is placed at 1900.
                    layoutParams.setMargins(0, Math.max(mHeight - ApplicationSingleton.getInstance().dipToPixels(150), ApplicationSingleton.getInstance().dipToPixels(100) + maxHeight), 0, 0);

                    mFooterLayout.setLayoutParams(layoutParams);

                    // Already on the UI thread here, so this runs at once: rows are added only
                    // after the whole list has been rebuilt.
                    if(getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (BookshelfView bookshelfView : mBookshelfViews) {
                                mInnerScrollLayout.addView(bookshelfView);
                            }

                            mInnerScrollLayout.invalidate();
                            updateScrollViewContentSize();
                            }

                        });
                    }
                }
            });

        }
    }


    /**
     * The lock covers only the threshold update and the posting of work, because the view rebuild
     * runs later inside the posted runnable.
     */
    public synchronized void layoutBooks() {
        if (getActivity() != null) {
            Book.updateThresholdDateToSave();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (BookView bookView : mBookViews) {
                        mInnerScrollLayout.removeView(bookView);
                    }

                    mBookViews.clear();

                    // Iterates a copy, so a change to mBooks during the loop cannot make the
                    // Vector iterator throw ConcurrentModificationException.
                    List<Book> books = new ArrayList<Book>(mBooks);

                    for (Book book : books) {
                        BookView bookView = (BookView) getActivity().getLayoutInflater().inflate(R.layout.book_view, mInnerScrollLayout, false);
                        bookView.setDelegate(BookshelfFragment.this);
                        bookView.setPositionProvider(BookshelfFragment.this);
                        bookView.setBook(book, getActivity());
                        // Page downloading starts on layout only for books that ask for automatic
                        // storage while on the shelf.
                        if (book.shouldAutomaticallyStoreFilesIfInBookshelf()) {
                            bookView.startLoadingPages(getActivity());
                        }
                        // Every view gets the same fixed size from BookView.getRequiredSize, which
                        // the slot arithmetic also uses.
                        bookView.setSize(BookView.getRequiredSize());
                        mBookViews.add(bookView);
                        bookView.refreshAppearance(getActivity());
                    }

                    // Positions are assigned in a second pass after all views exist; each depends
                    // only on its index and on row 0's max width.
                    if (getActivity()!= null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < mBookViews.size(); ++i) {
                                    mBookViews.get(i).setPosition(getPositionOfBookViewAtIndex(i));
                                    mInnerScrollLayout.addView(mBookViews.get(i));
                                }
                                mInnerScrollLayout.invalidate();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Returns (0,0) instead of throwing for an index beyond the views; getPosition and layoutBooks
     * use this overload.
     */
    public Point getPositionOfBookViewAtIndex(int index) {
        Point result;
        if (mBookViews.size() > index) {
            BookView bookView = mBookViews.get(index);
            result = getPositionOfBookViewAtIndex(bookView, index);
        } else {
            result = new Point();
        }
        return result;
    }

    /**
     * The column count here is a local 3, separate from getNumberOfColumnsPerRow, so the two must
     * stay equal. Every row uses the non-top row height H. With H=300 and a book 150x200, row 1
     * gives top = 300 + 275 - 200 - 10 = 365. With a 960px row and a 60px margin, column 2 gives
     * left = 320 x 2.5 + 60 - 75 = 785.
     */
    public Point getPositionOfBookViewAtIndex(BookView bookView, int index) {
        int num_per_row = 3;
        int column = index % num_per_row;
        int row = index / num_per_row;

        // Sets the book's bottom edge 10px above the point eleven twelfths down its row.
        int top = BookshelfView.getActualHeight(false) * row + (int)(BookshelfView.getActualHeight(false) * 11.0 / 12.0) - BookView.getRequiredSize().y - 10;
        int windowMargin = ((mWidth - mBookshelfViews.get(0).getMaxWidth()) / 2);
        // Centres the book in its third of the row width plus the window margin.
        int left = (int)(mBookshelfViews.get(0).getMaxWidth() / (double) num_per_row * (column + 0.5f)) + windowMargin - BookView.getRequiredSize().x / 2;
        return new Point(left, top);
    }

    /**
     * Example: 7 books give ceil(7 / 3.0) = 3 rows; 0 books give 0 rows.
     */
    public int getNumberOfRows() {
        return (int)Math.ceil(mBooks.size() / (double)getNumberOfColumnsPerRow());
    }

    public int getNumberOfColumnsPerRow() {
        return 3;
    }

    public void onBackgroundClick() {
        dismissBookDialog();
    }


    /**
     * Commits a transaction only when the requested state differs from the fragment's current
     * hidden state, so repeated calls are harmless. animated adds the platform fade in and fade
     * out.
     */
    public void showDeleteControl(boolean show, boolean animated) {
        if (mDeleteFromBookshelfFragment.isHidden()) {
            if (show) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                if (animated) transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                transaction.show(mDeleteFromBookshelfFragment);
                transaction.commitAllowingStateLoss();
            }
        }
        else {
            if (!show) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                if (animated) transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                transaction.hide(mDeleteFromBookshelfFragment);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public boolean movableViewShouldResetToInitialPosition(MovableView movableView) {
        return false;
    }

    /**
     * Taps do nothing while editing. Offline, a book whose files are not all saved shows a message
     * built from a format string with a fixed number argument instead of opening. Otherwise the
     * book dialog opens on the UI thread.
     */
    @Override
    public void movableViewClicked(MovableView movableView) {
        final BookView bookView = (BookView)movableView;
        if (getActivity() != null) bookView.refreshAppearance(getActivity());

        if (!isEditing()) {
            if (!Reachability.isReachable(getActivity()) && !bookView.getBook().allFilesAreSaved()) {
                ErrorDialogHelper.showMessageDialogWithMessage(getActivity(), String.format(getActivity().getString(R.string.offline_not_downloaded_book_message_format), Integer.valueOf(30)));
            }
            else {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBookDialogForBook(bookView.getBook());
                        }
                    });
                }
            }
        }
    }

    @Override
    public void movableViewDidEndAnimation(MovableView movableView) {
    }

    /**
     * Runs on each drag step unless an insertion is animating. A view whose bottom edge plus 120dp
     * passes the visible bottom enters the delete zone and is moved to the last slot. A nearly
     * fully visible view reorders onto the first book it overlaps enough, or onto the last slot
     * when it is past every book. Otherwise the shelf may scroll up by one row.
     */
    @Override
    public synchronized void movableViewDidMove(MovableView movableView) {
        if (!isInsertingView()) {
            boolean moveToLast = false;
            // Only the y value is used: the dragged view's bottom edge in inner-layout
            // coordinates.
            Point point = new Point((int) movableView.getTranslationX(), (int) movableView.getTranslationY() + BookView.getRequiredSize().y);
            Rect scrollViewVisibleRect = getScrollViewVisibleRect();
            // Example at density 3: visible bottom 1500 and bottom edge 1200 give 1200 + 360 =
            // 1560 > 1500, so the delete zone is armed.
            if (point.y + ApplicationSingleton.getInstance().dipToPixels(120) > scrollViewVisibleRect.bottom) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeleteFromBookshelfFragment.beginAnimation();
                        }
                    });
                }
                setStackingDeleteView(true);
                moveToLast = true;
            } else {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeleteFromBookshelfFragment.endAnimation();
                        }
                    });
                }
                setStackingDeleteView(false);
            }

            if (!moveToLast) {
                scrollViewVisibleRect = getScrollViewVisibleRect();
                Rect movableViewRect = new Rect();
                movableViewRect.set((int) movableView.getTranslationX(), (int) movableView.getTranslationY(),
                        (int) movableView.getTranslationX() + movableView.getWidth(),
                        (int) movableView.getTranslationY() + movableView.getHeight());
                Rect rect = GraphicsUtil.getIntersection(scrollViewVisibleRect, movableViewRect);
                // Reordering is considered only when at most 5dp of the dragged view's height is
                // outside the visible area.
                if (Math.abs(rect.height()) >= movableView.getHeight() - ApplicationSingleton.getInstance().dipToPixels(5)) {
                    BookView moveDestinationBookView = null;
                    for (BookView bv : mBookViews) {

                        if (movableView == bv) {
                            continue;
                        }

                        Rect bvRect = new Rect();
                        bvRect.set((int) bv.getTranslationX(), (int) bv.getTranslationY(),
                                (int) bv.getTranslationX() + bv.getWidth(), (int) bv.getTranslationY() + bv.getHeight());

                        Rect thisIntersection = GraphicsUtil.getIntersection(bvRect, movableViewRect);

                        // Both overlap sides must exceed the smaller size divided by 2.2; two
                        // 150x200 views need more than 68px and 90px. The first match in shelf
                        // order wins.
                        Point minSize = new Point(Math.min(bvRect.width(), movableViewRect.width()), Math.min(bvRect.height(), movableViewRect.height()));
                        minSize.x = (int)(minSize.x / 2.2);
                        minSize.y = (int)(minSize.y / 2.2);

                        if (thisIntersection.width() > minSize.x && thisIntersection.height() > minSize.y) {
                            moveDestinationBookView = bv;
                            break;
                        }
                    }

                    if (moveDestinationBookView != null) {
                        insertBookViewToPositionOfAnotherBookView((BookView) movableView, moveDestinationBookView);
                    } else {
                        // check if it is outside of book blocks
                        if (bookViewIsOutsideOfBookBlocks((BookView) movableView)) {
                            if (movableView != mBookViews.lastElement()) insertBookViewToPositionOfAnotherBookView((BookView) movableView, mBookViews.lastElement());
                        }
                    }
                } else {
                    // check if overflown
                    if (movableView.getTop() < scrollViewVisibleRect.top) {
                        // Scrolls up one row only when the view is translated upward and the
                        // scroll position is already past 100dp.
                        if (movableView.getTranslationY() < 0 && scrollViewVisibleRect.top > ApplicationSingleton.getInstance().dipToPixels(100)) {
                            mScrollView.smoothScrollBy(0, -BookshelfView.getActualHeight(false));
                        }
                    } else if (movableView.getTranslationY() < mScrollView.getHeight() + ApplicationSingleton.getInstance().dipToPixels(100)) {
                        mScrollView.smoothScrollBy(0, -BookshelfView.getActualHeight(false));
                    }
                }
            } else {
                // Moving to the last slot before a delete keeps the other books' order intact when
                // this one is removed.
                if (movableView != mBookViews.lastElement()) insertBookViewToPositionOfAnotherBookView((BookView) movableView, mBookViews.lastElement());
            }

        }

    }

    /**
     * The reference point is the last slot shifted right by 100dp and down by 80dp. A view counts
     * as outside when it is below that point, or when it is right of it and lower than the point
     * minus one book height.
     */
    public boolean bookViewIsOutsideOfBookBlocks(BookView bookView) {
        Point p = new Point((int)bookView.getTranslationX(), (int)bookView.getTranslationY());
        Point reference = getPositionOfBookViewAtIndex(bookView, mBookViews.size() - 1);
        reference.x += ApplicationSingleton.getInstance().dipToPixels(100);
        reference.y += ApplicationSingleton.getInstance().dipToPixels(80);
        return (p.x > reference.x && p.y > reference.y - BookView.getRequiredSize().y) || p.y > reference.y;
    }

    /**
     * Visible area in inner-layout coordinates, comparable to book translations because the layout
     * scrolls inside mScrollView.
     */
    public Rect getScrollViewVisibleRect() {
        return new Rect(mScrollView.getScrollX(), mScrollView.getScrollY(),
                mScrollView.getScrollX() + mScrollView.getWidth(),
                mScrollView.getScrollY() + mScrollView.getHeight());
    }

    /**
     * setEditing(false) runs first so the snap back or deletion starts, then the current
     * mBookOrderings order is saved; that order was already changed by any insertion.
     */
    @Override
    public void movableViewEndTouchedAt(MovableView movableView, Point point) {
        setEditing(false);
        saveOrderings();
    }

    /**
     * Ignored while already editing. The view is brought to front so it draws above other books
     * while dragged, and setEditing(true) then makes it movable.
     */
    @Override
    public void movableViewPressedLong(MovableView movableView) {
        if (!isEditing()) {
            if (getActivity() != null) {
                mCurrentMovingView = movableView;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentMovingView.bringToFront();
                        mInnerScrollLayout.invalidate();
                        setEditing(true);
                    }
                });
            }
        }
    }

    @Override
    public boolean movableViewShouldIgnoreMove(MovableView movableView) { return false; }
    @Override
    public boolean movableViewShouldReactToTap(MovableView movableView) { return false; }

    @Override
    public boolean movableViewShouldReactToTouch(MovableView movableView) { return false; }
    @Override
    public void movableViewTouchCanceled(MovableView movableView) {}
    @Override
    public void movableViewTouched(MovableView movableView) {}

    /**
     * Views not in mBookViews, such as ones removed by a relayout, get (0,0).
     */
    @Override
    public Point getPosition(BookView bookView) {
        int index = mBookViews.indexOf(bookView);
        Point point;
        if (index != -1) {
            point = getPositionOfBookViewAtIndex(index);
        }
        else {
            point = new Point();
        }
        return point;
    }

    /**
     * Reports a screen view named with the book's remote ID, then replaces the placeholder's
     * content with a new dialog. setListener(null) removes the dismiss listener left on the
     * overlay's shared ViewPropertyAnimator; otherwise the end of the fade-in would hide the
     * overlay again.
     */
    public void showBookDialogForBookWhenReadable(Book book) {
        Tracker tracker = ((Application) getActivity().getApplication()).getTracker();
        tracker.setScreenName(String.format("pre_viewer_%s", String.valueOf(book.getRemoteID())));
        tracker.send(new HitBuilders.AppViewBuilder().build());

        mGrayoutView.setVisibility(View.VISIBLE);
        mBookDialogFragment = new BookDialogFragment();
        mBookDialogFragment.setDelegate(this);
        mBookDialogFragment.setBook(book);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        mDialogFragmentPlaceholder.setVisibility(View.VISIBLE);
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.replace(R.id.dialogFragmentPlaceholder, mBookDialogFragment);
        transaction.commitAllowingStateLoss();

        mGrayoutView.animate().setDuration(300).alpha(1.0f).setListener(null).start();
        // Overlay first, then placeholder, so the dialog ends up above the overlay and the overlay
        // above the books.
        mGrayoutView.bringToFront();
        mDialogFragmentPlaceholder.bringToFront();
    }

    /**
     * Online, readability is refreshed from the server behind a progress dialog before deciding.
     * Offline, the stored value decides. A refusal records the book in mRequestedBookToShowDialog
     * and shows the subscription-expired dialog. A refresh failure shows an error and opens
     * nothing.
     */
    public void showBookDialogForBook(final Book book) {
        if (Reachability.isReachable(getActivity())) {
            // check readability
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialogHelper.showProgressDialog(getActivity());
                }
            });
            User.getDefaultUser().updateReadability(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                    mProgressDialogHelper.hideProgressDialog(getActivity());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (User.getDefaultUser().isReadableWithRespectToExpirationDate()) {
                                showBookDialogForBookWhenReadable(book);
                            } else {
                                mRequestedBookToShowDialog = book;
                                SubscriptionUtil.showSubscriptionExpiredDialogOnActivity(getActivity());
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    mProgressDialogHelper.hideProgressDialog(getActivity());
                    ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), getString(R.string.failed_to_update_user_info), getString(R.string.ok));
                }
            }, getActivity());
        }
        else {
            if (User.getDefaultUser().isReadableWithRespectToExpirationDate()) {
                showBookDialogForBookWhenReadable(book);
            }
            else {
                mRequestedBookToShowDialog = book;
                SubscriptionUtil.showSubscriptionExpiredDialogOnActivity(getActivity());
            }
        }
    }

    /**
     * Pending transactions run first so a dialog add that is still queued is applied before it is
     * removed. The overlay and placeholder are hidden when the fade-out ends or is cancelled.
     */
    public void dismissBookDialog() {
        mRequestedBookToShowDialog = null;
        if (mBookDialogFragment != null) {
            getChildFragmentManager().executePendingTransactions();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            transaction.remove(mBookDialogFragment);
            transaction.commitAllowingStateLoss();
            mBookDialogFragment = null;
        }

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
     * Hands the dialog's book to the host for its info screen, then closes the dialog.
     */
    @Override
    public void bookDialogFragmentBookButtonTapped(BookDialogFragment bookDialogFragment) {
        if (getDelegate() != null)
            getDelegate().bookshelfFragmentRequiresShowBookInfo(this, bookDialogFragment.getBook());
        dismissBookDialog();
    }

    @Override
    public void bookDialogFragmentCloseButtonTapped(BookDialogFragment bookDialogFragment) {
        dismissBookDialog();
    }

    /**
     * The dialog is dismissed before the reader opens, and the book is shown with fromWeb false.
     */
    @Override
    public void bookDialogFragmentReadButtonTapped(BookDialogFragment bookDialogFragment) {
        dismissBookDialog();
        showBook(bookDialogFragment.getBook(), false);
    }

    /**
     * Online, it refreshes readability and opens the reader if allowed, otherwise it records the
     * book and shows the expired dialog. If the refresh fails, it opens anyway when the stored
     * user is logged in and readable. Offline, it uses the stored state and the one-argument
     * overload, which passes fromWeb as false.
     */
    public void showBook(final Book book, final boolean fromWeb) {
        if (Reachability.isReachable(getActivity())) {
            User.getDefaultUser().updateReadability(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                    if (User.getDefaultUser().isReadableWithRespectToExpirationDate()) {
                        showBookReaderWithBook(book, fromWeb);
                    } else {
                        if (getActivity() != null) {
                            mRequestedBookToShowDialog = book;
                            SubscriptionUtil.showSubscriptionExpiredDialogOnActivity(getActivity());
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    if (User.getDefaultUser().isLoggedIn() && User.getDefaultUser().isReadableWithRespectToExpirationDate()) {
                        showBookReaderWithBook(book, fromWeb);
                    }
                }
            }, getActivity());
        }
        else {
            if (User.getDefaultUser().isReadableWithRespectToExpirationDate()) {
                showBookReaderWithBook(book);
            }
            else {
                if (getActivity() != null) {
                    mRequestedBookToShowDialog = book;
                    SubscriptionUtil.showSubscriptionExpiredDialogOnActivity(getActivity());
                }
            }
        }
    }

    public void showBookReaderWithBook(Book book) {
        showBookReaderWithBook(book, false);
    }

    /**
     * Book goes into the intent as an extra, so it must be Serializable or Parcelable for putExtra
     * to accept it. The reader slides in from the bottom while the shelf stays still.
     */
    public void showBookReaderWithBook(Book book, boolean fromWeb) {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), BookReaderActivity.class);
            intent.putExtra("book", book);
            intent.putExtra("fromWeb", fromWeb);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.do_nothing);
        }
    }

    /**
     * Runs on a new thread. Sequence numbers are set from list position and saved one by one;
     * moving C to the front of A,B,C yields C=0, A=1, B=2. Online, the list is uploaded and, on
     * success, becomes mBookOrderings before book cleanup and page storage run. Offline,
     * BookshelfAPI is flagged to upload orderings later.
     */
    public void saveOrderings() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int seq = 0;
                final List<BookOrdering> bookOrderings = new ArrayList<>();
                for (BookOrdering ordering : mBookOrderings) {
                    ordering.setSequenceNumber(seq);
                    ordering.save();
                    ++seq;
                    bookOrderings.add(ordering);
                }

                if (Reachability.isReachable(getActivity())) {
                    BookshelfAPI.updateOrderings(bookOrderings, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            super.onSuccess(statusCode, headers, responseBody);
                            mBookOrderings = new Vector<BookOrdering>(bookOrderings);
                            Book.clean();
                            Book.storeAllPages(new AsyncHttpResponseHandler());
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                        }
                    });
                }
                else {
                    BookshelfAPI.setShouldUploadOrdering(true);
                }

            }
        }).start();

    }

    /**
     * Scroll locking, the sliding-menu request and touch interception are applied on every call.
     * Moving state, zoom and the delete control change only when the value actually toggles.
     */
    public void setEditing(boolean editing) {
        if (editing) {
            mScrollView.setScrollable(false);
            if (getDelegate() != null) {
                getDelegate().bookshelfFragmentRequiresStopSlidingMenu(this, true);
                mScrollView.setScrollable(false);
            }
            // Stops ancestor views from intercepting the touch stream, so a drag is not taken over
            // as a scroll.
            mInnerScrollLayout.requestDisallowInterceptTouchEvent(true);
        } else {
            mScrollView.setScrollable(true);
            if (getDelegate() != null) {
                getDelegate().bookshelfFragmentRequiresStopSlidingMenu(this, false);
                mScrollView.setScrollable(true);
            }
            mInnerScrollLayout.requestDisallowInterceptTouchEvent(false);
        }

        if (editing != mEditing) {
            mEditing = editing;
            if (editing) {
                if (getCurrentMovingView() != null) {
                    getCurrentMovingView().setMovable(true);
                    getCurrentMovingView().setZooming(true, getActivity());
                    showDeleteControl(true, true);

                }
            } else {
                // Leaving edit mode: outside the delete zone the view returns to its slot; inside
                // it the book is animated away and deactivated.
                mScrollView.setScrollable(true);
                //rotate and implode
                if (!isStackingDeleteView()) {
                    movingDone();
                    showDeleteControl(false,true);
                } else {
                    animateDeleteForBookView((BookView) getCurrentMovingView(), new OnDeleteHandler() {
                        @Override
                        public void onDelete(BookView bookView) {
                            BookOrdering bookOrdering = bookView.getBook().getOrdering();
                            // A book without a linked ordering falls back to the first ordering
                            // stored for its remote ID.
                            if (bookOrdering == null) {
                                bookOrdering = BookOrdering.findFirstByBookID(bookView.getBook().getRemoteID());
                            }
                            // The ordering is deactivated rather than removed, then the remaining
                            // order is renumbered and uploaded.
                            bookOrdering.setActive(false);
                            bookOrdering.save();
                            saveOrderings();
                            mDeleteFromBookshelfFragment.endAnimation();
                            setStackingDeleteView(false);
                            showDeleteControl(false,true);
                            movingDone();
                        }
                    });
                }
            }
        }
    }

    /**
     * The current translation is moved into margins and translation reset to 0, so the
     * view-animation set runs from the same spot. With translation now 0, the translate part goes
     * from y 0 to y 200px. Deletion is signalled when the 500ms scale to zero ends; the rest of
     * the set is then cancelled and the view hidden.
     */
    public void animateDeleteForBookView(final BookView bookView, final OnDeleteHandler onDeleteHandler) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bookView.getLayoutParams());
        layoutParams.setMargins((int) bookView.getTranslationX(), (int) bookView.getTranslationY(), 0, 0);
        bookView.setTranslationX(0);
        bookView.setTranslationY(0);
        bookView.setLayoutParams(layoutParams);

        // Spins around the view centre in 100ms turns, restarting on each repeat.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(100);
        rotate.setRepeatCount(5);
        rotate.setRepeatMode(Animation.RESTART);

        ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 0);
        scale.setDuration(500);

        TranslateAnimation translate = new TranslateAnimation(bookView.getTranslationX(), bookView.getTranslationX(),
                bookView.getTranslationY(), bookView.getTranslationY() + 200);
        translate.setDuration(500);

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(scale);
        set.addAnimation(translate);
        set.addAnimation(rotate);

        bookView.setAnimation(set);
        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bookView.getAnimation().cancel();
                bookView.setVisibility(View.GONE);
                if (onDeleteHandler != null) onDeleteHandler.onDelete(bookView);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        set.start();
        mInnerScrollLayout.invalidate();
    }

    /**
     * Stops zoom and dragging, then animates the view to its initial point over 300ms; after an
     * insertion that point is the new slot. It needs mCurrentMovingView and an attached activity.
     */
    public void movingDone() {
        getCurrentMovingView().setZooming(false, getActivity());
        getCurrentMovingView().setMovable(false);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getCurrentMovingView()
                        .animate()
                        .translationX(getCurrentMovingView().getInitialPoint().x)
                        .translationY(getCurrentMovingView().getInitialPoint().y)
                        .setDuration(300)
                        .start();
            }
        });
    }

    /**
     * Called once the delete animation's scale ends, with the now hidden view.
     */
    public interface OnDeleteHandler {
        void onDelete(BookView bookView);
    }

    public MovableView getCurrentMovingView() {
        return mCurrentMovingView;
    }

    public void setCurrentMovingView(MovableView currentMovingView) {
        mCurrentMovingView = currentMovingView;
    }

    public boolean isStackingDeleteView() {
        return mStackingDeleteView;
    }

    public void setStackingDeleteView(boolean stackingDeleteView) {
        mStackingDeleteView = stackingDeleteView;
    }

    public boolean isEditing() {
        return mEditing;
    }

    public boolean isInsertingView() {
        return mInsertingView;
    }

    public void setInsertingView(boolean insertingView) {
        mInsertingView = insertingView;
    }

    /**
     * Fires on the "pagesSaved" broadcast and refreshes each book view's appearance on the UI
     * thread, skipping the refresh when detached.
     */
    class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for(BookView bookView : mBookViews) {
                            bookView.refreshAppearance(getActivity());
                        }
                        mInnerScrollLayout.invalidate();
                    }
                });
            }
        }
    }

    public void endUpdatingBookViewVisibility() {
        if (mEnsureBookViewVisibilityTimer != null) {
            mEnsureBookViewVisibilityTimer.cancel();
            mEnsureBookViewVisibilityTimer = null;
        }
    }
    /**
     * Replaces any running timer. Starting after 500ms and repeating every 500ms, visible books
     * get full opacity when all files are saved and half opacity otherwise. The task cancels
     * itself once the fragment has no activity.
     */
    public void startUpdatingBookViewVisibility() {
        if (mEnsureBookViewVisibilityTimer != null) mEnsureBookViewVisibilityTimer.cancel();
        mEnsureBookViewVisibilityTimer = new Timer();
        mEnsureBookViewVisibilityTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (BookView bookView : mBookViews) {

                                if (bookView.getVisibility() == View.VISIBLE) {
                                    if (bookView.getBook().allFilesAreSaved()) {
                                        bookView.setAlpha(1.0f);
                                    } else {
                                        bookView.setAlpha(0.5f);
                                    }
                                    bookView.invalidate();
                                }
                            }
                        }
                    });
                } else {
                    cancel();
                }
            }
        }, 500, 500);
    }

    /**
     * Unregisters the receiver registered in onResume so broadcasts stop while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    /**
     * Before onCreateView mProgressBar is null and the call is ignored; the visibility change is
     * posted to the UI thread, so it may be called from network threads.
     */
    public void showProgress() {
        if (mProgressBar != null) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.animate();
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Same guards as showProgress; it is safe to call repeatedly, as the sync paths do.
     */
    public void hideProgress() {
        if (mProgressBar != null) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Replaces any running timer. Every second starting at once, each book view, visible or not,
     * gets full or half opacity by saved state. Unlike the visibility timer it does not stop
     * itself when detached; endInvalidationTimer stops it.
     */
    public void startInvalidationTimer() {
        if (mInvalidationTimer != null) mInvalidationTimer.cancel();
        mInvalidationTimer = new Timer();
        mInvalidationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (BookView bookView : mBookViews) {
                                if (bookView.getBook().allFilesAreSaved()) {
                                    bookView.setAlpha(1.0f);
                                }
                                else {
                                    bookView.setAlpha(0.5f);
                                }
                                bookView.invalidate();
                            }
                            mInnerScrollLayout.invalidate();
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    /**
     * Cancels and forgets the timer, so a later start creates a fresh one.
     */
    public void endInvalidationTimer() {
        if (mInvalidationTimer != null) {
            mInvalidationTimer.cancel();
            mInvalidationTimer = null;
        }
    }
}
