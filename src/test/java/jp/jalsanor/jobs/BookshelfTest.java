/*
 * Tests the bookshelf end to end through AppHost against the stub server: shelving books from the
 * reader, opening the shelf offline, and reordering or removing books with long-press drags.
 * shelfOfTwo builds a shelf of two books. bookViews finds the shown BookView instances in the
 * front window, order reads their on-screen order from their translations, and shelf asks the
 * server for the stored order using a fresh session cookie. drag sends raw MotionEvents to the
 * front activity, and waits for the book to become movable before moving it.
 */
package jp.jalsanor.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.jalsanor.R;
import jp.jalsanor.model.Book;
import jp.jalsanor.model.BookOrdering;
import jp.jalsanor.model.not_persistent.Credential;
import jp.jalsanor.support.AppHost;
import jp.jalsanor.view.BookView;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookshelfTest extends jp.jalsanor.support.AppTest {

    // The shelf is for paid accounts; it shows the shelved book and opens it, offline from the cache
    @Test
    public void viewAndOpenOffline() {
        AppHost h = new AppHost().strict();
        h.launch();
        h.back();
        h.tap("ほんだな");
        // The shelf is refused before any paid book is shelved, and the refusal shows the
        // bookshelf_is_only_for_paid_users string.
        assertTrue(h.show().contains(RuntimeEnvironment.getApplication().getString(R.string.bookshelf_is_only_for_paid_users)));
        h.back();
        shelve(h, "imageView1", true);
        openShelf(h);
        // order lists the names row by row and left to right, each ended by ';', so a shelf of one
        // book reads 'name;'.
        assertEquals("くまの さんぽ;", order(h));
        assertFalse(h.show().contains("#helpLabel"));
        h.back();
        // Both the device network and the stub server go down, so the book must open from what the
        // device stored earlier.
        KidsTest.network(false);
        StubServer.stop();
        openShelf(h);
        h.tap("imageView");
        h.tap("readButton");
        String shown = ReaderTest.showHeader(h);
        // The reader header shows the page counter "1/3" and the title, so the stored book opened
        // at its first page.
        assertTrue(shown.contains("\"1/3\"") && shown.contains("くまの さんぽ"));
    }

    // A long press and a drag onto the next book reorders the shelf, here and on the server
    @Test
    public void reorder() {
        AppHost h = shelfOfTwo();
        String after = swapFirstTwo(h);
        // The test takes the two shelved books to have ids 1 and 2, with id 1 named くまの…, so 3 -
        // first is the other book's id.
        int first = after.startsWith("くまの") ? 1 : 2;
        // The server must store both books as active, with the first on screen at seq 0 and the
        // second at seq 1.
        assertTrue(shelf().contains("\"book_id\":" + first + ",\"active\":true,\"seq\":0"));
        assertTrue(shelf().contains("\"book_id\":" + (3 - first) + ",\"active\":true,\"seq\":1"));
        h.back();
        openShelf(h);
        assertEquals(after, order(h));
    }

    // A long press and a drag down to the delete mark removes the book, here and on the server
    @Test
    public void removeByDraggingDown() {
        AppHost h = shelfOfTwo();
        BookView first = bookViews(h).get(0);
        long id = first.getBook().getRemoteID();
        // A straight drag 2000 pixels down with no sideways move carries the first book downward.
        drag(h, first, 0, 2000);
        // Gives the removal and its server update time to finish before counting.
        h.waitMs(1500);
        assertEquals(1, bookViews(h).size());
        // On the server, the removed book stays listed but inactive, while the other book stays
        // active.
        assertTrue(shelf().contains("\"book_id\":" + id + ",\"active\":false"));
        assertTrue(shelf().contains("\"book_id\":" + (3 - id) + ",\"active\":true"));
        // the other book's pages saved while the removed one's view is still held
        LocalBroadcastManager.getInstance(h.front()).sendBroadcast(new Intent(Book.PAGES_SAVED));
        h.waitMs(100);
        // The broadcast must not bring the removed book back: exactly one shown book remains.
        assertEquals(1, bookViews(h).size());
    }

    // A shelf ordering whose book is not stored here (it comes first) does not change which book a drag moves
    @Test
    public void reorderPastMissingBook() {
        AppHost h = shelfOfTwo();
        // A local ordering for id 99, which no stored book has. Sequence -1 puts it ahead of the
        // real books.
        BookOrdering missing = new BookOrdering();
        missing.setBookID(99);
        missing.setSequenceNumber(-1);
        missing.save();
        h.back();
        openShelf(h);
        String after = swapFirstTwo(h);
        h.back();
        openShelf(h);
        assertEquals(after, order(h));
    }

    /** Drags the first book onto the second; they change places. Returns the new order. */
    private static String swapFirstTwo(AppHost h) {
        List<BookView> books = bookViews(h);
        String before = order(h);
        // dx is the gap between the two books' horizontal translations and dy is 0, so the first
        // book's centre ends where the second's was.
        drag(h, books.get(0), books.get(1).getTranslationX() - books.get(0).getTranslationX(), 0);
        h.waitMs(1500);
        String after = order(h);
        // For 'A;B;' the new order must be 'B;A;'; only the first two names are compared.
        assertEquals(before.split(";")[1] + ";" + before.split(";")[0] + ";", after);
        return after;
    }

    private static AppHost shelfOfTwo() {
        AppHost h = new AppHost().strict();
        h.launch();
        h.back();
        shelve(h, "imageView1", true);
        shelve(h, "imageView2", false);
        openShelf(h);
        return h;
    }

    private static void shelve(AppHost h, String thumbnail, boolean pay) {
        ReaderTest.open(h, pay, thumbnail);
        ReaderTest.showHeader(h);
        h.tap("addToBookshelfButton");
        h.tap("closeButton");
        h.back();
        h.back();
    }

    private static void openShelf(AppHost h) {
        h.tap("ほんだな");
        List<BookView> before = bookViews(h);
        // Polls for at most 30 × 100 ms, stopping once the first BookView found right after the
        // tap is detached from its parent. An empty list skips the wait.
        for (int i = 0; i < 30 && !before.isEmpty() && before.get(0).getParent() != null; i++) {
            h.waitMs(100);
        }
    }

    static String shelf() {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:18080/api/credential_login?uuid=" + Credential.getCredentialString()).openConnection();
            // Logging in with this device's credential opens a session. Only the name=value part
            // of Set-Cookie, before the first ';', is sent back.
            String sid = c.getHeaderField("Set-Cookie").split(";")[0];
            c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:18080/api/get_latest_order_in_bookshelves").openConnection();
            c.setRequestProperty("Cookie", sid);
            // The \A delimiter makes next() return the whole response body as one token.
            return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        } catch (java.io.IOException e) {
            // An I/O failure becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    private static String order(AppHost h) {
        List<BookView> books = bookViews(h);
        Collections.sort(books, new Comparator<BookView>() {
            public int compare(BookView a, BookView b) {
                // Y is weighted by 10000 so rows come first and X orders books within a row. A
                // book at x 300, y 0 scores 300; one at x 0, y 400 scores 4,000,000 and comes
                // later.
                return Float.compare(a.getTranslationY() * 10000 + a.getTranslationX(), b.getTranslationY() * 10000 + b.getTranslationX());
            }
        });
        StringBuilder s = new StringBuilder();
        for (BookView b : books) {
            s.append(b.getBook().getName()).append(';');
        }
        return s.toString();
    }

    private static List<BookView> bookViews(AppHost h) {
        List<BookView> out = new ArrayList<BookView>();
        collect(h.front().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<BookView> out) {
        // Only shown views are counted, so books in hidden or detached views are left out.
        if (v instanceof BookView && v.isShown()) {
            out.add((BookView) v);
        }
        // Walks the tree depth first, so the list is in hierarchy order until order() sorts it.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void drag(AppHost h, BookView v, float dx, float dy) {
        Activity a = h.front();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Touches land at the book's centre, in window coordinates.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Keeps the press down for at most 40 × 50 ms, until the long press makes the book
        // movable.
        for (int i = 0; i < 40 && !v.isMovable(); i++) {
            h.waitMs(50);
        }
        assertTrue(v.isMovable());
        // Ten MOVE events step evenly to the target, 20 ms apart: with dx 300 the x offsets are
        // 30, 60, … 300.
        for (int i = 1; i <= 10; i++) {
            a.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            h.waitMs(20);
        }
        // UP is sent at the full offset, where the last MOVE left the finger.
        a.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
