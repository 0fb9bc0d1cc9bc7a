/*
 * Footer cell for a paged list of search results, with a previous button, a next button and a
 * change-criteria button. Each button forwards its tap to the Delegate, passing the cell itself.
 * The owner sets the page state with setCurrentPage and setLastPage, and updatePage restyles both
 * arrow buttons from that state and turns their clickability on or off. The child views must be
 * resolved in onFinishInflate before updatePage or setHeight runs, because both use those views
 * without null checks.
 */
package jp.jalsanor.app.search_results_for_adults;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.jalsanor.R;
import jp.jalsanor.misc.ApplicationSingleton;

import roboguice.inject.InjectView;

/**
 * The views can come from RoboGuice injection, but onFinishInflate also looks each one up
 * directly, so the cell works even when injection has not run.
 */
public class BookSearchResultsForAdultsPaginatorCell extends RelativeLayout {
    @InjectView(R.id.previousButtonLayout)
    protected RelativeLayout mPreviousButtonLayout;
    @InjectView(R.id.previousIconImageView)
    protected ImageView mPreviousIconImageView;
    @InjectView(R.id.previousLabel)
    protected TextView mPreviousLabel;
    @InjectView(R.id.nextButtonLayout)
    protected RelativeLayout mNextButtonLayout;
    @InjectView(R.id.nextIconImageView)
    protected ImageView mNextIconImageView;
    @InjectView(R.id.nextLabel)
    protected TextView mNextLabel;
    @InjectView(R.id.innerLinearLayout1)
    protected LinearLayout mInnerLinearLayout1;
    @InjectView(R.id.innerLinearLayout2)
    protected LinearLayout mInnerLinearLayout2;
    @InjectView(R.id.changeCriteriaButton)
    protected RelativeLayout mChangeCriteriaButton;

    /**
     * Values of 1 or less count as the first page, so the default 0 also disables the previous
     * button.
     */
    protected int mCurrentPage;
    protected boolean mLastPage;
    protected Delegate mDelegate;

    /**
     * A view built in code is not inflated from XML, so the framework never calls onFinishInflate
     * for it; calling it here is what resolves the child views and attaches the click listeners.
     */
    public BookSearchResultsForAdultsPaginatorCell(Context context) {
        super(context);
        inflate(context, R.layout.cell_book_search_results_for_adults_paginator, this);
        init(null, 0);
        onFinishInflate();
    }

    /**
     * The XML constructors leave the onFinishInflate call to the framework, which makes it after
     * this view's own XML has been inflated.
     */
    public BookSearchResultsForAdultsPaginatorCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.cell_book_search_results_for_adults_paginator, this);
        init(attrs, 0);
    }

    public BookSearchResultsForAdultsPaginatorCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.cell_book_search_results_for_adults_paginator, this);
        init(attrs, defStyle);
    }

    /**
     * The TypedArray is recycled straight away because it is a pooled object that must be given
     * back to the system.
     */
    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.ReadHistoryPaginatorCell, defStyle, 0);

        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Injected fields are kept when present; only empty ones are filled from the inflated
        // layout.
        if (mPreviousButtonLayout == null) {
            mPreviousButtonLayout = (RelativeLayout) this.findViewById(R.id.previousButtonLayout);
        }
        if (mPreviousIconImageView == null) {
            mPreviousIconImageView = (ImageView) this.findViewById(R.id.previousIconImageView);
        }
        if (mPreviousLabel == null) {
            mPreviousLabel = (TextView) this.findViewById(R.id.previousLabel);
        }

        if (mNextButtonLayout == null) {
            mNextButtonLayout = (RelativeLayout) this.findViewById(R.id.nextButtonLayout);
        }
        if (mNextIconImageView == null) {
            mNextIconImageView = (ImageView) this.findViewById(R.id.nextIconImageView);
        }
        if (mNextLabel == null) {
            mNextLabel = (TextView) this.findViewById(R.id.nextLabel);
        }

        if (mInnerLinearLayout1 == null) {
            mInnerLinearLayout1 = (LinearLayout) this.findViewById(R.id.innerLinearLayout1);
        }

        mInnerLinearLayout2 = (LinearLayout) this.findViewById(R.id.innerLinearLayout2);
        mChangeCriteriaButton = (RelativeLayout) this.findViewById(R.id.changeCriteriaButton);

        // The delegate is read at tap time, so a delegate set after inflation still receives the
        // taps, and a null delegate ignores them.
        mPreviousButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BookSearchResultsForAdultsPaginatorCell.this.getDelegate() != null) {
                    BookSearchResultsForAdultsPaginatorCell.this.getDelegate().onPreviousPageRequested(BookSearchResultsForAdultsPaginatorCell.this);
                }
            }
        });

        mNextButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BookSearchResultsForAdultsPaginatorCell.this.getDelegate() != null) {
                    BookSearchResultsForAdultsPaginatorCell.this.getDelegate().onNextPageRequested(BookSearchResultsForAdultsPaginatorCell.this);
                }
            }
        });

        mChangeCriteriaButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BookSearchResultsForAdultsPaginatorCell.this.getDelegate() != null) {
                    BookSearchResultsForAdultsPaginatorCell.this.getDelegate().onChangeCriteriaRequested(BookSearchResultsForAdultsPaginatorCell.this);
                }
            }
        });
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Setting the delegate also restyles the buttons, which makes it a convenient last step after
     * the page state has been set.
     */
    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
        this.updatePage();
    }

    public boolean isLastPage() {
        return mLastPage;
    }

    /**
     * Restyles straight away, so the next button follows this value at once.
     */
    public void setLastPage(boolean lastPage) {
        this.mLastPage = lastPage;
        this.updatePage();
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Unlike setLastPage, this does not restyle the previous button; call updatePage or one of the
     * other setters afterwards for it to show.
     */
    public void setCurrentPage(int currentPage) {
        this.mCurrentPage = currentPage;
    }

    /**
     * Example: page 1 that is also the last page gives two beige buttons with white labels, and
     * neither can be clicked; page 3 that is not the last gives two white buttons with blue
     * labels, both clickable. Colours come from the ApplicationSingleton context, so that context
     * must be set first.
     */
    public void updatePage() {
        if (mCurrentPage <= 1) {
            mPreviousButtonLayout.setBackgroundResource(R.drawable.beige_button_background);
            mPreviousLabel.setTextColor(ApplicationSingleton.getInstance().getApplicationContext().getResources().getColor(R.color.white));
            mPreviousIconImageView.setImageResource(R.drawable.footer_prev_normal);
            // setClickable(false) comes after the listener is attached, so a disabled button
            // delivers no taps to the delegate.
            mPreviousButtonLayout.setClickable(false);
        } else {
            mPreviousButtonLayout.setBackgroundResource(R.drawable.white_button_background);
            mPreviousLabel.setTextColor(ApplicationSingleton.getInstance().getApplicationContext().getResources().getColor(R.color.blue));
            mPreviousIconImageView.setImageResource(R.drawable.icon_arrow_left_blue);
            mPreviousButtonLayout.setClickable(true);
        }

        if (mLastPage) {
            mNextButtonLayout.setBackgroundResource(R.drawable.beige_button_background);
            mNextLabel.setTextColor(ApplicationSingleton.getInstance().getApplicationContext().getResources().getColor(R.color.white));
            mNextIconImageView.setImageResource(R.drawable.footer_next_normal);
            mNextButtonLayout.setClickable(false);
        } else {
            mNextButtonLayout.setBackgroundResource(R.drawable.white_button_background);
            mNextLabel.setTextColor(ApplicationSingleton.getInstance().getApplicationContext().getResources().getColor(R.color.blue));
            mNextIconImageView.setImageResource(R.drawable.icon_arrow_right_blue);
            mNextButtonLayout.setClickable(true);
        }
    }

    /**
     * Each inner layout gets half the height, using integer division; for example, 101 gives 50
     * and 50, so one pixel is dropped. The cast only holds while both layouts sit directly inside
     * a RelativeLayout.
     */
    public void setHeight(int height) {
        RelativeLayout.LayoutParams layoutParams1 = ((RelativeLayout.LayoutParams) mInnerLinearLayout1.getLayoutParams());
        layoutParams1.height = height / 2;
        mInnerLinearLayout1.setLayoutParams(layoutParams1);
        RelativeLayout.LayoutParams layoutParams2 = ((RelativeLayout.LayoutParams) mInnerLinearLayout2.getLayoutParams());
        layoutParams2.height = height / 2;
        mInnerLinearLayout2.setLayoutParams(layoutParams2);
        this.postInvalidate();
    }

    /**
     * Every callback receives the cell that was tapped, so one delegate can tell several
     * paginators apart.
     */
    public interface Delegate {
        public void onPreviousPageRequested(BookSearchResultsForAdultsPaginatorCell paginator);

        public void onNextPageRequested(BookSearchResultsForAdultsPaginatorCell paginator);

        public void onChangeCriteriaRequested(BookSearchResultsForAdultsPaginatorCell paginator);
    }

}
