/*
 * Persists records with a title, a destination and three integer codes in the MenuEntries table
 * through ActiveAndroid, and builds them from single JSON objects or arrays of them. Each code is
 * written and read through one of the nested enums. The display class picks the colour, drawable
 * and icon resources returned for an entry, and shelf entries get the BOOKSHELF action. The
 * authentication type is a bit mask that the two query methods test with a bitwise AND, so an
 * entry holding both bits shows up in both lists.
 */
package jp.jalsanor.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import jp.jalsanor.R;
import jp.jalsanor.misc.ApplicationSingleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "MenuEntries")
public class MenuEntry extends com.activeandroid.Model {

	/**
	 * Codes are stored as ints in the displayClass column. ofValue and ofKey both fall back to
	 * NORMAL, so an unknown code or key is shown as a normal entry instead of failing.
	 */
	static public enum DisplayClass {
		LOGIN(0), SHELF(1), SEARCH(2), SEARCH_SUB(3), MY_PAGE(4), NORMAL(5),
		NORMAL_SUB(6);

		public int mValue;

		DisplayClass(int pValue) {
			mValue = pValue;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Maps a stored code back to its constant. For example, 6 gives NORMAL_SUB, while 7 or -1
		 * gives NORMAL.
		 */
		public static DisplayClass ofValue(int pValue) {
			DisplayClass dc;

			switch (pValue) {
			case 0:
				dc = LOGIN;
				break;
			case 1:
				dc = SHELF;
				break;
			case 2:
				dc = SEARCH;
				break;
			case 3:
				dc = SEARCH_SUB;
				break;
			case 4:
				dc = MY_PAGE;
				break;
			case 5:
				dc = NORMAL;
				break;
			case 6:
				dc = NORMAL_SUB;
				break;
			default:
				dc = NORMAL;
			}

			return dc;
		}

		/**
		 * Maps the JSON "class" string with exact, case-sensitive matching, so "Login" yields
		 * NORMAL. The key must not be null, since equals is called on it.
		 */
		public static DisplayClass ofKey(String pKey) {
			return pKey.equals("login") ? LOGIN
					: pKey.equals("shelf") ? SHELF
							: pKey.equals("search") ? SEARCH
									: pKey.equals("search_sub") ? SEARCH_SUB
											: pKey.equals("normal") ? NORMAL
													: pKey.equals("normal_sub") ? NORMAL_SUB
															: pKey
																	.equals("mypage") ? MY_PAGE
																	: NORMAL;
		}
	}

	public static enum ActionType {
		NONE(0), SETTINGS(1), BOOKSHELF(2);

		public int mValue;

		ActionType(int pValue) {
			mValue = pValue;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Any value outside 0 to 2 becomes NONE.
		 */
		public static ActionType ofValue(int pValue) {
			ActionType element;

			switch (pValue) {
			case 0:
				element = ActionType.NONE;
				break;
			case 1:
				element = ActionType.SETTINGS;
				break;
			case 2:
				element = ActionType.BOOKSHELF;
				break;
			default:
				element = ActionType.NONE;
			}

			return element;
		}

	}

	/**
	 * These are bit flags: WITHOUT is 1, WITH is 2, and ALLWAYS is 1 | 2 = 3, so it matches both
	 * the login and the no-login query.
	 */
	public static enum AuthenticationType {
		WITHOUT_AUTHENTICATION(1), WITH_AUTHENTICATION(2), ALLWAYS(
				WITHOUT_AUTHENTICATION.getValue()
						| WITH_AUTHENTICATION.getValue());

		public int mValue;

		AuthenticationType(int pValue) {
			mValue = pValue;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Every code other than 1 or 2 becomes ALLWAYS, including 0 and 3.
		 */
		public static AuthenticationType ofValue(int pValue) {
			AuthenticationType type;

			switch (pValue) {
			case 1:
				type = WITHOUT_AUTHENTICATION;
				break;
			case 2:
				type = WITH_AUTHENTICATION;
				break;
			default:
				type = ALLWAYS;
			}

			return type;
		}
	}

	/**
	 * These columns hold the raw ints from the enums' getValue, not the constants themselves.
	 */
	@Column(name = "title")
	protected String mTitle;
	@Column(name = "destination")
	protected String mDestination;
	@Column(name = "actionType")
	protected int mActionType;
	@Column(name = "displayClass")
	protected int mDisplayClass;
	@Column(name = "authenticationType")
	protected int mAuthenticationType;

	protected boolean mIsSection;

	/**
	 * Builds an unsaved entry; every key is optional. Missing keys leave null strings and code 0,
	 * which means the LOGIN display class, the NONE action and an authentication mask that neither
	 * query matches once saved.
	 */
	public static MenuEntry getMenuEntryWithDictionary(JSONObject pDict) {
		MenuEntry menuEntry = new MenuEntry();

		// A JSONException skips the remaining steps, but the partly filled entry is still
		// returned.
		try {
			if (pDict.has("class"))
				menuEntry.setDisplayClass(DisplayClass.ofKey(
						pDict.getString("class")).getValue());

			if (pDict.has("url"))
				menuEntry.setDestination(pDict.getString("url"));

			if (pDict.has("desc"))
				menuEntry.setTitle(pDict.getString("desc"));

			// This runs after "class" is read, so it sees the parsed value. For example,
			// {"class":"shelf"} yields display class 1 and action type 2.
			if (menuEntry.getDisplayClass() == DisplayClass.SHELF.getValue())
				menuEntry.setActionType(ActionType.BOOKSHELF.getValue());

			// An "auth" value that is neither a string nor a boolean, such as a number, leaves the
			// mask at 0.
			if (pDict.has("auth"))
				if (pDict.get("auth") instanceof String) {
					menuEntry.setAuthenticationType(getAuthenticationTypeForName(
							pDict.getString("auth")).getValue());
				} else if (pDict.get("auth") instanceof Boolean) {
					menuEntry
							.setAuthenticationType(getAuthenticationTypeForBoolean(
									pDict.getBoolean("auth")).getValue());
				}
		} catch (JSONException e) {
		}

		return menuEntry;
	}

	/**
	 * Elements that are not JSON objects throw from getJSONObject and are skipped. The result
	 * keeps array order but can be shorter than the array.
	 */
	public static List<MenuEntry> getMenuEntriesWithDictionaryArray(
			JSONArray pDictArray) {
		List<MenuEntry> menuEntries = new ArrayList<MenuEntry>();

		for (int i = 0; i < pDictArray.length(); i++) {
			MenuEntry menuEntry;
			try {
				menuEntry = getMenuEntryWithDictionary(pDictArray
						.getJSONObject(i));
				menuEntries.add(menuEntry);
			} catch (JSONException e) {
			}
		}

		return menuEntries;
	}
	
	/**
	 * Only the two sub classes get a mark; every other class returns 0.
	 */
	public int getBookmarkImageResource() {
		int res = 0;
		
		switch (DisplayClass.ofValue(this.getDisplayClass())) {
		case SEARCH_SUB:
			res = R.drawable.list_mark_green;
			break;
		case NORMAL_SUB:
			res = R.drawable.list_mark_yellow;
			break;
		default:
			break;
		}
		
		return res;
	}
	
	/**
	 * All seven classes are listed and ofValue returns one of them, so a colour resource is always
	 * returned.
	 */
	public int getTextColorResource() {
		int res = 0;
		
		switch (DisplayClass.ofValue(this.getDisplayClass())) {
		case SEARCH_SUB:
			res = R.color.green;
			break;
		case NORMAL_SUB:
			res = R.color.yellow;
			break;
		case LOGIN:
			res = R.color.brown;
			break;
		case MY_PAGE:
			res = R.color.white;
			break;
		case NORMAL:
			res = R.color.index_text;
			break;
		case SEARCH:
			res = R.color.white;
			break;
		case SHELF:
			res = R.color.white;
			break;
		default:
			break;
		}
		
		return res;
	}
	
	/**
	 * NORMAL_SUB and SEARCH_SUB fall to the default and return 0.
	 */
	public int getInnerBackgroundDrawableResource() {
		int res = 0;
		
		switch (DisplayClass.ofValue(this.getDisplayClass())) {
		case LOGIN:
			res = R.drawable.login_section_cell_inner_background;
			break;
		case MY_PAGE:
			res = R.drawable.mypage_section_cell_inner_background;
			break;
		case NORMAL:
			res = R.drawable.normal_section_cell_inner_background;
			break;
		case SEARCH:
			res = R.drawable.search_section_cell_inner_background;
			break;
		case SHELF:
			res = R.drawable.bookshelf_section_cell_inner_background;
			break;
		default:
			break;
		}
		
		return res;
	}
	
	/**
	 * As with the inner background, the two sub classes return 0.
	 */
	public int getBackgroundColorResource() {
		int res = 0;
		
		switch (DisplayClass.ofValue(this.getDisplayClass())) {
		case LOGIN:
			res = R.color.yellow;
			break;
		case MY_PAGE:
			res = R.color.orange;
			break;
		case NORMAL:
			res = R.color.yellow;
			break;
		case SEARCH:
			res = R.color.green;
			break;
		case SHELF:
			res = R.color.blue;
			break;
		default:
			break;
		}
		
		return res;
	}
	
	/**
	 * Only MY_PAGE, SEARCH and SHELF have an icon; the rest return 0.
	 */
	public int getIconImageResource() {
		int res = 0;
		
		switch (DisplayClass.ofValue(this.getDisplayClass())) {
		case MY_PAGE:
			res = R.drawable.icon_home_s;
			break;
		case SEARCH:
			res = R.drawable.icon_search_s;
			break;		
		case SHELF:
			res = R.drawable.icon_shelf_s;
			break;
		default:
			break;
		}
		
		return res;
	}
	
	/**
	 * Builds an unsaved entry whose title comes from the application's string resources, reached
	 * through ApplicationSingleton. Its mask of 3 would match both queries if it were saved.
	 */
	public static MenuEntry getSettingsEntry() {
		MenuEntry entry = new MenuEntry();
		
		entry.setTitle(ApplicationSingleton.getInstance().getApplicationContext().getResources().getString(R.string.settings));
		entry.setDisplayClass(MenuEntry.DisplayClass.NORMAL.getValue());
		entry.setActionType(MenuEntry.ActionType.SETTINGS.getValue());
		entry.setAuthenticationType(MenuEntry.AuthenticationType.ALLWAYS.getValue());
		
		return entry;
	}

	/**
	 * Matches masks with bit 2 set, which means stored values 2 and 3. The value is passed as a
	 * bound query argument.
	 */
	public static List<MenuEntry> getLoginEntries() {
		return new Select()
			.from(MenuEntry.class)
			.where("(authenticationType & ?) != 0", AuthenticationType.WITH_AUTHENTICATION.getValue())
			.execute();
	}

	/**
	 * Matches masks with bit 1 set, which means stored values 1 and 3.
	 */
	public static List<MenuEntry> getNoLoginEntries() {
		return new Select()
			.from(MenuEntry.class)
			.where("(authenticationType & ?) != 0", AuthenticationType.WITHOUT_AUTHENTICATION.getValue())
			.execute();
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String pTitle) {
		mTitle = pTitle;
	}

	public String getDestination() {
		return mDestination;
	}

	public void setDestination(String pDestination) {
		mDestination = pDestination;
	}

	public int getActionType() {
		return mActionType;
	}

	public void setActionType(int pActionType) {
		mActionType = pActionType;
	}

	public int getDisplayClass() {
		return mDisplayClass;
	}

	public void setDisplayClass(int pDisplayClass) {
		mDisplayClass = pDisplayClass;
	}

	public int getAuthenticationType() {
		return mAuthenticationType;
	}

	public void setAuthenticationType(int pAuthenticationType) {
		mAuthenticationType = pAuthenticationType;
	}

	/**
	 * Depends on the display class alone: every class except NORMAL_SUB and SEARCH_SUB counts as a
	 * section.
	 */
	public boolean isSection() {
		return getDisplayClass() != DisplayClass.NORMAL_SUB.getValue()
				&& getDisplayClass() != DisplayClass.SEARCH_SUB.getValue();
	}

	public void setIsSection(boolean pIsSection) {
		mIsSection = pIsSection;
	}

	/**
	 * Handles the string form of "auth". Exactly "true" gives WITH, "false" gives WITHOUT, and any
	 * other string gives ALLWAYS.
	 */
	public static AuthenticationType getAuthenticationTypeForName(String pName) {
		AuthenticationType res = AuthenticationType.ALLWAYS;

		if (pName.equals("true"))
			res = AuthenticationType.WITH_AUTHENTICATION;
		else if (pName.equals("false"))
			res = AuthenticationType.WITHOUT_AUTHENTICATION;

		return res;
	}

	public static AuthenticationType getAuthenticationTypeForBoolean(
			boolean pType) {
		return pType == true ? AuthenticationType.WITH_AUTHENTICATION
				: AuthenticationType.WITHOUT_AUTHENTICATION;
	}

	/**
	 * Removes every row of the MenuEntries table.
	 */
	public static void destroyAll() {
		new Delete().from(MenuEntry.class).execute();
	}
}
