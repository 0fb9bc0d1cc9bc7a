/*
 * Checks the server's rules on book search, tickets, gift codes and readability against the stub
 * server, calling the app's APIs directly instead of going through its screens. Each helper passes
 * a fresh ModelsTest.Reply to an API call, then calls waitMs(0) so the host settles and the
 * reply's callback has run before the test reads it. The paywall test first asserts refusals, then
 * grants tickets and a gift code through StubServer and asserts success, so that order matters.
 */
package jp.jalsanor.rules;

import org.json.JSONObject;

import jp.jalsanor.api.BookDescriptionAPI;
import jp.jalsanor.api.BookDescriptionAPI.AgeType;
import jp.jalsanor.api.BookDescriptionAPI.Order;
import jp.jalsanor.api.GiftCodeAPI;
import jp.jalsanor.model.User;
import jp.jalsanor.model.not_persistent.Credential;
import jp.jalsanor.support.AppHost;
import jp.jalsanor.support.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest extends AppTest {

    // Book search by theme, age and order, four books a page, a page past the end gives the last.
    @Test
    public void searchFiltersSortsAndPages() throws Exception {
        // With strict(), a failed or crashing waitMs step throws AssertionError instead of
        // returning "cannot: ...".
        AppHost h = new AppHost().strict();
        assertEquals("[6, 5, 4, 3] 1/2", search(h, "all", AgeType.NONE, 0));
        assertEquals("[2, 1] 2/2", search(h, "all", AgeType.NONE, 2));
        // Six matching books at four a page make two pages, so page 3 returns the same result as
        // page 2.
        assertEquals("[2, 1] 2/2", search(h, "all", AgeType.NONE, 3));
        assertEquals("[6, 5, 2, 1] 1/1", search(h, "all", AgeType._2, 1));
        assertEquals("[5, 3, 1] 1/1", search(h, "animals", AgeType.NONE, 1));
    }

    // Gift codes, tickets and readability: every account is unpaid, with no tickets; an unknown gift code and a ticket are refused until the test hooks give them.
    @Test
    public void paywallRefusesUnpaidAccount() throws Exception {
        AppHost h = ModelsTest.signIn();
        User u = User.getDefaultUser();
        String uuid = Credential.getCredentialString();
        ModelsTest.Reply r = new ModelsTest.Reply();
        u.updateFreeTicketsCount(r);
        // Without settling here, r.ok would be read before the stub's reply arrives.
        h.waitMs(0);
        assertTrue(r.ok);
        assertEquals(0, u.getFreeTicketsCount());
        assertFalse(consume(h).ok);
        assertFalse(gift(h, true, "GIFT7").getBoolean("cond"));
        assertFalse(gift(h, false, "GIFT7").getBoolean("cond"));
        assertFalse(u.isReadableWithRespectToExpirationDate());

        // With exactly one ticket, the first consume succeeds and the second is refused again.
        StubServer.giveTickets(uuid, 1);
        assertTrue(consume(h).ok);
        assertFalse(consume(h).ok);
        StubServer.addGiftCode("GIFT7", 7);
        assertTrue(gift(h, true, "GIFT7").getBoolean("cond"));
        assertTrue(gift(h, false, "GIFT7").getBoolean("cond"));
        // Readability is refreshed after the gift code was used; the user becomes readable while
        // no subscription counts as purchased.
        u.updateReadability(null, null);
        h.waitMs(0);
        assertTrue(u.isReadableWithRespectToExpirationDate());
        assertFalse(u.isSubscriptionPurchased());
    }

    private static String search(AppHost h, String theme, AgeType age, int page) throws Exception {
        ModelsTest.Reply r = new ModelsTest.Reply();
        BookDescriptionAPI.searchBookDescriptionsWithTheme(theme, age, Order.SORT_BY_DATE, page, r);
        h.waitMs(0);
        JSONObject p = r.json().getJSONObject("page");
        // Joins the ids with current/total into one string, so one assertEquals checks filtering,
        // order and paging together.
        return ModelsTest.ids(r.json().getJSONArray("data"), 99) + " " + p.getInt("current") + "/" + p.getInt("total");
    }

    private static ModelsTest.Reply consume(AppHost h) {
        ModelsTest.Reply r = new ModelsTest.Reply();
        User.getDefaultUser().consumeFreeTicket(r);
        h.waitMs(0);
        return r;
    }

    /**
     * register chooses between registering a new code and using a registered one; both replies
     * report the outcome in "cond".
     */
    private static JSONObject gift(AppHost h, boolean register, String code) throws Exception {
        ModelsTest.Reply r = new ModelsTest.Reply();
        if (register) {
            GiftCodeAPI.registerNewGiftCode(code, r);
        } else {
            GiftCodeAPI.useRegisteredGiftCode(code, r);
        }
        h.waitMs(0);
        return r.json();
    }
}
