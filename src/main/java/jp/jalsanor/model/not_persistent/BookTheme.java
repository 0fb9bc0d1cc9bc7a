/*
 * Represents a selectable book theme as a dashboard menu entry with an extra theme key. The JSON
 * constructor lets the parent read the shared fields, then stores "thema" and forces the type to
 * "thema". getAllTheme builds a JSON object for the catch-all theme and sends it through the same
 * constructor. Parcelling writes the parent's fields first and the theme key last, and the Parcel
 * constructor reads them in that order.
 */
package jp.jalsanor.model.not_persistent;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.jalsanor.R;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.model.DashboardMenuEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookTheme extends DashboardMenuEntry {

	protected String mTheme;

	public BookTheme() {
	}

	public BookTheme(JSONObject obj) {
		super(obj);
		try {
			if (obj.has("thema")) {
				this.setTheme(obj.getString("thema"));
			}
			// The type is set to "thema" whatever the JSON says, unless reading "thema" threw
			// first.
			this.setType("thema");
		} catch (JSONException ignore) {
		}
	}

	/**
	 * Returns null if building the JSON object throws.
	 */
	public static BookTheme getAllTheme() {
		Resources res = ApplicationSingleton.getInstance()
				.getApplicationContext().getResources();
		JSONObject obj = new JSONObject();
		BookTheme all_theme = null;
		try {
			obj.put("label", res.getString(R.string.All_Theme));
			obj.put("thema", "all");
			obj.put("type", "thema");
			all_theme = new BookTheme(obj);
		} catch (JSONException ignore) {
		}
		return all_theme;
	}

	public static BookTheme fromJSONObject(JSONObject object) {
		return new BookTheme(object);
	}

	/**
	 * A null array gives an empty list, and elements that are not JSON objects are skipped.
	 */
	public static List fromJSONArray(JSONArray array) {
		List<BookTheme> res = new ArrayList<BookTheme>();
		if (array != null) {
			for (int i = 0; i < array.length(); ++i) {
				try {
					JSONObject json_obj = array.getJSONObject(i);
					res.add(fromJSONObject(json_obj));
				} catch (JSONException ignore) {
				}
			}
		}
		return res;
	}

	public String getTheme() {
		return mTheme;
	}

	public void setTheme(String pTheme) {
		this.mTheme = pTheme;
	}

	/**
	 * Parcelable
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mTheme);
	}

	public static final Parcelable.Creator<BookTheme> CREATOR = new Parcelable.Creator<BookTheme>() {
		public BookTheme createFromParcel(Parcel in) {
			return new BookTheme(in);
		}

		public BookTheme[] newArray(int size) {
			return new BookTheme[size];
		}
	};

	public BookTheme(Parcel in) {
		super(in);
		mTheme = in.readString();
	}
}
