package jp.jalsanor.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its over-scrolls and scroll changes to optional listeners.
 */
public class OverScrollDetectableScrollView extends ScrollView {
	private OnOverScrollListener mOnOverScrollListener;
	private OnScrollChangedListener mOnScrollChangedListener;

	public OverScrollDetectableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnOverScrollListener(OnOverScrollListener onOverScrollListener) {
		mOnOverScrollListener = onOverScrollListener;
	}

	public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
		mOnScrollChangedListener = onScrollChangedListener;
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		if (mOnOverScrollListener != null) {
			mOnOverScrollListener.onOverScroll(this, scrollX, scrollY, clampedX, clampedY);
		}
	}

	/**
	 * The listener gets the old position first and the new one last.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedListener != null) {
			mOnScrollChangedListener.onScrollChanged(this, oldl, oldt, l, t);
		}
	}

	public interface OnOverScrollListener {
		public void onOverScroll(OverScrollDetectableScrollView scrollView, int scrollX, int scrollY, boolean clampedX, boolean clampedY);
	}

	public interface OnScrollChangedListener {
		public void onScrollChanged(OverScrollDetectableScrollView scrollView, int left, int top, int newLeft, int newTop);
	}
}
