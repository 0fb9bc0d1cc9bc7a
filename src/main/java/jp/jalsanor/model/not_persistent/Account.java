/*
 * Turns a server account JSON object into an Account and answers questions about it from the
 * stored type strings and flags. fromJSONObject fills a fresh instance through its setters, adds
 * type strings to the vector returned by getAccountTypes, and maps the payment key through
 * getPaymentTypeForKey. canConnectToSNS, isConnectedToFacebook and hasEqualTypeToAccount read only
 * that type vector, so they reflect whatever the parse or setAccountTypes left there.
 */
package jp.jalsanor.model.not_persistent;

import java.text.SimpleDateFormat;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account {

	public enum PaymentType {
		None, AppStore, CreditCard, GooglePlay, Other
	}

	/**
	 * Starts empty rather than null, so the type checks also work on an account built with the
	 * no-argument constructor.
	 */
	protected Vector<String> mAccountTypes = new Vector<String>();
	protected String mID;
	protected String mStatus;
	protected boolean mSubscriptionPurchased;
	protected String mAccountInfo;
	protected boolean mCanChangePassword;
	protected boolean mCanStopPayment;
	protected boolean mCanRemoveAccount;
	/**
	 * Stays null unless "payment_type" was present in the JSON; the None that getPaymentTypeForKey
	 * returns only applies once a key has actually been read.
	 */
	protected PaymentType mPaymentType;

	protected SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");

	public Account() {
	};

	public boolean canConnectToSNS() {
		return (mAccountTypes.indexOf("pibo") != -1);
	}

	/**
	 * Vector.equals compares element by element in order, so the lists ["a","b"] and ["b","a"] are
	 * not equal, and a duplicated entry makes two lists differ.
	 */
	public boolean hasEqualTypeToAccount(Account pAnotherAccount) {
		if (this.mAccountTypes.equals(pAnotherAccount.getAccountTypes())) {
			return true;
		}
		return false;
	}

	public boolean isConnectedToFacebook() {
		return (mAccountTypes.indexOf("facebook") != -1);
	}

	/**
	 * A null object yields null. Keys are read in the order below, and a missing key leaves its
	 * default: null strings, false flags and a null payment type. A JSONException, such as a
	 * "type" value that is not an array, stops parsing at that key, and the partly filled account
	 * is still returned.
	 */
	public static Account fromJSONObject(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		Account account = new Account();
		try {
			if (obj.has("type")) {
				JSONArray typesArray = obj.getJSONArray("type");
				for (int i = 0; i < typesArray.length(); i++) {
					String type = typesArray.getString(i);
					account.getAccountTypes().add(type);
				}
			}
			if (obj.has("id")) {
				account.setID(obj.getString("id"));
			}
			// "status_info" is kept as the status text, while the separate "status" key below only
			// drives the subscription flag.
			if (obj.has("status_info")) {
				account.setStatus(obj.getString("status_info"));
			}
			if (obj.has("account_info")) {
				account.setAccountInfo(obj.getString("account_info"));
			}
			// Only the exact value "nice" sets the flag; any other value leaves it false.
			if (obj.has("status")) {
				if (obj.getString("status").equals("nice")) {
					account.setSubscriptionPurchased(true);
				}
			}
			if (obj.has("can_stop_payment")) {
				account.setCanStopPayment(obj.getBoolean("can_stop_payment"));
			}
			if (obj.has("can_remove_account")) {
				account.setCanRemoveAccount(obj
						.getBoolean("can_remove_account"));
			}
			if (obj.has("can_change_password")) {
				account.setCanChangePassword(obj
						.getBoolean("can_change_password"));
			}
			if (obj.has("payment_type")) {
				account.setPaymentType(getPaymentTypeForKey(obj
						.getString("payment_type")));
			}
		} catch (JSONException e) {
		}
		return account;
	}

	/*
	 * Getter / Setter
	 */
	public Vector<String> getAccountTypes() {
		return mAccountTypes;
	}

	public void setAccountTypes(Vector<String> pAccountTypes) {
		this.mAccountTypes = pAccountTypes;
	}

	public String getID() {
		return mID;
	}

	public void setID(String iD) {
		this.mID = iD;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}

	public boolean isSubscriptionPurchased() {
		return mSubscriptionPurchased;
	}

	public void setSubscriptionPurchased(boolean pSubscriptionPurchased) {
		this.mSubscriptionPurchased = pSubscriptionPurchased;
	}

	public String getAccountInfo() {
		return mAccountInfo;
	}

	public void setAccountInfo(String pAccountInfo) {
		this.mAccountInfo = pAccountInfo;
	}

	public boolean isCanChangePassword() {
		return mCanChangePassword;
	}

	public void setCanChangePassword(boolean pCanChangePassword) {
		this.mCanChangePassword = pCanChangePassword;
	}

	public boolean isCanStopPayment() {
		return mCanStopPayment;
	}

	public void setCanStopPayment(boolean pCanStopPayment) {
		this.mCanStopPayment = pCanStopPayment;
	}

	public boolean isCanRemoveAccount() {
		return mCanRemoveAccount;
	}

	public void setCanRemoveAccount(boolean pCanRemoveAccount) {
		this.mCanRemoveAccount = pCanRemoveAccount;
	}

	public PaymentType getPaymentType() {
		return mPaymentType;
	}

	public void setPaymentType(PaymentType pPaymentType) {
		this.mPaymentType = pPaymentType;
	}

	/**
	 * Null and the empty string both give None, and the three known keys map to their constants.
	 * Any other string, say "bank", gives Other.
	 */
	public static PaymentType getPaymentTypeForKey(String pType) {
		PaymentType payment = PaymentType.None;
		if (pType != null) {
			if (pType.equals("appstore")) {
				payment = PaymentType.AppStore;
			} else if (pType.equals("creditcard")) {
				payment = PaymentType.CreditCard;
			} else if (pType.equals("googleplay")) {
				payment = PaymentType.GooglePlay;
			} else if (pType.equals("")) {
				payment = PaymentType.None;
			} else {
				payment = PaymentType.Other;
			}
		}
		return payment;
	}

}
