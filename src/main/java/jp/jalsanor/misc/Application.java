package jp.jalsanor.misc;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import jp.jalsanor.api.BookshelfAPI;
import jp.jalsanor.model.ReadHistoryEntry;
import jp.jalsanor.model.User;

/**
 * The app's Application: makes the application context available to every part and opens the
 * database before any screen starts.
 */
public class Application extends android.app.Application {
	private Tracker mTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());
		ActiveAndroid.initialize(this);
		// The background jobs: readability refresh, bookshelf synchronization, reading-history upload.
		User.getDefaultUser().startReadabilitySynchronizationTimer();
		BookshelfAPI.startSynchronizationTimer();
		ReadHistoryEntry.startSendingTimer();
	}

	/**
	 * The one analytics tracker of the app, made on first use (also from network callbacks). The
	 * analytics property id is not known, so none is given.
	 */
	public synchronized Tracker getTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(null);
		}
		return mTracker;
	}
}
