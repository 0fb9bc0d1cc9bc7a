package jp.jalsanor.rules;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jp.jalsanor.R;
import jp.jalsanor.api.API;
import jp.jalsanor.misc.DisplayStorage;
import jp.jalsanor.misc.EmailValidator;
import jp.jalsanor.misc.MovableView;
import jp.jalsanor.misc.Server;
import jp.jalsanor.model.Book;
import jp.jalsanor.model.not_persistent.Credential;
import jp.jalsanor.support.AppHost;
import jp.jalsanor.support.AppTest;
import jp.jalsanor.view.BookshelfView;
import jp.jalsanor.view.RoundedRectButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MiscTest extends AppTest {

    // E-mail checks (creating an account, asking for a reset mail): a plain address passes, trailing spaces too; others are refused.
    @Test
    public void emailValidator() {
        EmailValidator v = EmailValidator.getInstance();
        assertTrue(v.isValidEmail("hana.yamada@example.co.jp") && v.isValidEmail("a@example.com  "));
        for (String bad : new String[] {"", "a@", "example.com", "a b@example.com", "@example.com"}) {
            assertFalse(bad, v.isValidEmail(bad));
        }
    }

    // Every request: each endpoint's URL has no query (some get "?app_access_key=" appended); the audio list takes the book id after its slash.
    @Test
    public void serverUrls() {
        String base = RuntimeEnvironment.getApplication().getString(R.string.server_base_url) + "/api/";
        for (Server.Endpoint e : Server.Endpoint.values()) {
            String url = Server.getAbsoluteURLForEndpoint(e);
            assertTrue(url, url.startsWith(base) && !url.contains("?") && !url.substring(base.length()).isEmpty());
        }
        assertTrue(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_AUDIO_FILES_LIST).endsWith("/get_audio_files_list/"));
    }

    // Reading, also offline: a stored page decodes from byte 16 as the reader reads it; stored audio is an ID3 tag of 16 bytes before the sound.
    @Test
    public void storedPagesAndAudioStayReadable() throws Exception {
        AppHost h = ModelsTest.signIn();
        Book book = Book.getBookWithRemoteId(1);
        book.startLoadingPages(new ModelsTest.Reply(), null, 1, h.front());
        h.waitMs(0);
        assertTrue(book.allFilesAreSaved());
        Bitmap page = book.getPageImageOfPage(2).get();
        assertEquals(96 * 72, page.getWidth() * page.getHeight());
        assertNull(book.getUriForAudioFileOfPage(1));
        Uri audio = book.getUriForAudioFileOfPage(2);
        byte[] stored = Files.readAllBytes(new File(audio.getPath()).toPath());
        ModelsTest.Reply download = new ModelsTest.Reply();
        API.getAudioFileAtURL(book.getAudioUrls().get(2), download);
        h.waitMs(0);
        assertEquals("ID3", new String(stored, 0, 3, "US-ASCII"));
        int tag = 10 + ((stored[6] & 0x7f) << 21 | (stored[7] & 0x7f) << 14 | (stored[8] & 0x7f) << 7 | (stored[9] & 0x7f));
        assertEquals(16, tag);
        assertArrayEquals(download.body, Arrays.copyOfRange(stored, tag, stored.length));
    }

    // Every screen's buttons: recolouring one button leaves the background the other buttons share as it is.
    @Test
    public void buttonColourStaysOwn() {
        Context c = RuntimeEnvironment.getApplication();
        new RoundedRectButton(c).setButtonColor(Color.RED);
        LayerDrawable other = (LayerDrawable) c.getResources().getDrawable(R.drawable.yellow_button_background);
        GradientDrawable face = (GradientDrawable) other.getDrawable(other.getNumberOfLayers() - 1);
        assertEquals(c.getResources().getColor(R.color.yellow), face.getColor().getDefaultColor());
    }

    // The shelf on a tablet: a shelf row is as tall for its width as on a phone, 0.4 of it.
    @Test
    @Config(qualifiers = "large")
    public void tabletShelfProportions() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayStorage.restoreSize(a);
        BookshelfView row = (BookshelfView) a.getLayoutInflater().inflate(R.layout.bookshelf_row, null);
        row.updateMaxWidth(a);
        assertEquals(row.getMaxWidth() * 0.4, BookshelfView.getActualHeight(true), 1);
    }

    // Dragging a book: a view not moved since the touch began is no distance from where it began, wherever it is laid out.
    @Test
    public void movableViewOffset() {
        MovableView v = new MovableView(RuntimeEnvironment.getApplication());
        v.layout(40, 60, 140, 160);
        v.setTranslationX(10);
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.endLongPressTimer();
        assertEquals(new Point(0, 0), v.getDifferenceFromInitialPoint());
    }

    // First start after a reinstall: the anonymous credential is kept encrypted outside the app and read back at start.
    @Test
    public void credentialSurvivesReinstall() throws Exception {
        ModelsTest.signIn();
        String uuid = Credential.getCredentialString();
        File[] stored = Environment.getExternalStorageDirectory().listFiles();
        assertEquals(1, stored.length);
        assertFalse(new String(Files.readAllBytes(stored[0].toPath()), "UTF-8").contains(uuid));
        RuntimeEnvironment.getApplication().getSharedPreferences("credential", 0).edit().clear().commit();
        new AppHost().strict().launch();
        assertEquals(uuid, Credential.getCredentialString());
    }
}
