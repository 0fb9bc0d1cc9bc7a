package jp.jalsanor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that, while not scrollable, ignores touches, so a child can be dragged. Scrolling
 * from code still works.
 */
public class LockableScrollView extends ScrollView {
	private boolean mScrollable = true;

	public LockableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollable(boolean scrollable) {
		mScrollable = scrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return mScrollable && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mScrollable && super.onTouchEvent(event);
	}
}
