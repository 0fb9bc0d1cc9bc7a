/*
 * Menu row bound to a MenuEntry: onFinishInflate looks up the four subviews, setMenuEntry fills
 * the title, text color, bookmark image and a faint arrow, and setNextMenuEntry picks the
 * separator style from the entry that follows. Both setters dereference the subviews, so
 * onFinishInflate must have run first.
 */
package jp.jalsanor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.jalsanor.R;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.model.MenuEntry;

public class MenuCell extends RelativeLayout {
	protected ImageView mSeparatorImageView;
	protected ImageView mBookmarkImageView;
	protected ImageView mIndicatorImageView;
	protected TextView mTitleLabel;
	protected MenuEntry mMenuEntry;
	protected MenuEntry mNextMenuEntry;

	public MenuCell(Context context) {
		super(context);
	}

	public MenuCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @see android.widget.RelativeLayout#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Instantiate subviews
		mSeparatorImageView = (ImageView) findViewById(R.id.separatorImageView);
		mBookmarkImageView = (ImageView) findViewById(R.id.bookmarkImageView);
		mIndicatorImageView = (ImageView) findViewById(R.id.indicatorImageView);
		mTitleLabel = (TextView) findViewById(R.id.titleLabel);
	}

	public MenuEntry getNextMenuEntry() {
		return mNextMenuEntry;
	}

	/**
	 * A solid separator comes before a section entry and a dotted one before any other entry; a
	 * null next entry leaves the separator background unchanged.
	 */
	public void setNextMenuEntry(MenuEntry nextMenuEntry) {
		mNextMenuEntry = nextMenuEntry;
		if (mNextMenuEntry != null) {
			if (mNextMenuEntry.isSection()) {
				// Set solid line
				mSeparatorImageView
						.setBackgroundResource(R.drawable.separator_line_solid);
			} else {
				mSeparatorImageView
						.setBackgroundResource(R.drawable.separator_line_dotted);
			}
		}

	}

	public MenuEntry getMenuEntry() {
		return mMenuEntry;
	}

	/**
	 * menuEntry must be non-null; its text color is a resource id resolved through the application
	 * context's resources.
	 */
	public void setMenuEntry(MenuEntry menuEntry) {
		mMenuEntry = menuEntry;
		mTitleLabel.setText(mMenuEntry.getTitle());
		mTitleLabel.setTextColor(ApplicationSingleton.getInstance()
				.getApplicationContext().getResources()
				.getColor(mMenuEntry.getTextColorResource()));
		mBookmarkImageView.setImageResource(mMenuEntry
				.getBookmarkImageResource());

		// Set indicator
		mIndicatorImageView.setImageResource(R.drawable.icon_arrow_right_s);
		// The arrow is drawn at 20% opacity.
		mIndicatorImageView.setAlpha(0.2f);

	}

}
