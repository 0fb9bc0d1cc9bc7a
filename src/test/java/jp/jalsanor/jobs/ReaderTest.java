package jp.jalsanor.jobs;

import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.jalsanor.R;
import jp.jalsanor.model.not_persistent.Credential;
import jp.jalsanor.support.AppHost;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends jp.jalsanor.support.AppTest {

    // Pages download and turn, header on a single tap, narration off and on, double-tap zoom stops paging
    @Test
    public void readPageByPage() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        AppHost h = open(true, "imageView1");
        String shown = showHeader(h);
        assertTrue(shown.contains("\"1/3\"") && shown.contains("くまの さんぽ"));
        MediaPlayer player = (MediaPlayer) field(h, "mMediaPlayer");
        for (int i = 0; i < 20 && !player.isPlaying(); i++) {
            h.waitMs(100);
        }
        assertTrue(player.isPlaying());
        h.tap("narrationButton");
        assertFalse(player.isPlaying());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(h.front()).getBoolean("default_play_audio", true));
        h.tap("narrationButton");
        assertTrue(player.isPlaying());
        h.swipe("left");
        h.tap("forwardButton");
        assertEquals(2, pager(h).getCurrentItem());
        h.tap("backwardButton");
        waitForShownImage(h);
        h.tap("zoomImageView");
        h.tap("zoomImageView");
        h.waitMs(1000);
        h.tap("forwardButton");
        assertEquals(1, pager(h).getCurrentItem());
    }

    // Pages turned faster than narration starts play only the narration of the page shown
    @Test
    public void narrationOfQuickTurns() throws Exception {
        final List<String> played = new ArrayList<String>();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                synchronized (played) {
                    played.add(source.toString());
                }
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        AppHost h = open(true, "imageView1");
        showHeader(h);
        MediaPlayer player = (MediaPlayer) field(h, "mMediaPlayer");
        for (int i = 0; i < 20 && !player.isPlaying(); i++) {
            h.waitMs(100);
        }
        h.swipe("left");
        // back to the narrated first page and on to the silent second one again, as one quick swipe each
        pager(h).setCurrentItem(0, false);
        pager(h).setCurrentItem(1, false);
        synchronized (played) {
            played.clear();
        }
        for (int i = 0; i < 3 && played.isEmpty(); i++) {
            h.waitMs(100);
        }
        assertEquals("[]", played.toString());
        assertFalse(player.isPlaying());
    }

    // Add the book being read to the bookshelf and remove it again, as the server records it
    @Test
    public void addAndRemoveFromBookshelf() {
        AppHost h = open(true, "imageView1");
        showHeader(h);
        h.tap("addToBookshelfButton");
        assertTrue(h.show().contains("\"Remove from bookshelf\""));
        assertTrue(BookshelfTest.shelf().contains("\"book_id\":1,\"active\":true"));
        h.tap("addToBookshelfButton");
        assertTrue(h.show().contains("\"Add to bookshelf\""));
        assertTrue(BookshelfTest.shelf().contains("\"book_id\":1,\"active\":false"));
    }

    // At the end, read again from page 1, or open a recommended book in the same reader
    @Test
    public void endOfBook() {
        AppHost h = open(true, "imageView2");
        h.tap("forwardButton");
        h.tap("forwardButton");
        h.waitMs(1000);
        String shown = h.show();
        assertTrue(shown.contains("\"End\"") && shown.contains("#bookButton1"));
        h.tap("readAgainButton");
        assertEquals(0, pager(h).getCurrentItem());
        h.swipe("left");
        h.swipe("left");
        h.tap("bookButton1");
        for (int i = 0; i < 50 && pager(h).getAdapter().getCount() < 4; i++) {
            h.waitMs(100);
        }
        shown = showHeader(h);
        assertTrue(shown.contains("\"1/3\"") && shown.contains("よるの どうぶつえん"));
    }

    // Rules: an unpaid account reads on a free ticket (used up, no shelf button), then is stopped by the gate; offline with pages missing fails
    @Test
    public void ticketsAndOffline() {
        AppHost h = kids();
        StubServer.giveTickets(Credential.getCredentialString(), 1);
        h.tap("ねんれいで さがす");
        h.tap("2");
        h.tap("imageView1");
        h.tap("readButton");
        assertTrue(h.show().contains(string(R.string.all_tickets_are_consumed)));
        h.dialog("OK");
        assertFalse(showHeader(h).contains("addToBookshelfButton"));
        h.tap("closeButton");
        h.tap("imageView1");
        assertTrue(h.show().contains(string(R.string.become_paid_user)));
        h.dialog("Cancel");
        StubServer.markPaid(Credential.getCredentialString(), "creditcard");
        h.tap("imageView2");
        KidsTest.network(false);
        h.tap("readButton");
        String shown = h.show();
        assertTrue(shown.contains("BookReaderActivity") && shown.contains(string(R.string.failed)));
    }

    private static AppHost kids() {
        AppHost h = new AppHost().strict();
        h.launch();
        h.back();
        return h;
    }

    static AppHost open(boolean paid, String thumbnail) {
        return open(kids(), paid, thumbnail);
    }

    /** From the kids dashboard: finds the book of that thumbnail among the age-2 books and opens it in the reader. */
    static AppHost open(AppHost h, boolean paid, String thumbnail) {
        if (paid) {
            StubServer.markPaid(Credential.getCredentialString(), "creditcard");
        }
        h.tap("ねんれいで さがす");
        h.tap("2");
        h.tap(thumbnail);
        h.tap("readButton");
        return h;
    }

    static String showHeader(AppHost h) {
        for (int i = 0; i < 30 && h.front().findViewById(R.id.zoomImageView) == null; i++) {
            h.waitMs(100);
        }
        // A book's first page hides the header when it settles, maybe on a timer thread after a tap
        String shown = "";
        for (int i = 0; i < 3 && !shown.contains("#titleLabel"); i++) {
            h.tap("zoomImageView");
            h.waitMs(400);
            shown = h.show();
        }
        return shown;
    }

    /** Waits for the shown page's image, which a worker thread reads from storage; a double tap zooms only an image. */
    private static void waitForShownImage(AppHost h) throws InterruptedException {
        ViewPager pager = pager(h);
        for (int i = 0; i < 100; i++) {
            for (int c = 0; c < pager.getChildCount(); c++) {
                View page = pager.getChildAt(c);
                ImageView image = (ImageView) page.findViewById(R.id.zoomImageView);
                if (page.getLeft() == pager.getScrollX() && image != null && image.getDrawable() != null) {
                    return;
                }
            }
            Thread.sleep(20);
            h.waitMs(100);
        }
    }

    private static ViewPager pager(AppHost h) {
        return (ViewPager) h.front().findViewById(R.id.viewPager);
    }

    private static Object field(AppHost h, String name) throws Exception {
        java.lang.reflect.Field f = h.front().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(h.front());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
