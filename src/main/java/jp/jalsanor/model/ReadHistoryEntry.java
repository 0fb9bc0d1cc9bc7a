/*
 * Keeps a local queue of read records in the ReadHistoryEntries table and uploads it periodically.
 * Records come from a book or from JSON with epoch seconds, and they serialize back to book_id and
 * read_at in seconds. startSendingTimer runs sendOnce at once and then every minute. When the
 * reachability check passes and rows exist, each run posts all stored rows through ReadHistoryAPI
 * and deletes exactly those rows on success.
 */
package jp.jalsanor.model;

import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalsanor.api.ReadHistoryAPI;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.Reachability;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "ReadHistoryEntries")
public class ReadHistoryEntry extends com.activeandroid.Model {
	@Column(name = "book")
	protected Book mBook;
	@Column(name = "bookRemoteID")
	protected long mBookID;
	/**
	 * Defaults to construction time, so a record parsed from JSON without read_at keeps the time
	 * it was parsed.
	 */
	@Column(name = "createdAt")
	protected Date mCreatedAt = new Date();
	
	/**
	 * Held in a static shared by all callers. startSendingTimer cancels the previous timer before
	 * creating a new one, so only the newest timer schedules further runs.
	 */
	protected static Timer sSendingTimer;

	public ReadHistoryEntry() {
		super();
	}

	/**
	 * Parses book_id, then read_at. A JSONException, such as a non-numeric read_at, stops parsing
	 * and leaves the later field at its default.
	 */
	public ReadHistoryEntry(JSONObject pDict) {
		super();

		try {
			if (pDict.has("book_id"))
				this.setBookID(pDict.getLong("book_id"));

			if (pDict.has("read_at"))
				if (pDict.get("read_at") instanceof Date) {
					this.setCreatedAt((Date) pDict.get("read_at"));
				} else {
					// Converts seconds to the milliseconds Date expects; for example, 60 becomes
					// 60000.
					Date date = new Date(pDict.getLong("read_at") * 1000L);
					this.setCreatedAt(date);
				}
		} catch (JSONException e) {
		}
	}

	public static ReadHistoryEntry getReadHistoryEntryWithDictionary(
			JSONObject pDict) {
		return new ReadHistoryEntry(pDict);
	}

	/**
	 * Returns null for a null book. Otherwise it stores the book's remote id, not the book column,
	 * and saves the row at once, so the next upload includes it.
	 */
	public static ReadHistoryEntry createWithBook(Book pBook) {
		ReadHistoryEntry readHistoryEntry = null;
		
		if (pBook != null) {
			readHistoryEntry = new ReadHistoryEntry();

			readHistoryEntry.setBookID(pBook.getRemoteID());
			readHistoryEntry.setCreatedAt(new Date());
			readHistoryEntry.save();
		}

		return readHistoryEntry;
	}
	
	public JSONObject getDictionaryRepresentation() {
		JSONObject dict = new JSONObject();
		
		try {
			dict.put("book_id", this.getBookID());
			// Integer division drops the milliseconds: 1999 ms gives 1 s, which is the unit the
			// constructor reads back.
			dict.put("read_at", this.getCreatedAt().getTime() / 1000L);
		}
		catch (JSONException e) {
		}
		
		return dict;
	}
	
	/**
	 * Keeps list order; an empty list gives an empty array.
	 */
	public static JSONArray getDictionaryRepresentationsForEntries(List<ReadHistoryEntry> pEntries) {
		JSONArray dictArray = new JSONArray();
		
		for (ReadHistoryEntry readHistoryEntry : pEntries) {
			dictArray.put(readHistoryEntry.getDictionaryRepresentation());
		}
		
		return dictArray;
	}
	
	/**
	 * A delay of 0 sends immediately, then every 60000 ms on the timer's background thread.
	 */
	public static void startSendingTimer() {
		if (sSendingTimer != null) {
			sSendingTimer.cancel();
			sSendingTimer = null;
		}

		if (sSendingTimer == null) {
			sSendingTimer = new Timer();
			sSendingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendOnce(sSendingTimer);
				}
			}, 0, 1000 * 60 * 1);
		}
	}

	/**
	 * Synchronized on the class, so concurrent callers enter one at a time.
	 */
	public static synchronized void sendOnce(Timer pTimer) {
		if (Reachability.isReachable(ApplicationSingleton.getInstance().getApplicationContext()) == true && ReadHistoryEntry.getCount() > 0) {
			// Captures the exact rows being sent, so the success handler deletes only these and
			// not rows saved after this query.
			final List<ReadHistoryEntry> entries = ReadHistoryEntry.findAll();
			ReadHistoryAPI.addHistoryEntries(entries, 
					new AsyncHttpResponseHandler() {
				@Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					super.onSuccess(statusCode, headers, response);
					
					// A successful response deletes the entries that were sent.
					for (ReadHistoryEntry entry : entries) {
						entry.delete();
					}
				}

			    // On failure the rows stay stored, so the next timer run sends them again.
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
			        super.onFailure(statusCode, headers, response, error);
					Log.i("test", error.getLocalizedMessage());
			    }
			});
		}
	}

	public Book getBook() {
		return mBook;
	}

	public void setBook(Book pBook) {
		this.mBook = pBook;
	}

	public long getBookID() {
		return mBookID;
	}

	public void setBookID(long pBookID) {
		this.mBookID = pBookID;
	}

	public Date getCreatedAt() {
		return mCreatedAt;
	}

	public void setCreatedAt(Date pCreatedAt) {
		mCreatedAt = pCreatedAt;
	}

	/**
	 * Loads all rows only to count them.
	 */
	public static int getCount() {
		List<ReadHistoryEntry> entry = new Select().from(ReadHistoryEntry.class)
				.execute();

		return entry.size();
	}

	public static List<ReadHistoryEntry> findAll() {
		return new Select().from(ReadHistoryEntry.class)
				.execute();
	}
	
	/**
	 * Deletes every row, including ones not yet uploaded.
	 */
	public static void destroyAll() {
		new Delete().from(ReadHistoryEntry.class).execute();
	}
}
