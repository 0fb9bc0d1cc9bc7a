/*
 * A draggable tile that shows a book's thumbnail. It is fully opaque only when all the book's
 * audio files are saved, and it downloads the book's info and thumbnail when they are stale or
 * missing. Network replies arrive in async handlers, and every view change is posted to the
 * activity's UI thread. showLoadingView switches between a loading look (background drawable and
 * progress bar) and a transparent look, reloading the Book by remote ID each time. setSize keeps
 * the image view inside a square, with the thumbnail's aspect ratio kept. onFinishInflate must run
 * before any method that touches the image or progress bar, and a PositionProvider must be set
 * before a refresh finishes.
 */
package jp.jalsanor.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.AsyncHttpResponseHandler;

import jp.jalsanor.R;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.DisplayStorage;
import jp.jalsanor.misc.MovableView;
import jp.jalsanor.misc.OnMethodChainProgressHandler;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.Book;

import org.apache.http.Header;

public class BookView extends MovableView {

    /**
     * Supplies the translation point applied after a refreshed thumbnail has been loaded.
     */
    public interface PositionProvider {
        Point getPosition(BookView view);
    }

    /** The book loaded in this view */
    protected Book mBook;

    /** The object that handles positioning of this view */
    protected PositionProvider mPositionProvider;

    /** @see android.view.View#View(android.content.Context) */
    public BookView(Context context) {
        super(context);
    }

    /** @see android.view.View#View(android.content.Context, android.util.AttributeSet) */
    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** @see android.view.View#View(android.content.Context, android.util.AttributeSet, int) */
    public BookView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Init view references from layout.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Init references to layout elements
        mImageView = (ImageView)findViewById(R.id.imageView);
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
    }

    /**
     * See super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public Book getBook() { return mBook; }

    /**
     * Sets the bitmap, then resizes through setSize, which uses the current book's thumbnail size
     * to fit the image view.
     */
    public void setImage(Bitmap image) {
        mImageView.setImageBitmap(image);
        setSize(getRequiredSize());
        invalidate();
    }

    /**
     * Displays thumbnail of a book and decides what to do next according to status of <code>book</code>
     */
    public void setBook(Book book, final Activity activity) {
        mBook = book;

        // Any stored thumbnail is shown at once, before any network refresh starts.
        if (mBook.getThumbnailData() != null) {
            setImage(mBook.getThumbnailImage().get());
        }

        // A book whose audio files are not all saved is drawn at half opacity.
        if (mBook.allAudioFilesAreSaved()) {
            setAlpha(1);
        }
        else {
            setAlpha(0.5f);
        }

        // On refresh, book info is fetched first and the thumbnail only after that succeeds,
        // because the new info may change the thumbnail. Any failure, or no network, switches to
        // the loading look.
        if (mBook.isRefreshNext()) {
            if (Reachability.isReachable(ApplicationSingleton.getInstance().getApplicationContext())) {
                mBook.fetchInfo(new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        super.onSuccess(i, headers, bytes);

                        mBook.fetchThumbnail(new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                super.onSuccess(i, headers, bytes);

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoadingView(false, activity);
                                        setImage(mBook.getThumbnailImage().get());
                                        // Once the new thumbnail is in place, the tile is moved to
                                        // wherever the provider now says it belongs.
                                        setPosition(mPositionProvider.getPosition(BookView.this));
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                super.onFailure(i, headers, bytes, throwable);

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoadingView(true, activity);
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        super.onFailure(i, headers, bytes, throwable);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoadingView(true, activity);
                            }
                        });
                    }
            });
            }
            // If not reachable
            else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingView(true, activity);
                    }
                });
            }
        }
        else if (mBook.getThumbnailData() == null || mBook.isRefreshNext()) {
            // With a known URL, only the thumbnail is fetched. Without one, the info is fetched
            // first to obtain it.
            if (mBook.getThumbnailUrl() != null && (!mBook.isRefreshNext())) {
                if (Reachability.isReachable(ApplicationSingleton.getInstance().getApplicationContext())) {
                    mBook.fetchThumbnail(new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            super.onSuccess(i, headers, bytes);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoadingView(false, activity);

                                    // If the fetch stored no data, the image is loaded straight
                                    // from the URL into the image view instead.
                                    if (mBook.getThumbnailData() != null) {
                                        setImage(mBook.getThumbnailImage().get());
                                    } else if (mBook.getThumbnailUrl() != null) {
                                        Ion.with(mImageView).load(mBook.getThumbnailUrl()).setCallback(new FutureCallback<ImageView>() {
                                            @Override
                                            public void onCompleted(Exception e, ImageView result) {
                                                // Runs whether or not the load failed.
                                                // postInvalidate can be called from any thread.
                                                setSize(getRequiredSize());
                                                postInvalidate();
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            super.onFailure(i, headers, bytes, throwable);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoadingView(true, activity);
                                }
                            });
                        }
                    });
                }
                else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoadingView(true, activity);
                        }
                    });
                }
            }
            else {
                // No thumbnail URL is known yet, so this repeats the info-then-thumbnail sequence
                // of the refresh branch.
                if (Reachability.isReachable(ApplicationSingleton.getInstance().getApplicationContext())) {
                    mBook.fetchInfo(new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            super.onSuccess(i, headers, bytes);

                            mBook.fetchThumbnail(new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                    super.onSuccess(i, headers, bytes);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showLoadingView(false, activity);
                                            setImage(mBook.getThumbnailImage().get());
                                            setPosition(mPositionProvider.getPosition(BookView.this));
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                    super.onFailure(i, headers, bytes, throwable);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showLoadingView(true, activity);
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            super.onFailure(i, headers, bytes, throwable);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoadingView(true, activity);
                                }
                            });
                        }
                    });
                }
                else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoadingView(true, activity);
                        }
                    });
                }
            }
        }
    }

    /**
     * Moves the tile by translation, not through layout parameters, so its layout slot stays the
     * same.
     */
    public void setPosition(Point position) {
        setTranslationX(position.x);
        setTranslationY(position.y);
        invalidate();
    }

    /**
     * Reloads the book from storage by remote ID, because the held instance may be stale, then
     * refreshes its stored-file info before deciding whether a download is needed.
     */
    public void startLoadingPages(final Activity activity) {
        if (mBook != null) {
            mBook = Book.findFirstByRemoteID(mBook.getRemoteID());
        }

        if (mBook != null) {
            mBook.updateFilesStoredInfo();
        }

        // When the book no longer exists or every page is already saved, the image is cleared and
        // no download starts.
        if (mBook == null || mBook.allPagesAreSaved()) {
            mImageView.setImageBitmap(null);
        }
        else {
            // If is reachable for download
            if (Reachability.isReachableForSynchronization(ApplicationSingleton.getInstance().getApplicationContext())) {
                // The loading look is shown before the download starts. On success it is hidden,
                // and on failure nothing resets it, so the loading look stays.
                showLoadingView(true, activity);
                mBook.startLoadingPages(new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        super.onSuccess(i, headers, bytes);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoadingView(false, activity);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        super.onFailure(i, headers, bytes, throwable);
                    }
                }, new OnMethodChainProgressHandler() {
                    @Override
                    public void onProgress(Object o) {
                    }
                }, 0, activity);
            }
        }
    }

    /**
     * Always posts to the UI thread, so it can be called from network callbacks. Each path may
     * replace mBook with a fresh copy from storage, and that copy can be null.
     */
    public void showLoadingView(final boolean toShow, Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toShow) {
                    setBackgroundResource(R.drawable.book_view_background_drawable);
                    mProgressBar.setVisibility(View.VISIBLE);

                    if (mBook != null) {
                        // If the book is missing from storage, mBook becomes null and no image is
                        // set.
                        mBook = Book.findFirstByRemoteID(mBook.getRemoteID());
                        if (mBook != null && mBook.getThumbnailData() != null) {
                            setImage(mBook.getThumbnailImage().get());
                        }
                    }

                    invalidate();
                }
                else {
                    if (mBook != null) {
                        Book book = Book.findFirstByRemoteID(mBook.getRemoteID());
                        if (book != null && book.allFilesAreSaved()) {
                            mImageView.invalidate();
                        }
                        else {
                            mImageView.invalidate();
                        }
                    }
                    else {
                        mImageView.invalidate();
                    }

                    // Hides the progress bar and drops the background, then shows any stored
                    // thumbnail.
                    mProgressBar.setVisibility(View.GONE);
                    setBackgroundResource(android.R.color.transparent);

                    if (mBook != null && mBook.getThumbnailData() != null) {
                        setImage(mBook.getThumbnailImage().get());
                    }

                    invalidate();
                }
            }
        });
    }

    /**
     * Leaves the loading look in place unless the reloaded book has every file saved.
     */
    public void refreshAppearance(Activity activity) {
        if (mBook != null) {
            mBook = Book.findFirstByRemoteID(mBook.getRemoteID());
            if (mBook != null && mBook.allFilesAreSaved()) {
                showLoadingView(false, activity);
            }
        }
    }

    public PositionProvider getPositionProvider() { return mPositionProvider; }

    public void setPositionProvider(PositionProvider positionProvider) { mPositionProvider = positionProvider; }

    /**
     * A square whose side is 18% of the display width on tablets and 25% otherwise. For example, a
     * 1080-pixel-wide phone gives 270x270.
     */
    public static Point getRequiredSize() {
        Point s;
        if (TabletDetector.isTablet(ApplicationSingleton.getInstance().getApplicationContext())) { s = new Point((int)(DisplayStorage.getWidth() * 0.18), (int)(DisplayStorage.getWidth() * 0.18)); }
        else { s = new Point((int)(DisplayStorage.getWidth() * 0.25) , (int)(DisplayStorage.getWidth() * 0.25)); }
        return s;
    }

    public void updateSize() {
        setSize(getRequiredSize());
    }

    /**
     * Needs mBook to be set whenever the image view has a drawable, because the thumbnail size
     * comes from the book.
     */
    @Override
    public void setSize(Point newSize) {
        super.setSize(newSize);

        if (mImageView.getDrawable() != null) {
            Point thumbnailSize = mBook.getThumbnailImageSize();
            if (thumbnailSize != null) {
                // The longer side fills the square and the shorter side is scaled by the ratio.
                // For a 400x300 thumbnail in 270x270, r=0.75, giving 270x202; 300x400 gives
                // 202x270, and a square thumbnail gives 270x270.
                if (thumbnailSize.x > thumbnailSize.y) {
                    float r = (float)thumbnailSize.y / (float)thumbnailSize.x;
                    thumbnailSize.x = newSize.x;
                    thumbnailSize.y = (int)(newSize.y * r);
                }
                else {
                    float r = (float)thumbnailSize.x / (float)thumbnailSize.y;
                    thumbnailSize.y = newSize.y;
                    thumbnailSize.x = (int)(newSize.x * r);
                }

                // Copies the current parameters, then centres the image horizontally at the bottom
                // of the tile.
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(mImageView.getLayoutParams());
                p.addRule(RelativeLayout.CENTER_HORIZONTAL);
                p.width = thumbnailSize.x;
                p.height = thumbnailSize.y;
                p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mImageView.setLayoutParams(p);

                invalidate();
            }
        }
    }
}
