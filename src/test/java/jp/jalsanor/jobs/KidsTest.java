/*
 * Drives the children's dashboard against StubServer through AppHost, covering the age tile, the
 * theme tile, server-named lists, tile colours and offline use. Each test starts from kids(),
 * which launches the app and presses back to leave the first-run tutorial for the dashboard.
 * Results are checked on the text dump from h.show(): thumbnails() counts book images in it, and
 * tiles() walks the live view tree instead. StubServer.markPaid changes the account's paid state
 * partway through a test, so later taps must see the new state.
 */
package jp.jalsanor.jobs;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.jalsanor.R;
import jp.jalsanor.app.menu_entry_button.MenuEntryButton;
import jp.jalsanor.model.not_persistent.Credential;
import jp.jalsanor.support.AppHost;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KidsTest extends jp.jalsanor.support.AppTest {
    /**
     * Message of the dialog shown to an unpaid account; it is read from the app's resources when
     * the test instance is built.
     */
    private final String mExpired = RuntimeEnvironment.getApplication().getString(R.string.become_paid_user);

    // Age tile, the server's books for age 2, the gate (unpaid: expired dialog; paid: book dialog)
    @Test
    public void ageBooksAndBookDialog() {
        AppHost h = kids();
        h.tap("ねんれいで さがす");
        assertTrue(h.show().contains("\"6\""));
        h.tap("2");
        assertEquals(4, thumbnails(h));
        h.tap("imageView1");
        assertTrue(h.show().contains(mExpired));
        h.dialog("Cancel");
        // The same thumbnail tapped again must now give the book dialog, so the paid state is
        // fetched again rather than kept from the first tap.
        StubServer.markPaid(Credential.getCredentialString(), "creditcard");
        h.tap("imageView1");
        assertTrue(h.show().contains("#readButton"));
        h.tap("closeButton");
        assertFalse(h.show().contains("#readButton"));
        h.tap("imageView2");
        h.tap("readButton");
        // Gives the reader time to open before the dump is read.
        h.waitMs(3000);
        assertTrue(h.show().contains("BookReaderActivity"));
    }

    // Theme tile, one tile per server theme, the books of a theme
    @Test
    public void themeBooks() {
        AppHost h = kids();
        h.tap("テーマで さがす");
        String themes = h.show();
        assertTrue(themes.contains("どうぶつ") && themes.contains("かぞく") && themes.contains("しぜん") && themes.contains("おやすみ"));
        h.tap("どうぶつ");
        assertEquals(3, thumbnails(h));
    }

    // A server-named book list tile (new)
    @Test
    public void serverListBooks() {
        AppHost h = kids();
        h.tap("あたらしい えほん");
        String shown = h.show();
        assertTrue(shown.contains("BookSearchResultsActivity") && shown.contains("\"あたらしい えほん\""));
        assertEquals(6, thumbnails(h));
    }

    // Each dashboard tile keeps the server's colour; results opened with no list, theme or age show an empty list
    @Test
    public void tileColoursAndResultsWithoutCriteria() {
        AppHost h = kids();
        List<String> colours = new ArrayList<String>();
        for (View tile : tiles(h.front().getWindow().getDecorView(), new ArrayList<View>())) {
            LayerDrawable background = (LayerDrawable) tile.findViewById(R.id.innerLinearLayout).getBackground();
            // The tile colour is the fill of the topmost layer's GradientDrawable; masking with
            // 0xFFFFFF drops alpha, so 0xFF8E44AD formats as "#8E44AD".
            int colour = ((GradientDrawable) background.getDrawable(background.getNumberOfLayers() - 1)).getColor().getDefaultColor();
            colours.add(String.format("#%06X", colour & 0xFFFFFF));
        }
        // Order is the depth-first order in which tiles() meets the tiles in the window.
        assertEquals(Arrays.asList("#8E44AD", "#F39C12", "#27AE60", "#2E86C1", "#E74C3C"), colours);
        h.open("BookSearchResultsActivity");
        assertTrue(h.show().contains("front: jp.jalsanor.app.search_results_for_kids.BookSearchResultsActivity"));
        assertEquals(0, thumbnails(h));
    }

    /**
     * Pre-order walk that adds every MenuEntryButton, still descending into its children, and
     * returns the same list for chaining.
     */
    private static List<View> tiles(View v, List<View> out) {
        if (v instanceof MenuEntryButton) {
            out.add(v);
        }
        // The instanceof test sits in the loop condition, so leaf views never enter the loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            tiles(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    // Offline: the theme list shows the network dialog; a paid account's cached readability opens the book dialog without the server
    @Test
    public void offlineUsesCachedState() {
        AppHost h = kids();
        StubServer.markPaid(Credential.getCredentialString(), "creditcard");
        h.tap("ねんれいで さがす");
        h.tap("2");
        h.tap("imageView1");
        h.tap("closeButton");
        // With no network and the server stopped, only state cached from the earlier paid tap can
        // open the book dialog.
        network(false);
        StubServer.stop();
        h.tap("imageView1");
        assertTrue(h.show().contains("#readButton"));
        h.back();
        h.back();
        h.tap("テーマで さがす");
        assertTrue(h.show().contains(RuntimeEnvironment.getApplication().getString(R.string.network_connection_is_unstable)));
    }

    static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null makes the app see no active connection.
        shadowOf(cm).setActiveNetworkInfo(on ? cm.getActiveNetworkInfo() : null);
    }

    private static AppHost kids() {
        AppHost h = new AppHost().strict();
        h.launch();
        h.back();
        return h;
    }

    private static int thumbnails(AppHost h) {
        // Counts lines ending in "#imageView" plus one digit; four thumbnails imageView1 to
        // imageView4 give 4, and a two-digit id would not match.
        Matcher m = Pattern.compile("#imageView\\d\n").matcher(h.show());
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }
}
