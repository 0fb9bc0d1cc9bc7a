/*
 * Section-style menu row: onFinishInflate looks up the inner layout, icon, arrow, title and
 * separator, setMenuEntry styles them from a MenuEntry, and setNextMenuEntry chooses the separator
 * from the following entry. Besides title and color, a section row also gets an inner background,
 * an arrow variant chosen by display class and an optional icon. Both setters dereference the
 * subviews, so onFinishInflate must run before them.
 */
package jp.jalsanor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.jalsanor.R;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.model.MenuEntry;

public class MenuSectionCell extends RelativeLayout {
	protected MenuEntry mMenuEntry;
	protected MenuEntry mNextMenuEntry;
	protected RelativeLayout mInnerLayout;
	protected ImageView mIconImageView;
	protected TextView mTitleLabel;
	protected ImageView mIndicatorImageView;
	protected ImageView mSeparatorImageView;

	public MenuSectionCell(Context context) {
		super(context);
	}

	public MenuSectionCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuSectionCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @see android.widget.RelativeLayout#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// We reinstantiate the subviews for the inner layout
		mInnerLayout = (RelativeLayout) findViewById(R.id.innerLayout);
		mIconImageView = (ImageView) findViewById(R.id.iconImageView);
		mIndicatorImageView = (ImageView) findViewById(R.id.indicatorImageView);
		mTitleLabel = (TextView) findViewById(R.id.titleLabel);
		mSeparatorImageView = (ImageView) findViewById(R.id.separatorImageView);
	}

	public MenuEntry getMenuEntry() {
		return mMenuEntry;
	}

	public void setMenuEntry(MenuEntry menuEntry) {
		mMenuEntry = menuEntry;
		// A null entry is stored, but every subview is left as it was.
		if (mMenuEntry != null) {
			mTitleLabel.setText(mMenuEntry.getTitle());
			mTitleLabel.setTextColor(ApplicationSingleton.getInstance()
					.getApplicationContext().getResources()
					.getColor(mMenuEntry.getTextColorResource()));

			mInnerLayout.setBackgroundResource(mMenuEntry
					.getInnerBackgroundDrawableResource());
			// Set indicator
			mIndicatorImageView.setImageResource(R.drawable.icon_arrow_right_s);
			// Set dark indicator for normal section entries
			if (mMenuEntry.getDisplayClass() == MenuEntry.DisplayClass.NORMAL
					.getValue()) {
				mIndicatorImageView
						.setImageResource(R.drawable.icon_arrow_right_black_s);
			}
			// Show the icon image only if one is set
			if (mMenuEntry.getIconImageResource() != 0) {
				mIconImageView.setImageResource(mMenuEntry
						.getIconImageResource());
				mIconImageView.setVisibility(View.VISIBLE);
			} else {
				mIconImageView.setVisibility(View.GONE);
			}
		}

	}

	public MenuEntry getNextMenuEntry() {
		return mNextMenuEntry;
	}

	public void setNextMenuEntry(MenuEntry nextMenuEntry) {
		mNextMenuEntry = nextMenuEntry;
		// Before a section the separator is solid; before a normal entry, or when this is the last
		// cell with a null next entry, it is dotted.
		if (mNextMenuEntry != null) {
			if (mNextMenuEntry.isSection()) {
				// Set solid line
				mSeparatorImageView
						.setBackgroundResource(R.drawable.separator_line_solid);
			} else {
				mSeparatorImageView
						.setBackgroundResource(R.drawable.separator_line_dotted);
			}
		} else {
			// Set dotted line for case when this cell is the last one
			mSeparatorImageView
					.setBackgroundResource(R.drawable.separator_line_dotted);
		}
	}

}
