/*
 * Holds an author profile parsed from a server JSON object and carries it between Android
 * components as a Parcelable. The JSON constructor sets each field only when its key is present,
 * so absent keys stay null, and both fromJSONObject and fromJSONArray go through that constructor.
 * writeToParcel and the Parcel constructor write and read the five strings in the same fixed
 * order, which is what lets CREATOR rebuild an equal object.
 */
package jp.jalsanor.model.not_persistent;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookAuthor implements Parcelable {

    protected String mAuthorID;
    protected String mName;
    protected String mMessage;
    protected String mDetail;
    protected String mThumbnailImageURL;

    public BookAuthor() {
    }

    /**
     * A null JSON object gives an author whose fields are all null. A JSONException stops the
     * remaining keys but keeps the fields that were already set.
     */
    public BookAuthor(JSONObject json) {
        if (json != null) {
            try {
                if (json.has("author_id")) {
                    setAuthorID(json.getString("author_id"));
                }
                if (json.has("tn")) {
                    setThumbnailImageURL(json.getString("tn"));
                }
                if (json.has("name")) {
                    setName(json.getString("name"));
                }
                if (json.has("message")) {
                    // JSONObject.NULL is not a String, so a JSON null skips this branch and the
                    // field stays null. An empty string is skipped as well by the length check
                    // below.
                    if (json.get("message") instanceof String) {
                        // "message" may be null or a String.
                        String message = json.getString("message");
                        if (message.length() > 0) {
                            setMessage(json.getString("message"));
                        }
                    }
                }
                if (json.has("description")) {
                    if (json.get("description") instanceof String) {
                        // "description" may be null or a String.
                        String detail = json.getString("description");
                        if (detail.length() > 0) {
                            setDetail(json.getString("description"));
                        }
                    }
                }
            } catch (JSONException ignore) {
            }
        }
    }

    public static BookAuthor fromJSONObject(JSONObject object) {
        return new BookAuthor(object);
    }

    /**
     * The array must not be null. An element that is not a JSON object is logged and left out, so
     * the result can be shorter than the input.
     */
    public static List<BookAuthor> fromJSONArray(JSONArray array) {
        List<BookAuthor> res = new ArrayList<BookAuthor>();
        for (int i = 0; i < array.length(); ++i) {
            try {
                JSONObject json_obj = array.getJSONObject(i);
                res.add(fromJSONObject(json_obj));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public String getAuthorID() {
        return mAuthorID;
    }

    public void setAuthorID(String pAuthorID) {
        this.mAuthorID = pAuthorID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        this.mName = pName;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String pMessage) {
        this.mMessage = pMessage;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String pDetail) {
        this.mDetail = pDetail;
    }

    public String getThumbnailImageURL() {
        return mThumbnailImageURL;
    }

    public void setThumbnailImageURL(String pThumbnailImageURL) {
        this.mThumbnailImageURL = pThumbnailImageURL;
    }

    /* Parcelable */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mAuthorID);
        out.writeString(mName);
        out.writeString(mMessage);
        out.writeString(mDetail);
        out.writeString(mThumbnailImageURL);
    }

    public static final Parcelable.Creator<BookAuthor> CREATOR = new Parcelable.Creator<BookAuthor>() {
        public BookAuthor createFromParcel(Parcel in) {
            return new BookAuthor(in);
        }

        public BookAuthor[] newArray(int size) {
            return new BookAuthor[size];
        }
    };

    public BookAuthor(Parcel in) {
        mAuthorID = in.readString();
        mName = in.readString();
        mMessage = in.readString();
        mDetail = in.readString();
        mThumbnailImageURL = in.readString();
    }
}
