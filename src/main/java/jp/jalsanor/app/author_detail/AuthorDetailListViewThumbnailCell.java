/*
 * Renders an author thumbnail inside a square holder. Each constructor inflates the tablet or
 * phone layout into the cell. After the holder's first layout, its width is stored in a static
 * field and copied to its height. setImageURL starts an Ion image load into the image view and
 * reapplies the stored size, so cells built after the first measurement start square without
 * waiting for their own layout.
 */
package jp.jalsanor.app.author_detail;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import jp.jalsanor.R;
import jp.jalsanor.misc.TabletDetector;

import roboguice.inject.InjectView;

public class AuthorDetailListViewThumbnailCell extends RelativeLayout {
    /**
     * Shared by every cell; it is 0 until some holder has been measured, and the most recent
     * measurement applies to all cells.
     */
    protected static int sImageHolderLayoutSize;

    @InjectView(R.id.imageHolderLayout)
    protected RelativeLayout mImageHolderLayout;

    @InjectView(R.id.imageView)
    protected ImageView mImageView;

    public AuthorDetailListViewThumbnailCell(Context context) {
        super(context);
        if (TabletDetector.isTablet(context)) {
            inflate(context, R.layout.cell_author_detail_thumbnail_tablet, this);
        }
        else {
            inflate(context, R.layout.cell_author_detail_thumbnail, this);
        }
        init(null, 0);
        // Called by hand because the framework calls onFinishInflate only for views inflated from
        // XML; the other two constructors rely on that call.
        onFinishInflate();
    }

    public AuthorDetailListViewThumbnailCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TabletDetector.isTablet(context)) {
            inflate(context, R.layout.cell_author_detail_thumbnail_tablet, this);
        }
        else {
            inflate(context, R.layout.cell_author_detail_thumbnail, this);
        }
        init(attrs, 0);
    }

    public AuthorDetailListViewThumbnailCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (TabletDetector.isTablet(context)) {
            inflate(context, R.layout.cell_author_detail_thumbnail_tablet, this);
        }
        else {
            inflate(context, R.layout.cell_author_detail_thumbnail, this);
        }
        init(attrs, defStyle);
    }

    /// Initialization

    private void init(AttributeSet attrs, int defStyle) {
        //Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AuthorDetailListViewThumbnailCell, defStyle, 0);

        //Recycle
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both lookups must find their views in either layout, or the listener call below throws.
        mImageHolderLayout = (RelativeLayout) findViewById(R.id.imageHolderLayout);
        mImageView = (ImageView) findViewById(R.id.imageView);

        mImageHolderLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                AuthorDetailListViewThumbnailCell.this.mImageHolderLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                sImageHolderLayoutSize = mImageHolderLayout.getWidth();
                // The cast requires the holder's parent in both layouts to be a LinearLayout; a
                // holder 320 pixels wide then gets a height of 320.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mImageHolderLayout.getLayoutParams();
                layoutParams.height = sImageHolderLayoutSize;
                mImageHolderLayout.setLayoutParams(layoutParams);
            }
        });
    }

    /// Getters and setters

    public void setImageURL(String imageURLString) {
        // The load runs asynchronously, and the callback only requests a redraw when the image
        // view is handed back.
        Ion.with(mImageView).load(imageURLString).setCallback(new FutureCallback<ImageView>() {
            @Override public void onCompleted(Exception e, ImageView imageView) {
                if (imageView != null) {
                    imageView.postInvalidate();
                }
            }
        });
        // Applies the shared size right away, so a new or recycled cell is square without waiting
        // for its own layout pass.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mImageHolderLayout.getLayoutParams();
        layoutParams.height = sImageHolderLayoutSize;
        mImageHolderLayout.setLayoutParams(layoutParams);
        invalidate();
    }
}
