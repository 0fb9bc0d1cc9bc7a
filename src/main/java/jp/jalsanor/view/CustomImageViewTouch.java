/*
 * Image view from the imagezoom library that reports each zoom change to one optional listener,
 * passing the new scale together with the view's minimum scale.
 */
package jp.jalsanor.view;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class CustomImageViewTouch extends ImageViewTouch {

	protected OnZoomListener mOnZoomListener;

	public CustomImageViewTouch(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageViewTouch(Context context) {
		super(context);
	}

	public void setOnZoomListener(OnZoomListener onZoomListener) {
		mOnZoomListener = onZoomListener;
	}

	/**
	 * @see it.sephiroth.android.library.imagezoom.ImageViewTouchBase#onZoom(float)
	 */
	@Override
	protected void onZoom(float scale) {
		super.onZoom(scale);

		// Runs after the superclass has handled the zoom; with no listener set, nothing more
		// happens.
		if (mOnZoomListener != null) {
			mOnZoomListener.onZoom(scale, getMinScale());
		}
	}

	public interface OnZoomListener {
		public void onZoom(float scale, float minScale);

	}
}
