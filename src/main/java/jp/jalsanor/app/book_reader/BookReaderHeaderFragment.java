/*
 * Header bar of the book reader, with a title label, a close button and a bookshelf add/remove
 * button whose taps are forwarded to a Delegate. The bookshelf button is shown only if, at view
 * creation, the default user is readable with respect to the expiration date. setBookIsInBookshelf
 * switches its label between the add and remove texts.
 */
package jp.jalsanor.app.book_reader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.jalsanor.R;
import jp.jalsanor.model.User;

public class BookReaderHeaderFragment extends Fragment
{
    protected RelativeLayout mBaseLayout;
    protected Button mCloseButton;
    protected Button mAddToOrRemoveFromBookshelfButton;
    protected TextView mTitleLabel;
    protected Delegate mDelegate;

    /**
     * Posts the label change to the UI thread, so it may be called from any thread. It is dropped
     * when the fragment has no activity, and it assumes onCreateView has already bound the button.
     */
    public void setBookIsInBookshelf(final boolean isInBookshelf)
    {
        if (this.getActivity() != null)
        {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (isInBookshelf) {
                        mAddToOrRemoveFromBookshelfButton.setText(getActivity().getString(R.string.remove_from_bookshelf));

                    }
                    else {
                        mAddToOrRemoveFromBookshelfButton.setText(getActivity().getString(R.string.add_to_bookshelf));
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so layout_ attributes on the root are not resolved against
        // any container.
        mBaseLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_book_reader_header, null);
        mTitleLabel = (TextView)mBaseLayout.findViewById(R.id.titleLabel);

        mCloseButton = (Button)mBaseLayout.findViewById(R.id.closeButton);
        mCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getDelegate() != null) {
                    getDelegate().bookReaderHeaderFragmentCloseButtonClicked(BookReaderHeaderFragment.this);
                }
            }
        });

        mAddToOrRemoveFromBookshelfButton = (Button) mBaseLayout.findViewById(R.id.addToBookshelfButton);
        mAddToOrRemoveFromBookshelfButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getDelegate() != null) {
                    getDelegate().bookReaderHeaderFragmentAddToOrRemoveFromBookshelfButtonClicked(BookReaderHeaderFragment.this);
                }
            }
        });

        // Visibility is decided only here, so a later change in the user's status takes effect
        // only when the view is recreated.
        if (!User.getDefaultUser().isReadableWithRespectToExpirationDate()) {
            mAddToOrRemoveFromBookshelfButton.setVisibility(View.GONE);
        }
        else {
            mAddToOrRemoveFromBookshelfButton.setVisibility(View.VISIBLE);
        }

        return mBaseLayout;
    }

    /**
     * Needs the view to exist, since the label is assigned in onCreateView.
     */
    public void setTitle(String title)
    {
        mTitleLabel.setText(title);
    }

    public Delegate getDelegate()
    {
        return mDelegate;
    }

    /**
     * Without a delegate, taps on both buttons are ignored.
     */
    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    public static interface Delegate
    {
        public void bookReaderHeaderFragmentCloseButtonClicked(BookReaderHeaderFragment headerFragment);
        public void bookReaderHeaderFragmentAddToOrRemoveFromBookshelfButtonClicked(BookReaderHeaderFragment headerFragment);
    }
}
