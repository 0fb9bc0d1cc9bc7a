/*
 * Shows one book as a panel with a thumbnail and close, info and read buttons, and passes their
 * taps to a Delegate. The book can be supplied before or after the view exists, since updateViews
 * runs from onViewCreated and also from setBook once the root layout is set. A cached thumbnail
 * bitmap is shown directly, with the view resized to the bitmap's aspect ratio; otherwise the
 * image is fetched from the book's URL with Ion. The info button is shown only when the network is
 * reported reachable.
 */
package jp.jalsanor.app.book_dialog;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import jp.jalsanor.R;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.model.Book;

public class BookDialogFragment extends Fragment
{
    /**
     * Root view, non-null only after onCreateView; setBook uses it to decide whether the views can
     * be updated yet.
     */
    protected RelativeLayout mBaseLayout;
    protected Book mBook;
    /**
     * Receives button taps; while it is null, taps are ignored.
     */
    protected Delegate mDelegate;
    protected ImageButton mCloseButton;
    protected ImageView mBookThumbnailImageView;
    protected RelativeLayout mBookThumbnailParentLayout;
    protected Button mShowBookInfoButton;
    protected Button mReadBookButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mBaseLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_book_dialog, container, false);

        mCloseButton = (ImageButton)mBaseLayout.findViewById(R.id.closeButton);
        mShowBookInfoButton = (Button)mBaseLayout.findViewById(R.id.showBookInfoButton);
        mReadBookButton = (Button)mBaseLayout.findViewById(R.id.readButton);
        mBookThumbnailImageView = (ImageView)mBaseLayout.findViewById(R.id.bookThumbnailImageView);
        mBookThumbnailParentLayout = (RelativeLayout)mBaseLayout.findViewById(R.id.bookThumbnailParentLayout);

        // One listener serves all three buttons, and onButtonClick routes each tap by view id.
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onButtonClick(v);
            }
        };

        mCloseButton.setOnClickListener(onClickListener);
        mShowBookInfoButton.setOnClickListener(onClickListener);
        mReadBookButton.setOnClickListener(onClickListener);

        return mBaseLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        updateViews();
    }

    /**
     * Maps the tapped view id to the matching delegate callback; any other id does nothing.
     */
    public void onButtonClick(View v)
    {
        if (v.getId() == R.id.closeButton)
        {
            if (this.getDelegate() != null) {
                this.getDelegate().bookDialogFragmentCloseButtonTapped(this);
            }
        }
        else if (v.getId() == R.id.showBookInfoButton)
        {
            if (this.getDelegate() != null) {
                this.getDelegate().bookDialogFragmentBookButtonTapped(this);
            }
        }
        else if (v.getId() == R.id.readButton)
        {
            if (this.getDelegate() != null) {
                this.getDelegate().bookDialogFragmentReadButtonTapped(this);
            }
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

    public Book getBook()
    {
        return mBook;
    }

    /**
     * Does nothing until a book is set. Must run on the UI thread after onCreateView, since it
     * touches the views and reads the root layout's tag.
     */
    public void updateViews()
    {
        if (mBook != null)
        {
            // The cached path is taken only when the soft reference exists and its bitmap has not
            // been cleared; otherwise the image falls back to the URL.
            if (mBook.getThumbnailImage() != null && mBook.getThumbnailImage().get() != null)
            {
                mBookThumbnailImageView.setImageBitmap(mBook.getThumbnailImage().get());
                mBookThumbnailImageView.setVisibility(View.VISIBLE);

                Point size = mBook.getThumbnailImageSize();
                // The root layout's tag picks the box side: "normal" gives 110 dip and any other
                // tag gives 240 dip. The layout must set a tag, since equals is called on it.
                int maxSideLength = (mBaseLayout.getTag().equals("normal")) ? ApplicationSingleton.getInstance().dipToPixels(110) : ApplicationSingleton.getInstance().dipToPixels(240);

                // Landscape image: the width takes the full side and the height shrinks by the
                // aspect ratio. For a 300x200 bitmap and a side of 220 px the ratio is 0.666…, so
                // height = (int)(220 × 0.666…) = 146.
                if (size.x > size.y)
                {
                    float ratio = ((float)size.y) / ((float)size.x);

                    // Params built from ViewGroup.LayoutParams copy only width and height, so
                    // centering in the parent has to be added again.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mBookThumbnailImageView.getLayoutParams());
                    layoutParams.width = maxSideLength;
                    layoutParams.height = (int)((float)maxSideLength * ratio);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    mBookThumbnailImageView.setLayoutParams(layoutParams);
                    mBaseLayout.invalidate();
                }
                else
                {
                    // Portrait or square image: the height takes the full side. For a 200x300
                    // bitmap and a side of 220 px, width = (int)(220 × 0.666…) = 146, and a square
                    // bitmap gives 220 by 220.
                    float ratio = ((float)size.x) / ((float)size.y);

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mBookThumbnailImageView.getLayoutParams());
                    layoutParams.height = maxSideLength;
                    layoutParams.width = (int)((float)maxSideLength * ratio);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    mBookThumbnailImageView.setLayoutParams(layoutParams);
                    mBaseLayout.invalidate();
                }
            }
            else
            {
                mBookThumbnailImageView.setVisibility(View.VISIBLE);

                // Update thumbnail image
                Ion.with(mBookThumbnailImageView)
                        .load(mBook.getThumbnailUrl())
                        .setCallback(new FutureCallback<ImageView>()
                        {
                            @Override
                            public void onCompleted(Exception e, ImageView result)
                            {
                                if (result != null) {
                                    result.postInvalidate();
                                }
                            }
                        });
            }

            // Skipped while detached, because the reachability check is given the activity.
            if (getActivity() != null)
            {
                if (Reachability.isReachable(getActivity())) {
                    mShowBookInfoButton.setVisibility(View.VISIBLE);
                }
                else {
                    mShowBookInfoButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Stores the book and refreshes at once if the view already exists; otherwise onViewCreated
     * applies it later.
     */
    public void setBook(Book book)
    {
        mBook = book;

        if (mBaseLayout != null) {
            updateViews();
        }
    }

    /**
     * Reapplies the cached bitmap when the fragment resumes, without resizing the view or falling
     * back to the URL.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (mBook != null && (mBook.getThumbnailImage() != null) && mBookThumbnailImageView != null)
        {
            mBookThumbnailImageView.setImageBitmap(mBook.getThumbnailImage().get());
        }
    }

    public static interface Delegate
    {
        public void bookDialogFragmentCloseButtonTapped(BookDialogFragment bookDialogFragment);
        public void bookDialogFragmentBookButtonTapped(BookDialogFragment bookDialogFragment);
        public void bookDialogFragmentReadButtonTapped(BookDialogFragment bookDialogFragment);
    }
}
