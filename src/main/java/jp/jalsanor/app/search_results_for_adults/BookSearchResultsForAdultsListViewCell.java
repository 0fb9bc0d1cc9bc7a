/*
 * Draws one book row: a thumbnail, an underlined title and a summary, inflated from a tablet or
 * phone layout into this view. Taps on the title and on the image holder are passed to the
 * delegate and ignored while none is set. After its first layout the image holder is made square
 * from its measured width, kept in a static field shared by every row, and that size is applied
 * again whenever a thumbnail finishes loading.
 */
package jp.jalsanor.app.search_results_for_adults;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import jp.jalsanor.R;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.not_persistent.BookDescription;

import roboguice.inject.InjectView;

public class BookSearchResultsForAdultsListViewCell extends RelativeLayout {

    /*-------------------------------------------------+
    | STATIC ATTRIBUTES
    +-------------------------------------------------*/
    static protected int sImageHolderWidth;

    /**
     * Implemented by the host list; both calls pass this row so the handler can read its book
     * description.
     */
    public static interface Delegate {
        public void onSelectBookSearchResultsForAdultsListViewCellBookTitle(BookSearchResultsForAdultsListViewCell cell);
        public void onSelectBookSearchResultsForAdultsListViewCellBookThumbnail(BookSearchResultsForAdultsListViewCell cell);
    }

    /*-------------------------------------------------+
    | ATTRIBUTES
    +-------------------------------------------------*/
    protected BookDescription mBookDescription;
    /**
     * May be null, in which case taps do nothing.
     */
    protected Delegate mDelegate;

    @InjectView(R.id.bookSearchResultsForAdultsCellRootLayout)
    protected RelativeLayout mRootLayout;

    @InjectView(R.id.imageHolderLayout)
    protected RelativeLayout mImageHolderLayout;

    @InjectView(R.id.imageView)
    protected ImageView mImageView;

    @InjectView(R.id.titleLabel)
    protected TextView mTitleLabel;

    @InjectView(R.id.summaryLabel)
    protected TextView mSummaryLabel;

    @InjectView(R.id.innerLinearLayout)
    protected LinearLayout mInnerLinearLayout;

    /*-------------------------------------------------+
     | LIFECYCLE
    +-------------------------------------------------*/
    public BookSearchResultsForAdultsListViewCell(Context context) {
        super(context);

        // Inflate layout
        if (TabletDetector.isTablet(context)) {
            inflate(context, R.layout.cell_book_search_results_for_adults_tablet, this);
        }
        else {
            inflate(context, R.layout.cell_book_search_results_for_adults, this);
        }

        init(null, 0);
        // Built in code rather than from XML, so the inflater never calls onFinishInflate; calling
        // it here finds the child views and sets up the listeners.
        onFinishInflate();
    }

    /**
     * Used when created from XML; the inflater calls onFinishInflate afterwards, which finds the
     * child views.
     */
    public BookSearchResultsForAdultsListViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflate layout
        if (TabletDetector.isTablet(context)) {
            inflate(context, R.layout.cell_book_search_results_for_adults_tablet, this);
        }
        else {
            inflate(context, R.layout.cell_book_search_results_for_adults, this);
        }
        init(attrs, 0);
    }

    public BookSearchResultsForAdultsListViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflate layout
        if (TabletDetector.isTablet(context)) {
            inflate(context, R.layout.cell_book_search_results_for_adults_tablet, this);
        }
        else {
            inflate(context, R.layout.cell_book_search_results_for_adults, this);
        }
        init(attrs, defStyle);
    }

    /**
     * Obtains the styled attributes of this view and recycles them at once without reading any
     * value.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BookSearchResultsForAdultsListViewCell, defStyle, 0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        // The child views found below are needed by the listeners here and by
        // applyBookDescription, so every constructor path must reach this method before a book is
        // bound.
        super.onFinishInflate();

        // Get widgets
        mImageHolderLayout = (RelativeLayout) findViewById(R.id.imageHolderLayout);
        mImageView = (ImageView) findViewById(R.id.imageView);
        mTitleLabel = (TextView) findViewById(R.id.titleLabel);
        mSummaryLabel = (TextView) findViewById(R.id.summaryLabel);
        mInnerLinearLayout = (LinearLayout) findViewById(R.id.innerLinearLayout);

        // Configure title label
        mTitleLabel.setPaintFlags(mTitleLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The underline flag is added to the title's existing paint flags, and a tap on the title
        // notifies the delegate.
        mTitleLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getDelegate() != null) {
                    getDelegate().onSelectBookSearchResultsForAdultsListViewCellBookTitle(BookSearchResultsForAdultsListViewCell.this);
                }
            }
        });

        // Configure image holder layout
        mImageHolderLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getDelegate() != null) {
                    getDelegate().onSelectBookSearchResultsForAdultsListViewCellBookThumbnail(BookSearchResultsForAdultsListViewCell.this);
                }
            }
        });

        // Make the image holder square once its width is known
        ViewTreeObserver viewTreeObserver = mImageHolderLayout.getViewTreeObserver();
        // Runs once per row after its first layout and sets the holder's height equal to its
        // width, e.g. width 240 gives a 240 by 240 holder; the cast to LinearLayout.LayoutParams
        // requires the holder's parent to be a LinearLayout.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Get width
                sImageHolderWidth = mImageHolderLayout.getWidth();

                // Unsubscribe to global layout listener
                mImageHolderLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Set size of image holder view
                mImageHolderLayout.setMinimumHeight(sImageHolderWidth);
                mImageHolderLayout.setMinimumWidth(sImageHolderWidth);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mImageHolderLayout.getLayoutParams();
                params.height = sImageHolderWidth;
                mImageHolderLayout.setLayoutParams(params);
            }

        });
    }

    /*-------------------------------------------------+
     | DATA SOURCE
    +-------------------------------------------------*/
    public BookDescription getBookDescription() {
        return mBookDescription;
    }

    public void setBookDescription(BookDescription bookDescription) {
        // Setting a book re-renders the row immediately, so the value must be non-null.
        mBookDescription = bookDescription;

        applyBookDescription();
    }

    /*-------------------------------------------------+
     | HANDLERS
    +-------------------------------------------------*/
    public void applyBookDescription() {
        // Load image view
        Ion.with(mImageView).load(mBookDescription.getThumbnailURL()).setCallback(new FutureCallback<ImageView>() {

            // Runs whether or not the load failed: the image view is made visible and the holder
            // is squared again with the shared width.
            @Override
            public void onCompleted(Exception e, ImageView imageView) {
                if (imageView != null) {
                    // Invalidate
                    imageView.invalidate();
                }
                mImageView.setVisibility(View.VISIBLE);

                // Set size of image holder view
                mImageHolderLayout.setMinimumHeight(sImageHolderWidth);
                mImageHolderLayout.setMinimumWidth(sImageHolderWidth);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mImageHolderLayout.getLayoutParams();
                params.height = sImageHolderWidth;
                mImageHolderLayout.setLayoutParams(params);
            }

        });

        // Title and summary are set at once, while the thumbnail arrives later through the
        // callback above.
        mTitleLabel.setText(mBookDescription.getName());

        mSummaryLabel.setText(mBookDescription.getSummary());

        // Invalidate
        invalidate();
    }

    /*-------------------------------------------------+
     | ACTIONS
    +-------------------------------------------------*/
    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * The adapter sets this to the fragment right after inflating a new row.
     */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
}
