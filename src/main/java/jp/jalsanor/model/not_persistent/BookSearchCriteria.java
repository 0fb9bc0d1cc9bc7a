/*
 * Keeps the user's book search settings (order, age type and theme) in a private SharedPreferences
 * file and hands them out through one shared instance. Each getter reads the stored value fresh
 * and falls back to a default when nothing is stored. Each setter writes its value back
 * immediately.
 */
package jp.jalsanor.model.not_persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import jp.jalsanor.R;
import jp.jalsanor.api.BookDescriptionAPI;
import jp.jalsanor.misc.ApplicationSingleton;

public class BookSearchCriteria {

	/* Singleton */
	protected static BookSearchCriteria sInstance;

	protected BookDescriptionAPI.AgeType mAgeType;
	protected BookDescriptionAPI.Order mOrder;
	protected BookTheme mTheme;

	private final static String sPreferenceName = "BookSearchCriteria";

	private final static String sAgeTypeKey = "ageType";
	private final static String sOrderKey = "order";
	private final static String sThemeKey = "theme";
	private final static String sThemeNameKey = "themeName";

	/**
	 * The instance is created on the first call and reused on every later call.
	 */
	public static BookSearchCriteria getDefaultCriteria() {
		if (sInstance == null) {
			sInstance = new BookSearchCriteria();
		}
		return sInstance;
	}

	/**
	 * Takes the application context from ApplicationSingleton, so it works without an Activity.
	 * All keys below live in this one preferences file.
	 */
	protected SharedPreferences getSharedPreferences() {
		Context cxt = ApplicationSingleton.getInstance().getApplicationContext();
		return cxt.getSharedPreferences(sPreferenceName,
				Context.MODE_PRIVATE);
	}

	public void setUpDefaults() {
		SharedPreferences pref = this.getSharedPreferences();

		if (!pref.contains(sAgeTypeKey)) {
		}

		if (!pref.contains(sOrderKey)) {
		}

		return;
	}

	/**
	 * With no stored key, the key of SORT_BY_DATE is used, so until an order is saved the results
	 * sort by date.
	 */
	public BookDescriptionAPI.Order getOrder() {
		SharedPreferences pref = this.getSharedPreferences();
		String key = pref.getString(sOrderKey,
				BookDescriptionAPI.Order.SORT_BY_DATE.getKey());
		return BookDescriptionAPI.Order.ofKey(key);
	}

	/**
	 * A null order is ignored and the stored value is kept. commit writes the change synchronously
	 * before returning.
	 */
	public void setOrder(BookDescriptionAPI.Order pOrder) {
		if (pOrder != null) {
			SharedPreferences pref = this.getSharedPreferences();
			pref.edit().putString(sOrderKey, pOrder.getKey()).commit();
		}
	}

	public BookDescriptionAPI.AgeType getAgeType() {
		SharedPreferences pref = this.getSharedPreferences();
		int value = pref.getInt(sAgeTypeKey,
				BookDescriptionAPI.AgeType.NONE.getValue());
		return BookDescriptionAPI.AgeType
				.ofValue(value);
	}

	public void setAgeType(BookDescriptionAPI.AgeType pAgeType) {
		if (pAgeType != null) {
			SharedPreferences pref = this.getSharedPreferences();
			pref.edit().putInt(sAgeTypeKey, pAgeType.getValue()).commit();
		}
	}

	/**
	 * With nothing stored, this returns theme "all" named by the localized All_Theme string, the
	 * same pair that BookTheme.getAllTheme builds. A new BookTheme is created on each call.
	 */
	public BookTheme getTheme() {
		SharedPreferences pref = this.getSharedPreferences();
		String theme = pref.getString(sThemeKey, "all");
		Resources res = ApplicationSingleton.getInstance()
				.getApplicationContext().getResources();
		String name = pref.getString(sThemeNameKey,
				res.getString(R.string.All_Theme));
		BookTheme bookTheme = new BookTheme();
		bookTheme.setTheme(theme);
		bookTheme.setName(name);
		return bookTheme;
	}

	/**
	 * The theme key and display name are written in one edit, so they are stored together. A null
	 * theme is ignored.
	 */
	public void setTheme(BookTheme pTheme) {
		if (pTheme != null) {
			SharedPreferences pref = this.getSharedPreferences();
			pref.edit().putString(sThemeKey, pTheme.getTheme())
					.putString(sThemeNameKey, pTheme.getName()).commit();
		}
	}
}
