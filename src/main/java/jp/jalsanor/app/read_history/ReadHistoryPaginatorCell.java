/*
 * Shows the previous/next paging footer for the reading history list and passes taps to a
 * Delegate. Each constructor inflates the tablet or phone layout into this view. onFinishInflate
 * then binds any child views that injection left null and attaches click listeners that forward to
 * the delegate. updatePage restyles both buttons from mCurrentPage and mLastPage. setDelegate and
 * setLastPage refresh the buttons at once, but setCurrentPage only stores the number, so a caller
 * that changes the page must also call updatePage or one of those two setters.
 */
package jp.jalsanor.app.read_history;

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
import jp.jalsanor.misc.TabletDetector;

import roboguice.inject.InjectView;

public class ReadHistoryPaginatorCell extends RelativeLayout {

    /**
     * Receives paging taps. Each method gets the tapping cell, so one delegate can serve several
     * cells.
     */
    public interface Delegate {
        public void onPreviousPageRequested(ReadHistoryPaginatorCell readHistoryPaginatorCell);

        public void onNextPageRequested(ReadHistoryPaginatorCell readHistoryPaginatorCell);
    }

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

    @InjectView(R.id.innerLinearLayout)
    protected LinearLayout mInnerLinearLayout;

    /**
     * May be null; taps are then ignored by both click listeners.
     */
    protected Delegate mDelegate;
    /**
     * When true, the next button is drawn disabled and made unclickable.
     */
    protected boolean mLastPage;
    /**
     * Page number where any value of 1 or less counts as the first page, which disables the
     * previous button.
     */
    protected int mCurrentPage;

    /**
     * Used when the cell is built in code. This view is not inflated from XML here, so
     * onFinishInflate is called by hand to find the children and wire the click listeners.
     * updatePage relies on those children being non-null.
     */
    public ReadHistoryPaginatorCell(Context context) {
        super(context);

        if (TabletDetector.isTablet(context)) {
            inflate(context, R.layout.cell_read_history_paginator_tablet, this);
        } else {
            inflate(context, R.layout.cell_read_history_paginator, this);
        }
        init(null, 0);
        onFinishInflate();
    }

    /**
     * Used when the cell is inflated from XML; the framework then calls onFinishInflate itself
     * once inflation is done.
     */
    public ReadHistoryPaginatorCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (TabletDetector.isTablet(context)) {
            inflate(context, R.layout.cell_read_history_paginator_tablet, this);
        } else {
            inflate(context, R.layout.cell_read_history_paginator, this);
        }

        init(attrs, 0);
    }

    public ReadHistoryPaginatorCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (TabletDetector.isTablet(context)) {
            inflate(context, R.layout.cell_read_history_paginator_tablet, this);
        } else {
            inflate(context, R.layout.cell_read_history_paginator, this);
        }

        init(attrs, defStyle);
    }

    /**
     * Obtains the cell's styleable attributes with the given default style, then recycles the
     * TypedArray, which must be released after use.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.ReadHistoryPaginatorCell, defStyle, 0);

        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Each child is looked up only if injection did not already set it, so injected views are
        // kept and every field ends up bound either way.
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

        if (mInnerLinearLayout == null) {
            mInnerLinearLayout = (LinearLayout) this.findViewById(R.id.innerLinearLayout);
        }

        // Both listeners read the delegate at tap time, so a delegate set after inflation still
        // receives the events.
        mPreviousButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDelegate() != null) {
                    getDelegate().onPreviousPageRequested(ReadHistoryPaginatorCell.this);
                }
            }
        });

        mNextButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDelegate() != null) {
                    getDelegate().onNextPageRequested(ReadHistoryPaginatorCell.this);
                }
            }
        });
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate mDelegate) {
        this.mDelegate = mDelegate;
        this.updatePage();
    }

    public boolean isLastPage() {
        return mLastPage;
    }

    public void setLastPage(boolean mLastPage) {
        this.mLastPage = mLastPage;
        updatePage();
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int mCurrentPage) {
        this.mCurrentPage = mCurrentPage;
    }

    /**
     * Restyles both buttons. A disabled button gets the beige background, white text and the plain
     * footer arrow, and is made unclickable. An enabled button gets the white background, blue
     * text and blue arrow. For example, mCurrentPage 1 with mLastPage false disables previous and
     * enables next, while mCurrentPage 3 with mLastPage true does the reverse. It must only run
     * after the child views are bound.
     */
    public void updatePage() {
        if (mCurrentPage <= 1) {
            mPreviousButtonLayout.setBackgroundResource(R.drawable.beige_button_background);
            // The color is read through the application context held by ApplicationSingleton,
            // which must already be set.
            mPreviousLabel.setTextColor(ApplicationSingleton.getInstance().getApplicationContext().getResources().getColor(R.color.white));
            mPreviousIconImageView.setImageResource(R.drawable.footer_prev_normal);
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
     * Sets the inner layout's height in pixels. The cast requires the inner layout's parent to be
     * a RelativeLayout, otherwise it throws ClassCastException. postInvalidate then queues a
     * redraw of the cell.
     */
    public void setHeight(int height) {
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) mInnerLinearLayout.getLayoutParams();
        layoutParams.height = height;
        mInnerLinearLayout.setLayoutParams(layoutParams);

        this.postInvalidate();
    }
}
