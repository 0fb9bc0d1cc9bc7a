/*
 * Shows one page of a tutorial pager, an image and a caption chosen by a page index from 0 to 2.
 * The index can be set before the view exists. onViewCreated applies it again once the views are
 * in place, so the stored value always takes effect. Page 0 puts the total book count into its
 * caption, so setNumberOfTotalBooks has to be called before that page is rendered.
 */
package jp.jalsanor.app.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.jalsanor.R;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class TutorialPageFragment extends RoboFragment {

    /**
     * Page index. It is kept even while the fragment is detached, and onViewCreated reads it to
     * draw the page.
     */
    public int mPageNumber;
    @InjectView(R.id.imageView)
    protected ImageView mImageView;
    @InjectView(R.id.label)
    protected TextView mLabel;
    /**
     * Book count shown on page 0. It stays 0 if setNumberOfTotalBooks is never called.
     */
    protected int mNumberOfTotalBooks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_tutorial_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after super.onViewCreated, so the injected image and label are available when
        // the stored page is applied.
        setPageNumber(mPageNumber);
    }

    public void setImageResource(int res) {
        if (mImageView != null) {
            mImageView.setImageResource(res);
        }
    }

    public void setTextResource(int res) {
        if (mLabel != null) {
            mLabel.setText(res);
        }
    }

    public void setPageNumber(int pageNumber) {
        mPageNumber = pageNumber;
        // Rendering happens only while attached to an activity. An index outside 0 to 2 matches no
        // case and leaves the views unchanged.
        if (getActivity() != null) {
            switch (pageNumber) {
                case 0:
                    setImageResource(R.drawable.appstore_1_phone);
                    // The localized format string gets the current mNumberOfTotalBooks, so a count
                    // set after this call is shown only when the page is set again.
                    mLabel.setText(
                            String.format(
                                    getActivity().getString(R.string.over__books_are_available)
                                    ,
                                    mNumberOfTotalBooks
                            )
                    );
                    break;
                case 1:
                    setImageResource(R.drawable.appstore_2_phone);
                    setTextResource(R.string.high_quality_masterpieces__);
                    break;
                case 2:
                    setImageResource(R.drawable.appstore_3_phone);
                    setTextResource(R.string.our_design_encourages__);
                    break;
            }

        }
    }

    public int getNumberOfTotalBooks() {
        return mNumberOfTotalBooks;
    }

    public void setNumberOfTotalBooks(int mNumberOfTotalBooks) {
        this.mNumberOfTotalBooks = mNumberOfTotalBooks;
    }
}
