/*
 * A compound view that shows an age label and reports presses to a Delegate. Taps and releases of
 * the Enter or D-pad center key are caught in the dispatch methods and sent to the stored click
 * listener. onFinishInflate sets that listener to the button itself, so onClick forwards to the
 * delegate. setAgeType fills in the label, and the static size helper gives the width-dependent
 * default size used to lay out the grid.
 */
package jp.jalsanor.app.select_age;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.jalsanor.R;
import jp.jalsanor.api.BookDescriptionAPI.AgeType;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.TabletDetector;

import roboguice.inject.InjectView;

public class AgeSelectionButton extends RelativeLayout implements View.OnClickListener {

	public interface Delegate {
		public void onClickAgeSelectionButton(AgeSelectionButton button);
	}
	
	protected Delegate mDelegate;

	/**
	 * The listener is kept here rather than in View, because the overridden setOnClickListener
	 * stores it only in this field.
	 */
	protected OnClickListener mOnClickListener;
	
	@InjectView(R.id.innerLinearLayout) protected LinearLayout mInnerLinearLayout;
	@InjectView(R.id.ageLabel) protected TextView mAgeLabel;
	@InjectView(R.id.andAboveLabel) protected TextView mAndAboveLabel;
	
	protected AgeType mAgeType = AgeType.NONE;

	public AgeSelectionButton(Context context) {
		super(context);
		View.inflate(context, R.layout.age_selection_button, this);
		init(null, 0);
		// The framework calls onFinishInflate only for views inflated from XML, so the constructor
		// used from code calls it directly to look up the child views and wire up clicks.
		onFinishInflate();
	}

	public AgeSelectionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.age_selection_button, this);
		init(attrs, 0);
	}

	public AgeSelectionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		View.inflate(context, R.layout.age_selection_button, this);
		init(attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		if ( mAgeLabel == null ) mAgeLabel = (TextView)this.findViewById(R.id.ageLabel);
		if ( mAndAboveLabel == null ) mAndAboveLabel = (TextView)this.findViewById(R.id.andAboveLabel);
		// Looked up again even if injection already filled it, because setMinimumHeight depends on
		// it.
		mInnerLinearLayout =  (LinearLayout) this.findViewById(R.id.innerLinearLayout);
	    setOnClickListener(this);
	}
	
	private void init(AttributeSet attrs, int defStyle) {
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Fires on an ACTION_UP inside this view, and still passes the event on.
		if ( ev.getAction() == MotionEvent.ACTION_UP && ev.getX() >= 0 && ev.getY() >= 0 && ev.getX() < getWidth() && ev.getY() < getHeight() ) {
			if ( mOnClickListener != null ) {
				mOnClickListener.onClick(this);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key release triggers, so each press fires once.
		if ( event.getAction() == KeyEvent.ACTION_UP ) {
			if ( event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ) {
				if ( mOnClickListener != null ) {
					mOnClickListener.onClick(this);
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		this.mOnClickListener = l;
	}
	
	@Override
	public void onClick(View v) {
		if ( this.getDelegate() != null ) {
			this.getDelegate().onClickAgeSelectionButton(this);
		}
	}
	public Delegate getDelegate() {
		return mDelegate;
	}
	public void setDelegate(Delegate mDelegate) {
		this.mDelegate = mDelegate;
	}
	
	public static Point getDefaultSizeForWidth(int width) {
		Point p = new Point();
		
		if ( TabletDetector.isTablet(ApplicationSingleton.getInstance().getApplicationContext()) ) {
			// width*310 is integer multiplication before the division by 1024f; for example, a
			// 1280-pixel tablet width gives x = 387 and y = (int)(387 × 0.548…) = 212.
			p.x = (int) (width * 310 / 1024f);
			p.y = (int) (p.x * 0.5483870967741935);
		} else {
			// On phones each button is half the width with a 9:16 ratio, so a width of 720 gives
			// 360 × 202.
			p.x = (int) (width * 0.50f);
			p.y = (int) (p.x * 0.5625f);
		}
		
		return p;
	}
	
	
	public AgeType getAgeType() {
		return mAgeType;
	}

	public void setAgeType(AgeType mAgeType) {
		this.mAgeType = mAgeType;
		switch ( mAgeType ) {
		case _0_1:
			mAgeLabel.setText("0~1");
			break;
		case _2:
			mAgeLabel.setText("2");
			break;
		case _3:
			mAgeLabel.setText("3");
			break;
		case _4:
			mAgeLabel.setText("4");
			break;
		case _5:
			mAgeLabel.setText("5");
			break;
		case _6:
			mAgeLabel.setText("6");
			break;
			
		// Types outside the six, such as NONE, leave the label text unchanged.
		default:
			break;
		}
		
		// The "and above" label shows only for the oldest group.
		if ( mAgeType.equals(AgeType._6) ) {
			mAndAboveLabel.setVisibility(View.VISIBLE);
		} else {
			mAndAboveLabel.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void setMinimumHeight(int minHeight) {
		super.setMinimumHeight(minHeight);
		// The inner layout gets the same minimum so its content fills the button's height; it must
		// already have been looked up.
		mInnerLinearLayout.setMinimumHeight(minHeight);
	}
	
	
}
