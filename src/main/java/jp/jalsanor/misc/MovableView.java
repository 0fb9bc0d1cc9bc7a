/*
 * A RelativeLayout the user drags by touch, moving it through translation and reporting each stage
 * to a Delegate. ACTION_DOWN records the starting translation and time, and starts a 500 ms
 * long-press timer. ACTION_MOVE shifts a movable view by the raw-coordinate distance since the
 * previous touch. ACTION_UP stops the timer and, for a non-movable view, reports a click when
 * released inside it within 300 ms. setZooming scales the view with a 600 ms animation posted to
 * the UI thread.
 */
package jp.jalsanor.misc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MovableView extends RelativeLayout {
	public interface Delegate {
		public void movableViewClicked(MovableView movableView);

		public void movableViewTouched(MovableView movableView);

		public void movableViewPressedLong(MovableView movableView);

		public void movableViewEndTouchedAt(MovableView movableView,
				Point endTouchedAt);

		public boolean movableViewShouldResetToInitialPosition(
				MovableView movableView);

		public void movableViewDidMove(MovableView movableView);

		public boolean movableViewShouldIgnoreMove(MovableView movableView);

		public boolean movableViewShouldReactToTouch(MovableView movableView);

		public boolean movableViewShouldReactToTap(MovableView movableView);

		public void movableViewTouchCanceled(MovableView movableView);

		public void movableViewDidEndAnimation(MovableView movableView);
	}

	protected enum State {
		NORMAL, SELECTED,
	}

	/**
	 * When true, a press reports a click immediately and move events drag the view. When false, a
	 * click is reported only on a quick release.
	 */
	protected boolean mMovable;

	/**
	 * This class only reads and clears this flag, in ACTION_CANCEL, where it routes the cancel to
	 * the superclass.
	 */
	protected boolean mTap;

	protected Point mSize;

	protected boolean mZooming;

	/**
	 * While true, transformForTouchAt ignores drags; movePosition itself still applies any vector
	 * it is given.
	 */
	protected boolean mMoving;

	protected ImageView mImageView;

	protected Point mInitialPoint;

	protected Date mTouchesBeganDate;
	protected State mState;
	protected ProgressBar mProgressBar;

	protected Delegate mDelegate;

	/**
	 * A cancelled Timer cannot schedule again, so beginLongPressTimer replaces it each time.
	 */
	protected Timer mLongPressTimer;
	protected ViewGroup.LayoutParams mInitialLayoutParams;

	/**
	 * Raw screen coordinates of the last touch. Raw values stay fixed while the view's own
	 * translation changes, so drag distances are not distorted.
	 */
	protected Point mPreviousLast;

	public MovableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLongPressTimer = new Timer();
		mPreviousLast = new Point();
		mInitialPoint = new Point();
	}

	public MovableView(Context context) {
		super(context);
		mLongPressTimer = new Timer();
		mPreviousLast = new Point();
		mInitialPoint = new Point();
	}

	public MovableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mLongPressTimer = new Timer();
		mPreviousLast = new Point();
		mInitialPoint = new Point();
	}

	public Delegate getDelegate() {
		return mDelegate;
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	public void beginLongPressTimer() {
		// The old timer is cancelled so only one long press is pending at a time. The task runs on
		// the Timer's own thread, not the UI thread, so movableViewPressedLong is called off the
		// UI thread.
		mLongPressTimer.cancel();
		mLongPressTimer = new Timer();
		mLongPressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (getDelegate() != null) {
					getDelegate().movableViewPressedLong(MovableView.this);
				}
			}
		}, 500);
	}

	public void endLongPressTimer() {
		mLongPressTimer.cancel();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		// Handle touch events
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// mInitialPoint stores the translation at press time, not a screen position, so
			// getDifferenceFromInitialPoint yields the drag offset.
			bringToFront();
			mInitialPoint.set((int) getTranslationX(), (int) getTranslationY());

			mState = State.SELECTED;
			mInitialLayoutParams = getLayoutParams();

			mTouchesBeganDate = new Date();
			beginLongPressTimer();
			mPreviousLast.x = (int) event.getRawX();
			mPreviousLast.y = (int) event.getRawY();

			// Movable views report the click at press time; non-movable ones wait for the release
			// check below.
			if (mMovable) {
				if (mDelegate != null) {
					mDelegate.movableViewClicked(this);
				}
			}

			break;
		case MotionEvent.ACTION_UP:
			mState = State.NORMAL;
			endLongPressTimer();

			// Pressing at 0 ms and releasing at 250 ms counts as a click if the release point is
			// inside the view; a release at 300 ms or later does not. A release with no earlier
			// ACTION_DOWN leaves mTouchesBeganDate null.
			if (!mMovable) {
				Date ended = new Date();
				if (ended.getTime() - mTouchesBeganDate.getTime() < 300) {
					// ended within 300ms, should click
					if (eventHits(event)) {
						if (mDelegate != null) {
							mDelegate.movableViewClicked(this);
						}
					}
				}
			}

			// The end point, in raw screen coordinates, is reported on every release, movable or
			// not.
			if (mDelegate != null) {
				mDelegate.movableViewEndTouchedAt(this, new Point((int) event
						.getRawX(), (int) event.getRawY()));
			}

			break;
		case MotionEvent.ACTION_CANCEL:
			// With mTap set, the cancel goes to the superclass and its result is returned;
			// otherwise the view returns to NORMAL and stops the long-press timer.
			if (mTap) {
				mTap = false;
				result = super.onTouchEvent(event);
			} else {
				mState = State.NORMAL;
				endLongPressTimer();

				if (mMovable) {
					if (mDelegate != null) {
						mDelegate.movableViewTouchCanceled(this);
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMovable) {
				if (mDelegate != null) {
					// When the delegate vetoes a move, mPreviousLast is not updated, so the next
					// accepted move applies the whole distance covered in the meantime.
					if (mDelegate.movableViewShouldIgnoreMove(this)) {
						break;
					}
				}
				// A previous raw point (100,200) and a new one (110,195) give a vector of (10,-5),
				// added to the translation.
				transformForTouchAt(new Point((int) event.getRawX(),
						(int) event.getRawY()));

				// This runs even when mMoving blocked the drag, so the view does not jump once
				// mMoving is cleared.
				mPreviousLast.set((int) event.getRawX(), (int) event.getRawY());
			}

		}

		return result;
	}

	public void transformForTouchAt(Point touchPoint) {
		if (!mMoving) {
			// Calculate move vector
			Point vector = new Point(touchPoint.x - mPreviousLast.x,
					touchPoint.y - mPreviousLast.y);

			movePosition(vector, 0 /* without animation */);
		}
	}

	/**
	 * Only the translation changes, not the layout params, so the view keeps its layout slot and
	 * is drawn offset from it.
	 */
	public synchronized void movePosition(Point vector, long animationDuration) {
		setTranslationX(getTranslationX() + vector.x);
		setTranslationY(getTranslationY() + vector.y);
		invalidate();

		if (getDelegate() != null) {
			getDelegate().movableViewDidMove(this);
		}

	}

	public boolean eventHits(MotionEvent event) {
		// eventHits uses view-local coordinates from 0 to width and height; Rect.contains excludes
		// the right and bottom edges.
		Rect rc = new Rect(0, 0, getWidth(), getHeight());
		Point point = new Point((int) event.getX(), (int) event.getY());

		return rc.contains(point.x, point.y);
	}

	public boolean isMoving() {
		return mMoving;
	}

	public void setMoving(boolean moving) {
		this.mMoving = moving;
	}

	public boolean isMovable() {
		return mMovable;
	}

	public void setMovable(boolean movable) {
		this.mMovable = movable;
	}

	public boolean isZooming() {
		return mZooming;
	}

	/**
	 * Returns early when the state is unchanged, so repeated calls do not restart the animation.
	 * The animation is posted through runOnUiThread, so this can be called from other threads,
	 * such as the long-press timer's.
	 */
	public void setZooming(boolean zoom, Activity activity) {
		if (mZooming == zoom) {
			return;
		}
		mZooming = zoom;
		if (isZooming()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					animate().scaleX(1.3f).scaleY(1.3f).setDuration(600)
							.start();
				}
			});
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					animate().scaleX(1.0f).scaleY(1.0f).setDuration(600)
							.start();
				}
			});
		}
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public void setImageView(ImageView imageView) {
		this.mImageView = imageView;
	}

	public Point getInitialPoint() {
		return mInitialPoint;
	}

	public void setInitialPoint(Point initialPoint) {
		this.mInitialPoint = initialPoint;
	}

	/**
	 * Offset of the current translation from mInitialPoint, which holds a translation too.
	 */
	public Point getDifferenceFromInitialPoint() {
		return new Point((int) this.getTranslationX() - mInitialPoint.x,
				(int) this.getTranslationY() - mInitialPoint.y);
	}

	public void setSize(Point size) {
		mSize = size;

		// Builds FrameLayout params from size.x and size.y. mProgressBar must already be set
		// before this is called, and its width and height read 0 until it has been laid out.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size.x,
				size.y);
		this.setLayoutParams(layoutParams);
		layoutParams = new FrameLayout.LayoutParams(
				mProgressBar.getLayoutParams());
		layoutParams.leftMargin = (mSize.x - mProgressBar.getWidth()) / 2;
		layoutParams.topMargin = (mSize.y - mProgressBar.getHeight()) / 2;
		this.invalidate();
	}

	public Point getSize() {
		return mSize;
	}
}
