/*
 * Forwards each size change of this RelativeLayout to a single listener that callers may set,
 * after the superclass has handled the change. With no listener set, size changes go no further
 * than the superclass.
 */
package jp.jalsanor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports its size changes to an optional listener.
 */
public class CustomRelativeLayout extends RelativeLayout {
	private OnSizeChangeListener mOnSizeChangeListener;

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangeListener(OnSizeChangeListener onSizeChangeListener) {
		mOnSizeChangeListener = onSizeChangeListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The listener is optional: before any setter call, or after setting null, the report is
		// skipped.
		if (mOnSizeChangeListener != null) {
			mOnSizeChangeListener.onSizeChanged(w, h, oldw, oldh);
		}
	}

	public interface OnSizeChangeListener {
		public void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
	}
}
