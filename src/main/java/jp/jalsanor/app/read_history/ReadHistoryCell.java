/*
 * Renders one read-history row: a book's thumbnail, an underlined title, its read count and its
 * last-read date. Each constructor inflates a tablet or phone layout into the view itself.
 * onFinishInflate resolves child views by id when injection has not filled them, then wires
 * thumbnail and title taps to the Delegate. setBookDescription binds a book to the views and
 * starts an asynchronous thumbnail load. updateSizeWithDisplayWidth scales the image and info
 * areas from the screen width.
 */
package jp.jalsanor.app.read_history;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import jp.jalsanor.R;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.not_persistent.BookDescription;

import roboguice.inject.InjectView;

public class ReadHistoryCell extends RelativeLayout {

    /**
     * Bound by id to readHistoryPaginatorCellRootLayout, and looked up by the same id in
     * onFinishInflate.
     */
    @InjectView(R.id.readHistoryPaginatorCellRootLayout)
    protected RelativeLayout mRootLayout;
    @InjectView(R.id.imageHolderLayout)
    protected RelativeLayout mImageHolderLayout;
    @InjectView(R.id.imageView)
    protected ImageView mImageView;
    @InjectView(R.id.infoLayout)
    protected RelativeLayout mInfoLayout;
    @InjectView(R.id.titleLabel)
    protected TextView mTitleLabel;
    @InjectView(R.id.readCountLabel)
    protected TextView mReadCountLabel;
    @InjectView(R.id.lastReadLabel)
    protected TextView mLastReadLabel;


    protected BookDescription mBookDescription;
    protected Delegate mDelegate;

    /**
     * Android calls onFinishInflate only for views inflated from XML. This code-only constructor
     * therefore calls it itself so the child fields and click listeners get set up.
     */
    public ReadHistoryCell(Context context) {
        super(context);
        // The layout is chosen per device class, and its children are added directly to this view.
        if (TabletDetector.isTablet(getContext())) {
            inflate(context, R.layout.cell_read_history_tablet, this);
        } else {
            inflate(context, R.layout.cell_read_history, this);
        }
        init(null, 0);
        onFinishInflate();
    }

    public ReadHistoryCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TabletDetector.isTablet(getContext())) {
            inflate(context, R.layout.cell_read_history_tablet, this);
        } else {
            inflate(context, R.layout.cell_read_history, this);
        }
        init(attrs, 0);
    }

    public ReadHistoryCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (TabletDetector.isTablet(getContext())) {
            inflate(context, R.layout.cell_read_history_tablet, this);
        } else {
            inflate(context, R.layout.cell_read_history, this);
        }
        init(attrs, defStyle);
    }

    /**
     * Obtains the ReadHistoryCell styled attributes and recycles the TypedArray at once, reading
     * no values from it.
     */
    private void init(AttributeSet attrs, int defStyle) {
        TypedArray attributes = getContext().obtainStyledAttributes(
                attrs, R.styleable.ReadHistoryCell, defStyle, 0
        );

        attributes.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Each field is looked up only when still null, so values already set by injection are
        // kept.
        if (mRootLayout == null)
            mRootLayout = (RelativeLayout) findViewById(R.id.readHistoryPaginatorCellRootLayout);
        if (mImageHolderLayout == null)
            mImageHolderLayout = (RelativeLayout) findViewById(R.id.imageHolderLayout);
        if (mImageView == null)
            mImageView = (ImageView) findViewById(R.id.imageView);
        if (mInfoLayout == null)
            mInfoLayout = (RelativeLayout) findViewById(R.id.infoLayout);
        if (mTitleLabel == null)
            mTitleLabel = (TextView) findViewById(R.id.titleLabel);
        if (mReadCountLabel == null)
            mReadCountLabel = (TextView) findViewById(R.id.readCountLabel);
        if (mLastReadLabel == null)
            mLastReadLabel = (TextView) findViewById(R.id.lastReadLabel);

        // Taps on the thumbnail and on the title go to separate delegate methods. With no delegate
        // set, taps do nothing.
        mImageHolderLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ReadHistoryCell.this.getDelegate() != null)
                    ReadHistoryCell.this.getDelegate().onSelectReadHistoryCellBookThumbnail(ReadHistoryCell.this);
            }
        });

        mTitleLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ReadHistoryCell.this.getDelegate() != null)
                    ReadHistoryCell.this.getDelegate().onSelectReadHistoryCellBookTitle(ReadHistoryCell.this);
            }
        });

        // Adds the underline flag to the title's existing paint flags, leaving any other flags in
        // place.
        mTitleLabel.setPaintFlags(mTitleLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    }

    public BookDescription getBookDescription() {
        return mBookDescription;
    }

    /**
     * The description must not be null, since its fields are read immediately. Recycled rows call
     * this again, replacing the book and starting a new image load.
     */
    public void setBookDescription(BookDescription bookDescription) {
        mBookDescription = bookDescription;
        // Ion loads the thumbnail asynchronously into mImageView. On completion the image view is
        // invalidated from any thread via postInvalidate.
        Ion.with(mImageView).load(bookDescription.getThumbnailURL()).setCallback(new FutureCallback<ImageView>() {
            @Override
            public void onCompleted(Exception e, ImageView imageView) {
                if (imageView != null) {
                    imageView.postInvalidate();
                }
            }
        });
        mTitleLabel.setText(bookDescription.getName());
        // The format strings come from the application context, so the text does not depend on the
        // cell's own context.
        mReadCountLabel.setText(String.format(
                ApplicationSingleton.getInstance().getApplicationContext().getResources().getString(R.string.read_count_format),
                bookDescription.getReadCount()
        ));
        mLastReadLabel.setText(String.format(
                ApplicationSingleton.getInstance().getApplicationContext().getResources().getString(R.string.last_read_format),
                bookDescription.getLastReadDate()
        ));
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Tablets use fifths and thirds of the width, phones use thirds and halves. For example, 1080
     * px on a phone gives a 360×360 image and a 540-wide info area, while 1600 px on a tablet
     * gives 320×320 and 533.
     */
    public void updateSizeWithDisplayWidth(int width) {
        if (TabletDetector.isTablet(getContext())) {
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) mImageHolderLayout.getLayoutParams();
            layoutParams.width = width / 5;
            layoutParams.height = width / 5;
            mImageHolderLayout.setLayoutParams(layoutParams);
            layoutParams = (LayoutParams) mInfoLayout.getLayoutParams();
            layoutParams.width = width / 3;
            mInfoLayout.setLayoutParams(layoutParams);
            postInvalidate();
        } else {
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) mImageHolderLayout.getLayoutParams();
            layoutParams.width = width / 3;
            layoutParams.height = width / 3;
            mImageHolderLayout.setLayoutParams(layoutParams);
            layoutParams = (LayoutParams) mInfoLayout.getLayoutParams();
            layoutParams.width = width / 2;
            mInfoLayout.setLayoutParams(layoutParams);
            postInvalidate();
        }
    }

    /**
     * Receives the row's taps along with the cell itself, so the handler can read the cell's
     * BookDescription.
     */
    public interface Delegate {

        public void onSelectReadHistoryCellBookTitle(ReadHistoryCell readHistoryCell);

        public void onSelectReadHistoryCellBookThumbnail(ReadHistoryCell readHistoryCell);

    }
}
