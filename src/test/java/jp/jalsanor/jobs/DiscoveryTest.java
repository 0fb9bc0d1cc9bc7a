/*
 * Walks the parent side of the app through AppHost against the stub server, on a tall screen
 * (h1000dp) unless a test sets its own height. It covers book and author search with paging,
 * reading history, book details, the about pages, FAQ, the contact form and settings, switching
 * between kids and parent mode, and the kids button that slides away on scroll. Parent mode is
 * entered by reading the gate's two operands from AuthenticationUtil through reflection and typing
 * their product. Views are found by resource id name among the shown views of the front window,
 * and offline() removes the active network from the shadow ConnectivityManager.
 */
package jp.jalsanor.jobs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import jp.jalsanor.R;
import jp.jalsanor.app.about_app.AboutAppActivity;
import jp.jalsanor.app.adult_dashboard.AdultDashboardActivity;
import jp.jalsanor.app.author_detail.AuthorDetailActivity;
import jp.jalsanor.app.book_detail.BookDetailActivity;
import jp.jalsanor.app.book_reader.BookReaderActivity;
import jp.jalsanor.app.child_dashboard.DashboardActivity;
import jp.jalsanor.app.gift_code.GiftCodeActivity;
import jp.jalsanor.app.misc.WebActivity;
import jp.jalsanor.app.search_books.SearchBooksActivity;
import jp.jalsanor.app.search_results_for_kids.BookSearchResultsActivity;
import jp.jalsanor.app.tutorial.TutorialActivity;
import jp.jalsanor.misc.AuthenticationUtil;
import jp.jalsanor.model.ReadHistoryEntry;
import jp.jalsanor.model.not_persistent.Credential;
import jp.jalsanor.support.AppHost;
import jp.jalsanor.support.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DiscoveryTest extends AppTest {

    private static int answer() throws Exception {
        // The gate's operands are private static fields, so they are read through reflection.
        // Their product is the answer that gets past the gate.
        Field l = AuthenticationUtil.class.getDeclaredField("sLhsForCalc");
        Field r = AuthenticationUtil.class.getDeclaredField("sRhsForCalc");
        l.setAccessible(true);
        r.setAccessible(true);
        return l.getInt(null) * r.getInt(null);
    }

    /** From the launcher past the first-run tutorial to the kids dashboard, with the parental gate shown. */
    private static AppHost gate() {
        AppHost h = new AppHost().strict();
        h.launch();
        h.back();
        h.menu("action_secret_menu");
        return h;
    }

    private static AppHost adult() throws Exception {
        AppHost h = gate();
        // Typing the correct product and pressing OK must lead to the parent dashboard, which the
        // assertion checks.
        h.type("×", String.valueOf(answer()));
        h.dialog("OK");
        assertTrue(h.front() instanceof AdultDashboardActivity);
        return h;
    }

    private static List<View> views(AppHost h, String idName) {
        List<View> out = new ArrayList<View>();
        // The id name is resolved once within the app package. It is then matched against every
        // view in the front window's tree.
        collect(h.front().getWindow().getDecorView(), h.front().getResources().getIdentifier(idName, "id", h.front().getPackageName()), out);
        return out;
    }

    private static void collect(View v, int id, List<View> out) {
        // isShown requires the view and all its ancestors to be visible. A hidden group also stops
        // the walk, so nothing inside it is collected.
        if (v.isShown() && v.getId() == id) {
            out.add(v);
        }
        for (int i = 0; v.isShown() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    private static List<String> texts(AppHost h, String idName) {
        List<String> out = new ArrayList<String>();
        for (View v : views(h, idName)) {
            // Every matched view must be a TextView, or the cast fails.
            out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    private static String text(AppHost h, String idName) {
        // Takes the first match in tree order. With no match, get(0) throws and the test fails.
        return texts(h, idName).get(0);
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, Reachability.isReachable returns false, so the app treats
        // the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static String loadedUrl(AppHost h) {
        // Returns the last URL the shadow WebView was asked to load; the page itself is not
        // rendered.
        return shadowOf((WebView) h.front().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    // Search books by sort order, age and theme, page through the results; an unpaid account stops at the paywall.
    @Test
    public void searchBooksBySortAgeAndThemeWithPaging() throws Exception {
        AppHost h = adult();
        h.tap("Search Books");
        h.tap("Rank");
        h.tap("どうぶつ");
        h.tap("searchButton");
        // The criteria label joins sort order, age and theme with ' | '.
        assertEquals("Rank | All ages | どうぶつ", text(h, "criteriaLabel"));
        assertEquals(Arrays.asList("くまの さんぽ", "かえるの ぴょん", "よるの どうぶつえん"), texts(h, "titleLabel"));

        h.tap("changeCriteriaButton");
        assertTrue(h.front() instanceof SearchBooksActivity);
        h.tap("From latest");
        h.tap("All themes");
        h.tap("searchButton");
        List<String> first = Arrays.asList("あめ ふり ぽつぽつ", "よるの どうぶつえん", "おばあちゃんの にわ", "かえるの ぴょん");
        assertEquals(first, texts(h, "titleLabel"));
        // Results come four to a page, so six books fill a page of four and then a page of two.
        h.tap("nextButtonLayout");
        assertEquals(Arrays.asList("おつきさま おやすみ", "くまの さんぽ"), texts(h, "titleLabel"));
        h.tap("previousButtonLayout");
        assertEquals(first, texts(h, "titleLabel"));

        h.tap("changeCriteriaButton");
        h.tap("Age 6 and up");
        h.tap("searchButton");
        assertEquals("From latest | Age 6 and up | All themes", text(h, "criteriaLabel"));
        assertEquals(Arrays.asList("おばあちゃんの にわ"), texts(h, "titleLabel"));
        h.tap("imageHolderLayout");
        // An account that has not paid gets the paywall text instead of the book.
        assertTrue(h.show().contains("Become a paid user to read this book."));
    }

    // Book search on a phone's screen, as the start's steps go: a row the sticky section header covers cannot be tapped,
    // and one it covers in part is tapped where it shows.
    @Test
    @Config(qualifiers = "h520dp")
    public void searchOnAPhoneTapsWhatTheStickyHeaderLeaves() throws Exception {
        AppHost h = adult();
        h.tap("Search Books");
        h.tap("Rank");
        h.scroll("down");
        String covered = null;
        try {
            h.tap("Age 4");
        } catch (AssertionError e) {
            covered = e.getMessage();
        }
        // After scrolling down, the 'Age 4' row lies under the sticky header, so AppHost refuses
        // the tap with an AssertionError naming the covered view and the view covering it.
        assertEquals("cannot: 'textView1' is covered by 'searchBooksHeaderRootLayout'", covered);
        // A row that is only partly covered still takes the tap where it shows.
        h.tap("どうぶつ");
        h.scroll("down");
        h.scroll("up");
        h.tap("From latest");
        h.tap("searchButton");
        assertEquals("From latest | All ages | どうぶつ", text(h, "criteriaLabel"));
    }

    // Book search: criteria are kept across visits; paging stops at both ends; offline shows the network error.
    @Test
    public void searchCriteriaAreKeptAndPagingStopsAtTheEnds() throws Exception {
        AppHost h = adult();
        h.tap("Search Books");
        h.tap("Age 3");
        h.back();
        h.tap("Search Books");
        h.tap("searchButton");
        // Age 3, picked on the earlier visit, is still set after leaving and returning. Sort order
        // and theme stay at their defaults.
        assertEquals("From latest | Age 3 | All themes", text(h, "criteriaLabel"));
        List<String> only = Arrays.asList("よるの どうぶつえん", "かえるの ぴょん", "おつきさま おやすみ", "くまの さんぽ");
        assertEquals(only, texts(h, "titleLabel"));
        h.tap("previousButtonLayout");
        // Four results make a single page, so neither previous nor next changes the list.
        h.tap("nextButtonLayout");
        assertEquals(only, texts(h, "titleLabel"));

        h.back();
        offline();
        h.tap("searchButton");
        // Offline, the search shows the network error and lists no titles.
        assertTrue(h.show().contains("The network connection is unstable."));
        assertTrue(texts(h, "titleLabel").isEmpty());
    }

    // Authors by kana initial, then an author's profile; an initial with no author lists none; offline shows the error.
    @Test
    public void searchAuthorsByInitialAndViewProfile() throws Exception {
        AppHost h = adult();
        h.tap("Search Authors");
        h.tap("か");
        // An initial with no author gives an empty list, not an error.
        assertTrue(texts(h, "textView1").isEmpty());
        h.back();
        h.tap("あ");
        assertEquals(Arrays.asList("あおの はるか"), texts(h, "textView1"));
        h.tap("imageHolderLayout1");
        assertTrue(h.front() instanceof AuthorDetailActivity);
        assertEquals("えほんを ひらいて いっしょに あそびましょう。", text(h, "messageValueLabel"));
        assertEquals("森の どうぶつを 描きつづける 絵本作家。", text(h, "introductionValueLabel"));

        h.back();
        h.back();
        offline();
        h.tap("さ");
        assertTrue(h.show().contains("The network connection is unstable."));
    }

    // Books read in the reader reach the history once uploaded, shown a page at a time; offline shows the error.
    @Test
    public void readingHistoryWithPaging() throws Exception {
        AppHost h = adult();
        // Marks the account paid on the stub server by its credential, so the books open in the
        // reader.
        StubServer.markPaid(Credential.getCredentialString(), "creditcard");
        h.tap("Search Books");
        h.tap("searchButton");
        HashSet<String> read = new HashSet<String>();
        for (int i = 0; i < 5; i++) {
            if (i == 4) {
                h.tap("nextButtonLayout");
            }
            // Five passes read five books: rows 0 to 3 of the first page, then, after paging on
            // the fifth pass, row 0 (4 % 4) of the second page.
            read.add(texts(h, "titleLabel").get(i % 4));
            // The view is clicked directly, because several rows share this id and tapping by id
            // name would not pick the row.
            views(h, "imageHolderLayout").get(i % 4).performClick();
            h.waitMs(1);
            h.tap("readButton");
            assertTrue(h.front() instanceof BookReaderActivity);
            h.back();
        }
        ReadHistoryEntry.sendOnce(null); // the sending timer's next tick
        h.menu("action_secret_menu");
        h.tap("Reading History");
        List<String> shown = new ArrayList<String>(texts(h, "titleLabel"));
        // History pages hold four entries, and each book was read once. Five reads therefore fill
        // one page and one more, and together the pages hold exactly the titles read.
        assertEquals(4, shown.size());
        assertEquals("Read 1 times", text(h, "readCountLabel"));
        h.tap("nextButtonLayout");
        assertEquals(1, texts(h, "titleLabel").size());
        shown.addAll(texts(h, "titleLabel"));
        assertEquals(read, new HashSet<String>(shown));
        h.tap("previousButtonLayout");
        assertEquals(4, texts(h, "titleLabel").size());
        h.tap("imageHolderLayout");
        // An opened history entry offers exactly one read button.
        assertEquals(1, views(h, "readButton").size());

        h.back();
        offline();
        h.tap("Reading History");
        assertTrue(h.show().contains("The network connection is unstable."));
    }

    // A title in the results opens the book's details from the server.
    @Test
    public void bookDetail() throws Exception {
        AppHost h = adult();
        h.tap("Search Books");
        h.tap("searchButton");
        h.tap("おばあちゃんの にわ");
        assertTrue(h.front() instanceof BookDetailActivity);
        // The author label ends with a newline, and the themes are separated by newlines.
        assertEquals("さく・え やまね ことり\n", text(h, "authorValueLabel"));
        assertEquals("2014-08-03", text(h, "registrationDateValueLabel"));
        assertEquals("かぞく\nしぜん", text(h, "themeValueLabel"));
        assertEquals("そだてる よろこび", text(h, "summaryLabel"));
    }

    // About the app: replay the tutorial, read the terms, privacy policy and company pages.
    @Test
    public void aboutTheApp() throws Exception {
        AppHost h = adult();
        h.tap("About This Service");
        h.tap("About the App");
        assertTrue(h.front() instanceof TutorialActivity);
        // The replayed tutorial has three pages, so two left swipes reach the last one.
        assertEquals(3, ((android.support.v4.view.ViewPager) h.front().findViewById(R.id.viewPager)).getAdapter().getCount());
        h.swipe("left");
        h.swipe("left");
        h.menu("home");
        assertTrue(h.front() instanceof AboutAppActivity);
        String[][] pages = {{"Terms of Use", "terms"}, {"Privacy Policy", "privacy"}, {"About Us", "company"}};
        for (String[] p : pages) {
            h.tap(p[0]);
            assertTrue(h.front() instanceof WebActivity);
            // getLastLoadedUrl only records the address. Opening the asset checks that the bundled
            // file exists, since AssetManager.open throws when it is missing.
            assertEquals("file:///android_asset/html/admin/" + p[1] + ".html", loadedUrl(h));
            h.front().getAssets().open("html/admin/" + p[1] + ".html").close();
            h.back();
        }
        assertTrue(h.front() instanceof AboutAppActivity);
    }

    // Kids to parent mode through the gate (a wrong answer asks again), and back to kids mode and the parent menu.
    @Test
    public void switchBetweenKidsAndParentMode() throws Exception {
        AppHost h = gate();
        // One more than the product is wrong: the kids dashboard stays in front and the gate asks
        // again, and Cancel then closes it.
        h.type("×", String.valueOf(answer() + 1));
        h.dialog("OK");
        assertTrue(h.front() instanceof DashboardActivity);
        h.dialog("Cancel");
        assertTrue(h.front() instanceof DashboardActivity);
        h.menu("action_secret_menu");
        h.type("×", String.valueOf(answer()));
        h.dialog("OK");
        assertTrue(h.front() instanceof AdultDashboardActivity);

        h.tap("Search Books");
        h.tap("searchButton");
        h.tap("かえるの ぴょん");
        h.menu("action_secret_menu");
        // The secret menu on a book opened from the search results leads back to the parent
        // dashboard.
        assertTrue(h.front() instanceof AdultDashboardActivity);
        h.tap("Search Authors");
        h.tap("kidsButton");
        assertTrue(h.front() instanceof DashboardActivity);
        // After the kids button, the stack line of show() holds only the kids dashboard.
        assertTrue(h.show().contains("stack: DashboardActivity\n"));
    }

    // FAQ, contacting the operator (a bad address is refused) and settings.
    @Test
    public void faqContactAndSettings() throws Exception {
        AppHost h = adult();
        h.tap("FAQ");
        assertEquals("file:///android_asset/html/admin/faq.html", loadedUrl(h));
        h.back();

        h.tap("Contact");
        h.type("メールアドレス", "parent@example");
        h.type("お問い合わせ内容", "First try");
        h.dialog("OK");
        // This address is refused, so nothing is sent; the later check of the stub server's output
        // confirms 'First try' never arrived.
        assertTrue(h.show().contains("Not a valid email address."));
        h.dialog("OK");
        h.tap("Contact");
        h.type("メールアドレス", "parent@example.com ");
        h.type("お問い合わせ内容", "The narration is too quiet.");
        h.dialog("OK");
        assertTrue(h.show().contains("お問い合わせを送信しました。"));
        String out = StubServer.output().toString();
        // The message that reaches the server carries the address in angle brackets without the
        // typed trailing space, the text and the app version.
        assertTrue(out, out.contains("<parent@example.com>") && out.contains("The narration is too quiet.") && out.contains("version 1.0)"));
        assertTrue(!out.contains("First try"));
        h.dialog("OK");

        h.tap("Settings");
        // The settings entry opens the gift code screen.
        assertTrue(h.front() instanceof GiftCodeActivity);
    }

    // Book search, author search and reading history on a phone's screen: the kids button hides while a list scrolls down and comes back when it scrolls up.
    @Test
    @Config(qualifiers = "h360dp")
    @SuppressWarnings("unchecked")
    public void kidsButtonFollowsTheScroll() throws Exception {
        AppHost h = adult();
        for (int id = 1; id <= 6; id++) {
            ReadHistoryEntry read = new ReadHistoryEntry();
            read.setBookID(id);
            read.setCreatedAt(new Date());
            // Six read entries saved here and then sent make the history long enough to scroll on
            // this short screen.
            read.save();
        }
        ReadHistoryEntry.sendOnce(null);
        Field catalogue = StubServer.class.getDeclaredField("sCatalogue");
        catalogue.setAccessible(true);
        // The catalogue and its author list are private, so they are reached through reflection,
        // hence the unchecked cast.
        List<String[]> authors = (List<String[]>) field(catalogue.get(null), "authors");
        for (int i = 0; i < 8; i++) {
            authors.add(authors.get(0)); // more authors under あ than one row holds
        }
        h.tap("Search Books");
        // The same check runs on the search form, the results, the author list, the author detail
        // and the history.
        scrollDownAndUp(h);
        h.tap("searchButton");
        scrollDownAndUp(h);
        h.back();
        h.back();
        h.tap("Search Authors");
        h.tap("あ");
        scrollDownAndUp(h);
        h.tap("imageHolderLayout1");
        scrollDownAndUp(h);
        h.back();
        h.back();
        h.back();
        h.tap("Reading History");
        scrollDownAndUp(h);
    }

    private static Object field(Object o, String name) throws Exception {
        // Looks only at fields declared on the object's own class; getDeclaredField does not see
        // inherited fields.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Scrolls the list in front down, then up; the kids button is hidden after the first and shown after the second. */
    private static void scrollDownAndUp(AppHost h) {
        View kids = h.front().findViewById(R.id.kidsButton);
        h.scroll("down");
        h.waitMs(1000);
        // Scrolled down, the kids button must sit translated down by exactly its own height, out
        // of view. The delta of 0 demands an exact value.
        assertEquals(h.front().getLocalClassName() + " scrolled down", kids.getHeight(), kids.getTranslationY(), 0);
        h.scroll("up");
        h.waitMs(1000);
        // Scrolled up, its translation must be back to exactly 0.
        assertEquals(h.front().getLocalClassName() + " scrolled up", 0, kids.getTranslationY(), 0);
    }

    // The kids dashboard shows the server's menu and its tiles lead on.
    @Test
    public void serverProvidedMenu() throws Exception {
        AppHost h = new AppHost().strict();
        h.launch();
        h.back();
        // Without entering parent mode, the dashboard tiles appear as titleLabel texts, in the
        // order the server gives them.
        assertEquals(Arrays.asList("ほんだな", "テーマで さがす", "ねんれいで さがす", "あたらしい えほん", "にんきの えほん"), texts(h, "titleLabel"));
        h.tap("にんきの えほん");
        // A tile leads on to the kids' search results.
        assertTrue(h.front() instanceof BookSearchResultsActivity);
    }
}
