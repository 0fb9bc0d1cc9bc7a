package jp.jalsanor.jobs;

import com.anjlab.android.iab.v3.BillingProcessor;

import jp.jalsanor.app.account_information.AccountInformationActivity;
import jp.jalsanor.app.subscription.SubscriptionActivity;
import jp.jalsanor.app.unsubscribe.UnsubscribeActivity;
import jp.jalsanor.app.unsubscribe_appstore.UnsubscribeAppStoreActivity;
import jp.jalsanor.app.unsubscribe_google_play.UnsubscribeGooglePlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends ParentsTestBase {

    private void unsubscribeRow(String payKind) throws Exception {
        adult();
        StubServer.markPaid(uuid(), payKind);
        h.tap("Account Information");
        h.tap("leaveLabel");
    }

    // Stop the credit-card subscription; the account screen then shows a free account without the row.
    @Test
    public void stopCreditCardSubscription() throws Exception {
        unsubscribeRow("creditcard");
        front(UnsubscribeActivity.class);
        h.tap("unsubscribeButton");
        sees("定期購入を停止しました。");
        h.dialog("OK");
        front(AccountInformationActivity.class);
        String shown = sees("無料会員");
        assertFalse(shown, shown.contains("#leaveLabel"));
    }

    // A Google Play or App Store subscription opens the screen telling how to stop it there.
    @Test
    public void readHowToStopStoreSubscriptions() throws Exception {
        unsubscribeRow("googleplay");
        front(UnsubscribeGooglePlayActivity.class);
        h.back();
        StubServer.markPaid(uuid(), "appstore");
        h.back();
        h.tap("Account Information");
        h.tap("leaveLabel");
        front(UnsubscribeAppStoreActivity.class);
    }

    // The subscription screen counts the books; restoring finds no purchase, and buying shows the end-of-sale notice.
    @Test
    public void subscriptionScreen() throws Exception {
        adult();
        h.tap("About the subscription");
        front(SubscriptionActivity.class);
        sees("Over 6 books are available.");
        sees("新規購入停止しています");
        h.tap("restoreLabel");
        sees("Failed restoring purchases.");
        h.dialog("OK");
        h.tap("subscribeByGooglePlayButton");
        sees("提供終了");
        h.dialog("OK");
        front(SubscriptionActivity.class);
    }

    // Restoring: a restored purchase is sent to the server, whose refusal is shown; the screen stays.
    @Test
    public void restoredPurchaseRefusedByServer() throws Exception {
        BillingProcessor.OWNED_PRODUCT_IDS.add("nice1m");
        try {
            adult();
            h.tap("About the subscription");
            h.tap("restoreLabel");
            sees("購入を確認できませんでした。");
            front(SubscriptionActivity.class);
        } finally {
            BillingProcessor.OWNED_PRODUCT_IDS.clear();
        }
    }
}
