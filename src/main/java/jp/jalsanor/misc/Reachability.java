package jp.jalsanor.misc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks. The context may be an activity, a detached fragment's null activity or
 * the application context; a null context falls back to the application context.
 */
public class Reachability {

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		if (context == null) {
			context = ApplicationSingleton.getInstance().getApplicationContext();
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info : null;
	}

	public static boolean isReachable(Context context) {
		return getActiveNetworkInfo(context) != null;
	}

	/**
	 * For the bookshelf synchronization and whole-book downloads, which wait only for a reachable
	 * network (BookshelfAPI.synchronizeOnce, BookView).
	 */
	public static boolean isReachableForSynchronization(Context context) {
		return isReachable(context);
	}
}
