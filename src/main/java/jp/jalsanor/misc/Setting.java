package jp.jalsanor.misc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent string settings of the app (kept in the SharedPreferences file "Setting"). A key
 * that was never put reads as null.
 */
public class Setting {

	private static SharedPreferences getPreferences() {
		return ApplicationSingleton.getInstance().getApplicationContext()
				.getSharedPreferences("Setting", Context.MODE_PRIVATE);
	}

	public static String getValue(String key) {
		return getPreferences().getString(key, null);
	}

	public static void putValue(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}
}
