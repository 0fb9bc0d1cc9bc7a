package jp.jalsanor.misc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;

/**
 * Holds the application context for code that has no activity at hand (models, timers, API
 * classes), and converts sizes with the display of that context.
 */
public class ApplicationSingleton {
	private static ApplicationSingleton sInstance;

	/**
	 * Always the application context, never an activity; read from timer and worker threads.
	 */
	private volatile Context mApplicationContext;

	public static synchronized ApplicationSingleton getInstance() {
		if (sInstance == null) {
			sInstance = new ApplicationSingleton();
		}
		return sInstance;
	}

	public Context getApplicationContext() {
		return mApplicationContext;
	}

	public void setApplicationContext(Context applicationContext) {
		mApplicationContext = applicationContext;
	}

	public int dipToPixels(float dip) {
		return (int) (dip * mApplicationContext.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Fills size with the width and height, in pixels, of the activity's display.
	 */
	public void getDisplaySize(Activity activity, Point size) {
		activity.getWindowManager().getDefaultDisplay().getSize(size);
	}
}
