/*
 * Tests the model and API layer against the stub server on port 18080. They cover readability and
 * login rules, bookshelf upload and merge, read-history queueing, parcelling, book file storage,
 * failure reporting and re-authentication. Many tests sign in through signIn(), start an
 * asynchronous call with a Reply, and call h.waitMs(0) so the host settles before asserting on
 * models or on what Reply recorded. loadBook and savedBook poll until a book's files are stored,
 * and ids() pulls book ids out of a server JSON list.
 */
package jp.jalsanor.rules;

import android.os.Parcel;
import android.support.v4.view.ViewPager;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import jp.jalsanor.R;
import jp.jalsanor.api.BookDescriptionAPI;
import jp.jalsanor.api.BookshelfAPI;
import jp.jalsanor.api.RESTClient;
import jp.jalsanor.app.tutorial.TutorialActivity;
import jp.jalsanor.model.Book;
import jp.jalsanor.model.BookOrdering;
import jp.jalsanor.model.DashboardMenuEntry;
import jp.jalsanor.model.ReadHistoryEntry;
import jp.jalsanor.model.User;
import jp.jalsanor.model.not_persistent.Credential;
import jp.jalsanor.support.AppHost;
import jp.jalsanor.support.AppTest;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest extends AppTest {

    /**
     * Records each answer from the async HTTP client: statuses keeps every status in order, while
     * ok and body hold only the latest answer. This lets a test see both a failed first try and
     * its retry.
     */
    static class Reply extends AsyncHttpResponseHandler {
        final List<Integer> statuses = new ArrayList<Integer>();
        boolean ok;
        byte[] body;

        @Override
        public void onSuccess(int status, Header[] headers, byte[] body) {
            done(status, true, body);
        }

        @Override
        public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
            done(status, false, body);
        }

        /**
         * Success and failure share this path. A later answer overwrites ok and body, but statuses
         * keeps them all.
         */
        private void done(int status, boolean success, byte[] data) {
            statuses.add(status);
            ok = success;
            body = data;
        }

        /**
         * Polls at most 100 times, sleeping 20 ms each time and idling the main looper so posted
         * callbacks run, about 2 s in all. It then parses the body as UTF-8 JSON.
         */
        JSONObject json() throws Exception {
            // The host settles once no request thread runs, and one that has not started yet may still answer.
            for (int i = 0; i < 100 && body == null; i++) {
                Thread.sleep(20);
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            return new JSONObject(new String(body, "UTF-8"));
        }
    }

    /**
     * Launches the app, backs out of the first screen and asserts that the default user is logged
     * in. The returned host is left on that screen.
     */
    static AppHost signIn() {
        AppHost h = new AppHost().strict();
        h.launch();
        h.back();
        assertTrue(User.getDefaultUser().isLoggedIn());
        return h;
    }

    // Readability gate: the state follows what the server and the auth message say.
    @Test
    public void authenticationMessageSetsReadability() throws Exception {
        AppHost h = signIn();
        User u = User.getDefaultUser();
        // A fresh sign-in starts with no paid, readable or trial state.
        assertFalse(u.isReadableWithRespectToExpirationDate() || u.isSubscriptionPurchased() || u.isInFreeTrial());
        StubServer.markPaid(Credential.getCredentialString(), "creditcard");
        Reply r = new Reply();
        // Once the account is marked paid on the server, refreshing readability reports ok and
        // sets both paid and readable.
        u.updateReadability(r, null);
        h.waitMs(0);
        assertTrue(r.ok && u.isReadableWithRespectToExpirationDate() && u.isSubscriptionPurchased());
        // Expiry is in Unix seconds. now + 60 with status welcome gives a trial that is readable
        // but not purchased, and now - 60 below makes the user neither readable nor in trial.
        long now = System.currentTimeMillis() / 1000;
        u.handleAuthenticationMessage(new JSONObject().put("user_id", u.getUserID()).put("readable", true)
                .put("expires", now + 60).put("status", "welcome"));
        assertTrue(u.isInFreeTrial() && u.isReadableWithRespectToExpirationDate() && !u.isSubscriptionPurchased());
        u.handleAuthenticationMessage(new JSONObject().put("user_id", u.getUserID()).put("readable", true).put("expires", now - 60));
        assertFalse(u.isReadableWithRespectToExpirationDate() || u.isInFreeTrial());
    }

    // Login and switching: only a begun login logs in; another account's login clears the local shelf and history.
    @Test
    public void loginTransactionAndAccountChange() throws Exception {
        signIn();
        User u = User.getDefaultUser();
        ReadHistoryEntry.createWithBook(Book.getBookWithRemoteId(2));
        BookOrdering o = new BookOrdering();
        o.setBook(Book.getBookWithRemoteId(2));
        o.setBookID(2);
        o.save();
        // With the login flag cleared and no transaction begun, a message naming the same user
        // does not log in, and the one history entry is kept.
        u.setLoggedIn(false);
        u.handleAuthenticationMessage(new JSONObject().put("user_id", u.getUserID()));
        assertFalse(u.isLoggedIn());
        assertEquals(1, ReadHistoryEntry.getCount());
        // After beginLoginTransaction, a message with a different id, 99, logs in by UUID and
        // wipes local history, orderings and books, so their sum is 0.
        u.beginLoginTransaction();
        u.handleAuthenticationMessage(new JSONObject().put("user_id", 99));
        assertTrue(u.isLoggedIn());
        assertEquals("99", u.getUserID());
        assertEquals(User.LoginMethod.UUID, u.getCurrentLoginMethod());
        assertEquals(0, ReadHistoryEntry.getCount() + BookOrdering.getActiveCount() + Book.findAll().size());
    }

    // Bookshelf: local changes go up, and the server's shelf comes back into an empty install.
    @Test
    public void orderingsUploadAndMerge() throws Exception {
        AppHost h = signIn();
        // Books 3, 5 and 1 get sequence numbers 0, 2 and 4 from i * 2.
        long[] ids = {3, 5, 1};
        for (int i = 0; i < ids.length; i++) {
            BookOrdering o = new BookOrdering();
            o.setBook(Book.getBookWithRemoteId(ids[i]));
            o.setBookID(ids[i]);
            o.setSequenceNumber(i * 2);
            o.save();
        }
        // Book 3's creation time is kept to check that it survives the round trip through the
        // server.
        long created = BookOrdering.findFirstByBookID(3).getCreatedAt().getTime();
        BookshelfAPI.setShouldUploadOrdering(true);
        BookshelfAPI.synchronize();
        h.waitMs(0);
        // A finished upload clears the upload flag.
        assertFalse(BookshelfAPI.shouldUploadOrdering());
        BookOrdering removed = BookOrdering.findFirstByBookID(5);
        // Deactivating book 5 and uploading again takes it off the server's shelf.
        removed.setActive(false);
        removed.save();
        BookshelfAPI.setShouldUploadOrdering(true);
        BookshelfAPI.synchronize();
        h.waitMs(0);
        // Wiping local orderings and books and clearing the last-sync mark makes the next sync
        // pull the full server shelf into an empty install.
        BookOrdering.destroyAll();
        Book.destroyAll();
        BookOrdering.clearLastSync();
        BookshelfAPI.synchronize();
        h.waitMs(0);
        List<BookOrdering> shelf = BookOrdering.allSortedWithSequence();
        // Expected shelf: book 3 at seq 0 and book 1 at seq 4, with book 5 gone. Creation time is
        // compared in whole seconds. Including deleted entries there are still only 2, so book 5
        // does not come back even as inactive.
        assertEquals(2, shelf.size());
        assertEquals(3, shelf.get(0).getBookID());
        assertEquals(1, shelf.get(1).getBookID());
        assertEquals(4, shelf.get(1).getSequenceNumber());
        assertEquals(created / 1000, shelf.get(0).getCreatedAt().getTime() / 1000);
        assertEquals(0, BookOrdering.allSortedWithSequenceIncludingDeleted().size() - 2);
    }

    // Bookshelf: a sync asks only for what changed since the last one; an entry with a JSON error still joins the shelf.
    @Test
    public void syncAsksForChangesAndMergesEveryEntry() throws Exception {
        AppHost h = signIn();
        BookOrdering old = new BookOrdering();
        old.setBookID(4);
        // Created an hour earlier and uploaded straight away, before updateLastSync sets the mark.
        old.setCreatedAt(new Date(System.currentTimeMillis() - 3600 * 1000));
        BookshelfAPI.updateOrderings(Arrays.asList(old), new Reply());
        h.waitMs(0);
        BookOrdering.updateLastSync();
        BookshelfAPI.synchronize();
        h.waitMs(0);
        // The sync after the mark brings nothing back, not even deleted entries.
        assertEquals(0, BookOrdering.allSortedWithSequenceIncludingDeleted().size());
        // The first entry carries "read":null, yet both entries must be parsed and merged. That
        // gives 2 active orderings, and book_id 2 is linked to the Book with remote id 2.
        List<BookOrdering> orderings = BookOrdering.getBookOrderingsWithDictionaryArray(
                new JSONArray("[{\"book_id\":2,\"seq\":0,\"read\":null},{\"book_id\":3,\"seq\":1}]"));
        assertTrue(BookOrdering.mergeOrderings(orderings));
        assertEquals(2, BookOrdering.getActiveCount());
        assertEquals(2, BookOrdering.findFirstByBookID(2).getBook().getRemoteID());
    }

    // Reading records history: an entry saved while a send is on its way stays queued.
    @Test
    public void readHistoryEntrySavedDuringSendStays() throws Exception {
        AppHost h = signIn();
        ReadHistoryEntry.createWithBook(Book.getBookWithRemoteId(4));
        // The second entry is created after the send starts but before h.waitMs lets its reply be
        // handled. So only the first entry, book 4, is removed, and the entry for book 2 stays
        // queued.
        ReadHistoryEntry.sendOnce(null);
        ReadHistoryEntry.createWithBook(Book.getBookWithRemoteId(2));
        h.waitMs(0);
        assertEquals(1, ReadHistoryEntry.getCount());
        assertEquals(2, ReadHistoryEntry.findAll().get(0).getBookID());
    }

    // Browsing: a menu entry passed to the next screen keeps its colours.
    @Test
    public void menuEntryKeepsColoursThroughParcel() {
        for (DashboardMenuEntry e : DashboardMenuEntry.getAboutAppMenuEntries()) {
            Parcel p = Parcel.obtain();
            e.writeToParcel(p, 0);
            // Rewinds the parcel so reading starts where writing began.
            p.setDataPosition(0);
            DashboardMenuEntry back = DashboardMenuEntry.CREATOR.createFromParcel(p);
            p.recycle();
            assertEquals(e.getButtonColor(), back.getButtonColor());
            assertEquals(e.getLabelColor(), back.getLabelColor());
        }
    }

    // Reader and bookshelf downloads: a new version and clearing the cache remove a book's files; failures reach the handler.
    @Test
    public void bookFilesGoAndFailuresAreReported() throws Exception {
        AppHost h = signIn();
        Book b = loadBook(h, 1);
        File pictures = new File(b.getAbsoluteStoragePathForBook());
        File audios = new File(b.getAbsoluteStoragePathForBookAudio());
        // Two version bumps in a row must leave both the picture folder and the audio folder of
        // the book empty.
        b.changeVersionTo(b.getVersion() + 1);
        b.changeVersionTo(b.getVersion() + 1);
        assertEquals(0, pictures.list().length + audios.list().length);
        b = loadBook(h, 1);
        // Clearing the cache must empty the parent folders that hold every book's files.
        Book.clearBooksCache();
        assertEquals(0, pictures.getParentFile().list().length + audios.getParentFile().list().length);
        // With no credential and the server stopped, the audio fetch and the credential request
        // must each fail exactly once: one status each, and neither ok.
        Credential.setCredentialString(null);
        StubServer.stop();
        Reply audio = new Reply();
        b.fetchAudio(0, audio, 0);
        Reply credential = new Reply();
        User.getDefaultUser().ensureCredential(credential, h.front());
        h.waitMs(0);
        // Restarted only after h.waitMs, so both failures are already reported and the server is
        // up again when the test ends.
        StubServer.start(18080);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(audio.statuses.size(), credential.statuses.size()));
        assertFalse(audio.ok || credential.ok);
    }

    // Reader and bookshelf downloads: the saved-page mask of a book of 33 pages.
    @Test
    public void savedPagesOfLongBook() {
        Book b = new Book(9);
        b.setNumberOfPages(33);
        b.setPageUrlStoredAt(new Date());
        // (1L << 33) - 1 is 8589934591, which is 33 one bits, one per page. The shift needs a
        // long, because an int holds only 32 bits.
        b.setSavedPages((1L << 33) - 1);
        assertTrue(b.allPagesAreSaved());
        // Mask 1 has only its lowest bit set, so page 32 must read as not stored.
        b.setSavedPages(1);
        assertFalse(b.pageIsStoredForPage(32));
    }

    static Book loadBook(AppHost h, long id) {
        // Starts the download with a throwaway Reply, then waits through savedBook.
        Book.getBookWithRemoteId(id).startLoadingPages(new Reply(), null, 1, h.front());
        return savedBook(h, id);
    }

    /** Waits until the book's pages and audio are all saved; returns it as stored. */
    static Book savedBook(AppHost h, long id) {
        // Polls up to 200 times at 100 ms, about 20 s, re-reading the stored book each time. It
        // then asserts and returns a freshly read stored copy.
        for (int i = 0; i < 200 && !Book.findFirstByRemoteID(id).allFilesAreSaved(); i++) {
            h.waitMs(100);
        }
        assertTrue(Book.findFirstByRemoteID(id).allFilesAreSaved());
        return Book.findFirstByRemoteID(id);
    }

    // Reading records history: the timer's tick keeps queued entries while offline or refused and drops them once the server has them.
    @Test
    public void readHistoryQueueIsSentByTheTimer() throws Exception {
        AppHost h = new AppHost().strict();
        h.launch();
        ReadHistoryEntry.createWithBook(Book.getBookWithRemoteId(4));
        ReadHistoryEntry.createWithBook(Book.getBookWithRemoteId(2));
        // Sent before h.back() leaves the first screen, and both entries stay queued.
        ReadHistoryEntry.sendOnce(null);
        h.waitMs(0);
        assertEquals(2, ReadHistoryEntry.getCount());
        h.back();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be put back after the offline send.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the send keeps both entries.
        shadowOf(cm).setActiveNetworkInfo(null);
        ReadHistoryEntry.sendOnce(null);
        h.waitMs(0);
        assertEquals(2, ReadHistoryEntry.getCount());
        // Back online, the entries reach the server and the queue empties.
        shadowOf(cm).setActiveNetworkInfo(network);
        ReadHistoryEntry.sendOnce(null);
        h.waitMs(0);
        assertEquals(0, ReadHistoryEntry.getCount());
        Reply history = new Reply();
        BookDescriptionAPI.getBookReadHistoryAtPage(1, history);
        Reply ranking = new Reply();
        BookDescriptionAPI.searchBookDescriptionsWithTheme("all", BookDescriptionAPI.AgeType.NONE, BookDescriptionAPI.Order.SORT_BY_RANK, 1, ranking);
        h.waitMs(0);
        // Both books read must be among the first 4 history items and the first 2 ranking items.
        // They are compared as sets, so order does not matter.
        assertEquals(new HashSet<Long>(Arrays.asList(2L, 4L)), new HashSet<Long>(ids(history.json().getJSONArray("data"), 4)));
        assertEquals(new HashSet<Long>(Arrays.asList(2L, 4L)), new HashSet<Long>(ids(ranking.json().getJSONArray("data"), 2)));
    }

    // Re-authentication: a 422 logs in again with the stored credential and retries; a refused re-login logs out to tutorial page 5.
    @Test
    public void reAuthenticationOn422() throws Exception {
        AppHost h = signIn();
        // After reloadCookie, the first load gets 422. The same Reply records that 422 and then
        // the retried request's 200, and the book is still saved.
        RESTClient.getDefaultClient().reloadCookie();
        Reply r = new Reply();
        Book.getBookWithRemoteId(1).startLoadingPages(r, null, 1, h.front());
        h.waitMs(0);
        assertEquals(Arrays.asList(422, 200), r.statuses);
        savedBook(h, 1);
        assertTrue(User.getDefaultUser().isLoggedIn());
        // After the server restarts, the next load ends with the user logged out and
        // TutorialActivity in front, its pager at item 5.
        StubServer.stop();
        StubServer.start(18080);
        Book.getBookWithRemoteId(2).startLoadingPages(new Reply(), null, 1, h.front());
        h.waitMs(0);
        assertFalse(User.getDefaultUser().isLoggedIn());
        assertTrue(h.front() instanceof TutorialActivity);
        assertEquals(5, ((ViewPager) h.front().findViewById(R.id.viewPager)).getCurrentItem());
    }

    /**
     * Collects book_id from the first min(max, length) items. For example, 3 items with max 4 give
     * 3 ids, and with max 2 they give 2.
     */
    static List<Long> ids(JSONArray items, int max) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < Math.min(max, items.length()); i++) {
            ids.add(items.getJSONObject(i).getLong("book_id"));
        }
        return ids;
    }
}
