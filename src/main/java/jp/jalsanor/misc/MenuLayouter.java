package jp.jalsanor.misc;

import android.graphics.Point;
import android.graphics.Rect;

public class MenuLayouter {

	/**
	 * Index to grid cell, with 3 columns on tablets and 2 on phones. Index 4 on a phone is column
	 * 0, row 2.
	 */
	public static Rect getRectForDashboardMenuIndex(int index, int width,
			Point size) {
		int row;
		int column;
		if (TabletDetector.isTablet(ApplicationSingleton.getInstance()
				.getApplicationContext())) {
			/* on tablet, it's a 3 columns layout */
			column = index % 3;
			row = index / 3;
		} else {
			column = index % 2;
			row = index / 2;
		}

		Rect rect = new Rect();

		/* small margin to separate each menu buttons */
		/* Each menu button has 3dip transparent margin */
		int diff = ApplicationSingleton.getInstance().dipToPixels(3f);

		// Each cell is shifted by the 3dip margin on both axes and keeps its size.
		rect.set(column * size.x + diff, row * size.y + diff, column * size.x
				+ size.x + diff, row * size.y + size.y + diff);

		if (TabletDetector
				.isTablet(ApplicationSingleton.getInstance()
						.getApplicationContext())) {
			// Centers the 3-column grid: width 1000 with cells of 300 shifts every cell right by
			// 50.
			rect.left += (width - size.x * 3) / 2;
			rect.right += (width - size.x * 3) / 2;
		}
		return rect;
	}

}
