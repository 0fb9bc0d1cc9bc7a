/*
 * Button built from a RelativeLayout: each constructor sets a brown default label color, inflates
 * rounded_rect_button and reads title, background and color attributes through init.
 * onFinishInflate then looks up the inner layout and label and applies the title and color. Clicks
 * bypass the standard mechanism: setOnClickListener stores the listener in this class, and the
 * touch and key dispatchers call it on release before passing the event on. The code-only
 * constructor calls onFinishInflate itself, because no inflater will.
 */
package jp.jalsanor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.jalsanor.R;

public class RoundedRectButton extends RelativeLayout {
	protected TextView mTitleLabel;

	protected int mBackgroundResourceId = R.drawable.yellow_button_background;

	protected Drawable mBackgroundDrawable;
	protected int mLabelTextColor;
	protected String mTitle;
	protected RelativeLayout mInnerLayout;

	public RoundedRectButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Set before init so a labelTextColor attribute can override it.
		mLabelTextColor = getResources().getColor(R.color.brown);

		inflate(context, R.layout.rounded_rect_button, this);

		init(attrs, defStyle);
	}

	public RoundedRectButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLabelTextColor = getResources().getColor(R.color.brown);

		inflate(context, R.layout.rounded_rect_button, this);

		init(attrs, 0);
	}

	public RoundedRectButton(Context context) {
		super(context);
		mLabelTextColor = getResources().getColor(R.color.brown);

		inflate(context, R.layout.rounded_rect_button, this);

		init(null, 0);

		onFinishInflate();
	}

	private void init(AttributeSet attrs, int defStyle) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.RoundedRectButton, defStyle, 0);

		int at;
		for (int i = 0, n = a.getIndexCount(); i < n; ++i) {
			at = a.getIndex(i);
			switch (at) {
			case R.styleable.RoundedRectButton_buttonTitle:
				mTitle = a.getString(at);
				break;
			case R.styleable.RoundedRectButton_buttonBackground:
				mBackgroundDrawable = a.getDrawable(at);
				mBackgroundResourceId = a.getResourceId(at,
						R.drawable.yellow_button_background);
				break;
			case R.styleable.RoundedRectButton_labelTextColor:
				mLabelTextColor = a.getColor(at,
						getResources().getColor(R.color.brown));
				break;
			}
		}
		a.recycle();
	}

	/**
	 * @see android.widget.RelativeLayout#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		inject();

		mTitleLabel.setText(mTitle);
		mTitleLabel.setTextColor(mLabelTextColor);

	}

	/**
	 * Re-looks up the inner layout and label; setTitle and setButtonColor dereference these
	 * fields, so this must have run first.
	 */
	public void inject() {
		mInnerLayout = (RelativeLayout) findViewById(R.id.innerLayout);
		mTitleLabel = (TextView) findViewById(R.id.label);
	}

	public static void updateBackgroundResourceWithRetainedPadding(View view,
			int newBackgroundResourceID) {
		// Store the current padding, as setting a background resets it
		int bt = view.getPaddingBottom();
		int tp = view.getPaddingTop();
		int rt = view.getPaddingRight();
		int lt = view.getPaddingLeft();

		// All four paddings are read before this call; setPadding takes them in left, top, right,
		// bottom order.
		view.setBackgroundResource(newBackgroundResourceID);

		// Restore the stored padding
		view.setPadding(lt, tp, rt, bt);
		view.invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		// Any release delivered to this view fires the listener, wherever the finger lifts, and
		// the event is still dispatched to the superclass and children afterwards.
		if (action == MotionEvent.ACTION_UP) {
			if (mOnClickListener != null) {
				mOnClickListener.onClick(this);
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final int action = event.getAction();
		// Only ENTER and the D-pad centre key fire the listener, and only on release; their down
		// events do nothing here.
		if (action == KeyEvent.ACTION_UP) {
			final int keyCode = event.getKeyCode();
			// Process as a typical button only if ENTER or DPAD center key is
			// released
			if (keyCode == KeyEvent.KEYCODE_ENTER
					|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				// Carry out custom callback
				if (mOnClickListener != null) {
					mOnClickListener.onClick(this);
				}
			}
		}
		// No matter where we came from, we carry out key event handling from
		// the parent.
		return super.dispatchKeyEvent(event);
	}

	// Custom on click listener
	protected OnClickListener mOnClickListener;

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}

	public void setTitle(String title) {
		mTitleLabel.setText(title);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void setButtonColor(int buttonColor) {
		// mutate() gives this drawable its own state, so recoloring it leaves other uses of the
		// same resource unchanged. The last layer must be a GradientDrawable or the cast throws.
		LayerDrawable layerDrawable = (LayerDrawable) getContext()
				.getResources().getDrawable(
						R.drawable.yellow_button_background).mutate();
		GradientDrawable formerDrawable = (GradientDrawable) layerDrawable
				.getDrawable(layerDrawable.getNumberOfLayers() - 1);

		formerDrawable.setColor(buttonColor);
		// Only the recolored top layer, not the whole layer list, becomes the inner layout's
		// background.
		mInnerLayout.setBackgroundDrawable(formerDrawable);
	}
}
