/*
 * Shows a "current/total" page label and a button that turns narration on or off. RoboGuice
 * injects the views after the view is created, so the listener and the first button image are set
 * in onViewCreated. The narration flag lives in Book's static setting, so every instance reads and
 * writes the same value. Toggling updates the button image and tells the Delegate the new state.
 */
package jp.jalsanor.app.book_reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.jalsanor.R;
import jp.jalsanor.model.Book;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class PageNumberFragment extends RoboFragment {

    @InjectView(R.id.pageNumberFragmentBaseLayout)
    protected RelativeLayout mBaseLayout;

    @InjectView(R.id.pageNumberLabel)
    protected TextView mPageNumberLabel;

    @InjectView(R.id.narrationButton)
    protected ImageButton mNarrationButton;

    protected int mCurrentPage;
    protected int mTotalPages;
    protected Delegate mDelegate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_number, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNarrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped first, so the delegate receives the new value.
                setPlayNarration(!isPlayNarration());
                if (getDelegate() != null) {
                    getDelegate().onChangeNarrationSetting(PageNumberFragment.this, isPlayNarration());
                }
            }
        });
        // Makes the image match the shared flag as soon as the view exists.
        updateNarrationButton();
    }

    /**
     * Both setters redraw the label right away, so they must not be called before the injected
     * views exist.
     */
    public void setCurrentPage(int page) {
        mCurrentPage = page;
        updatePage();
    }

    public void setTotalPages(int total) {
        mTotalPages = total;
        updatePage();
    }

    public void updatePage() {
        // A page past the total shows the "end" string; for example, page 11 of 10. Otherwise page
        // 5 of 10 shows "5/10". A total of 0 never shows "end", so page 3 shows "3/0".
        if (mCurrentPage > mTotalPages && mTotalPages != 0) {
            mPageNumberLabel.setText(getActivity().getString(R.string.end));
        } else {
            mPageNumberLabel.setText(String.format("%d/%d", mCurrentPage, mTotalPages));
        }
        mPageNumberLabel.invalidate();
    }

    public void setPlayNarration(boolean flag) {
        Book.setShouldPlayAudio(flag);
        updateNarrationButton();
    }

    public boolean isPlayNarration() {
        return Book.shouldPlayAudio();
    }

    public void updateNarrationButton() {
        if (isPlayNarration()) {
            mNarrationButton.setImageResource(R.drawable.narration_on);
        } else {
            mNarrationButton.setImageResource(R.drawable.narration_off);
        }
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public interface Delegate {
        public void onChangeNarrationSetting(PageNumberFragment fragment, boolean isOn);
    }
}
