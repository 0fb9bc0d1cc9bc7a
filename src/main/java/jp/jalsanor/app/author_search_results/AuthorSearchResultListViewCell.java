/*
 * Shows up to three authors side by side in one list row, each as a thumbnail in a clickable
 * holder with the name below it. Construction inflates a tablet or phone layout into the cell.
 * onFinishInflate then binds the holders, images and names into index-aligned arrays and registers
 * a one-time layout listener that sizes the images from the first holder's width. setBookAuthors
 * copies the given authors, loads their thumbnails with Ion and hides unused slots, and a tap on a
 * holder is turned back into its author and passed to the Delegate. The measured sizes are static,
 * so all cells share the value written by the most recent first layout pass.
 */
package jp.jalsanor.app.author_search_results;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.List;
import java.util.Vector;

import javax.annotation.Nullable;

import jp.jalsanor.R;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.not_persistent.BookAuthor;

import roboguice.inject.InjectView;

public class AuthorSearchResultListViewCell extends RelativeLayout
{

    /**
     * Shared by all cells: written by each cell's first layout pass and reused by
     * applyBookAuthors. Both stay 0 until some cell has been laid out, and applyBookAuthors
     * applies whatever value is current at the time.
     */
    protected static int sImageHolderWidth;
    protected static int sImageViewSize;

    protected Delegate mDelegate;

    @InjectView(R.id.imageHolderLayout1)
    protected RelativeLayout mImageHolderLayout1;
    @InjectView(R.id.imageHolderLayout2)
    protected RelativeLayout mImageHolderLayout2;
    @Nullable
    @InjectView(R.id.imageHolderLayout3)
    protected RelativeLayout mImageHolderLayout3;

    /**
     * Index-aligned with mImageViews and mTextViews, so slot i shows author i. Slot 2 is null when
     * the inflated layout has no third holder, which is why the loops below check for null.
     */
    protected RelativeLayout[] mImageHolderLayouts = new RelativeLayout[3];

    @InjectView(R.id.imageView1)
    protected ImageView mImageView1;
    @InjectView(R.id.imageView2)
    protected ImageView mImageView2;
    @Nullable
    @InjectView(R.id.imageView3)
    protected ImageView mImageView3;

    protected ImageView[] mImageViews = new ImageView[3];

    @InjectView(R.id.textView1)
    protected TextView mTextView1;
    @InjectView(R.id.textView2)
    protected TextView mTextView2;
    @Nullable
    @InjectView(R.id.textView3)
    protected TextView mTextView3;

    protected TextView[] mTextViews = new TextView[3];

    @Inject
    protected Vector<BookAuthor> mBookAuthors = new Vector<>();

    public AuthorSearchResultListViewCell(Context context) {
        super(context);
        if (TabletDetector.isTablet(context)) {
            inflate (context, R.layout.cell_author_search_results_tablet, this);
        } else {
            inflate (context, R.layout.cell_author_search_results, this);
        }
        init(null, 0);

        // Inflating into this cell does not make the framework call this view's own
        // onFinishInflate, so this code-only constructor calls it directly to bind the views and
        // listeners.
        onFinishInflate();
    }

    /**
     * Used by the layout inflater, which calls onFinishInflate after this constructor returns, so
     * the views are bound at that point.
     */
    public AuthorSearchResultListViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TabletDetector.isTablet(context)) {
            inflate (context, R.layout.cell_author_search_results_tablet, this);
        } else {
            inflate (context, R.layout.cell_author_search_results, this);
        }
        init(attrs, 0);
    }

    public AuthorSearchResultListViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (TabletDetector.isTablet(context)) {
            inflate (context, R.layout.cell_author_search_results_tablet, this);
        } else {
            inflate (context, R.layout.cell_author_search_results, this);
        }
        init(attrs, defStyle);
    }

    /**
     * Obtains the styled attributes for this view and recycles them right away; no attribute is
     * read.
     */
    private void init(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.AuthorSearchResultListViewCell, defStyle, 0);

        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Each line fills the field and its array slot in one step. On a layout without a third
        // holder, image or text, the lookup gives null.
        mImageHolderLayouts[0] = mImageHolderLayout1 = (RelativeLayout)findViewById(R.id.imageHolderLayout1);
        mImageHolderLayouts[1] = mImageHolderLayout2 = (RelativeLayout)findViewById(R.id.imageHolderLayout2);
        mImageHolderLayouts[2] = mImageHolderLayout3 = (RelativeLayout)findViewById(R.id.imageHolderLayout3);

        mImageViews[0] = mImageView1 = (ImageView)findViewById(R.id.imageView1);
        mImageViews[1] = mImageView2 = (ImageView)findViewById(R.id.imageView2);
        mImageViews[2] = mImageView3 = (ImageView)findViewById(R.id.imageView3);

        mTextViews[0] = mTextView1 = (TextView)findViewById(R.id.textView1);
        mTextViews[1] = mTextView2 = (TextView)findViewById(R.id.textView2);
        mTextViews[2] = mTextView3 = (TextView)findViewById(R.id.textView3);

        // Sizing must wait until the first holder has a width, so it runs in the first global
        // layout pass. The listener then unregisters, so it runs once per cell.
        ViewTreeObserver viewTreeObserver = mImageHolderLayout1.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                sImageHolderWidth = mImageHolderLayout1.getWidth();
                mImageHolderLayout1.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // The image height is the holder width minus dipToPixels(20.0F). For example, a
                // 300 px holder with that call returning 40 gives 260 px images.
                sImageViewSize = sImageHolderWidth - ApplicationSingleton.getInstance().dipToPixels(20.0F);

                RelativeLayout.LayoutParams imageViewLayoutParams = (RelativeLayout.LayoutParams)mImageView1.getLayoutParams();
                imageViewLayoutParams.height = sImageViewSize;
                mImageView1.setLayoutParams(imageViewLayoutParams);

                imageViewLayoutParams = (RelativeLayout.LayoutParams)mImageView2.getLayoutParams();
                imageViewLayoutParams.height = sImageViewSize;
                mImageView2.setLayoutParams(imageViewLayoutParams);

                if (mImageView3 != null) {
                    imageViewLayoutParams = (RelativeLayout.LayoutParams)mImageView3.getLayoutParams();
                    imageViewLayoutParams.height = sImageViewSize;
                    mImageView3.setLayoutParams(imageViewLayoutParams);
                }
                invalidate();
            }
        });

        // One listener serves every holder, and onClickAuthorItem tells them apart by view id.
        View.OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAuthorItem(v);
            }
        };

        for (RelativeLayout imageHolderLayout : mImageHolderLayouts) {
            if (imageHolderLayout != null) {
                imageHolderLayout.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * Copies the elements into the cell's own vector, so later changes to the caller's list (such
     * as the adapter's subList view) do not reach the cell. With an empty list, every present
     * holder becomes invisible.
     */
    public void setBookAuthors(List<BookAuthor> bookAuthors) {
        mBookAuthors.clear();
        mBookAuthors.addAll(bookAuthors);
        applyBookAuthors();
    }

    protected void applyBookAuthors() {
        // Each index below the author count needs a non-null holder, image and text, so the list
        // may hold no more authors than the layout has slots. The fragment's adapter passes at
        // most two.
        for (int i = 0; i < mBookAuthors.size(); i++) {
            mImageHolderLayouts[i].setVisibility(View.VISIBLE);
            // Ion loads the thumbnail into slot i's image. The callback redraws that image once
            // the load finishes and does nothing when no ImageView comes back.
            Ion.with(mImageViews[i]).load(mBookAuthors.get(i).getThumbnailImageURL()).setCallback(new FutureCallback<ImageView>() {
                @Override
                public void onCompleted(Exception e, ImageView result) {
                    if (result != null) {
                        result.postInvalidate();
                    }
                }
            });
            mTextViews[i].setText(mBookAuthors.get(i).getName());
        }
        // Unused slots become INVISIBLE rather than GONE, so they keep their space. For example,
        // with one author, slot 0 shows and slots 1 and 2, where present, are hidden.
        for (int i = mBookAuthors.size(); i < mImageHolderLayouts.length; i++) {
            if (mImageHolderLayouts[i] != null) {
                mImageHolderLayouts[i].setVisibility(View.INVISIBLE);
            }
        }
        // Reapplies the shared image height, so a recycled or newly filled cell matches the size
        // measured by the latest first layout pass.
        RelativeLayout.LayoutParams imageViewLayoutParams = (RelativeLayout.LayoutParams)mImageView1.getLayoutParams();
        imageViewLayoutParams.height = sImageViewSize;
        mImageView1.setLayoutParams(imageViewLayoutParams);

        imageViewLayoutParams = (RelativeLayout.LayoutParams)mImageView2.getLayoutParams();
        imageViewLayoutParams.height = sImageViewSize;
        mImageView2.setLayoutParams(imageViewLayoutParams);

        if (mImageView3 != null) {
            imageViewLayoutParams = (RelativeLayout.LayoutParams)mImageView3.getLayoutParams();
            imageViewLayoutParams.height = sImageViewSize;
            mImageView3.setLayoutParams(imageViewLayoutParams);
        }

        invalidate();
    }

    /**
     * Maps the tapped holder's id to author index 0, 1 or 2 and hands that author to the delegate.
     * With no delegate set, the tap does nothing.
     */
    public void onClickAuthorItem(View sender) {
        if (sender.getId() == R.id.imageHolderLayout1) {
            if (getDelegate() != null) {
                getDelegate().onSelectAuthorSearchResultListViewCellAuthorSelected(mBookAuthors.get(0));
            }
        } else if (sender.getId() == R.id.imageHolderLayout2) {
            if (getDelegate() != null) {
                getDelegate().onSelectAuthorSearchResultListViewCellAuthorSelected(mBookAuthors.get(1));
            }
        } else if (sender.getId() == R.id.imageHolderLayout3) {
            if (getDelegate() != null) {
                getDelegate().onSelectAuthorSearchResultListViewCellAuthorSelected(mBookAuthors.get(2));
            }
        }
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Receives the author whose holder was tapped; the results fragment implements it and opens
     * that author's detail screen.
     */
    public interface Delegate {
        public void onSelectAuthorSearchResultListViewCellAuthorSelected(BookAuthor bookAuthor);
    }

}
