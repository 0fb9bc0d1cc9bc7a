/*
 * Stores the Facebook access token, user id and user name as strings in a private
 * SharedPreferences file named "Facebook", opened through the singleton application context. Each
 * setter writes a non-null value, or removes the key when given null, so the matching getter then
 * returns null.
 */
package jp.jalsanor.misc;

import android.content.Context;
import android.content.SharedPreferences;

public class FacebookManager {
	private static final String sPreferenceName = "Facebook";

	private static final String sAccessTokenKey = "accessToken";
	private static final String sUIDKey = "UID";
	private static final String sUserNameKey = "userName";

	protected static SharedPreferences getSharedPreferences() {
		return ApplicationSingleton
				.getInstance()
				.getApplicationContext()
				.getSharedPreferences(sPreferenceName, Context.MODE_PRIVATE);
	}

	public static String getFacebookAccessToken() {
		return getSharedPreferences().getString(sAccessTokenKey, null);
	}

	/**
	 * commit writes synchronously, so the value is on disk when the setter returns. Each setter
	 * opens its own editor, so the three values are saved independently, not as one unit.
	 */
	public static void setFacebookAccessToken(String accessToken) {
		if (accessToken != null) {
			getSharedPreferences().edit()
					.putString(sAccessTokenKey, accessToken).commit();
		} else {
			getSharedPreferences().edit().remove(sAccessTokenKey).commit();
		}
	}

	public static String getFacebookUserId() {
		return getSharedPreferences().getString(sUIDKey, null);
	}

	public static void setFacebookUserId(String userId) {
		if (userId != null) {
			getSharedPreferences().edit().putString(sUIDKey, userId).commit();
		} else {
			getSharedPreferences().edit().remove(sUIDKey).commit();
		}
	}

	public static String getFacebookUserName() {
		return getSharedPreferences().getString(sUserNameKey, null);
	}

	public static void setFacebookUserName(String userName) {
		if (userName != null) {
			getSharedPreferences().edit().putString(sUserNameKey, userName)
					.commit();
		} else {
			getSharedPreferences().edit().remove(sUserNameKey).commit();
		}
	}

	public static void deleteInformation() {

	}
}
