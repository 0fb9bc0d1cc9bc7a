/*
 * Parses book listing entries from server JSON into BookDescription objects, each with brief
 * author entries and theme titles, and passes them between Android components as Parcelables.
 * fromJSONArray feeds each array element to fromJSONObject, which fills a fresh instance through
 * its setters and through the live vectors returned by getAuthorInformation and getThemeTitles.
 * The nested AuthorBriefInformation is parcelled as a list element inside BookDescription's
 * parcel, so the write and read orders of both classes must stay in step. getBook links an entry
 * to the Book model by remote ID.
 */
package jp.jalsanor.model.not_persistent;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import jp.jalsanor.model.Book;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDescription implements Parcelable {

	/**
	 * Role and name of one author, parsed from one element of the "authors" array.
	 */
	public static class AuthorBriefInformation implements Parcelable {
		protected String mRole;
		protected String mName;

		public AuthorBriefInformation() {
		}

		/**
		 * Returns null for a null object. A JSONException is logged, and the partly filled entry
		 * is returned.
		 */
		public static AuthorBriefInformation fromJSONObject(JSONObject object) {
			AuthorBriefInformation info = null;
			if (object != null) {
				info = new AuthorBriefInformation();
				try {
					if (object.has("role")) {
						info.setRole(object.getString("role"));
					}
					if (object.has("name")) {
						info.setName(object.getString("name"));
					}
				} catch (JSONException ignore) {
					ignore.printStackTrace();
				}
			}
			return info;
		}

		public String getRole() {
			return mRole;
		}

		public void setRole(String pRole) {
			this.mRole = pRole;
		}

		public String getName() {
			return mName;
		}

		public void setName(String pName) {
			this.mName = pName;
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
			dest.writeString(mRole);
			dest.writeString(mName);
		}

		public static final Parcelable.Creator<AuthorBriefInformation> CREATOR = new Parcelable.Creator<AuthorBriefInformation>() {
			public AuthorBriefInformation createFromParcel(Parcel in) {
				return new AuthorBriefInformation(in);
			}

			public AuthorBriefInformation[] newArray(int size) {
				return new AuthorBriefInformation[size];
			}
		};

		public AuthorBriefInformation(Parcel in) {
			mRole = in.readString();
			mName = in.readString();
		}
	}

	protected String mBookID;
	protected String mName;
	protected String mSummary;
	protected String mThumbnailURL;
	protected String mRegisteredAt;
	/**
	 * Both vectors start empty, so parsing can append through the getters, and a fresh object
	 * never returns null for these lists.
	 */
	protected Vector<AuthorBriefInformation> mAuthorInformation = new Vector<BookDescription.AuthorBriefInformation>();
	protected Vector<String> mThemeTitles = new Vector<String>();
	protected String mTargetAge;
	protected String mTopic;
	protected int mReadCount;

	public BookDescription() {
	}

	/**
	 * Reads fields in the same order that writeToParcel writes them. The lists come back as
	 * ArrayLists through the given class loaders and are copied into new Vectors to match the
	 * field types.
	 */
	public BookDescription(Parcel in) {
		mBookID = in.readString();
		mName = in.readString();
		mSummary = in.readString();
		mThumbnailURL = in.readString();
		mRegisteredAt = in.readString();

		mAuthorInformation = new Vector<AuthorBriefInformation>();
		mAuthorInformation.addAll(in
				.readArrayList(AuthorBriefInformation.class.getClassLoader()));

		mThemeTitles = new Vector<String>();
		mThemeTitles.addAll(in.readArrayList(String.class.getClassLoader()));

		mTargetAge = in.readString();
		mTopic = in.readString();
		mReadCount = in.readInt();
	}

	/**
	 * A null object gives null. A JSONException at any key, including one inside the author or
	 * theme loops, abandons all later keys. For example, a bad "themas" element leaves "count"
	 * unread, so the read count stays 0.
	 */
	public static BookDescription fromJSONObject(JSONObject object) {
		BookDescription res = null;
		if (object != null) {
			res = new BookDescription();
			try {
				if (object.has("book_id")) {
					res.setBookID(object.getString("book_id"));
				}
				if (object.has("name")) {
					res.setName(object.getString("name"));
				}
				if (object.has("summary")) {
					res.setSummary(object.getString("summary"));
				}
				if (object.has("tn")) {
					res.setThumbnailURL(object.getString("tn"));
				}
				if (object.has("date")) {
					res.setRegisteredAt(object.getString("date"));
				}
				if (object.has("target_age")) {
					res.setTargetAge(object.getString("target_age"));
				}
				// The JSON "description" is stored as the topic, while "summary" is kept
				// separately as the summary text.
				if (object.has("description")) {
					res.setTopic(object.getString("description"));
				}
				if (object.has("authors")) {
					if (object.get("authors") instanceof JSONArray) {
						JSONArray array = object.getJSONArray("authors");
						for (int i = 0; i < array.length(); ++i) {
							// An element that is not a JSON object throws and ends the whole
							// parse, not just this author.
							JSONObject obj = array.getJSONObject(i);
							res.getAuthorInformation().add(
									AuthorBriefInformation.fromJSONObject(obj));
						}
					}
				}
				if (object.has("themas")) {
					if (object.get("themas") instanceof JSONArray) {
						JSONArray array = object.getJSONArray("themas");
						for (int i = 0; i < array.length(); ++i) {
							JSONObject obj = array.getJSONObject(i);
							// Only the "type_jp" string of each theme is kept. An element without
							// it throws and stops the rest of the parse.
							res.getThemeTitles().add(obj.getString("type_jp"));
						}
					}
				}
				if (object.has("count")) {
					res.setReadCount(object.getInt("count"));
				}
			} catch (JSONException ignore) {
			}
		}
		return res;
	}

	/**
	 * A null array gives an empty list. Elements that are not JSON objects are skipped silently,
	 * so the list can be shorter than the array.
	 */
	public static List<BookDescription> fromJSONArray(JSONArray array) {
		List<BookDescription> res = new ArrayList<BookDescription>();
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

	/**
	 * The book ID string must parse as an int: "123" gives remote ID 123, while a null or
	 * non-numeric ID makes parseInt throw NumberFormatException. Only the thumbnail URL is copied
	 * onto the returned book.
	 */
	public Book getBook() {
		Book book = Book
				.getBookWithRemoteId(Integer.parseInt(this.getBookID()));
		book.setThumbnailUrl(this.getThumbnailURL());

		return book;
	}

	/**
	 * The registered date also serves as the last read date and is returned as the same string.
	 */
	public String getLastReadDate() {
		return this.getRegisteredAt();
	}

	public String getBookID() {
		return mBookID;
	}

	public void setBookID(String pBookID) {
		this.mBookID = pBookID;
	}

	public String getName() {
		return mName;
	}

	public void setName(String pName) {
		this.mName = pName;
	}

	public String getSummary() {
		return mSummary;
	}

	public void setSummary(String pSummary) {
		this.mSummary = pSummary;
	}

	public String getThumbnailURL() {
		return mThumbnailURL;
	}

	public void setThumbnailURL(String pThumbnailURL) {
		this.mThumbnailURL = pThumbnailURL;
	}

	public String getRegisteredAt() {
		return mRegisteredAt;
	}

	public void setRegisteredAt(String pRegisteredAt) {
		this.mRegisteredAt = pRegisteredAt;
	}

	public Vector<AuthorBriefInformation> getAuthorInformation() {
		return mAuthorInformation;
	}

	public void setAuthorInformation(
			Vector<AuthorBriefInformation> pAuthorInformation) {
		this.mAuthorInformation = pAuthorInformation;
	}

	public Vector<String> getThemeTitles() {
		return mThemeTitles;
	}

	public void setThemeTitles(Vector<String> pThemeTitles) {
		this.mThemeTitles = pThemeTitles;
	}

	public String getTargetAge() {
		return mTargetAge;
	}

	public void setTargetAge(String pTargetAge) {
		this.mTargetAge = pTargetAge;
	}

	public String getTopic() {
		return mTopic;
	}

	public void setTopic(String pTopic) {
		this.mTopic = pTopic;
	}

	public int getReadCount() {
		return mReadCount;
	}

	public void setReadCount(int pReadCount) {
		this.mReadCount = pReadCount;
	}

	/**
	 * Parcelable
	 */

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The author entries are written as a list of Parcelables and the theme titles as a list of
	 * strings, at the same positions where the Parcel constructor reads them back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mBookID);
		dest.writeString(mName);
		dest.writeString(mSummary);
		dest.writeString(mThumbnailURL);
		dest.writeString(mRegisteredAt);
		dest.writeList(mAuthorInformation);
		dest.writeList(mThemeTitles);
		dest.writeString(mTargetAge);
		dest.writeString(mTopic);
		dest.writeInt(mReadCount);
	}

	public static final Parcelable.Creator<BookDescription> CREATOR = new Parcelable.Creator<BookDescription>() {
		public BookDescription createFromParcel(Parcel in) {
			return new BookDescription(in);
		}

		public BookDescription[] newArray(int size) {
			return new BookDescription[size];
		}
	};

}
