/*
 * Caches the display size in a static Point. restoreSize fills it through ApplicationSingleton,
 * and the width and height read 0 until it has been called.
 */
package jp.jalsanor.misc;

import android.app.Activity;
import android.graphics.Point;

public class DisplayStorage {
	static Point mDisplaySize;

	static {
		mDisplaySize = new Point();
	}

	public static void restoreSize(Activity activity) {
		ApplicationSingleton.getInstance().getDisplaySize(activity,
				mDisplaySize);
	}

	public static int getWidth() {
		return mDisplaySize.x;
	}

	public static int getHeight() {
		return mDisplaySize.y;
	}
}
