package jp.jalsanor.jobs;

import jp.jalsanor.app.account_information.AccountInformationActivity;
import jp.jalsanor.app.change_password.ChangePasswordActivity;
import jp.jalsanor.app.switch_with_facebook.FacebookLoginOrRegisterActivity;
import jp.jalsanor.app.switch_with_mail_address.LoginOrRegisterActivity;
import jp.jalsanor.app.tutorial.TutorialActivity;
import jp.jalsanor.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ParentsTestBase {
    private static final String MAIL = "kana@example.jp";

    private void account() throws Exception {
        adult();
        h.tap("Account Information");
        front(AccountInformationActivity.class);
    }

    private void registerFacebook() throws Exception {
        account();
        h.tap("registerButton");
        front(FacebookLoginOrRegisterActivity.class);
        h.tap("facebookButtonLayout");
    }

    private void registerMail(String password) throws Exception {
        account();
        h.tap("registerButton");
        h.tap("registerWithMailAddressButton");
        front(LoginOrRegisterActivity.class);
        h.type("emailLabelledField", MAIL);
        h.type("passwordLabelledField", password);
        h.tap("createAccountButtonLayout");
    }

    // The account screen shows the new anonymous account: its id, free status and the register button.
    @Test
    public void accountInformationShowsTheAccount() throws Exception {
        account();
        String shown = sees("00000001");
        assertTrue(shown, shown.contains("無料会員") && shown.contains("#registerButton"));
        assertFalse(shown, shown.contains("#removeAccountLabel"));
    }

    // Register the account with Facebook; the account screen then names the Facebook user.
    @Test
    public void registerWithFacebook() throws Exception {
        registerFacebook();
        sees("Facebookアカウントを登録しました。");
        h.dialog("OK");
        front(AccountInformationActivity.class);
        sees("local.user");
        sees("#removeAccountLabel");
    }

    // A Facebook user already used by another account switches this device to that account.
    @Test
    public void facebookLoginSwitchesToExistingAccount() throws Exception {
        post("facebook_login", "uid=" + FB_UID + "&username=ken");
        registerFacebook();
        sees("Login Error");
        h.dialog("Yes");
        sees("アカウントを切り替えました。");
        h.dialog("OK");
        front(AccountInformationActivity.class);
        String shown = sees("00000001");
        assertTrue(shown, shown.contains("ken"));
    }

    // Registering with Facebook: a failed or cancelled Facebook login leaves no progress over the screen.
    @Test
    public void failedFacebookLogin() throws Exception {
        System.setProperty("facebook.login.error", "Login cancelled.");
        try {
            registerFacebook();
        } finally {
            System.clearProperty("facebook.login.error");
        }
        String shown = h.show();
        assertFalse(shown, shown.contains("ProgressBar"));
        front(FacebookLoginOrRegisterActivity.class);
    }

    // Registering with Facebook: an unreadable answer to the Facebook login or to the switch ends the login with a network error.
    @Test
    public void unreadableFacebookAnswers() throws Exception {
        StubServer.answerOnce("facebook_login", "{\"success\":false}");
        registerFacebook();
        sees("The network connection is unstable.");
        assertFalse(User.getDefaultUser().isOnLoginTransaction());
        h.dialog("OK");
        post("facebook_login", "uid=" + FB_UID + "&username=ken");
        StubServer.answerOnce("switch_account_with_facebook", "{\"success\":false}");
        h.tap("facebookButtonLayout");
        h.dialog("Yes");
        String shown = sees("The network connection is unstable.");
        assertFalse(shown, shown.contains("ProgressBar"));
        assertFalse(User.getDefaultUser().isOnLoginTransaction());
    }

    // Register an e-mail address and password; back on the account screen, which offers a password change.
    @Test
    public void registerWithMailAddress() throws Exception {
        registerMail("secret1");
        sees("メールアドレスを登録しました。");
        h.dialog("OK");
        front(AccountInformationActivity.class);
        sees(MAIL);
        sees("#changePasswordLabel");
    }

    // Logging in with the address of another account switches to that account.
    @Test
    public void mailLoginSwitchesToExistingAccount() throws Exception {
        post("sign_up", "email=" + MAIL + "&password=secret1");
        registerMail("secret1");
        sees("Login Error");
        h.dialog("Yes");
        sees("アカウントを切り替えました。");
        h.dialog("OK");
        front(AccountInformationActivity.class);
        String shown = sees("00000001");
        assertTrue(shown, shown.contains(MAIL));
    }

    // Registering an e-mail address: an empty field, a wrong password of another account and being offline are refused on the form.
    @Test
    public void mailFormRefusals() throws Exception {
        post("sign_up", "email=" + MAIL + "&password=secret1");
        registerMail("");
        sees("Input email and password.");
        h.dialog("OK");
        h.type("passwordLabelledField", "wrong");
        h.tap("createAccountButtonLayout");
        sees("パスワードが違います。");
        h.dialog("OK");
        network(false);
        h.tap("createAccountButtonLayout");
        sees("The network connection is unstable.");
        h.dialog("OK");
        front(LoginOrRegisterActivity.class);
        assertTrue(post("password_login_v2", "email=" + MAIL + "&password=secret1").contains("ログインしました。"));
    }

    // Change the password (unequal fields are refused first); the server then takes the new one.
    @Test
    public void changePassword() throws Exception {
        registerMail("secret1");
        h.dialog("OK");
        h.tap("changePasswordLabel");
        front(ChangePasswordActivity.class);
        h.type("passwordLabelledField", "secret2");
        h.type("passwordConfirmationLabelledField", "secret3");
        h.tap("changeButton");
        sees("passwords do not match.");
        h.dialog("OK");
        h.type("passwordConfirmationLabelledField", "secret2");
        h.tap("changeButton");
        sees("パスワードを変更しました。");
        h.dialog("OK");
        front(AccountInformationActivity.class);
        assertTrue(post("password_login_v2", "email=" + MAIL + "&password=secret2").contains("ログインしました。"));
    }

    // Delete the registered account; the device goes on with a new anonymous account.
    @Test
    public void deleteAccount() throws Exception {
        registerFacebook();
        h.dialog("OK");
        h.tap("removeAccountLabel");
        sees("Remove the account?");
        h.dialog("Yes");
        sees("アカウントを削除しました。");
        h.dialog("OK");
        String shown = sees("00000002");
        assertTrue(shown, shown.contains("#registerButton"));
        assertFalse(post("facebook_login_v2", "uid=" + FB_UID).contains("ログインしました。"));
    }

    // Connect Facebook to an e-mail account, then disconnect it.
    @Test
    public void connectAndDisconnectFacebook() throws Exception {
        registerMail("secret1");
        h.dialog("OK");
        h.tap("snsConnectLabel");
        assertTrue(post("facebook_login_v2", "uid=" + FB_UID).contains("ログインしました。"));
        h.tap("snsConnectLabel");
        assertFalse(post("facebook_login_v2", "uid=" + FB_UID).contains("ログインしました。"));
        front(AccountInformationActivity.class);
    }

    // Disconnecting Facebook: a refused disconnection shows the server's message, and no progress stays over it.
    @Test
    public void refusedFacebookDisconnection() throws Exception {
        registerMail("secret1");
        h.dialog("OK");
        h.tap("snsConnectLabel");
        StubServer.answerOnce("disconnect_facebook", "{\"cond\":false,\"msg\":\"Facebookと連携していません。\"}");
        h.tap("snsConnectLabel");
        String shown = sees("Facebookと連携していません。");
        assertFalse(shown, shown.contains("ProgressBar"));
    }

    // Loading the account screen: offline shows the network error; a lost session logs in again and loads; a failed re-login
    // logs out to the login page; after a Facebook login there, a lost session logs in again with Facebook in the background.
    @Test
    public void accountLoadRules() throws Exception {
        account();
        h.back();
        network(false);
        h.tap("Account Information");
        sees("The network connection is unstable.");
        h.dialog("OK");
        h.back();
        network(true);
        loseSession();
        h.tap("Account Information");
        sees("00000001");
        h.back();
        StubServer.stop();
        StubServer.start(18080);
        loseSession();
        h.tap("Account Information");
        front(TutorialActivity.class);
        sees("#loginButton");
        h.tap("facebookButtonLayout");
        h.menu("action_secret_menu");
        h.type("×", String.valueOf(operand("sLhsForCalc") * operand("sRhsForCalc")));
        h.dialog("OK");
        loseSession();
        String steps = h.tap("Account Information");
        assertTrue(steps, steps.contains("BackgroundLoginActivity"));
        front(AccountInformationActivity.class);
        sees("Facebook");
    }
}
