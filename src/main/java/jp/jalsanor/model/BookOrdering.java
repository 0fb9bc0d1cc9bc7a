/*
 * Persists per-book shelf entries (book id, active flag, sequence number, timestamp) as an
 * ActiveAndroid table and syncs them with JSON sent to and from a server.
 * getBookOrderingsWithDictionaryArray turns incoming arrays into orderings, reusing the ordering
 * of an already stored Book or building a new one. mergeOrderings then applies them in one
 * transaction, deletes inactive entries and their Book files, and records the sync time. The last
 * sync time lives in Setting as millisecond text, where 0 means never synced, and it decides
 * whether read times are overwritten. Timestamps travel as seconds in JSON and as milliseconds in
 * Date.
 */
package jp.jalsanor.model;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import jp.jalsanor.misc.Setting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "BookOrderings")
public class BookOrdering extends com.activeandroid.Model {

	private static final String LAST_SYNC_KEY = "lastBookshelfSync";
	/**
	 * Shared by all merges; mergeOrderings also holds the class monitor.
	 */
	static ReentrantLock sLock = new ReentrantLock(); 
	
	@Column(name = "bookRemoteID")
	protected long mBookID;

	@Column(name = "active")
	protected boolean mActive = true;

	@Column(name = "sequenceNumber")
	protected long mSequenceNumber;

	@Column(name = "createdAt")
	protected Date mCreatedAt;

	@Column(name = "book")
	protected Book mBook;

	/**
	 * Not a column, so it is never stored; it only carries the read time from JSON to the Book and
	 * defaults to the epoch.
	 */
	protected Date mLastReadAt = new Date(0);

	public BookOrdering() {
		setCreatedAt(new Date());
	}

	public BookOrdering(JSONObject jsonObj) {
		// Any JSONException stops parsing at that field and is swallowed, leaving the remaining
		// fields at their defaults.
		try {
			if (jsonObj.has("book_id")) {
				setBookID(jsonObj.getLong("book_id"));
			}

			if (jsonObj.has("active")) {
				setActive(jsonObj.getBoolean("active"));
			} else {
				setActive(true);
			}

			// A missing or null seq forces the ordering inactive even when active is true, so
			// {book_id:5, active:true} ends up inactive with sequence 0.
			if (jsonObj.has("seq") && !jsonObj.isNull("seq")) {
				setSequenceNumber(jsonObj.getInt("seq"));
			} else {
				setSequenceNumber(0);
				setActive(false);
			}

			if (jsonObj.has("update")) {
				// Server times are in seconds, so 1500 becomes 1,500,000 ms.
				Date createdAt = new Date(jsonObj.getLong("update") * 1000);
				setCreatedAt(createdAt);
			} else {
				setCreatedAt(new Date());
			}

			if (jsonObj.has("read")) {
				Date lastReadAt = new Date(jsonObj.getLong("read") * 1000);
				setLastReadAt(lastReadAt);
			}
			
			Book book = Book.findFirstByRemoteID(getBookID());
			if (book != null)
			{
				setBook(book);
				
				if (jsonObj.has("ver")) {
					book.changeVersionTo(jsonObj.getInt("ver"));
					if (book.isVersionChanged()) {
						book.save();
					}
				}
				
			}
			else
			{
				//create book for the ordering
				setBook(Book.getBookWithRemoteId(getBookID()));
				
				// A newly created Book takes the read time from this JSON, or the epoch when read
				// was absent.
				mBook.setLastReadAt(mLastReadAt);
				
				if (jsonObj.has("ver")) 
				{
					mBook.setVersion(jsonObj.getInt("ver"));
				}
				mBook.save();
			}

			
		} catch (JSONException e) {

		}
	}

	public static BookOrdering getBookOrderingWithDictionary(JSONObject jsonObj) {

		BookOrdering bookOrdering = null;

		try {
			
			// A missing book_id throws, and the method returns null, which the array loader skips.
			Book book = Book.findFirstByRemoteID(jsonObj.getLong("book_id"));			
			if (book != null)
			{
				bookOrdering = book.getOrdering();
			}
			
			if (bookOrdering == null) {
				bookOrdering = new BookOrdering(jsonObj);
			} else {
				// An existing ordering is updated in place and saved, not replaced.
				bookOrdering.updateWithDictionary(jsonObj);
			}

		} catch (JSONException e) {

		}

		return bookOrdering;
	}

	public static List<BookOrdering> getBookOrderingsWithDictionaryArray(
			JSONArray jsonArray) {
		List<BookOrdering> bookOrderings = new ArrayList<BookOrdering>();

		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); ++i) {
				try {
					// Entries that throw JSONException are skipped without stopping the loop.
					JSONObject obj = (JSONObject) jsonArray.get(i);
					BookOrdering ordering = getBookOrderingWithDictionary(obj);

					if (ordering != null) {
						bookOrderings.add(ordering);
					}
				} catch (JSONException e) {

				}
			}
		}

		return bookOrderings;
	}

	public JSONObject getDictionaryRepresentation() {
		JSONObject obj = new JSONObject();

		try {
			obj.put("book_id", getBookID());
			obj.put("active", isActive());
			obj.put("seq", getSequenceNumber());
			// Milliseconds are divided back to seconds, matching the parser's multiplication by
			// 1000.
			obj.put("update", getCreatedAt().getTime() / 1000);

			Book book = Book.findFirstByRemoteID(getBookID());
			// saved is true only when a Book row exists and all of its files are saved.
			if (book != null && book.allFilesAreSaved()) {
				obj.put("saved", true);
			} else {
				obj.put("saved", false);
			}
		} catch (JSONException e) {

		}

		return obj;
	}

	public static JSONArray getDictionaryRepresentationsForOrderings(
			List<BookOrdering> orderings) {
		JSONArray array = new JSONArray();

		for (BookOrdering ordering : orderings) {
			JSONObject obj = ordering.getDictionaryRepresentation();
			if (obj != null) {
				array.put(obj);
			}
		}

		return array;
	}

	public static Date getLastSync() {
		// A missing value is stored as 0 first, so the parse below never sees null.
		if (Setting.getValue(LAST_SYNC_KEY) == null) {
			initializeLastSync();
		}

		return new Date(Long.parseLong(Setting.getValue(LAST_SYNC_KEY)));
	}

	public static synchronized boolean mergeOrderings(List<BookOrdering> orderings) {
		sLock.lock();
		
		boolean res = true;
		
		// Read before updateLastSync changes the setting; a stored 0 marks the first merge.
		boolean firstMerge = (getLastSync().getTime() == 0);

		try {
			try {
				// All changes share one transaction. On a runtime error the transaction is never
				// marked successful, so it rolls back. The method still cleans up and returns
				// false.
				ActiveAndroid.beginTransaction();
				updateLastSync();

				for (BookOrdering ordering : orderings) {				
					BookOrdering myOrdering = BookOrdering
							.findFirstByBookID(ordering.getBookID());

					if (myOrdering != null) {	
						// An inactive incoming entry removes the local ordering together with the
						// Book and its files.
						if(ordering.isActive() == false) {
							Book book = Book.findFirstByRemoteID(ordering.getBookID());
							myOrdering.delete();
							
							if (book != null) {
								book.deleteWithDeletingFiles();
							}						
						} else {
							myOrdering.setCreatedAt(ordering.getCreatedAt());
							
							myOrdering.getBook().changeVersionTo(ordering.getBook().getVersion());

							//最初にマージの時は、読んだ日時を更新する
							//または 日時が入っていない場合も更新する
							if (firstMerge || myOrdering.getBook().getLastReadAt() == null|| myOrdering.getBook().getLastReadAt().getTime() == 0 ) {
								myOrdering.getBook().setLastReadAt(ordering.getLastReadAt());
							}
							myOrdering.getBook().save();

							if (ordering.isActive()) {
								myOrdering.setSequenceNumber(ordering.getSequenceNumber());
								myOrdering.save();
							} else {
								myOrdering.delete();
							}
							res = true;
						}
					} else {

						// New active entries are stored with their Book; inactive ones are removed
						// only if they were already saved, which a non-null getId() shows.
						if (ordering.isActive()) {
							// The constructor saved a Book for this id unless a JSON error stopped it
							// first; then one is made here.
							Book book = Book.getBookWithRemoteId(ordering
									.getBookID());
							ordering.setBook(book);
							
							book.setLastReadAt(ordering.getLastReadAt());
							book.save();
							
							ordering.save();
							
							res = true;
						} else {
							if (ordering.getId() != null) {
								ordering.delete();
							}
						}

					}

					if (res == false) {
						break;
					}
				}

				// Reached only when no RuntimeException escaped the loop; endTransaction in the
				// finally block then commits, otherwise the work rolls back.
				ActiveAndroid.setTransactionSuccessful();

			} finally {
				ActiveAndroid.endTransaction();
			}
		} catch (RuntimeException exception) {
			exception.printStackTrace();
			res = false;
		}
		
		// clean runs even after a failed merge, removing duplicate rows per book.
		clean();
		
		sLock.unlock();
		
		return res;
	}

	public static void initializeLastSync() {
		setLastSync(new Date(0));
	}

	public static void setLastSync(Date lastSync) {
		Setting.putValue(LAST_SYNC_KEY, String.valueOf(lastSync.getTime()));
	}

	public static List<BookOrdering> allSortedWithSequence() {

		// Lower sequence numbers come first; among equal numbers the most recently created comes
		// first.
		return new Select()
				.from(BookOrdering.class).where("active = 1")
				.orderBy("sequenceNumber ASC, createdAt DESC").execute();
	}

	/**
	 * Same order, but inactive rows are included.
	 */
	public static List<BookOrdering> allSortedWithSequenceIncludingDeleted() {
		return new Select().from(BookOrdering.class)
				.orderBy("sequenceNumber ASC, createdAt DESC").execute();
	}

	public long getBookID() {
		return mBookID;
	}

	public void setBookID(long bookID) {
		mBookID = bookID;
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public long getSequenceNumber() {
		return mSequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		mSequenceNumber = sequenceNumber;
	}

	public Book getBook() {
		return mBook;
	}

	public void setBook(Book book) {
		mBook = book;
	}

	public void updateWithDictionary(JSONObject jsonObj) {
		try {
			if (jsonObj.has("active")) {
				setActive(jsonObj.getBoolean("active"));
			} else {
				setActive(true);
			}

			// Unlike the constructor, a missing seq here resets the sequence to 0 but leaves the
			// active flag as given.
			if (jsonObj.has("seq")) {
				setSequenceNumber(jsonObj.getInt("seq"));
			} else {
				setSequenceNumber(0);
			}

			// Expects getBook() to be set, since it is read both for ver and before saving.
			if (jsonObj.has("ver")) {
				getBook().changeVersionTo(jsonObj.getInt("ver"));
			}

			if (jsonObj.has("update")) {
				setCreatedAt(new Date(jsonObj.getLong("update") * 1000));
			}

			if (jsonObj.has("read")) {
				setLastReadAt(new Date(jsonObj.getLong("read") * 1000));
			}
			
			if (getBook().isVersionChanged()) {
				getBook().save();
			}

			save();
		} catch (JSONException e) {

		}
	}

	public Date getCreatedAt() {
		// Rows loaded with a null createdAt get the current time on first read, and that time is
		// then kept in memory.
		if (mCreatedAt == null) {
			mCreatedAt = new Date();
		}
		return mCreatedAt;
	}

	public void setCreatedAt(Date createdAt) {
		mCreatedAt = createdAt;
	}

	public static BookOrdering findFirstByBookID(long bookID) {
		// Takes the first row ActiveAndroid returns; clean keeps one row per book, so after a
		// merge the result is unique.
		List<BookOrdering> result = new Select().from(BookOrdering.class)
				.where("bookRemoteID = ?", bookID).limit(1).execute();

		return result.size() > 0 ? result.get(0) : null;
	}

	public static void updateLastSync() {
		setLastSync(new Date());
	}

	public static void destroyAll() {
		new Delete().from(BookOrdering.class).execute();
	}

	public static long getActiveCount() {
		List<BookOrdering> res = new Select()
								.from(BookOrdering.class)
								.where("active = 1")
								.execute();		
				
		return res.size();
	}

	public static void clearLastSync() {
		initializeLastSync();
	}

	public Date getLastReadAt() {
		return mLastReadAt;
	}

	public void setLastReadAt(Date lastReadAt) {
		mLastReadAt = lastReadAt;
	}

	public static void removeDeleted() {
		List<BookOrdering> res = new Select()
				.from(BookOrdering.class)
				.where("active = 0")
				.execute();
		
		// Each inactive ordering is deleted along with its Book's files.
		for(BookOrdering ordering : res) {				
			ordering.delete();
			
			if (ordering.getBook() != null) {
				ordering.getBook().deleteWithDeletingFiles();
			}
		}
	}

	/**
	 * Called at the end of every merge.
	 */
	public static void clean() {
		// keep only the first ordering row per book
		new Delete().from(BookOrdering.class).where("Id NOT IN (SELECT MIN(Id) FROM BookOrderings GROUP BY bookRemoteId)").execute();
	}
}
