/*
 * Describes one dashboard menu button: its label, an action type string, a button color, a label
 * color, an icon name, a display order and a column span. Entries come from JSON objects or
 * arrays, from static factories that assemble fixed menus from app resources, from database rows
 * through the ActiveAndroid table and column annotations, or from a Parcel. Each factory here
 * builds a JSONObject and passes it to the JSON constructor, so that constructor is the single
 * place that maps keys to fields. A color is held either as a string code or as a resolved int,
 * and the color getters prefer the string when one is set.
 */
package jp.jalsanor.model;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import jp.jalsanor.R;
import jp.jalsanor.api.AuthorAPI;
import jp.jalsanor.api.BookDescriptionAPI;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.TabletDetector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DashboardMenuEntries")
public class DashboardMenuEntry extends Model implements Parcelable {
	
	/**
	 * Label text shown on the button, read from the JSON "label" key.
	 */
	@Column(name=("Name"))
	protected String mName;
	
	/**
	 * Action key such as "search_books" or "settings". The capital-letter and search-result
	 * factories leave it null.
	 */
	@Column(name=("Type"))
	protected String mType;
	
	/**
	 * Color as a string such as "#RRGGBB". When it is non-null, getButtonColor uses it instead of
	 * mColor. The factories here pass int colors, so it stays null for the entries they build.
	 */
	@Column(name=("ColorCode"))
	protected String mColorCode;
	
	/**
	 * Icon name from the JSON "icon" key. The subscription, age, capital-letter and search-result
	 * entries get none.
	 */
	@Column(name=("ImageName"))
	protected String mImageName;
	
	/**
	 * Sort key for findAllSortedByDisplayOrder. The JSON constructor never sets it, so it is 0
	 * unless setDisplayOrder is called or the value is loaded from the table.
	 */
	@Column(name=("DisplayOrder"))
	protected int mDisplayOrder;
	
	/**
	 * Not a column, so it is not stored, but it is parcelled. It is used only when no string color
	 * code is set.
	 */
	protected int mColor;
	
	/**
	 * Also not stored. It is parcelled, like the int mTextColor.
	 */
	protected String mTextColorCode;
	/**
	 * Defaults to opaque white, and getLabelColor falls back to it whenever mTextColorCode is
	 * null.
	 */
	protected int mTextColor = Color.parseColor("#FFFFFF");
	/**
	 * Number of grid columns the button spans. It stays 1 unless the JSON has a "columns" key, as
	 * the phone subscription entry does with 2. It is neither stored nor parcelled.
	 */
	protected int mColumns = 1;
	
	/**
	 * Leaves every field at its default: columns 1, text color white, mColor 0, and all strings
	 * null.
	 */
	public DashboardMenuEntry()
	{
		super();
	}

	/**
	 * Rebuilds an entry from a parcel. Reads must follow the exact order of writeToParcel. mColumns
	 * is not in the parcel, so it comes back as 1.
	 */
	public DashboardMenuEntry(Parcel in) {
		mName = in.readString();
		mType = in.readString();
		mColorCode = in.readString();
		mImageName = in.readString();
		mDisplayOrder = in.readInt();
		mTextColorCode = in.readString();
		mColor = in.readInt();
		mTextColor = in.readInt();
	}

	/**
	 * Copies the known keys into fields and ignores any others. A null object gives an entry with
	 * only the defaults. All lookups share one try, so a JSONException on one key is printed and
	 * the keys after it are skipped, while earlier ones stay set. For example, a non-numeric
	 * "columns" leaves mColumns at 1.
	 */
	public DashboardMenuEntry(JSONObject jsonObject) {
		try {
			if (jsonObject != null) {
				if (jsonObject.has("label")) {
					setName(jsonObject.getString("label"));
				}
				if (jsonObject.has("type")) {
					setType(jsonObject.getString("type"));
				}
				// Colors may come either as a "#RRGGBB" string or as a resolved int
				if (jsonObject.has("color")) {
                    // instanceof picks the branch. A value like "#FF8800" becomes mColorCode,
                    // while an Integer, such as one from Resources.getColor, goes to mColor and
                    // leaves mColorCode null.
                    if (jsonObject.get("color") instanceof String) {
					    setColorCode(jsonObject.getString("color"));
                    } else {
                        mColor = jsonObject.getInt("color");
                    }
				}
				if (jsonObject.has("label_color")) {
                    // A string label color leaves mTextColor at white and makes hasLabelColor
                    // true. An int sets mTextColor and leaves hasLabelColor false.
                    if (jsonObject.get("label_color") instanceof String) {
                        setTextColorCode(jsonObject.getString("label_color"));
                    } else {
                        mTextColor = jsonObject.getInt("label_color");
                    }
                } else {
                    // A missing label_color means white text.
                    mTextColor = Color.parseColor("#FFFFFF");
                }

                if (jsonObject.has("icon")) {
					setImageName(jsonObject.getString("icon"));
				}
                // This is the only key that changes mColumns.
                if (jsonObject.has("columns")) {
                    setColumns(jsonObject.getInt("columns"));
                }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * Lets the list and menu factories share the constructor's key mapping.
	 */
	public static DashboardMenuEntry fromJSONObject(JSONObject jsonObject) {
		return new DashboardMenuEntry(jsonObject);
	}

	/**
	 * Converts the elements in order. An element that is not an object is printed and skipped, so
	 * the result can be shorter than the array. Every element of the raw List is a
	 * DashboardMenuEntry.
	 */
	public static List fromJSONArray(JSONArray jsonArray) {
		ArrayList<DashboardMenuEntry> res = new ArrayList<DashboardMenuEntry>();
		
		for(int i = 0; i < jsonArray.length(); i++) {
			try {
				res.add(fromJSONObject(jsonArray.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Builds the main menu for the current device in a fixed order. A subscription entry without
	 * an icon comes first, but only when the default user has not bought a subscription. Each
	 * entry has its own try, so a JSONException drops only that entry. Every color comes from
	 * resources as an int, which leaves mColorCode and mTextColorCode null.
	 */
	public static List<DashboardMenuEntry> getSecretDashboardMenuEntries() {
		ArrayList<DashboardMenuEntry> res = new ArrayList<DashboardMenuEntry>();
		Resources resources = ApplicationSingleton.getInstance().getApplicationContext().getResources();
		
		// Tablets list account info, search books, history, search authors, about, FAQ, contact
		// and settings. The phone branch swaps history and search authors and gives the
		// subscription entry two columns. When adding an entry, keep the two branches in step.
		if (TabletDetector.isTablet(ApplicationSingleton.getInstance().getApplicationContext())) {
			if (!User.getDefaultUser().isSubscriptionPurchased()) {
				try {
					JSONObject jsonObject = new JSONObject();
					
					jsonObject.put("label", resources.getString(R.string.about_subscription));
					// Resources.getColor returns an int, so the constructor stores it in mColor
					// rather than mColorCode.
					jsonObject.put("color", resources.getColor(R.color.green));
					jsonObject.put("type", "subscription");
					jsonObject.put("label_color", resources.getColor(R.color.white));
					
					res.add(fromJSONObject(jsonObject));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			try {
				JSONObject jsonObject = new JSONObject();
				
				jsonObject.put("label", resources.getString(R.string.Account_Information));
				jsonObject.put("icon", "icon_account_info_l");
				jsonObject.put("color", resources.getColor(R.color.orange));
				jsonObject.put("type", "account_info");
				jsonObject.put("label_color", resources.getColor(R.color.white));
				
				res.add(fromJSONObject(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject jsonObject = new JSONObject();
				
				jsonObject.put("label", resources.getString(R.string.Search_Books));
				jsonObject.put("icon", "icon_book_black_l");
				jsonObject.put("color", resources.getColor(R.color.yellow));
				jsonObject.put("type", "search_books");
				jsonObject.put("label_color", resources.getColor(R.color.brown));
				
				res.add(fromJSONObject(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject jsonObject = new JSONObject();
				
				jsonObject.put("label", resources.getString(R.string.Book_History));
				jsonObject.put("icon", "icon_history_black_l");
				jsonObject.put("color", resources.getColor(R.color.yellow));
				jsonObject.put("type", "history");
				jsonObject.put("label_color", resources.getColor(R.color.brown));
				
				res.add(fromJSONObject(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}	
			
			try {
				JSONObject jsonObject = new JSONObject();
				
				jsonObject.put("label", resources.getString(R.string.Search_Authors));
				jsonObject.put("icon", "icon_author_black_l");
				jsonObject.put("color", resources.getColor(R.color.yellow));
				jsonObject.put("type", "search_authors");
				jsonObject.put("label_color", resources.getColor(R.color.brown));
				
				res.add(fromJSONObject(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				JSONObject jsonObject = new JSONObject();
				
				jsonObject.put("label", resources.getString(R.string.About_PIBO));
				jsonObject.put("icon", "icon_about_l");
				jsonObject.put("color", resources.getColor(R.color.white));
				jsonObject.put("type", "about_app");
				jsonObject.put("label_color", resources.getColor(R.color.brown));
				
				res.add(fromJSONObject(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject jsonObject = new JSONObject();
				
				jsonObject.put("label", resources.getString(R.string.FAQ));
				jsonObject.put("icon", "icon_faq_l");
				jsonObject.put("color", resources.getColor(R.color.white));
				jsonObject.put("type", "faq");
				jsonObject.put("label_color", resources.getColor(R.color.brown));
				
				res.add(fromJSONObject(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		
			try {
				JSONObject jsonObject = new JSONObject();
				
				jsonObject.put("label", resources.getString(R.string.Contact));
				jsonObject.put("icon", "icon_contact_l");
				jsonObject.put("color", resources.getColor(R.color.white));
				jsonObject.put("type", "contact");
				jsonObject.put("label_color", resources.getColor(R.color.brown));
				res.add(fromJSONObject(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject jsonObject = new JSONObject();
				
				jsonObject.put("label", resources.getString(R.string.settings));
				jsonObject.put("icon", "icon_setting_l");
				jsonObject.put("color", resources.getColor(R.color.white));
				jsonObject.put("type", "settings");
				jsonObject.put("label_color", resources.getColor(R.color.brown));
				
				res.add(fromJSONObject(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Same subscription check as the tablet branch: the entry appears only while no
			// subscription is purchased.
			if (!User.getDefaultUser().isSubscriptionPurchased()) {
				try {
					JSONObject jsonObject = new JSONObject();

					jsonObject.put("label", resources.getString(R.string.about_subscription));
					jsonObject.put("color", resources.getColor(R.color.green));
					jsonObject.put("type", "subscription");
					jsonObject.put("label_color", resources.getColor(R.color.white));
					// Two columns on phones only; the tablet branch keeps the default of 1.
					jsonObject.put("columns", 2);

					res.add(fromJSONObject(jsonObject));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			try {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("label", resources.getString(R.string.Account_Information));
				jsonObject.put("icon", "icon_account_info_l");
				jsonObject.put("color", resources.getColor(R.color.orange));
				jsonObject.put("type", "account_info");
				jsonObject.put("label_color", resources.getColor(R.color.white));

				res.add(fromJSONObject(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("label", resources.getString(R.string.Search_Books));
				jsonObject.put("icon", "icon_book_black_l");
				jsonObject.put("color", resources.getColor(R.color.yellow));
				jsonObject.put("type", "search_books");
				jsonObject.put("label_color", resources.getColor(R.color.brown));

				res.add(fromJSONObject(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("label", resources.getString(R.string.Search_Authors));
				jsonObject.put("icon", "icon_author_black_l");
				jsonObject.put("color", resources.getColor(R.color.yellow));
				jsonObject.put("type", "search_authors");
				jsonObject.put("label_color", resources.getColor(R.color.brown));

				res.add(fromJSONObject(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// On phones, history comes after search authors; on tablets it comes before.
			try {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("label", resources.getString(R.string.Book_History));
				jsonObject.put("icon", "icon_history_black_l");
				jsonObject.put("color", resources.getColor(R.color.yellow));
				jsonObject.put("type", "history");
				jsonObject.put("label_color", resources.getColor(R.color.brown));

				res.add(fromJSONObject(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("label", resources.getString(R.string.About_PIBO));
				jsonObject.put("icon", "icon_about_l");
				jsonObject.put("color", resources.getColor(R.color.white));
				jsonObject.put("type", "about_app");
				jsonObject.put("label_color", resources.getColor(R.color.brown));

				res.add(fromJSONObject(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("label", resources.getString(R.string.FAQ));
				jsonObject.put("icon", "icon_faq_l");
				jsonObject.put("color", resources.getColor(R.color.white));
				jsonObject.put("type", "faq");
				jsonObject.put("label_color", resources.getColor(R.color.brown));

				res.add(fromJSONObject(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("label", resources.getString(R.string.Contact));
				jsonObject.put("icon", "icon_contact_l");
				jsonObject.put("color", resources.getColor(R.color.white));
				jsonObject.put("type", "contact");
				jsonObject.put("label_color", resources.getColor(R.color.brown));
				res.add(fromJSONObject(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("label", resources.getString(R.string.settings));
				jsonObject.put("icon", "icon_setting_l");
				jsonObject.put("color", resources.getColor(R.color.white));
				jsonObject.put("type", "settings");
				jsonObject.put("label_color", resources.getColor(R.color.brown));

				res.add(fromJSONObject(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return res;
	}

	/**
	 * Builds the four entries of the about submenu in a fixed order: about app, terms of use,
	 * privacy policy and about us. All are white buttons with brown labels. Unlike the main menu,
	 * the result depends on neither device type nor subscription state.
	 */
	public static List<DashboardMenuEntry> getAboutAppMenuEntries() {
		Resources resources = ApplicationSingleton.getInstance().getApplicationContext().getResources();
		ArrayList<DashboardMenuEntry> res = new ArrayList<DashboardMenuEntry>();
		
		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("label", resources.getString(R.string.About_App));
			jsonObject.put("icon", "icon_app_about_black_l");
			jsonObject.put("color", resources.getColor(R.color.white));
			jsonObject.put("type", "about_app");
			jsonObject.put("label_color", resources.getColor(R.color.brown));
			
			res.add(fromJSONObject(jsonObject));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("label", resources.getString(R.string.Terms_of_use));
			jsonObject.put("icon", "icon_terms_black_l");
			jsonObject.put("color", resources.getColor(R.color.white));
			jsonObject.put("type", "terms_of_use");
			jsonObject.put("label_color", resources.getColor(R.color.brown));
			
			res.add(fromJSONObject(jsonObject));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("label", resources.getString(R.string.Privacy_Policy));
			jsonObject.put("icon", "icon_privacy_black_l");
			jsonObject.put("color", resources.getColor(R.color.white));
			jsonObject.put("type", "privacy_policy");
			jsonObject.put("label_color", resources.getColor(R.color.brown));
			
			res.add(fromJSONObject(jsonObject));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("label", resources.getString(R.string.About_us));
			jsonObject.put("icon", "icon_company_l");
			jsonObject.put("color", resources.getColor(R.color.white));
			jsonObject.put("type", "about_us");
			jsonObject.put("label_color", resources.getColor(R.color.brown));
			
			res.add(fromJSONObject(jsonObject));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Builds one green entry of type "age" whose label comes from getLabelWithAgeType. No
	 * label_color is given, so the text color is white. Returns null if building the JSON throws.
	 * A null ageType throws NullPointerException inside getLabelWithAgeType.
	 */
	public static DashboardMenuEntry getDashboardMenuEntryWithAgeType(BookDescriptionAPI.AgeType ageType) {
		Resources resources = ApplicationSingleton.getInstance().getApplicationContext().getResources();
		DashboardMenuEntry res = null;
		
		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("label", getLabelWithAgeType(ageType));
			jsonObject.put("color", resources.getColor(R.color.green));
			jsonObject.put("type", "age");
			jsonObject.put("age", ageType.getValue());
			
			res = fromJSONObject(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return res;
	}

	/**
	 * Maps each age constant to its resource string. A constant without a case returns an empty
	 * string, and a null ageType throws NullPointerException from the switch.
	 */
	public static String getLabelWithAgeType(BookDescriptionAPI.AgeType ageType) {
		Resources resources = ApplicationSingleton.getInstance().getApplicationContext().getResources();
		String res = ""; 
		
		switch (ageType) {
			case _0_1:
				res = resources.getString(R.string.Age_0_007e1);
				break;
			case _2:
				res = resources.getString(R.string.Age_2);
				break;
			case _3:
				res = resources.getString(R.string.Age_3);
				break;
			case _4:
				res = resources.getString(R.string.Age_4);
				break;
			case _5:
				res = resources.getString(R.string.Age_5);
				break;
			case _6:
				res = resources.getString(R.string.Age_6);
				break;
			default:
				break;
		}
		
		return res;
	}

	/**
	 * Builds a white entry labelled by getLabelWithCapitalLetter, with no type, icon or label
	 * color. Returns null if building the JSON throws.
	 */
	public static DashboardMenuEntry getDashboardMenuEntryWithCapital(AuthorAPI.CapitalLetter capitalLetter) {
		Resources resources = ApplicationSingleton.getInstance().getApplicationContext().getResources();
		DashboardMenuEntry res = null;
		
		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("label", getLabelWithCapitalLetter(capitalLetter));
			jsonObject.put("color", resources.getColor(R.color.white));
			
			res = fromJSONObject(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return res;
	}

	/**
	 * Maps each letter constant to its resource string. An unmatched constant gives an empty
	 * string, and a null argument throws NullPointerException from the switch.
	 */
	public static String getLabelWithCapitalLetter(AuthorAPI.CapitalLetter capitalLetter) {
		Resources resources = ApplicationSingleton.getInstance().getApplicationContext().getResources();
		String res = "";
		
		switch (capitalLetter) {
			case A:
				res = resources.getString(R.string.A);
				break;
			case K:
				res = resources.getString(R.string.Ka);
				break;
			case S:
				res = resources.getString(R.string.Sa);
				break;
			case T:
				res = resources.getString(R.string.Ta);
				break;
			case N:
				res = resources.getString(R.string.Na);
				break;
			case H:
				res = resources.getString(R.string.Ha);
				break;
			case M:
				res = resources.getString(R.string.Ma);
				break;
			case Y:
				res = resources.getString(R.string.Ya);
				break;
			// In the case label, R names the enum constant. Inside the case body, R.string still
			// resolves to the imported resource class, because enum constants are in scope as
			// simple names only in case labels.
			case R:
				res = resources.getString(R.string.Ra);
				break;
			case W:
				res = resources.getString(R.string.Wa);
				break;
			default:
				break;
		}
		
		return res;
	}
	
	/**
	 * True only when a string label color is set. Entries built with an int label_color report
	 * false, even though getLabelColor returns that int.
	 */
	public boolean hasLabelColor() {
		return mTextColorCode != null;
	}
	
	/**
	 * Prefers the string code, parsed on each call. Color.parseColor throws
	 * IllegalArgumentException for malformed text such as "red1". Otherwise it returns mTextColor,
	 * which is white by default.
	 */
	public int getLabelColor() {
		return mTextColorCode != null?Color.parseColor(mTextColorCode):mTextColor;
	}

	/**
	 * Builds a yellow header entry with a brown label and no type or icon. Returns null if
	 * building the JSON fails.
	 */
	public static DashboardMenuEntry getSearchResultDashboardMenuEntry() {
		Resources resources = ApplicationSingleton.getInstance().getApplicationContext().getResources();
		DashboardMenuEntry res = null;
		
		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("label", resources.getString(R.string.Search_Results));
			jsonObject.put("color", resources.getColor(R.color.yellow));
			jsonObject.put("label_color", resources.getColor(R.color.brown));
		
			res = fromJSONObject(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return res;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getType() {
		return mType;
	}

	public void setType(String mType) {
		this.mType = mType;
	}

	public String getColorCode() {
		return mColorCode;
	}

	public void setColorCode(String mColorCode) {
		this.mColorCode = mColorCode;
	}

	public String getImageName() {
		return mImageName;
	}

	public void setImageName(String mImageName) {
		this.mImageName = mImageName;
	}

	public int getDisplayOrder() {
		return mDisplayOrder;
	}

	public void setDisplayOrder(int mDisplayOrder) {
		this.mDisplayOrder = mDisplayOrder;
	}

	/**
	 * Same rule as getLabelColor: the string code wins, else mColor. mColor is 0, a fully
	 * transparent ARGB value, when no color was given.
	 */
	public int getButtonColor() {
		return mColorCode != null?Color.parseColor(mColorCode):mColor;
	}

	public String getTextColorCode() {
		return mTextColorCode;
	}

	public void setTextColorCode(String mTextColorCode) {
		this.mTextColorCode = mTextColorCode;
	}
	
	/**
	 * Loads every stored row in ascending order of the DisplayOrder column. Fields that are not
	 * columns come back with their defaults: mColor 0, white text, one column and a null text
	 * color code.
	 */
	public static List<DashboardMenuEntry> findAllSortedByDisplayOrder() {
		return new Select()
				.from(DashboardMenuEntry.class)
			    .orderBy("DisplayOrder ASC")
				.execute();
	}

	/**
	 * Deletes every row of the DashboardMenuEntries table.
	 */
	public static void destroyAll() {
		new Delete().from(DashboardMenuEntry.class).execute();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so the content flags are 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the Parcel constructor's reads exactly. A new field must be
		// added at the same position in both.
		out.writeString(mName);
		out.writeString(mType);
		out.writeString(mColorCode);
		out.writeString(mImageName);
		out.writeInt(mDisplayOrder);
		out.writeString(mTextColorCode);
		out.writeInt(mColor);
		out.writeInt(mTextColor);
	}
	
	/**
	 * Parcelable requires this creator so that Bundles and Intents can rebuild entries; it
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<DashboardMenuEntry> CREATOR = new Parcelable.Creator<DashboardMenuEntry>() {
        public DashboardMenuEntry createFromParcel(Parcel in) {
            return new DashboardMenuEntry(in); 
        }

        public DashboardMenuEntry[] newArray(int size) {
            return new DashboardMenuEntry[size];
        }
    };

	public int getColumns() {
		return mColumns;
	}

	/**
	 * No range check is done; any int is stored as given.
	 */
	public void setColumns(int mColumns) {
		this.mColumns = mColumns;
	}
}
