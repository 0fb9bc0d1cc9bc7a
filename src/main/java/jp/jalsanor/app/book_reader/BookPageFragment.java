/*
 * Displays one page of a book in a zoomable image view, with a frame animation shown until the
 * page bitmap is available. loadPageImage reads the page bitmap on a worker thread and hands it to
 * the UI thread; while the page is not stored yet, the view is missing or the bitmap is gone, a
 * 200 ms timer keeps calling loadPageImage again. Once a page is shown, a second timer redraws the
 * image view every 300 ms, and onStop cancels both timers. Taps and zoom changes are reported to a
 * Delegate.
 */
package jp.jalsanor.app.book_reader;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalsanor.R;
import jp.jalsanor.model.Book;
import jp.jalsanor.view.CustomImageViewTouch;

public class BookPageFragment extends Fragment
{
    protected CustomImageViewTouch mImageView;
    protected ImageView mAnimationImageView;
    protected RelativeLayout mBaseLayout;
    protected Book mBook;
    protected Delegate mDelegate;
    /**
     * Index of the page this fragment shows; the loader thread and the timers read it.
     */
    protected int mPage;
    protected Timer mLoadPageTimer;
    protected Timer mInvalidationTimer;
    protected boolean mLoadingImage;
    /**
     * True once a bitmap is on screen; onCreateView and dismissPageImage reset it so that the next
     * load fetches the page again.
     */
    protected boolean mImageLoaded;
    /**
     * Passed along with each page bitmap to the zoom view; the same instance is reused for every
     * load.
     */
    protected Matrix mImageMatrix = new Matrix();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mBaseLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_book_page, container, false);
        mImageLoaded = false;

        mImageView = (CustomImageViewTouch)mBaseLayout.findViewById(R.id.zoomImageView);

        mImageView.setSingleTapListener(
            new ImageViewTouch.OnImageViewTouchSingleTapListener()
            {
                @Override
                public void onSingleTapConfirmed()
                {
                    onBackgroundClick();
                }
            }
        );

        mAnimationImageView = (ImageView)mBaseLayout.findViewById(R.id.animationImageView);

        // The drawable set on this view in the layout must be an AnimationDrawable, or the cast
        // fails. It keeps running until the view is hidden when the page appears.
        final AnimationDrawable animationDrawable = (AnimationDrawable)mAnimationImageView.getDrawable();
        animationDrawable.start();

        mBaseLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackgroundClick();
            }
        });

        // Reports zoomed as true whenever the scale after the gesture differs from the minimum
        // scale: 2.0 against a minimum of 1.0 gives true, and 1.0 against 1.0 gives false.
        mImageView.setOnZoomListener(new CustomImageViewTouch.OnZoomListener()
        {
            @Override
            public void onZoom(float scaleWhenUp, float minimumScale)
            {
                if (BookPageFragment.this.getDelegate() != null)
                {
                    BookPageFragment.this.getDelegate().bookPageFragmentImageZoomed(
                        BookPageFragment.this, scaleWhenUp != minimumScale
                    );
                }
            }
        });

        return mBaseLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (mBook != null) {
            loadPageImage();
        }
    }

    public Book getBook()
    {
        return mBook;
    }

    /**
     * Starts a load at once. If the view is not created yet, loadPageImage falls back to the
     * polling timer, and onViewCreated also tries again.
     */
    public void setBook(Book book)
    {
        mBook = book;

        if (book != null) {
            loadPageImage();
        }
    }

    public Delegate getDelegate()
    {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    public int getPage()
    {
        return mPage;
    }

    /**
     * Changing the page does not reload, so set it before setBook or before the view is created
     * for the first load to use it.
     */
    public void setPage(int page)
    {
        mPage = page;
    }

    /**
     * Clears the shown bitmap and the loaded flag, so a later loadPageImage fetches the page
     * again.
     */
    public void dismissPageImage()
    {
        if (mImageView != null)
        {
            mImageView.setImageBitmap(null);
        }
        mImageLoaded = false;
    }

    /**
     * Each call either starts one worker thread or (re)starts the polling timer. The timer branch
     * is taken when any precondition fails, including when an image is already loaded.
     */
    public void loadPageImage()
    {
        if (!mImageLoaded && (mImageView != null) && (mBook != null) && mBook.pageIsStoredForPage(mPage))
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The bitmap is fetched off the UI thread. A missing or cleared reference, or
                    // a detached fragment, sends control back to polling.
                    final SoftReference<Bitmap> ref = mBook.getPageImageOfPage(mPage);

                    if ((ref == null || ref.get() == null) || BookPageFragment.this.getActivity() == null) {
                        BookPageFragment.this.startLoadPageTimer();
                    }
                    else
                    {
                        BookPageFragment.this.getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Checked again on the UI thread because the garbage collector can
                                // clear the soft reference between the two threads.
                                if (ref.get() != null)
                                {
                                    Log.i("test", "page image loaded: "+mPage);

                                    Log.i("test", "base width"+mBaseLayout.getWidth());

                                    mImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                                    mImageView.setImageBitmap(ref.get(), mImageMatrix, 2.0f, 2.0f);

                                    // Set here on the UI thread; while true, loadPageImage
                                    // starts no more loads.
                                    mImageLoaded = true;

                                    mAnimationImageView.setVisibility(View.GONE);

                                    mImageView.invalidate();
                                    mAnimationImageView.invalidate();

                                    // Start invalidation timer
                                    BookPageFragment.this.startInvalidationTimer();

                                    // Polling stops here once a bitmap is actually displayed;
                                    // otherwise it stops only when the timer finds no activity or
                                    // in onStop.
                                    BookPageFragment.this.stopLoadPageTimer();
                                }
                                else {
                                    BookPageFragment.this.startLoadPageTimer();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
        else
        {
            startLoadPageTimer();
        }
    }

    /**
     * Synchronized together with startLoadPageTimer because both are reached from the UI thread,
     * the loader thread and the timer thread.
     */
    public synchronized void stopLoadPageTimer()
    {
        if (mLoadPageTimer != null)
        {
            mLoadPageTimer.cancel();
            mLoadPageTimer = null;
        }
    }

    /**
     * Cancels any running timer first, so only one poller exists. The new timer fires after 200 ms
     * and then every 200 ms, each time posting loadPageImage to the UI thread, or stopping itself
     * once the fragment has no activity.
     */
    public synchronized void startLoadPageTimer()
    {
        if (mLoadPageTimer != null) {
            mLoadPageTimer.cancel();
        }

        mLoadPageTimer = new Timer();
        mLoadPageTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if (BookPageFragment.this.getActivity() != null)
                {
                    BookPageFragment.this.getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loadPageImage();
                        }
                    });
                }
                else {
                    BookPageFragment.this.stopLoadPageTimer();
                }
            }
        }, 200, 200);
    }

    public void onBackgroundClick()
    {
        if (this.getDelegate() != null) {
            this.getDelegate().bookPageFragmentSingleClickDetected(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        this.stopLoadPageTimer();
        this.stopInvalidationTimer();
    }

    /**
     * Created only when absent, so repeated successful loads never stack a second redraw timer. It
     * fires at once and then every 300 ms until stopInvalidationTimer runs.
     */
    protected void startInvalidationTimer()
    {
        if (mInvalidationTimer == null)
        {
            mInvalidationTimer = new Timer();
            mInvalidationTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (BookPageFragment.this.getActivity() != null)
                    {
                        BookPageFragment.this.getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mImageView.invalidate();
                            }
                        });
                    }
                }
            }, 0, 300);
        }
    }

    protected void stopInvalidationTimer()
    {
        if (mInvalidationTimer != null)
        {
            mInvalidationTimer.cancel();
            mInvalidationTimer = null;
        }
    }

    public static interface Delegate
    {
        public void bookPageFragmentSingleClickDetected(BookPageFragment bookPageFragment);
        public void bookPageFragmentDoubleClickDetected(BookPageFragment bookPageFragment);
        public void bookPageFragmentImageZoomed(BookPageFragment bookPageFragment, boolean zoomed);
    }
}
