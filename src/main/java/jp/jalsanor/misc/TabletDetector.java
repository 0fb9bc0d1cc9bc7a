package jp.jalsanor.misc;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Tablet or phone, from the device's screen size class, so the answer is the same for every
 * context and orientation.
 */
public class TabletDetector {

	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
