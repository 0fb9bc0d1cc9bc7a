/*
 * Sizes and places one shelf row of three stacked subviews, all derived from the display width
 * held by DisplayStorage. updateMaxWidth sets the width cap that onMeasure enforces and that
 * updateSize reuses as the row width. updateSize splits the height from getActualHeight between
 * the subviews and places the row through margins inside its parent. onFinishInflate must run
 * before setIsTop or updateSize, since both dereference the subview fields, and mTop decides
 * whether the top strip gets a share of the height.
 */
package jp.jalsanor.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import jp.jalsanor.R;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.DisplayStorage;
import jp.jalsanor.misc.TabletDetector;

public class BookshelfView extends RelativeLayout {
	protected View mBottomView;
	/**
	 * Stays 0 until updateMaxWidth runs, so until then onMeasure clamps any positive width to 0
	 * and updateSize gives the row a width of 0.
	 */
	protected int mMaxWidth;
	protected View mMiddleView;
	protected boolean mTop;
	protected View mTopView;

	public BookshelfView(Context context) {
		super(context);
	}

	public BookshelfView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BookshelfView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @see android.widget.RelativeLayout#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Obtain subviews
		mTopView = findViewById(R.id.shelfTopView);
		mMiddleView = findViewById(R.id.shelfMiddleView);
		mBottomView = findViewById(R.id.shelfBottomView);
	}

	public void setIsTop(boolean isTop) {
		mTop = isTop;
		if (isTop) {
			mTopView.setVisibility(View.VISIBLE);
		} else {
			mTopView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Only shrinks: a narrower width and the measured height are kept as the superclass
		// computed them.
		if (getMeasuredWidth() > mMaxWidth) {
			// The view is too wide!
			setMeasuredDimension(mMaxWidth, getMeasuredHeight());
		}
	}

	public void updateMaxWidth(Activity parentActivity) {
		// Dynamic calculation of layout
		if (TabletDetector.isTablet(parentActivity)) {
			// For a display width of 1000 px this gives 800 on a tablet and 950 otherwise.
			mMaxWidth = (int) (DisplayStorage.getWidth() * 0.8);
		} else {
			mMaxWidth = (int) (DisplayStorage.getWidth() * 0.95);
		}

		invalidate();
	}

	public static boolean isWide(Activity parentActivity) {
		// Check for the actual hardware size
		Point displaySize = new Point();
		ApplicationSingleton.getInstance().getDisplaySize(parentActivity,
				displaySize);

		// Compares the horizontal pixel size that getDisplaySize writes into the point, so a
		// display exactly 800 wide counts as wide.
		return displaySize.x >= 800;
	}

	/**
	 * Height is floor(displayWidth × factor × 0.4), with the same 0.8 or 0.95 factor as
	 * updateMaxWidth; only non-top rows on non-tablets are scaled by a further 12/13, matching
	 * their 12 parts instead of 13. On a 1000 px phone a top row gets 380 and a lower row
	 * floor(350.77) = 350, so each part stays about 29 px.
	 */
	public static int getActualHeight(boolean isTop) {
		int result;
		if (isTop) {
			// This is the topmost item on the list
			if (TabletDetector.isTablet(ApplicationSingleton.getInstance()
					.getApplicationContext())) {
				result = (int) Math.floor(DisplayStorage.getWidth() * 0.8 * 0.4);
			} else {
				result = (int) Math.floor(DisplayStorage.getWidth() * 0.95 * 0.4);
			}
		} else {
			// Not the topmost item
			if (TabletDetector.isTablet(ApplicationSingleton.getInstance()
					.getApplicationContext())) {
				result = (int) Math.floor(DisplayStorage.getWidth() * 0.8 * 0.4);
			} else {
				result = (int) Math.floor(DisplayStorage.getWidth() * 0.95
						* 0.4 * 12.0 / 13.0);
			}

		}

		return result;
	}

	public int getMaxWidth() {
		return mMaxWidth;
	}

	public void updateSize(int originX, int originY) {
		int height = BookshelfView.getActualHeight(mTop);
		int width = getMaxWidth();

		int h_top = 0;
		int h_middle = 0;
		int h_bottom = 0;

		// Dynamic calculation of layout
		int numParts = 12;

		// Top rows use 13 parts (1 top, 10 middle, 2 bottom), others 12 with no top strip, and
		// each share is truncated on its own. A 380 px top row gives 29, 292 and 58, one pixel
		// short of the height.
		if (mTop) {
			numParts += 1;
			h_top = (int) (height / (double) numParts * 1.f);
			h_middle = (int) (height / (double) numParts * 10.f);
			h_bottom = (int) (height / (double) numParts * 2.f);
		} else {
			h_middle = (int) (height / (double) numParts * 10.f);
			h_bottom = (int) (height / (double) numParts * 2.f);
		}

		RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(
				mTopView.getLayoutParams());
		topLayoutParams.height = h_top;
		// A zero top height hides the top view here, even if setIsTop made it visible.
		if (h_top == 0) {
			mTopView.setVisibility(View.GONE);
		} else {
			mTopView.setVisibility(View.VISIBLE);
		}
		topLayoutParams.setMargins(
				ApplicationSingleton.getInstance().dipToPixels(10), 0,
				ApplicationSingleton.getInstance().dipToPixels(10), 0);
		mTopView.setLayoutParams(topLayoutParams);

		RelativeLayout.LayoutParams middleLayoutParams = new RelativeLayout.LayoutParams(
				mMiddleView.getLayoutParams());
		middleLayoutParams.height = h_middle;
		// The middle view is stacked below the top view only while the top strip has height.
		if (h_top != 0) {
			middleLayoutParams.addRule(RelativeLayout.BELOW, mTopView.getId());
		}
		middleLayoutParams.setMargins(
				ApplicationSingleton.getInstance().dipToPixels(10), 0,
				ApplicationSingleton.getInstance().dipToPixels(10), 0);
		mMiddleView.setLayoutParams(middleLayoutParams);

		RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(
				mBottomView.getLayoutParams());
		bottomLayoutParams.setMargins(
				ApplicationSingleton.getInstance().dipToPixels(5), 0,
				ApplicationSingleton.getInstance().dipToPixels(5), 0);
		bottomLayoutParams.height = h_bottom;
		bottomLayoutParams
				.addRule(RelativeLayout.BELOW, mMiddleView.getId());
		mBottomView.setLayoutParams(bottomLayoutParams);

		FrameLayout.LayoutParams selfLayoutParams = new FrameLayout.LayoutParams(
				getLayoutParams());
		// The row takes its width from updateMaxWidth, so that must be called first, and its
		// height wraps the three children.
		selfLayoutParams.width = width;
		selfLayoutParams.leftMargin = originX;
		selfLayoutParams.topMargin = originY;
		selfLayoutParams.height = LayoutParams.WRAP_CONTENT;
		setLayoutParams(selfLayoutParams);

		// We redraw the whole view
		invalidate();
	}

}
