package jp.jalsanor.model;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.util.Log;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import jp.jalsanor.api.API;
import jp.jalsanor.api.AudioAPI;
import jp.jalsanor.api.BookshelfAPI;
import jp.jalsanor.api.PictureAPI;
import jp.jalsanor.api.ReAuthenticationHandler;
import jp.jalsanor.api.RecommendationAPI;
import jp.jalsanor.app.child_dashboard.DashboardActivity;
import jp.jalsanor.misc.ApplicationDirectory;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.CriticalCounter;
import jp.jalsanor.misc.OnMethodChainProgressHandler;
import jp.jalsanor.misc.SecurityUtil;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Books")
public class Book extends com.activeandroid.Model implements Parcelable {

    /**
     * Separator for the page and audio URL lists that are each kept in one text column; the info
     * fetchers join with it and getPageUrls/getAudioUrls split on it, so a URL containing a comma
     * would come back as two entries.
     */
    protected static final String AUDIO_URLS_SEPARATOR = ",";
    protected static final String PICTURE_URLS_SEPARATOR = ",";

    /**
     * キャッシュされる絵本の数。
     */
    public static final int sMaximumSavedBooksCount = 30;
    /**
     * 閾値と同じ日時に読まれたが保存対象とする絵本IDを保存するSharedPreferencesのキー。
     */
    protected static final String sThresholdButSaveTargetsKey = "thresholdSaveTarget";
    /**
     * sThresholdButSaveTargetsをコンマ区切りでJAVA文字列化するとき用。
     */
    protected static final String sThresholdButSaveTargetsSeparatorCharacter = ",";
    /**
     * Preference key under which updateThresholdDateToSave stores the lastReadAt threshold in
     * epoch milliseconds.
     */
    protected static final String sThresholdDateKey = "threshold";
    /**
     * memorizes fetchPages tasks in order not to invoke same task twice.
     */
    protected static List<Long> sFetchPagesMemo = new Vector<>();
    /**
     * Holds the re-authentication callback of the most recent fetchPageInfo or fetchAudioInfo call
     * on any book; each new request replaces it before handing it to ReAuthenticationHandler.
     */
    public static ReAuthenticationHandler.Callback sCurrentCallback;

    /**
     * Rebuilds a Book through the private Parcel constructor, which reads the fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
    /**
     * Local broadcast action sent by fetchPages when the last page of a book finishes
     * successfully; the book's server id is put under REMOTE_ID.
     */
    public static final String PAGES_SAVED = "pagesSaved";
    public static final String REMOTE_ID = "remoteId";

    /**
     * Server id of the book; storage paths, equals, the fetch memo and the BookOrdering lookup all
     * key on it, and equals falls back to identity while it is 0.
     */
    @Column(name = "remoteID")
    protected long mRemoteID;

    @Column(name = "name")
    protected String mName;

    /**
     * Raw thumbnail bytes as downloaded by fetchThumbnail; getThumbnailImage and
     * getThumbnailImageSize decode them lazily.
     */
    @Column(name = "thumbnailData")
    protected byte[] mThumbnailData;

    /**
     * Set from the number of page URLs found by fetchPageInfo and reset to 0 on a version change;
     * every loop over pages and every full-mask check is bounded by it.
     */
    @Column(name = "numberOfPages")
    protected long mNumberOfPages;

    /**
     * page URLs are separated with comma.
     */
    @Column(name = "pageUrlStorage")
    protected String mPageUrlStorage;
    /**
     * Thumbnail URL from the info or recommendation responses; fetchThumbnail requests nothing
     * while it is null.
     */
    @Column(name = "thumbnailUrl")
    protected String mThumbnailUrl;
    /**
     * bit mask: if the i-th bit is 1, the i-th page (0-based) is saved.
     */
    @Column(name = "savedPages")
    protected long mSavedPages;
    /**
     * The time when the page URLs were fetched from the server.
     */
    @Column(name = "pageUrlStoredAt")
    protected Date mPageUrlStoredAt;
    /**
     * The version of the book on the server. When it changes, the cached pages are discarded.
     */
    @Column(name = "version")
    protected long mVersion;
    /**
     * When this flag is set, all cached files of this book are deleted.
     */
    @Column(name = "refreshNext")
    protected boolean mRefreshNext;
    /**
     * False until changeVersionTo has recorded a first differing server version; only after that
     * does a version change discard cached files.
     */
    @Column(name = "versionInitialized")
    protected boolean mVersionInitialized;

    /**
     * Audio URLs joined with AUDIO_URLS_SEPARATOR, one slot per page, with an empty slot for a
     * page that has no audio.
     */
    @Column(name = "audioUrlStorage")
    protected String mAudioUrlStorage;
    @Column(name = "audioUrlStoredAt")
    protected Date mAudioUrlStoredAt;
    @Column(name = "lastReadAt")
    protected Date mLastReadAt;
    /**
     * Bit mask like mSavedPages, but a bit is also set for a page that has no audio, so
     * allAudioFilesAreSaved can compare it with a full mask.
     */
    @Column(name = "savedAudios")
    protected long mSavedAudios;

    /**
     * Parsed audio URL list, not a column; filled from mAudioUrlStorage by getAudioUrls and
     * emptied by deleteAllAudios.
     */
    protected List<String> mAudioUrlsCache;
    protected BookOrdering mBookOrdering;
    /**
     * Result of the last changeVersionTo call; not a column, so it is false on a freshly loaded
     * row.
     */
    protected boolean mVersionChanged;

    /**
     * Books filled in by getRecommendations(handler); null until a response arrives or
     * setRecommendations is used.
     */
    protected Vector<Book> mRecommendations;
    protected List<String> mPageUrlsCache;

    /**
     * default constructor.
     */
    public Book() {
    }

    /**
     * Decodes mThumbnailData only when no bitmap is held or the soft reference has been cleared;
     * with no data and no earlier bitmap it returns null, and setThumbnailData does not reset the
     * bitmap already held.
     */
    public SoftReference<Bitmap> getThumbnailImage() {
        if ((mThumbnailImage == null || mThumbnailImage.get() == null) && mThumbnailData != null)
            mThumbnailImage = new SoftReference<>(BitmapFactory.decodeByteArray(getThumbnailData(), 0, getThumbnailData().length));
        return mThumbnailImage;
    }

    /**
     * Parses mPageUrlStorage into the cached list only while the list is empty, so a later
     * setPageUrlStorage is seen only after the cache is cleared, as deleteAllImages does.
     * Synchronized so two threads cannot fill the list at the same time.
     */
    public synchronized List<String> getPageUrls() {
        if (mPageUrlsCache == null) {
            mPageUrlsCache = new ArrayList<>();
        }

        if (mPageUrlsCache != null && mPageUrlsCache.size() == 0 && getPageUrlStorage() != null) {
            mPageUrlsCache.addAll(Arrays.asList(getPageUrlStorage().split(PICTURE_URLS_SEPARATOR)));
        }

        return mPageUrlsCache;
    }

    /**
     * Same lazy parse as getPageUrls, for mAudioUrlStorage. String.split drops trailing empty
     * entries, so a, , , stored as "a,," gives [a] and the list can be shorter than the page
     * count; audioExistsForPage treats indices past the end as pages without audio.
     */
    public synchronized List<String> getAudioUrls() {
        if (mAudioUrlsCache == null) {
            mAudioUrlsCache = new ArrayList<>();
        }

        if (mAudioUrlsCache != null && mAudioUrlsCache.size() == 0 && getAudioUrlStorage() != null) {
            mAudioUrlsCache.addAll(Arrays.asList(getAudioUrlStorage().split(AUDIO_URLS_SEPARATOR)));
        }

        return mAudioUrlsCache;
    }

    /**
     * Thumbnail width and height, computed once per instance by getThumbnailImageSize and not
     * reset by setThumbnailData.
     */
    protected Point mThumbnailImageSize;
    protected SoftReference<Bitmap> mThumbnailImage;

    public boolean isVersionChanged() {
        return mVersionChanged;
    }

    /**
     * The first version seen is only recorded. A later, different version sets refreshNext, which
     * deletes all cached files at once, and clears page URLs, the saved mask and the page count.
     * The result of this call is reported by isVersionChanged.
     */
    public void changeVersionTo(long version) {
        // Example: a new row has version 0 and mVersionInitialized false; ver 3 from the server
        // stores 3 and only marks the version initialized, while a later ver 4 stores 4 and
        // discards the cache. The same version again changes nothing, and a server version of 0 on
        // a new row leaves it uninitialized.
        mVersionChanged = false;
        if (this.getVersion() != version) {
            this.setVersion(version);
            if (mVersionInitialized) {
                // setRefreshNext(true) runs deleteAllFiles right away, which loops up to
                // mNumberOfPages; it has to run before setNumberOfPages(0) below, or no page file
                // would be deleted.
                setRefreshNext(true);
                this.setPageUrlStorage(null);
                this.setSavedPages(0);
                this.setPageUrlStoredAt(null);
                this.setNumberOfPages(0);
                mVersionChanged = true;
            } else {
                mVersionInitialized = true;
            }
        }
    }

    /**
     * Reads the whole cached file for the page and decodes it as a bitmap; a missing or empty
     * file, any exception or an OutOfMemoryError all yield null instead of a reference.
     */
    public SoftReference<Bitmap> getPageImageOfPage(long pageIndex) {
        File file;
        SoftReference<Bitmap> softBitmapRef = null;
        Bitmap bitmap = null;

        String storagePathForPage = getAbsoluteStoragePathForPage(pageIndex);
        file = new File(storagePathForPage);

        if (file.exists() && file.length() > 0) {

            try {


                FileInputStream fis = new FileInputStream(file);
                byte[] encryptedData = new byte[(int) file.length()];
                fis.read(encryptedData);
                fis.close();


                // The first 16 bytes of the stored file are skipped and only the rest goes to the
                // decoder; decodeByteArray returns null for bytes it cannot decode, which gives a
                // reference to null.
                bitmap = BitmapFactory.decodeByteArray(encryptedData, 16, encryptedData.length - 16);
                softBitmapRef = new SoftReference<>(bitmap);
                return softBitmapRef;
            } catch (IOException e) {
                //do nothing, return null
            } catch (Exception e) {
                //do nothing, return null
            } catch (OutOfMemoryError e) {
                //do nothing, return null
            }
        }
        return softBitmapRef;
    }


    public Book(long remoteID) {
        this();

        this.setRemoteID(remoteID);
    }

    /**
     * Only remoteId is read from the object; a missing key or a JSONException leaves the id at 0.
     */
    public Book(JSONObject object) {
        this();

        try {
            if (object.has("remoteId")) {
                this.setRemoteID(object.getLong("remoteId"));
            }
        } catch (JSONException e) {
        }

    }

    /**
     * Looks the book up by server id and, when no row exists, creates one and saves it at once, so
     * every call returns a persisted Book.
     */
    public static Book getBookWithRemoteId(long remoteId) {
        Book book = Book.findFirstByRemoteID(remoteId);

        if (book == null) {
            book = new Book(remoteId);
            book.save();
        }

        return book;
    }

    /**
     * Produces an object with a single book_id entry holding the server id;
     * getDictionaryRepresentationsForBooks collects these in list order.
     */
    public JSONObject getDictionaryRepresentation() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("book_id", this.getRemoteID());
        } catch (JSONException e) {

        }

        return obj;
    }

    public static JSONArray getDictionaryRepresentationsForBooks(List<Book> books) {
        JSONArray result = new JSONArray();

        for (Book book : books) {
            result.put(book.getDictionaryRepresentation());
        }

        return result;
    }

    /**
     * Tests bit pageIndex of mSavedPages; the mask is a long and Java takes the shift distance
     * modulo 64, so only indices 0 to 63 map to their own bits.
     */
    public boolean pageIsSaved(long pageIndex) {
        return (this.getSavedPages() & (1L << pageIndex)) != 0;
    }

    public boolean allPagesAreSaved() {
        if (this.getPageUrlStoredAt() == null) {
            //if the URLs for the pages have not been fetched yet, we assume that it has not been saved yet.
            return false;
        } else {
            // Builds a mask with the lowest getNumberOfPages() bits set, e.g. 3 pages give 0b111 =
            // 7, and demands exact equality, so a stray bit above the page count also makes the
            // result false. With 0 pages both masks are 0 and the result is true.
            long savedPagesFilter = 0;

            for (int i = 0; i < this.getNumberOfPages(); i++) {
                savedPagesFilter |= 1L << i;
            }

            if (this.getSavedPages() == savedPagesFilter) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Checks only the file on disk, not the mask; a file of zero bytes counts as missing.
     */
    public boolean isPageFileExistForPage(int pageIndex) {
        File file;

        String storagePathForPage = getAbsoluteStoragePathForPage(pageIndex);

        file = new File(storagePathForPage);

        if (file.exists() && file.length() > 0) {
            return true;
        }

        return false;
    }

    public boolean isAudioFileExistForPage(int pageIndex) {
        File file;

        String storagePathForPage = getAbsoluteStoragePathForAudioFileOfPage(pageIndex);

        file = new File(storagePathForPage);

        if (file.exists() && file.length() > 0) {
            return true;
        }

        return false;
    }

    /**
     * checks whether the file of each page exists, and updates the saved-pages bit mask with this info.
     * Please use a thread other than the UI thread, because this method accesses the file system.
     */
    public void updatePageStoredInfo() {
        // Rebuilds the mask from the files on disk, but only once page URLs have been fetched;
        // bits at or above mNumberOfPages end up cleared, and the row is saved.
        if (this.mPageUrlStoredAt != null) {
            this.mSavedPages = 0;
            for (int i = 0; i < this.mNumberOfPages; i++) {
                if (isPageFileExistForPage(i)) {
                    this.mSavedPages |= 1L << i;
                }
            }

            save();
        }
    }

    public void updateAudioStoredInfo() {
        if (this.mAudioUrlStoredAt != null) {
            this.mSavedAudios = 0;
            for (int i = 0; i < this.mNumberOfPages; i++) {
                // A page whose audio URL is empty or missing gets its bit set as well, since there
                // is nothing to download for it.
                if (!audioExistsForPage(i) || isAudioFileExistForPage(i)) {
                    this.mSavedAudios |= 1L << i;
                }
            }

            save();
        }
    }

    public void updateFilesStoredInfo() {
        // Both masks are refreshed, pages first; fetchPages calls this before deciding which pages
        // to download.
        updatePageStoredInfo();
        updateAudioStoredInfo();
    }

    public boolean allAudioFilesAreSaved() {
        if (this.getAudioUrlStoredAt() == null) {
            //if the URLs for the audio files have not been fetched yet, we assume that they have not been saved yet.
            return false;
        } else {
            // Same exact-match test as allPagesAreSaved, bounded by the page count rather than the
            // audio list length; it stays false until audio URLs have been fetched.
            long savedAudiosFilter = 0;

            for (int i = 0; i < this.getNumberOfPages(); i++) {
                savedAudiosFilter |= 1L << i;
            }

            if (this.getSavedAudios() == savedAudiosFilter) {
                return true;
            } else {
                return false;
            }
        }
    }

    public boolean allFilesAreSaved() {
        return this.allPagesAreSaved() && this.allAudioFilesAreSaved();
    }

    public String getStoragePathForPage(long pageIndex) {
        // Relative path of a page image: server id 42 and page 3 give /pictures/42/3; the
        // absolute-path methods put it under the cache directory.
        return String.format("%s/%d", getStoragePathForBook(), pageIndex);
    }

    public String getStoragePathForAudioFileOfPage(long pageIndex) {
        return String.format("%s/%d", getStoragePathForBookAudio(), pageIndex);
    }

    public String getStoragePathForBook() {
        return String.format("/pictures/%d", getRemoteID());
    }

    public String getStoragePathForBookAudio() {
        return String.format("/audios/%d", getRemoteID());
    }

    /**
     * Recursively deletes the contents of the directory.
     * Each file is renamed before it is deleted.
     *
     * @param directory the directory, that must exist as a directory.
     */
    public static void purgeDirectory(File directory) {
        for (File child : directory.listFiles()) {
            if (child.isDirectory()) {
                purgeDirectory(child);
            }

            // Each entry, including a directory just emptied by the recursion above, is renamed
            // with the current milliseconds appended and the renamed entry is deleted, so the
            // original name is gone once the rename succeeds.
            File newFile = new File(child.getAbsolutePath() + System.currentTimeMillis());
            child.renameTo(newFile);
            newFile.delete();
        }
    }

    public static void clearBookPagesCache() {
        File folder = ApplicationDirectory.getDirectoryForDirectoryType(getStorageDirectoryType());
        // A child path starting with a slash is still resolved under folder by the File(File,
        // String) constructor, giving the pictures folder inside the cache directory that holds
        // every book's page folder.
        File picturesCacheFolder = new File(folder, "/pictures");

        if (picturesCacheFolder.exists()) {
            Book.purgeDirectory(picturesCacheFolder);
        }
    }

    public static void clearBookAudioFilesCache() {
        File folder = ApplicationDirectory.getDirectoryForDirectoryType(getStorageDirectoryType());
        // Same layout for audio: an audios folder inside the cache directory, with one folder per
        // book.
        File audiosCacheFolder = new File(folder, "/audios");

        if (audiosCacheFolder.exists()) {
            Book.purgeDirectory(audiosCacheFolder);
        }


    }

    /**
     * <p>
     * This method deletes all cached page images and audio files of all books.
     * </p>
     */
    public static void clearBooksCache() {
        clearBookAudioFilesCache();
        clearBookPagesCache();
    }

    public static ApplicationDirectory.DirectoryType getStorageDirectoryType() {
        // All page, audio and purge paths are resolved against this directory type through
        // ApplicationDirectory.
        return ApplicationDirectory.DirectoryType.EXTERNAL_CACHE;
    }

    public void fetchPages(final AsyncHttpResponseHandler handler, OnMethodChainProgressHandler progress) {
        // Starts fetchPages at priority 0, the value for which completion removes this book from
        // sFetchPagesMemo.
        fetchPages(handler, progress, 0);
    }

    /**
     * Checks the saved-pages bit of this page.
     *
     * @param page: 0, 1, 2, 3, 4,...
     */
    public boolean pageIsStoredForPage(int page) {
        // Same bit test as pageIsSaved, for an int index.
        return 0 != (this.getSavedPages() & (1L << page));
    }

    /**
     * Downloads the page images and audio files that are not saved yet, with at most 8 requests in flight.
     *
     * @param handler
     * @param priority
     */
    public void fetchPages(final AsyncHttpResponseHandler handler, OnMethodChainProgressHandler progress, long priority) {
        // The page count is read once here, so the loop and the completion count both use the
        // count as it was at call time.
        final long numberOfPages = this.getNumberOfPages();
        // Counts pages still unfinished; each page decrements it once in whichever branch it
        // takes, and the callback that brings it to 0 reports to handler with its own status and
        // data, so the outcome reported is that of the page that finishes last. With 0 pages
        // nothing decrements it and handler is not called.
        final CriticalCounter pagesCounter = new CriticalCounter(numberOfPages);
        // Counts pages started but not yet finished; the loop increments it before each page, and
        // every finishing path decrements it and opens var once it is below 8.
        final CriticalCounter counter = new CriticalCounter(0);
        // The loop thread waits on this when counter is at 8 or more; finishing callbacks open it.
        final ConditionVariable var = new ConditionVariable();

        final OnMethodChainProgressHandler progressHandler = progress;

        // Refreshes both masks from disk on the calling thread, so the loop below skips pages
        // whose files already exist.
        updateFilesStoredInfo();

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                //fetch images and audios from the last page.
                for (int i = (int) numberOfPages - 1; i >= 0; i--) {
                    if (counter.getCount() >= 8) {
                        var.block();
                    }
                    counter.increment();
                    // Three cases per page: the image is missing (download it, then its audio if
                    // needed), only the audio is missing, or both are on disk and the page simply
                    // counts as finished.
                    if (!pageIsStoredForPage(i)) {
                        final int finalI = i;
                        fetchPage(i, (new AsyncHttpResponseHandler() {

                            OnMethodChainProgressHandler mProgressHandler = progressHandler;

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                super.onSuccess(statusCode, headers, binaryData);
                                // After the image is stored, its audio is fetched only if the page
                                // has a non-empty audio URL whose bit is not set yet; the page is
                                // then counted as finished in that audio request's callbacks, not
                                // here.
                                if (Book.this.audioExistsForPage(finalI) && !Book.this.audioIsStoredForPage(finalI)) {
                                    Book.this.fetchAudio(finalI, (new AsyncHttpResponseHandler() {

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                            super.onSuccess(statusCode, headers, binaryData);
                                            pagesCounter.decrement();
                                            if (mProgressHandler != null) {
                                                mProgressHandler.onProgress(this);
                                            }
                                            // Only the callback that brings the remaining-page
                                            // count to 0 reports to handler, clears the memo entry
                                            // and broadcasts.
                                            if (pagesCounter.getCount() == 0) {
                                                handler.onSuccess(statusCode, headers, binaryData);

                                                // startLoadingPages records only priority-0 loads in
                                                // sFetchPagesMemo, so only they remove their entry.
                                                if (priority == 0) {
                                                    sFetchPagesMemo.remove(new Long(Book.this.mRemoteID));
                                                }

                                                // Receivers get the server id under REMOTE_ID so
                                                // they can tell which book finished.
                                                Intent completeIntent = new Intent(PAGES_SAVED);
                                                completeIntent.putExtra(REMOTE_ID, Book.this.mRemoteID);

                                                LocalBroadcastManager.getInstance(ApplicationSingleton.getInstance().getApplicationContext()).sendBroadcast(completeIntent);
                                            }
                                            counter.decrement();
                                            if (counter.getCount() < 8) {
                                                var.open();
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                                            super.onFailure(statusCode, headers, binaryData, error);
                                            pagesCounter.decrement();
                                            if (pagesCounter.getCount() == 0) {
                                                handler.onFailure(statusCode, headers, binaryData, error);

                                                if (priority == 0) {
                                                    sFetchPagesMemo.remove(new Long(Book.this.mRemoteID));
                                                }
                                            }
                                            if (mProgressHandler != null) {
                                                mProgressHandler.onProgress(this);
                                            }
                                            counter.decrement();
                                            if (counter.getCount() < 8) {
                                                var.open();
                                            }
                                        }
                                    }), priority);
                                } else {
                                    // Reached when the page has no audio or its audio is already
                                    // saved; in the first case the audio bit is set here so
                                    // mSavedAudios can reach the full mask that
                                    // allAudioFilesAreSaved expects.
                                    if (!Book.this.audioIsStoredForPage(finalI)) {
                                        mSavedAudios |= 1L << finalI;
                                        save();
                                    }
                                    pagesCounter.decrement();
                                    if (mProgressHandler != null) {
                                        mProgressHandler.onProgress(this);
                                    }
                                    if (pagesCounter.getCount() == 0) {
                                        handler.onSuccess(statusCode, headers, binaryData);

                                        if (priority == 0) {
                                            sFetchPagesMemo.remove(new Long(Book.this.mRemoteID));
                                        }

                                        Intent completeIntent = new Intent(PAGES_SAVED);
                                        completeIntent.putExtra(REMOTE_ID, Book.this.mRemoteID);
                                        LocalBroadcastManager.getInstance(ApplicationSingleton.getInstance().getApplicationContext()).sendBroadcast(completeIntent);
                                    }
                                    counter.decrement();
                                    if (counter.getCount() < 8) {
                                        var.open();
                                    }
                                }
                            }


                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                                super.onFailure(statusCode, headers, binaryData, error);
                                // A failed image download still finishes the page: both counts are
                                // decremented, but no progress callback is made and the page's
                                // audio is not attempted.
                                counter.decrement();
                                if (counter.getCount() < 8) {
                                    var.open();
                                }
                                pagesCounter.decrement();
                                if (pagesCounter.getCount() == 0) {
                                    handler.onFailure(statusCode, headers, binaryData, error);

                                    if (priority == 0) {
                                        sFetchPagesMemo.remove(new Long(Book.this.mRemoteID));
                                    }
                                }
                            }
                        }), priority);
                    } else if (Book.this.audioExistsForPage(i) && !Book.this.audioIsStoredForPage(i)) {
                        // The image is already saved but the page has an audio URL whose file is
                        // not; only the audio is downloaded.
                        Book.this.fetchAudio(i, (new AsyncHttpResponseHandler() {
                            OnMethodChainProgressHandler mProgressHandler = progressHandler;

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                super.onSuccess(statusCode, headers, binaryData);
                                pagesCounter.decrement();
                                if (progressHandler != null) {
                                    progressHandler.onProgress(this);
                                }
                                if (pagesCounter.getCount() == 0) {
                                    handler.onSuccess(statusCode, headers, binaryData);

                                    if (priority == 0) {
                                        sFetchPagesMemo.remove(new Long(Book.this.mRemoteID));
                                    }

                                    Intent completeIntent = new Intent(PAGES_SAVED);
                                    completeIntent.putExtra(REMOTE_ID, Book.this.mRemoteID);

                                    LocalBroadcastManager.getInstance(ApplicationSingleton.getInstance().getApplicationContext()).sendBroadcast(completeIntent);
                                }
                                counter.decrement();
                                if (counter.getCount() < 8) {
                                    var.open();
                                }
                            }


                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                                super.onFailure(statusCode, headers, binaryData, error);
                                pagesCounter.decrement();
                                if (pagesCounter.getCount() == 0) {
                                    handler.onFailure(statusCode, headers, binaryData, error);

                                    if (priority == 0) {
                                        sFetchPagesMemo.remove(new Long(Book.this.mRemoteID));
                                    }
                                }
                                if (progressHandler != null) {
                                    progressHandler.onProgress(this);
                                }

                                counter.decrement();
                                if (counter.getCount() < 8) {
                                    var.open();
                                }
                            }
                        }), priority);
                    } else {
                        // Image and audio are both saved, or the page has no audio; the page
                        // finishes without any request.
                        pagesCounter.decrement();
                        if (progressHandler != null) {
                            progressHandler.onProgress(this);
                        }
                        if (pagesCounter.getCount() == 0) {
                            // When the last page to finish needed no request, handler gets status
                            // 200 with null headers and data.
                            handler.onSuccess(200, null, (byte[]) null);

                            if (priority == 0) {
                                sFetchPagesMemo.remove(new Long(Book.this.mRemoteID));
                            }

                            Intent completeIntent = new Intent(PAGES_SAVED);
                            completeIntent.putExtra(REMOTE_ID, Book.this.mRemoteID);
                            LocalBroadcastManager.getInstance(ApplicationSingleton.getInstance().getApplicationContext()).sendBroadcast(completeIntent);
                        }
                        counter.decrement();
                        if (counter.getCount() < 8) {
                            var.open();
                        }
                    }
                }
            }
        });
        // fetchPages returns at once; all results arrive through handler and the progress
        // callbacks.
        thread.start();
    }

    public void fetchInfo(final AsyncHttpResponseHandler handler) {
        fetchInfo(handler, 0);
    }

    /**
     * Requests the book's info and copies title, tn and ver into the row before saving it;
     * handler.onFailure receives any HTTP error as well as a decoding or JSON error.
     */
    public void fetchInfo(final AsyncHttpResponseHandler handler, long priority) {
        BookshelfAPI.getBookInfo(this, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                super.onSuccess(statusCode, headers, binaryData);
                try {
                    String returnString = new String(binaryData, "UTF-8");
                    JSONObject obj = new JSONObject(returnString);

                    if (obj.has("title")) {
                        Book.this.setName(obj.getString("title"));
                    }

                    if (obj.has("tn")) {
                        Book.this.setThumbnailUrl(obj.getString("tn"));
                    }

                    // refreshNext is cleared before changeVersionTo, so after this call it is true
                    // only when the server reported a version different from an already
                    // initialized one, in which case the cached files have just been deleted.
                    Book.this.setRefreshNext(false);

                    if (obj.has("ver")) {
                        Book.this.changeVersionTo(obj.getInt("ver"));
                    }

                    Book.this.save();

                    handler.onSuccess(statusCode, headers, binaryData);
                } catch (UnsupportedEncodingException e) {
                    handler.onFailure(statusCode, headers, binaryData, e);
                } catch (JSONException e) {
                    handler.onFailure(statusCode, headers, binaryData, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                super.onFailure(statusCode, headers, binaryData, error);

                //warn this to the observers of this Book object.
                handler.onFailure(statusCode, headers, binaryData, error);
            }
        });
    }

    public void fetchPage(final long pageIndex, final AsyncHttpResponseHandler handler) {
        fetchPage(pageIndex, handler, 0);
    }

    /**
     * Downloads the image at the page's URL, encrypts it with SecurityUtil.defaultEncrypt and
     * writes it to the page's cache path, then sets the page's bit and saves the row.
     */
    public void fetchPage(final long pageIndex, final AsyncHttpResponseHandler handler, long _priority) {
        // When pageIndex is past the URL list, no request is made and handler is never called.
        if (this.getPageUrls() != null && this.getPageUrls().size() > pageIndex) {
            String url = getPageUrls().get((int) pageIndex);

            API.getImageAtURL(url, new BinaryHttpResponseHandler() {

                AsyncHttpResponseHandler mHandler = handler;

                @Override
                public void onSuccess(int statusCode, byte[] binaryData) {
                    super.onSuccess(statusCode, binaryData);

                    String dstPath = Book.this.getAbsoluteStoragePathForPage(pageIndex);

                    String folderPathStr = Book.this.getAbsoluteStoragePathForBook();
                    File folderPath = new File(folderPathStr);
                    // Creates the book's pictures folder under the cache directory when needed;
                    // mkdirs does nothing when it already exists.
                    folderPath.mkdirs();
                    File dst = new File(dstPath);
                    if (dst.exists() || dst.isDirectory()) {
                        File newFile = new File(dst.getAbsolutePath() + System.currentTimeMillis());
                        dst.renameTo(newFile);
                        dst.delete();
                        dst = new File(dstPath);
                    }


                    try {
                        dst.createNewFile();

                        // the stored data (and the data passed on to the handler) is encrypted
                        binaryData = SecurityUtil.defaultEncrypt(binaryData);

                        FileOutputStream fos = new FileOutputStream(dstPath);

                        fos.write(binaryData, 0, binaryData.length);
                        fos.flush();
                        fos.close();


                        // A write that leaves no file at the path is reported as a
                        // FileNotFoundException, so handler.onFailure is called and the bit stays
                        // unset.
                        if (!dst.exists()) {
                            throw new FileNotFoundException(dst.toString());
                        }
                    } catch (FileNotFoundException e) {
                        if (mHandler != null) {
                            mHandler.onFailure(statusCode, new Header[]{}, binaryData, e);
                        }
                        return;
                    } catch (IOException e) {
                        if (mHandler != null) {
                            mHandler.onFailure(statusCode, new Header[]{}, binaryData, e);
                        }
                        return;
                    } catch (Exception e) {
                        Log.i("exception", e.getLocalizedMessage());
                    }

                    // The page's bit is set and the row saved after the write block; the
                    // FileNotFoundException and IOException paths return above without reaching
                    // this.
                    mSavedPages |= 1L << pageIndex;
                    Book.this.save();

                    if (mHandler != null) {
                        mHandler.onSuccess(statusCode, new Header[]{}, binaryData);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    super.onFailure(statusCode, headers, binaryData, error);
                    if (mHandler != null) {
                        mHandler.onFailure(statusCode, headers, binaryData, error);
                    }
                }

                @Override
                public void onProgress(int bytesWritten, int totalSize) {
                    super.onProgress(bytesWritten, totalSize);

                }
            });
        }
    }

    /**
     * pageIndex must be below the audio URL list size, since get throws otherwise; fetchPages
     * checks audioExistsForPage before calling.
     */
    public void fetchAudio(final int pageIndex, final AsyncHttpResponseHandler handler, long priority) {
        String url = this.getAudioUrls().get(pageIndex);
        // Regular expressions for allowed Content-Type values: any audio type or application/xml,
        // with optional spaces; the loopj binary handler reports other types through onFailure.
        String[] allowedTypes = new String[]{" *audio/.+", " *application/xml *", };

        API.getAudioFileAtURL(url, new BinaryHttpResponseHandler(allowedTypes) {
            AsyncHttpResponseHandler mHandler = handler;

            @Override
            public void onSuccess(int statusCode, byte[] binaryData) {
                super.onSuccess(statusCode, binaryData);
                // A success without a body calls handler.onSuccess without writing a file or
                // setting the page's bit.
                if (binaryData == null) {
                    if (mHandler != null) {
                        mHandler.onSuccess(statusCode, new Header[]{}, binaryData);
                    }
                    return;
                }

                String dstPath = Book.this.getAbsoluteStoragePathForAudioFileOfPage(pageIndex);

                String folderPathStr = Book.this.getAbsoluteStoragePathForBookAudio();
                File folderPath = new File(folderPathStr);
                folderPath.mkdirs();
                File dst = new File(dstPath);
                if (dst.exists() || dst.isDirectory()) {
                    File newFile = new File(dst.getAbsolutePath() + System.currentTimeMillis());
                    dst.renameTo(newFile);
                    dst.delete();
                    dst = new File(dstPath);
                }

                try {
                    dst.createNewFile();

                    // the stored data (and the data passed on to the handler) is encrypted
                    binaryData = SecurityUtil.defaultEncrypt(binaryData);

                    FileOutputStream fos = new FileOutputStream(dstPath);

                    fos.write(binaryData, 0, binaryData.length);
                    fos.flush();
                    fos.close();


                    if (!dst.exists()) {
                        throw new FileNotFoundException(dst.toString());
                    }
                } catch (FileNotFoundException e) {
                    if (mHandler != null) {
                        mHandler.onFailure(statusCode, new Header[]{}, binaryData, e);
                    }
                    return;
                } catch (IOException e) {
                    if (mHandler != null) {
                        mHandler.onFailure(statusCode, new Header[]{}, binaryData, e);
                    }
                    return;
                } catch (Exception e) {
                    Log.i("exception", e.getLocalizedMessage());
                }

                // Marks the page's audio as saved only after the write block, and saves the row so
                // the mask survives a restart.
                mSavedAudios |= 1L << pageIndex;
                Book.this.save();

                if (mHandler != null) {
                    mHandler.onSuccess(statusCode, new Header[]{}, binaryData);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                super.onFailure(statusCode, headers, binaryData, error);
                if (mHandler != null) {
                    mHandler.onFailure(statusCode, headers, binaryData, error);
                }
            }
        });
    }

    public void fetchPageInfo(AsyncHttpResponseHandler handler) {
        fetchPageInfo(handler, 0, null);
    }

    /**
     * Asks the picture API for the page URLs. A response whose cond is true stores the URLs, their
     * count and the fetch time and saves the row; any other response starts re-authentication,
     * whose success reruns this method with the same arguments.
     */
    public void fetchPageInfo(final AsyncHttpResponseHandler handler, final long priority, final Activity activity) {
        PictureAPI.getPicturesInfoForBook(this,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        super.onSuccess(statusCode, headers, binaryData);
                        String returnString;
                        try {
                            returnString = new String(binaryData, "UTF-8");

                            JSONObject obj = new JSONObject(returnString);

                            if ((obj.has("cond") && obj.getBoolean("cond"))) {
                                ReAuthenticationHandler.setFailedOnce(false);
                                //If authentication succeeded

                                if (obj.has("url")) {
                                    JSONObject urls = obj.getJSONObject("url");
                                    // Keys are read as the strings 0 to length−1 and a missing key
                                    // is skipped, so positions shift: an object with keys 0 and 2
                                    // has length 2, only keys 0 and 1 are read, and the list holds
                                    // just the URL under 0.
                                    int numberOfPages = urls.length();
                                    List<String> pageURLs = new ArrayList<>();

                                    for (int i = 0; i < numberOfPages; i++) {
                                        String index = String.valueOf(i);
                                        if (urls.has(index)) {
                                            String URLString = urls.getString(index);
                                            pageURLs.add(URLString);
                                        }
                                    }

                                    Book.this.setPageUrlStorage(TextUtils.join(Book.PICTURE_URLS_SEPARATOR, pageURLs));
                                    // The page count is the number of URLs actually found, not
                                    // urls.length().
                                    Book.this.setNumberOfPages(pageURLs.size());
                                    Book.this.setPageUrlStoredAt(new Date());

                                    Book.this.save();

                                    handler.onSuccess(statusCode, headers, binaryData);

                                }
                            } else {
                                sCurrentCallback = new ReAuthenticationHandler.Callback() {
                                    @Override
                                    public void onSuccessReAuthentication() {
                                        fetchPageInfo(handler, priority, activity);
                                    }

                                    @Override
                                    public void onFailReAuthentication(String error) {
                                        //failed to re-authenticate
                                        handler.onFailure(statusCode, headers, binaryData, new Error("cond is false"));
                                    }
                                };
                                // Re-authentication is requested with a fixed status of 422 and
                                // the Activity passed in, which is null when called through
                                // fetchPageInfo(handler) or startLoadingPages(handler).
                                ReAuthenticationHandler.handleStatusCode(activity, 422, sCurrentCallback);
                            }
                        } catch (UnsupportedEncodingException e) {
                            handler.onFailure(statusCode, headers, binaryData, e);
                        } catch (JSONException e) {
                            handler.onFailure(statusCode, headers, binaryData, e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

                        super.onFailure(statusCode, headers, binaryData, error);

                        //warn this to the observers of this Book object.
                        handler.onFailure(statusCode, headers, binaryData, error);

                        // handler is told of the failure first; if re-authentication then succeeds
                        // the fetch runs again, and the same handler can later receive onSuccess
                        // too.
                        sCurrentCallback = new ReAuthenticationHandler.Callback() {
                            @Override
                            public void onSuccessReAuthentication() {
                                fetchPageInfo(handler, priority, activity);
                            }

                            @Override
                            public void onFailReAuthentication(String error) {
                            }
                        };
                        // Unlike the cond-false path, this uses the static dashboard activity and
                        // the real status code.
                        ReAuthenticationHandler.handleStatusCode(DashboardActivity.sDashboardActivity, statusCode, sCurrentCallback);
                    }
                });
    }

    /**
     * Downloads the thumbnail, stores the raw bytes and saves the row; with no thumbnail URL
     * nothing is requested and handler is never called.
     */
    public void fetchThumbnail(final AsyncHttpResponseHandler handler) {
        if (getThumbnailUrl() != null) {
            API.getImageAtURL(getThumbnailUrl(), new BinaryHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    super.onSuccess(statusCode, headers, binaryData);

                    Book.this.setThumbnailData(binaryData);

                    Book.this.save();

                    handler.onSuccess(statusCode, headers, binaryData);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    super.onFailure(statusCode, headers, binaryData, error);

                    //warn this to the observers of this Book object.
                    handler.onFailure(statusCode, headers, binaryData, error);
                }
            });
        }
    }

    public static void clearThumbnails() {
    }

    /**
     * Runs the chain at priority 0 with no progress handler and no Activity.
     */
    public void startLoadingPages(AsyncHttpResponseHandler handler) {
        startLoadingPages(handler, null, 0, null);
    }

    /**
     * Chains fetchPageInfo, fetchAudioInfo and fetchPages; a failure at any step goes to handler
     * and, for priority 0, frees the memo entry so the book can be loaded again.
     */
    public void startLoadingPages(final AsyncHttpResponseHandler handler, OnMethodChainProgressHandler progress, final long priority, final Activity activity) {
        // sFetchPagesMemo holds the server ids of books with a priority-0 load running; a second
        // priority-0 call for the same id returns here without calling handler. Other priorities
        // are neither checked nor recorded.
        if (priority == 0) {
            if (sFetchPagesMemo.contains(mRemoteID))
                return;
            else
                sFetchPagesMemo.add(mRemoteID);
        }

        this.fetchPageInfo(new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                super.onSuccess(statusCode, headers, binaryData);

                Book.this.fetchAudioInfo(new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        super.onSuccess(statusCode, headers, binaryData);

                        // progress is passed only to fetchPages, so it sees per-page progress and
                        // nothing from the two info requests.
                        Book.this.fetchPages(new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                super.onSuccess(statusCode, headers, binaryData);

                                handler.onSuccess(statusCode, headers, binaryData);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                                super.onFailure(statusCode, headers, binaryData, error);

                                handler.onFailure(statusCode, headers, binaryData, error);

                                if (priority == 0) {
                                    sFetchPagesMemo.remove(new Long(Book.this.mRemoteID));
                                }
                            }

                        }, progress, priority);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                        super.onFailure(statusCode, headers, binaryData, error);

                        handler.onFailure(statusCode, headers, binaryData, error);

                        if (priority == 0) {
                            sFetchPagesMemo.remove(new Long(Book.this.mRemoteID));
                        }
                    }
                }, priority, activity);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                super.onFailure(statusCode, headers, binaryData, error);

                handler.onFailure(statusCode, headers, binaryData, error);

                if (priority == 0) {
                    sFetchPagesMemo.remove(new Long(Book.this.mRemoteID));
                }
            }
        }, priority, activity);
    }


    /**
     * Checks whether the first pages of the book are saved.
     *
     * @param pages number of pages from the beginning to check
     */
    public boolean firstPagesAreSaved(long pages) {
        // Checks at most the known page count: asking for 5 pages of a 3-page book checks pages 0
        // to 2, and a book with 0 pages yields true.
        long pagesToCheck = pages < this.getNumberOfPages() ? pages : this.getNumberOfPages();

        for (long i = 0; i < pagesToCheck; i++) {
            if (!this.pageIsSaved(i))
                return false;
        }

        return true;
    }

    /**
     * For every Book row: no ordering deletes the row and its files; an ordering with the book
     * outside the keep set deletes its files; a book inside it that lacks files starts a
     * priority-0 load whose handler ignores the result.
     */
    public static void storeAllPages(final AsyncHttpResponseHandler handler) {
        Iterable<Book> bookIterator = Book.findAll();
        // The threshold is recomputed before the loop so every book is judged against the same
        // current values.
        Book.updateThresholdDateToSave();

        for (Book book : bookIterator) {
            if (book.getOrdering() != null) {
                if (book.shouldAutomaticallyStoreFilesIfInBookshelf()) {
                    if (!book.allFilesAreSaved()) {
                        book.startLoadingPages(new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                super.onSuccess(statusCode, headers, binaryData);
                                return;
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                                super.onFailure(statusCode, headers, binaryData, error);
                            }
                        });
                    }
                } else {
                    book.deleteAllFiles();
                }
            } else {
                book.deleteWithDeletingFiles();
            }
        }
    }

    /**
     * Absolute folder for the book's images, e.g. the pictures/42 folder under the cache directory
     * for server id 42.
     */
    public String getAbsoluteStoragePathForBook() {
        File folder = ApplicationDirectory.getDirectoryForDirectoryType(getStorageDirectoryType());

        return (new File(folder, this.getStoragePathForBook())).toString();
    }

    public String getAbsoluteStoragePathForBookAudio() {
        File folder = ApplicationDirectory.getDirectoryForDirectoryType(getStorageDirectoryType());

        return (new File(folder, this.getStoragePathForBookAudio())).toString();
    }

    public String getAbsoluteStoragePathForPage(long pageIndex) {
        File folder = ApplicationDirectory.getDirectoryForDirectoryType(this.getStorageDirectoryType());
        return (new File(folder, this.getStoragePathForPage(pageIndex))).toString();
    }

    public String getAbsoluteStoragePathForAudioFileOfPage(long pageIndex) {
        File folder = ApplicationDirectory.getDirectoryForDirectoryType(this.getStorageDirectoryType());
        return (new File(folder, this.getStoragePathForAudioFileOfPage(pageIndex))).toString();
    }

    /**
     * Returns a file URI only when the page index is below the page count, the page has a
     * non-empty audio URL and the audio file exists with data; otherwise null.
     */
    public Uri getUriForAudioFileOfPage(int page) {
        if (mNumberOfPages > page && this.audioExistsForPage(page)) {
            String path = this.getAbsoluteStoragePathForAudioFileOfPage(page);

            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists() && file.length() > 0L) {
                    return Uri.fromFile(file);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the index of the last page in the unbroken saved run from page 0: with pages 0 to 2
     * saved and page 3 missing out of 5 it returns 2, with page 0 missing it returns -1, and with
     * no pages it returns 0.
     */
    public long getMaxSavedPage() {
        long res = 0;

        long length = this.getNumberOfPages();
        Log.i("test", "mNumberOfPages is " + length);
        // Before page info is stored the count is 0, so the length of the parsed URL list is used
        // instead.
        if (length == 0) {
            length = this.getPageUrls().size();
            Log.i("test", "getPageUrls()" + this.getPageUrls().toString());
        }

        for (int i = 0; i < length; i++) {
            if (!pageIsStoredForPage(i)) {
                Log.i("test", "page is not stored " + i);
                res = i - 1;
                break;
            }
            res = i;
        }
        return res;
    }

    /**
     * サーバー上の絵本ID。
     */
    public long getRemoteID() {
        return mRemoteID;
    }

    public void setRemoteID(long mRemoteID) {
        this.mRemoteID = mRemoteID;
    }

    /**
     * 絵本の名前。
     */
    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    /**
     * サムネイルの画像データ。
     */
    public byte[] getThumbnailData() {
        return mThumbnailData;
    }

    public void setThumbnailData(byte[] mThumbnailData) {
        this.mThumbnailData = mThumbnailData;
    }

    /**
     * <p>
     * 絵本のページの合計枚数。
     * ただし、この数値はページ情報の取得が完了しない限りは0となる。
     * </p>
     */
    public long getNumberOfPages() {
        return mNumberOfPages;
    }

    public void setNumberOfPages(long mNumberOfPages) {
        this.mNumberOfPages = mNumberOfPages;
    }

    public String getPageUrlStorage() {
        return mPageUrlStorage;
    }

    public void setPageUrlStorage(String mPageUrlStorage) {
        this.mPageUrlStorage = mPageUrlStorage;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public void setThumbnailUrl(String mThumbnailUrl) {
        this.mThumbnailUrl = mThumbnailUrl;
    }

    public long getSavedPages() {
        return mSavedPages;
    }

    public void setSavedPages(long mSavedPages) {
        this.mSavedPages = mSavedPages;
    }

    public Date getPageUrlStoredAt() {
        return mPageUrlStoredAt;
    }

    public void setPageUrlStoredAt(Date mPageUrlStoredAt) {
        this.mPageUrlStoredAt = mPageUrlStoredAt;
    }

    public long getVersion() {
        return mVersion;
    }

    public void setVersion(long version) {
        this.mVersion = version;
    }

    public boolean isRefreshNext() {
        return mRefreshNext;
    }

    public void setRefreshNext(boolean mRefreshNext) {
        this.mRefreshNext = mRefreshNext;

        // Setting the flag deletes all image and audio files right away, which also clears the URL
        // lists and masks and saves the row; clearing it deletes nothing.
        if (mRefreshNext) {
            this.deleteAllFiles();
        }
    }

    public static Book findFirstByRemoteID(long remoteId) {
        // With several rows for one server id, the one with the lowest local Id is returned.
        List<Book> results = new Select().from(Book.class).where("remoteID = ?", remoteId).orderBy("Id ASC").limit(1).execute();

        if (results.size() > 0) {
            return results.get(0);
        } else {
            return null;
        }
    }

    /**
     * The ordering is looked up once and cached; a null result is not cached, so it is queried
     * again on each call until one exists.
     */
    public BookOrdering getOrdering() {
        if (mBookOrdering == null) {
            mBookOrdering = BookOrdering.findFirstByBookID(this.getRemoteID());
        }

        return mBookOrdering;
    }

    /**
     * <p>
     * Find all the books stored in this application.
     * </p>
     *
     * @return list of Book objects
     */
    public static List<Book> findAll() {
        return new Select().from(Book.class).execute();
    }

    public static void destroyAll() {
        // Deletes every Book row, then purges both cache folders; BookOrdering rows are not
        // touched here.
        new Delete().from(Book.class).execute();
        clearBooksCache();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match the Parcel constructor exactly; the audio columns and
        // lastReadAt are not written, so a copy read back has them unset.
        out.writeLong(mRemoteID);
        out.writeString(mName);
        if (mThumbnailData == null) {
            // -1 marks a missing thumbnail; otherwise the length is written before the bytes so
            // the reader can size its array for readByteArray.
            out.writeInt(-1);
        } else {
            out.writeInt(mThumbnailData.length);
            out.writeByteArray(mThumbnailData);
        }

        out.writeLong(mNumberOfPages);
        out.writeString(mPageUrlStorage);
        out.writeString(mThumbnailUrl);
        out.writeLong(mSavedPages);
        // -1 stands for a null date and is read back as null; any other value is milliseconds
        // since the epoch.
        out.writeLong(mPageUrlStoredAt == null ? -1 : mPageUrlStoredAt.getTime());
        out.writeLong(mVersion);
        out.writeInt(mRefreshNext ? 1 : 0);
        out.writeInt(mVersionInitialized ? 1 : 0);
    }

    /**
     * Fields not in the parcel keep their Java defaults and the URL caches start null, so
     * getPageUrls rebuilds its list from mPageUrlStorage on first use.
     */
    private Book(Parcel in) {
        mRemoteID = in.readLong();
        mName = in.readString();
        int tnLength = in.readInt();

        if (tnLength != -1) {
            // 画像データあり
            mThumbnailData = new byte[tnLength];
            in.readByteArray(mThumbnailData);
        }

        mNumberOfPages = in.readLong();
        mPageUrlStorage = in.readString();
        mThumbnailUrl = in.readString();
        mSavedPages = in.readLong();
        long savedPageDate = in.readLong();
        if (savedPageDate == -1) {
            mPageUrlStoredAt = null;
        } else {
            mPageUrlStoredAt = new Date(savedPageDate);
        }
        mVersion = in.readLong();
        mRefreshNext = in.readInt() == 1;
        mVersionInitialized = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        //we have nothing to tell here.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Books with the same non-zero server id are equal; an id of 0, null or a non-Book
        // argument falls back to Model.equals.
        if (mRemoteID == 0 || o == null || !(o instanceof Book)) {
            return super.equals(o);
        }

        return this.mRemoteID == ((Book) o).getRemoteID();
    }

    /**
     * Returns a new (0, 0) Point when there is no thumbnail data; otherwise the size is decoded
     * once and cached.
     */
    public Point getThumbnailImageSize() {
        if (mThumbnailData != null) {
            // サムネイルの画像あり
            if (mThumbnailImageSize == null) {
                // サイズが未取得の場合のみ計算
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds makes decodeByteArray read only the image header and fill
                // outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(mThumbnailData, 0, mThumbnailData.length, options);

                // サイズ取得
                mThumbnailImageSize = new Point(options.outWidth, options.outHeight);
            }

            return mThumbnailImageSize;
        } else {
            // サムネイルの画像なし
            return new Point();
        }
    }

    /**
     * Fetches recommended books, turning each entry into a persisted Book through
     * getBookWithRemoteId and setting its thumbnail URL in memory only.
     */
    public void getRecommendations(final AsyncHttpResponseHandler handler) {
        RecommendationAPI.getRecommendationsForBook(this,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        super.onSuccess(statusCode, headers, binaryData);

                        String returnString;
                        try {
                            // The list is replaced before parsing; a parse error keeps the entries
                            // read so far, and handler.onSuccess is called either way.
                            mRecommendations = new Vector<>();
                            returnString = new String(binaryData, "UTF-8");

                            JSONArray recommendations = new JSONArray(returnString);

                            for (int i = 0; i < recommendations.length(); i++) {
                                JSONObject obj = recommendations.getJSONObject(i);
                                Book book = Book.getBookWithRemoteId(obj.getInt("book_id"));
                                book.setThumbnailUrl(obj.getString("tn"));

                                mRecommendations.add(book);
                            }

                        } catch (UnsupportedEncodingException | JSONException e) {

                        }

                        handler.onSuccess(statusCode, headers, binaryData);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

                        super.onFailure(statusCode, headers, binaryData, error);

                        //warn this to the observers of this Book object.
                        handler.onFailure(statusCode, headers, binaryData, error);
                    }
                });
    }

    public Vector<Book> getRecommendations() {
        return mRecommendations;
    }

    public void setRecommendations(Vector<Book> mRecommendations) {
        this.mRecommendations = mRecommendations;
    }

    /**
     * True only when audio URLs have been fetched and the page's slot is non-empty; indices past
     * the split list, including trailing empty slots that split dropped, count as no audio.
     */
    public boolean audioExistsForPage(int page) {
        if (mAudioUrlStoredAt == null || getAudioUrls().size() <= page)
            return false;
        else
            return getAudioUrls().get(page).length() > 0;
    }

    public boolean audioIsStoredForPage(int page) {
        return 0 != (this.getSavedAudios() & (1L << page));
    }

    /**
     * Fetches the audio URL map keyed by page index, stores it joined with commas together with
     * the fetch time and saves the row; an HTTP failure goes through re-authentication, which
     * reruns this method on success or passes the original error to handler on failure.
     */
    public void fetchAudioInfo(final AsyncHttpResponseHandler handler, final long priority, final Activity activity) {
        AudioAPI.getAudioFilesInfoForBook(this, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                super.onSuccess(statusCode, headers, response);

                // Any successful response clears the re-authentication failure state before the
                // body is parsed.
                ReAuthenticationHandler.setFailedOnce(false);

                String returnString;
                try {
                    List<String> urls;
                    returnString = new String(response, "UTF-8");
                    JSONObject urlsJSON = new JSONObject(returnString);
                    int length = urlsJSON.length();
                    urls = new ArrayList<>();

                    // Unlike fetchPageInfo, missing keys become empty slots so positions stay
                    // aligned with pages: an object with keys 0 and 2 has length 2, yields the URL
                    // under 0 plus an empty slot, and is stored as that URL followed by a comma.
                    for (int i = 0; i < length; i++) {
                        String index = String.valueOf(i);
                        if (urlsJSON.has(index)) {
                            String urlStr = urlsJSON.getString(index);
                            urls.add(urlStr);
                        } else {
                            urls.add("");
                        }
                    }

                    Book.this.setAudioUrlStorage(TextUtils.join(AUDIO_URLS_SEPARATOR, urls));
                    Book.this.setAudioUrlStoredAt(new Date());

                    Book.this.save();
                    if (handler != null) handler.onSuccess(statusCode, headers, response);
                } catch (UnsupportedEncodingException | JSONException e) {

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                super.onFailure(statusCode, headers, binaryData, error);
                sCurrentCallback = new ReAuthenticationHandler.Callback() {
                    @Override
                    public void onSuccessReAuthentication() {
                        fetchAudioInfo(handler, priority, activity);
                    }

                    @Override
                    public void onFailReAuthentication(String errorMessage) {
                        if (handler != null) {
                            handler.onFailure(statusCode, headers, binaryData, error);
                        }
                    }
                };
                ReAuthenticationHandler.handleStatusCode(activity, statusCode, sCurrentCallback);
            }
        });
    }

    /**
     * Renames the page file with a timestamp suffix and deletes the renamed file; the result is
     * that deletion's result, and a missing file counts as deleted.
     */
    public boolean deletePageImageOfPage(final int _pageIndex) {
        File fileReference;
        String storagePathForPage = getAbsoluteStoragePathForPage(_pageIndex);
        fileReference = new File(storagePathForPage);

        if (fileReference.exists()) {
            File newFile = new File(fileReference.getAbsolutePath() + System.currentTimeMillis());
            fileReference.renameTo(newFile);
            return newFile.delete();
        } else
            return true;
    }

    public boolean deleteAudioFileOfPage(final int _pageIndex) {
        // Only pages that pageHasAudioFile reports are attempted; any other page reports true.
        if (pageHasAudioFile(_pageIndex)) {
            File fileReference;
            String storagePathForPage = getAbsoluteStoragePathForAudioFileOfPage(_pageIndex);
            fileReference = new File(storagePathForPage);

            if (fileReference.exists()) {
                File newFile = new File(fileReference.getAbsolutePath() + System.currentTimeMillis());
                fileReference.renameTo(newFile);
                return newFile.delete();
            } else
                return true;
        }

        return true;
    }

    public boolean pageHasAudioFile(int page) {
        // Differs from audioExistsForPage: an index past the list counts as having audio, so
        // delete loops still try the file there, and mAudioUrlStoredAt is not checked.
        if (this.getAudioUrls() == null || this.getAudioUrls().size() <= page) return true;

        return this.getAudioUrls().get(page).length() > 0;
    }

    /**
     * Deletes page files 0 to mNumberOfPages−1, stopping at the first that cannot be deleted and
     * returning false with the mask and URLs untouched; only when all succeed are the mask, URL
     * storage, fetch time and cached list cleared and the row saved.
     */
    public boolean deleteAllImages() {
        for (int i = 0; i < this.mNumberOfPages; i++) {
            if (!this.deletePageImageOfPage(i))
                return false;
        }

        this.mSavedPages = 0L;
        this.mPageUrlStorage = null;
        this.mPageUrlStoredAt = null;

        if (mPageUrlsCache != null) {
            mPageUrlsCache.clear();
        }

        this.save();

        return true;
    }

    public boolean deleteAllAudios() {
        for (int i = 0; i < this.mNumberOfPages; i++) {
            if (!this.deleteAudioFileOfPage(i))
                return false;
        }

        this.mSavedAudios = 0L;
        this.mAudioUrlStorage = null;
        this.mAudioUrlStoredAt = null;

        if (mAudioUrlsCache != null) {
            mAudioUrlsCache.clear();
        }

        this.save();

        return true;
    }

    public boolean deleteAllFiles() {
        Log.i("test", "deleting all files" + this.getRemoteID());
        // Because of the short-circuit &&, audio files are left alone when image deletion fails.
        return deleteAllImages() && deleteAllAudios();
    }

    /**
     * Files go first, while the page count and URL lists are still in the row, then the ordering
     * row, then this row.
     */
    public void deleteWithDeletingFiles() {
        this.deleteAllFiles();

        if (getOrdering() != null) {
            getOrdering().delete();
        }

        this.delete();
    }

    /**
     * Keeps image files for at most 30 books by row count: with 33 rows, the 3 with the oldest
     * lastReadAt lose their images. SQLite sorts NULL before any value in ascending order, so
     * never-read books are picked first. Audio files and the rows themselves remain.
     */
    public static void destroyCachesWithLruPolicy() {
        int size = findAll().size();

        if (size > Book.sMaximumSavedBooksCount) {
            List<Book> booksToDeleteCache = new Select().from(Book.class).orderBy("lastReadAt ASC").limit(size - Book.sMaximumSavedBooksCount).execute();

            for (Book book : booksToDeleteCache) {
                book.deleteAllImages();
            }
        }

    }

    /**
     * Decides whether the book is in the keep set defined by updateThresholdDateToSave. With
     * threshold T: read after T keeps files, read exactly at T keeps them only if its id is in the
     * stored tie list, read before T or never read does not; a threshold of 0 keeps every book,
     * read or not.
     */
    public boolean shouldAutomaticallyStoreFilesIfInBookshelf() {
        //このBookのファイルを自動保存すべきかどうか、を示す
        Date thresholdDate = this.getThresholdDateToSave();

        if (thresholdDate == null) {
            //Not initialized
            if (mLastReadAt == null || mLastReadAt.getTime() == 0) {
                return false;
            } else {
                return true;
            }
        }

        if (thresholdDate.getTime() == 0) {
            //there are not more than sMaximumSavedBooksCount active books: all of them are saved
            return true;
        }

        if (mLastReadAt == null) {
            //this book has not been read yet.
            return false;
        }

        if (mLastReadAt.after(thresholdDate)) {
            //this book was read after the threshold
            return true;
        } else if (mLastReadAt.equals(thresholdDate)) {
            // Books tied exactly at the threshold are kept only if updateThresholdDateToSave
            // listed their id.
            List<Long> thresholdButSaveTargets = Book.getThresholdButSaveTargets();

            if (thresholdButSaveTargets.contains(mRemoteID)) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }


    /**
     * @param listOfIds if you want to abandon this setting, please put null here. otherwise put ids you want here.
     */
    public static void setThresholdButSaveTargets(List<Long> listOfIds) {
        // The ids are stored as one comma-joined string with commit, which writes synchronously;
        // null removes the key.
        if (listOfIds != null)
            PreferenceManager.getDefaultSharedPreferences(ApplicationSingleton.getInstance().getApplicationContext()).edit().putString(sThresholdButSaveTargetsKey, TextUtils.join(sThresholdButSaveTargetsSeparatorCharacter, listOfIds)).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(ApplicationSingleton.getInstance().getApplicationContext()).edit().remove(sThresholdButSaveTargetsKey).commit();
    }

    /**
     * Splits the stored string back into ids, skipping pieces that do not parse; an unset key
     * yields an empty list.
     */
    public static List<Long> getThresholdButSaveTargets() {
        String joined = PreferenceManager.getDefaultSharedPreferences(ApplicationSingleton.getInstance().getApplicationContext()).getString(sThresholdButSaveTargetsKey, null);
        Vector<Long> res = new Vector<>();

        if (joined != null) {
            for (String str : joined.split(sThresholdButSaveTargetsSeparatorCharacter)) {
                try {
                    res.add(Long.parseLong(str));
                } catch (NumberFormatException e) {
                    //do nothing and move to next number parse
                }
            }
        }

        return res;
    }

    /**
     * A null date is stored as 0, which shouldAutomaticallyStoreFilesIfInBookshelf treats as
     * keeping every book.
     */
    public static void setThresholdDate(Date date) {
        if (date != null)
            PreferenceManager.getDefaultSharedPreferences(ApplicationSingleton.getInstance().getApplicationContext()).edit().putLong(sThresholdDateKey, date.getTime()).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(ApplicationSingleton.getInstance().getApplicationContext()).edit().putLong(sThresholdDateKey, 0).commit();
    }

    /**
     * @return the lastReadAt threshold for automatically saving files; time 0 means every book is saved.
     */
    public static Date getThresholdDateToSave() {
        // An unset key reads as 0 as well, so before the first update every book qualifies, and
        // the returned Date is never null.
        long time = PreferenceManager.getDefaultSharedPreferences(ApplicationSingleton.getInstance().getApplicationContext()).getLong(sThresholdDateKey, 0);

        return new Date(time);
    }

    /**
     * Stores as the threshold the lastReadAt of the active book that comes right after the
     * sMaximumSavedBooksCount most recently read ones, and the IDs of the books read at exactly
     * the threshold that still fit into sMaximumSavedBooksCount.
     */
    public static void updateThresholdDateToSave() {

        // Selects books that have an active BookOrdering row, matched on remote id; inactive and
        // unordered books never take part in the threshold.
        List<Book> temp = new Select().from(Book.class).innerJoin(BookOrdering.class).on("Books.remoteID = BookOrderings.bookRemoteID").where("BookOrderings.active = 1").execute();

        // With 30 or fewer active books the threshold is 0 and all keep their files. Otherwise the
        // 31st most recently read active book (offset 30) supplies the threshold; if its
        // lastReadAt is null, setThresholdDate stores 0 and every book qualifies.
        if (temp.size() <= Book.sMaximumSavedBooksCount) {
            Book.setThresholdDate(new Date(0));
        } else {
            //1:retrieve the book right after the most recently read ones.
            List<Book> thresholdList = new Select().from(Book.class).innerJoin(BookOrdering.class).on("Books.remoteID = BookOrderings.bookRemoteID").where("BookOrderings.active = 1").orderBy("lastReadAt DESC").offset(Book.sMaximumSavedBooksCount).limit(1).execute();

            //2:if we found target.
            if (thresholdList.size() > 0) {

                //3:find the threshold element among threshold list.
                Book threshold = thresholdList.get(0);

                //4:store the threshold in the preferences
                Book.setThresholdDate(threshold.getLastReadAt());

                //5:check list again and create target list.
                Date thresholdDate = Book.getThresholdDateToSave();

                // Active books read exactly at the threshold, ordered by remote id so the
                // tie-break is stable between runs.
                List<Book> equalToThreshold = new Select().from(Book.class).innerJoin(BookOrdering.class).on("Books.remoteID = BookOrderings.bookRemoteID").where("BookOrderings.active = 1").where("lastReadAt = ?", thresholdDate).orderBy("remoteID ASC").execute();

                if (equalToThreshold.size() > 1) {

                    //if there's only 1 book that is equal to the threshold, it is a perfect threshold.
                    List<Book> aboveThreshold = new Select().from(Book.class).innerJoin(BookOrdering.class).on("Books.remoteID = BookOrderings.bookRemoteID").where("BookOrderings.active = 1").where("Books.lastReadAt > ?", thresholdDate).orderBy("lastReadAt DESC").execute();

                    if (aboveThreshold.size() < Book.sMaximumSavedBooksCount) {
                        // Example: 35 active books, 28 read after the threshold and 4 tied at it;
                        // residue is 30 − 28 = 2, so the two tied books with the lowest remote ids
                        // are listed. residue never exceeds the tie count, because the tie group
                        // contains position 31.
                        int residue = Book.sMaximumSavedBooksCount - aboveThreshold.size();
                        Vector<Long> thresholdButSaveTargets = new Vector<>();

                        for (int i = 0; i < (residue); i++) {
                            thresholdButSaveTargets.add(equalToThreshold.get(i).getRemoteID());
                        }

                        Book.setThresholdButSaveTargets(thresholdButSaveTargets);
                    } else {
                        //if there are more than 30 books above threshold, there must be something wrong.
                        Book.setThresholdButSaveTargets(null);
                    }
                } else {
                    // With at most one book at the threshold, any stored tie list is removed.
                    Book.setThresholdButSaveTargets(null);
                }
            }
        }


    }

    /**
     * lastReadAt drives both the image purge in destroyCachesWithLruPolicy and the keep-set
     * threshold; it is a column but not part of the parcel.
     */
    public Date getLastReadAt() {
        return mLastReadAt;
    }

    public void setLastReadAt(Date lastReadAt) {
        this.mLastReadAt = lastReadAt;
    }

    public Date getAudioUrlStoredAt() {
        return mAudioUrlStoredAt;
    }

    public void setAudioUrlStoredAt(Date mAudioUrlStoredAt) {
        this.mAudioUrlStoredAt = mAudioUrlStoredAt;
    }

    public String getAudioUrlStorage() {
        return mAudioUrlStorage;
    }

    public void setAudioUrlStorage(String mAudioUrlStorage) {
        this.mAudioUrlStorage = mAudioUrlStorage;
    }

    public long getSavedAudios() {
        return mSavedAudios;
    }

    public void setSavedAudios(long mSavedAudios) {
        this.mSavedAudios = mSavedAudios;
    }

    private static final String DEFAULT_PLAY_AUDIO = "default_play_audio";

    /**
     * Read with a default of true, so audio plays until setShouldPlayAudio(false) has been stored.
     */
    public static boolean shouldPlayAudio() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationSingleton.getInstance().getApplicationContext()).getBoolean(DEFAULT_PLAY_AUDIO, true);
    }

    public static void setShouldPlayAudio(boolean playAudio) {
        PreferenceManager.getDefaultSharedPreferences(ApplicationSingleton.getInstance().getApplicationContext())
                .edit().putBoolean(DEFAULT_PLAY_AUDIO, playAudio).commit();
    }

    /**
     * Recomputes the threshold, then deletes every Book whose ordering is missing or inactive,
     * together with its files and ordering row; books with an active ordering are left as they
     * are.
     */
    public static void clean() {
        Iterable<Book> bookIterator = Book.findAll();
        Book.updateThresholdDateToSave();

        for (Book book : bookIterator) {
            BookOrdering ordering = book.getOrdering();

            if (ordering == null || !ordering.isActive()) {
                //要らない本
                Log.i("test", "deleting book:" + book.getRemoteID());
                if (book.getOrdering() != null) {
                    book.getOrdering().delete();
                }
                book.deleteWithDeletingFiles();

            } else {
                Log.i("test", "not delete book: ordering:" + book.getRemoteID());
            }
        }
    }
}
