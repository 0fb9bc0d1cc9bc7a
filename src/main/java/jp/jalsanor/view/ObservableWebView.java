/*
 * Passes each scroll change of this WebView to one callback held in a field, after the superclass
 * has handled it. The setter replaces any earlier callback, and setting null turns reporting off.
 */
package jp.jalsanor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports its scroll changes to an optional callback.
 */
public class ObservableWebView extends WebView {
	private OnScrollChangedCallback mOnScrollChangedCallback;

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
		mOnScrollChangedCallback = onScrollChangedCallback;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The new left and top scroll offsets are passed first, then the old ones, in the same
		// order the superclass receives them.
		if (mOnScrollChangedCallback != null) {
			mOnScrollChangedCallback.onScroll(l, t, oldl, oldt);
		}
	}

	public interface OnScrollChangedCallback {
		public void onScroll(int l, int t, int oldl, int oldt);
	}
}
