/*
 * Turns JSON records into gift-code value objects with a code, a term, an expiration date, a usage
 * window and a usage status. fromJSONArray builds one object per array element through the
 * JSONObject constructor, which copies each key that is present into its field. The status key is
 * mapped to the Status enum, and a record without that key counts as unused. All other fields stay
 * as the strings found in the JSON.
 */
package jp.jalsanor.model.not_persistent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftCode {
    /**
     * Derived from the JSON "status" key in the constructor, or set directly through setStatus.
     */
    public static enum Status {
        NOT_USED, CURRENTY_ACTIVE, RESERVED_TO_BE_USED, ALREADY_USED
    }

    protected String mCode;
    protected String mTerm;
    protected String mExpirationDate;
    protected Status mStatus;
    protected String mUsedSince;
    protected String mUsedUntil;

    public GiftCode() {

    }

    /**
     * Missing keys leave their fields null. A JSONException stops parsing but keeps the fields
     * already set, and a null object leaves every field null, status included.
     */
    public GiftCode(JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                if (jsonObject.has("code")) {
                    mCode = jsonObject.getString("code");
                }

                if (jsonObject.has("term")) {
                    mTerm = jsonObject.getString("term");
                }

                // The "limit" key is stored as the expiration date.
                if (jsonObject.has("limit")) {
                    mExpirationDate = jsonObject.getString("limit");
                }

                if (jsonObject.has("status")) {
                    String status = jsonObject.getString("status");
                    // "using" maps to CURRENTY_ACTIVE and "reserved" to RESERVED_TO_BE_USED. Any
                    // other value, for example "used" or "", maps to ALREADY_USED.
                    if (status.equals("using")) {
                        mStatus = Status.CURRENTY_ACTIVE;
                    } else if (status.equals("reserved")) {
                        mStatus = Status.RESERVED_TO_BE_USED;
                    } else {
                        mStatus = Status.ALREADY_USED;
                    }
                } else {
                    // Only a missing "status" key means the code was never used.
                    mStatus = Status.NOT_USED;
                }

                if (jsonObject.has("start_at")) {
                    mUsedSince = jsonObject.getString("start_at");
                }

                if (jsonObject.has("end_at")) {
                    mUsedUntil = jsonObject.getString("end_at");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static GiftCode fromJSONObject(JSONObject jsonObject) {
        return new GiftCode(jsonObject);
    }

    /**
     * A null array gives an empty list. Elements that can't be read as objects are skipped with a
     * printed trace, and the rest keep their order.
     */
    public static List<GiftCode> fromJSONArray(JSONArray jsonArray) {
        List<GiftCode> giftCodes = new ArrayList<GiftCode>();

        if (jsonArray != null) {
            JSONObject jsonObject = null;
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    jsonObject = jsonArray.getJSONObject(i);
                    giftCodes.add(GiftCode.fromJSONObject(jsonObject));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return giftCodes;
    }

    public String getCode() { return mCode; }

    public void setCode(String code) { mCode = code; }

    public String getTerm() { return mTerm; }

    public void setTerm(String term) { mTerm = term; }

    public String getExpirationDate() { return mExpirationDate; }

    public void setExpirationDate(String expirationDate) { mExpirationDate = expirationDate; }

    public Status getStatus() { return mStatus; }

    public void setStatus(Status status) { mStatus = status; }

    public String getUsedSince() { return mUsedSince; }

    public void setUsedSince(String usedSince) { mUsedSince = usedSince; }

    public String getUsedUntil() { return mUsedUntil; }

    public void setUsedUntil(String usedUntil) { mUsedUntil = usedUntil; }
}
