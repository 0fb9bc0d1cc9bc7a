package jp.jalsanor.jobs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalsanor.R;
import jp.jalsanor.app.adult_dashboard.AdultDashboardActivity;
import jp.jalsanor.app.auth.ForgotPasswordActivity;
import jp.jalsanor.app.child_dashboard.DashboardActivity;
import jp.jalsanor.app.misc.WebActivity;
import jp.jalsanor.app.tutorial.TutorialActivity;
import jp.jalsanor.model.User;
import jp.jalsanor.support.AppHost;
import jp.jalsanor.support.AppTest;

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
public class GettingInTest extends AppTest {
    private static final String MAIL = "kana@example.jp";

    private final AppHost h = new AppHost().strict();

    private void page(int n) {
        for (int i = 0; i < n; i++) {
            h.swipe("left");
        }
    }

    private void fill(String button, String email, String password) {
        h.type("emailLabelledField", email);
        h.type("passwordLabelledField", password);
        h.tap(button);
    }

    private String sees(int string) {
        return sees(h.front().getString(string));
    }

    private String sees(String text) {
        String shown = h.show();
        assertTrue(shown, shown.contains(text));
        return shown;
    }

    private void front(Class<?> cls) {
        assertEquals(cls, h.front().getClass());
    }

    private int tutorialPage() {
        return ((ViewPager) h.front().findViewById(R.id.viewPager)).getCurrentItem();
    }

    /** Signs up from the tutorial's account page, which then turns to its login page. */
    private void signUp() {
        h.launch();
        page(4);
        fill("createAccountButtonLayout", MAIL, "secret1");
        h.waitMs(1000);
    }

    /** From the login page, asks for the reset mail; returns the reset code it carries. */
    private String resetCode() {
        h.tap("forgotPasswordLabel");
        h.type("emailLabelledField", MAIL);
        h.tap("sendButton");
        List<String> out = StubServer.output();
        Matcher m = Pattern.compile("resetCode=(\\w+)").matcher(out.get(out.size() - 1));
        assertTrue(out.toString(), m.find());
        return m.group(1);
    }

    /** On a new start, fills the tutorial's page n, taps that button and closes the app before the answer comes in; it then comes in. */
    private void closeBeforeAnswer(int n, String password, int button) {
        AppHost host = new AppHost().strict();
        host.launch();
        for (int i = 0; i < n; i++) {
            host.swipe("left");
        }
        if (password != null) {
            host.type("emailLabelledField", MAIL);
            host.type("passwordLabelledField", password);
        }
        ViewPager pager = (ViewPager) host.front().findViewById(R.id.viewPager);
        Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, n);
        View tapped = page.getView().findViewById(button);
        if (!tapped.performClick()) {
            // the login button takes its tap only as a touch
            tapped.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        AppHost.closeAll();
        assertFalse(page.isAdded());
        host.waitMs(0);
    }

    private void passGate() {
        Matcher m = Pattern.compile("(\\d) × (\\d) = \\?").matcher(h.show());
        assertTrue(m.find());
        h.type("×", String.valueOf(Integer.parseInt(m.group(1)) * Integer.parseInt(m.group(2))));
        h.dialog("OK");
    }

    // Log in with e-mail and password on the tutorial's login page.
    @Test
    public void logInWithEmail() {
        signUp();
        fill("loginButton", MAIL, "secret1");
        front(DashboardActivity.class);
        assertTrue(User.getDefaultUser().isLoggedIn());
        assertEquals("1", User.getDefaultUser().getUserID());
        assertEquals(MAIL, User.getDefaultUser().getPiboUserName());
    }

    // Log in with Facebook on the tutorial's login page.
    @Test
    public void logInWithFacebook() {
        h.launch();
        page(5);
        h.tap("facebookButtonLayout");
        front(DashboardActivity.class);
        assertTrue(User.getDefaultUser().isLoggedIn());
        assertEquals("1", User.getDefaultUser().getUserID());
    }

    // Sign up with Facebook on the tutorial's account page; the device stays in the Facebook user's account.
    @Test
    public void signUpWithFacebook() {
        h.launch();
        page(4);
        h.tap("facebookButtonLayout");
        h.waitMs(1000);
        h.menu("action_secret_menu");
        passGate();
        h.tap("Account Information");
        sees("00000001");
        sees("local.user");
    }

    // Signing up with Facebook: a failed or cancelled Facebook login shows its message, and no progress stays over it.
    @Test
    public void failedFacebookSignUp() {
        h.launch();
        page(4);
        System.setProperty("facebook.login.error", "Login cancelled.");
        try {
            h.tap("facebookButtonLayout");
        } finally {
            System.clearProperty("facebook.login.error");
        }
        String shown = sees("Login cancelled.");
        assertFalse(shown, shown.contains("ProgressBar"));
    }

    // Logging in, creating an account and signing up with Facebook: the app closes while the answer to the account or login page is on the way; it goes on.
    @Test
    public void closeBeforeTheAnswer() {
        closeBeforeAnswer(4, "secret1", R.id.createAccountButtonLayout);
        closeBeforeAnswer(5, "wrong", R.id.loginButton);
        closeBeforeAnswer(4, null, R.id.facebookButtonLayout);
        assertTrue(User.getDefaultUser().isLoggedIn());
    }

    // Create an account with e-mail and password; the tutorial turns to its login page.
    @Test
    public void createAccount() {
        signUp();
        front(TutorialActivity.class);
        assertEquals(5, tutorialPage());
        assertFalse(User.getDefaultUser().isLoggedIn());
        assertTrue(StubServer.output().get(0).startsWith("To: " + MAIL));
    }

    // Read the terms from the account page, then terms, privacy policy and company page in the about screen.
    @Test
    public void readTermsPrivacyCompany() throws Exception {
        h.launch();
        page(4);
        h.tap("termsOfUseLabel");
        front(WebActivity.class);
        h.menu("action_close");
        front(TutorialActivity.class);
        h.back();
        h.menu("action_secret_menu");
        passGate();
        h.tap(h.front().getString(R.string.About_PIBO));
        String[][] pages = {{"Terms_of_use", "terms"}, {"Privacy_Policy", "privacy"}, {"About_us", "company"}};
        for (String[] p : pages) {
            h.tap(h.front().getString(R.string.class.getField(p[0]).getInt(null)));
            front(WebActivity.class);
            String url = shadowOf((WebView) h.front().findViewById(R.id.webView)).getLastLoadedUrl();
            assertEquals("file:///android_asset/html/admin/" + p[1] + ".html", url);
            h.front().getAssets().open(url.substring(22)).close();
            h.back();
        }
    }

    // Ask for a password-reset mail from the login page.
    @Test
    public void askForResetMail() {
        signUp();
        resetCode();
        front(ForgotPasswordActivity.class);
        assertTrue(h.front().findViewById(R.id.sentMailLabel).isShown());
        assertFalse(h.front().findViewById(R.id.sendButton).isShown());
    }

    // Set a new password with the code of the mail's link, then log in with it.
    @Test
    public void setNewPasswordWithResetCode() {
        signUp();
        String code = resetCode();
        h.menu("action_close");
        h.open("ResetPasswordActivity", "resetCode=" + code);
        h.type("passwordLabelledField", "secret2");
        h.tap("changeButton");
        front(TutorialActivity.class);
        fill("loginButton", MAIL, "secret2");
        front(DashboardActivity.class);
        assertTrue(User.getDefaultUser().isLoggedIn());
    }

    // The parental gate asks again after a wrong answer and opens the adult area on the right one.
    @Test
    public void passParentalGate() {
        h.launch();
        h.back();
        h.menu("action_secret_menu");
        h.type("×", "0");
        h.dialog("OK");
        front(DashboardActivity.class);
        sees(R.string.Solve_the_calculus_below_to_go_to_the_parental_mode_);
        passGate();
        front(AdultDashboardActivity.class);
    }

    // The first launch shows the tutorial; leaving it starts with a new anonymous account.
    @Test
    public void firstRunTutorialAndAnonymousStart() {
        h.launch();
        front(TutorialActivity.class);
        sees("Over 6 books");
        page(3);
        sees("read over 6 books");
        h.back();
        front(DashboardActivity.class);
        assertTrue(User.getDefaultUser().isLoggedIn());
        assertEquals(User.LoginMethod.UUID, User.getDefaultUser().getCurrentLoginMethod());
        sees("ほんだな");
    }

    // Rules of the tutorial's account and login forms: empty fields, bad address, server refusal, offline.
    @Test
    public void accountAndLoginFormChecks() {
        h.launch();
        page(4);
        h.tap("createAccountButtonLayout");
        sees(R.string.Input_email_and_password_);
        h.dialog("OK");
        fill("createAccountButtonLayout", "kana@", "secret1");
        sees(R.string.Not_a_valid_email_address_);
        h.dialog("OK");
        fill("createAccountButtonLayout", MAIL, "secret1");
        h.waitMs(1000);
        fill("loginButton", MAIL, "");
        sees(R.string.Input_email_and_password_);
        h.dialog("OK");
        fill("loginButton", MAIL, "wrong");
        sees("パスワードが違います。");
        h.dialog("OK");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        fill("loginButton", MAIL, "secret1");
        sees(R.string.network_connection_is_unstable);
        h.dialog("OK");
        front(TutorialActivity.class);
        assertFalse(User.getDefaultUser().isLoggedIn());
    }

    // Rules of the reset forms: bad or unknown address, empty password, wrong or missing code.
    @Test
    public void resetFormChecks() {
        signUp();
        h.tap("forgotPasswordLabel");
        h.tap("sendButton");
        sees(R.string.Not_a_valid_email_address_);
        h.dialog("OK");
        h.type("emailLabelledField", "nobody@example.jp");
        h.tap("sendButton");
        sees("このメールアドレスは登録されていません。");
        h.dialog("OK");
        h.open("ResetPasswordActivity");
        h.tap("changeButton");
        sees(R.string.Please_input_password_);
        h.dialog("OK");
        h.type("passwordLabelledField", "secret2");
        h.tap("changeButton");
        sees("再設定コードが違います。");
    }
}
