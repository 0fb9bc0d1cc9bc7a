package jp.jalsanor.jobs;

import jp.jalsanor.app.gift_code.GiftCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GiftCodeTest extends ParentsTestBase {
    private static final String CODE = "GIFT-2024";

    private void register(String code) throws Exception {
        adult();
        h.tap("Settings");
        front(GiftCodeActivity.class);
        h.type("giftCodeField", code);
        h.tap("registrationButton");
    }

    // A registered code is listed as usable with its term and expiration date.
    @Test
    public void registerAndListGiftCode() throws Exception {
        StubServer.addGiftCode(CODE, 30);
        register(CODE);
        String shown = sees(CODE + " (30日間)");
        assertTrue(shown, shown.contains("Expiration date: ") && shown.contains("#useButton"));
    }

    // Using a registered code moves it to the used list with its period, and the account reads.
    @Test
    public void useGiftCode() throws Exception {
        StubServer.addGiftCode(CODE, 30);
        register(CODE);
        h.tap("useButton");
        sees("Do you want to use the code: " + CODE + "?");
        h.dialog("Yes");
        String shown = sees("#periodLabel");
        assertFalse(shown, shown.contains("#useButton"));
        assertTrue(post("credential_login", "uuid=" + uuid()).contains("\"readable\":true"));
    }

    // Registering a gift code: an empty or unknown code is refused; a lost session logs in again and retries.
    @Test
    public void giftCodeRefusalsAndReLogin() throws Exception {
        register("");
        sees("Input a gift code.");
        h.dialog("OK");
        h.type("giftCodeField", "NOPE");
        h.tap("registrationButton");
        sees("ギフトコードが正しくありません。");
        h.dialog("OK");
        StubServer.addGiftCode(CODE, 30);
        loseSession();
        h.type("giftCodeField", CODE);
        h.tap("registrationButton");
        sees(CODE + " (30日間)");
    }
}
