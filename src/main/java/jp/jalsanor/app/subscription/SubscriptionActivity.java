/*
 * Runs the subscription screen: a three-page tutorial pager with its own indicator buttons, a
 * Google Play billing setup, and the restore path that reports a purchase to the server. onCreate
 * builds the pager at once, then asks the server for a book total and reattaches the adapter so
 * new pages carry that number. Purchases found by the BillingProcessor, whether new, restored from
 * history or restored by hand, all go through sendPurchaseTransaction. That method posts the
 * purchase fields, re-authenticates the default user on success, shows the server's message and
 * closes with RESULT_OK. The screen also closes on back, on the close item, and on resume if the
 * user already has the subscription.
 */
package jp.jalsanor.app.subscription;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Date;

import jp.jalsanor.R;
import jp.jalsanor.api.BookDescriptionAPI;
import jp.jalsanor.api.PaymentAPI;
import jp.jalsanor.api.ReAuthenticationHandler;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.misc.WebActivity;
import jp.jalsanor.app.tutorial.TutorialPageFragment;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.User;
import jp.jalsanor.view.RoundedRectButton;

import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * The activity is its own pager, click and billing listener, so callbacks from the ViewPager, the
 * buttons and labels, and the BillingProcessor all arrive on this one object.
 */
public class SubscriptionActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener, BillingProcessor.IBillingHandler {
    /**
     * Passed to the BillingProcessor constructor in onCreate.
     */
    protected static final String LICENSE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    /**
     * Used by getTransactionDetails and getSkuDetails while TESTING_IN_APP_BILLING is false.
     */
    protected static final String SUBSCRIPTION_ITEM_SKU = "nice1m";
    protected static final String TEST_ITEM_SKU = "android.test.refunded";
    protected static final String UNAVAILABLE_TEST_ITEM_SKU = "android.test.item_unavailable";
    protected static final String PURCHASED_TEST_ITEM_SKU = "android.test.refunded";
    protected static final String CANCELED_TEST_ITEM_SKU = "android.test.canceled";
    protected static final String REFUNDED_TEST_ITEM_SKU = "android.test.refunded";
    /**
     * When true, getTransactionDetails switches to REFUNDED_TEST_ITEM_SKU and getSkuDetails to
     * TEST_ITEM_SKU.
     */
    protected static final boolean TESTING_IN_APP_BILLING = false;

    /**
     * Checked in onActivityResult; RESULT_OK for this code closes the screen.
     */
    protected static final int REQUEST_MAKE_PAYMENT = 11111;

    protected SectionsPagerAdapter mSectionsPagerAdapter;
    @InjectView(R.id.viewPager) protected ViewPager mViewPager;
    /**
     * Indexed by pager position and filled in onCreate. updatePageIndicators needs at least
     * getCount() entries, which is three.
     */
    protected Button mPageButtons[] = null;
    @InjectView(R.id.page1Button) protected Button mPage1Button;
    @InjectView(R.id.page2Button) protected Button mPage2Button;
    @InjectView(R.id.page3Button) protected Button mPage3Button;
    @InjectView(R.id.progressBar) protected ProgressBar mProgressBar;
    @InjectView(R.id.subscribeByGooglePlayButton) protected RoundedRectButton mSubscribeByGooglePlayButton;
    @InjectView(R.id.termsOfUseLabel) protected TextView mTermsOfUseLabel;
    @InjectView(R.id.restoreLabel) protected TextView mRestoreLabel;

    protected int mMonthlySubscriptionFee;
    /**
     * Set from the server's "round" field in onCreate and given to each page the adapter builds;
     * it stays 0 until that reply arrives.
     */
    protected int mNumberOfTotalBooks;

    /**
     * Created in onCreate and released in onDestroy; every purchase lookup and restore goes
     * through it.
     */
    protected BillingProcessor mBillingProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());

        super.onCreate(savedInstanceState);

        // Tablets get a landscape layout and phones a portrait one. Both layouts must hold every
        // view id the injected fields use.
        if(TabletDetector.isTablet(this)) {
            setContentView(R.layout.activity_subscription_tablet);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setContentView(R.layout.activity_subscription);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // This order maps pager positions 0, 1 and 2 to their indicator buttons.
        mPageButtons = new Button[3];
        mPageButtons[0] = mPage1Button;
        mPageButtons[1] = mPage2Button;
        mPageButtons[2] = mPage3Button;

        // The button is fetched directly and inject() is called on it before its listener, empty
        // title and yellow color are set.
        mSubscribeByGooglePlayButton = (RoundedRectButton)findViewById(R.id.subscribeByGooglePlayButton);
        mSubscribeByGooglePlayButton.inject();
        mSubscribeByGooglePlayButton.setOnClickListener(this);
        // The title stays empty until onBillingInitialized finds the subscription listing.
        mSubscribeByGooglePlayButton.setTitle(null);
        mSubscribeByGooglePlayButton.setButtonColor(getResources().getColor(R.color.yellow));

        // Billing callbacks (initialized, purchased, history restored, error) are delivered to
        // this activity.
        mBillingProcessor = new BillingProcessor(this, LICENSE_KEY, this);

        // Building the adapter calls selectPage(0), which logs a screen view and moves the pager
        // to the first page.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // The book total is requested only when the network is reachable. Otherwise the pages keep
        // a count of 0.
        if(jp.jalsanor.misc.Reachability.isReachable(this) == true) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.animate();

            // Handles the reply to the book total request.
            com.loopj.android.http.AsyncHttpResponseHandler responseHandler = new com.loopj.android.http.AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);

                    String response;

                    try {
                        response = new String(responseBody, "UTF-8");

                        JSONObject resDic = new JSONObject(response);

                        // A reply without "round", or one that fails to decode or parse, leaves
                        // the count unchanged and the progress bar showing.
                        if(resDic.has("round") == true) {
                            mNumberOfTotalBooks = resDic.getInt("round");

                            SubscriptionActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Attaching the adapter again makes the pager rebuild its
                                    // pages, so they pick up the new book count.
                                    mViewPager.setAdapter(mSectionsPagerAdapter);
                                }
                            });

                            mProgressBar.setVisibility(View.GONE);
                        }
                    }
                    catch(java.io.UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);

                    // On any failure, a network error dialog is shown and the progress bar is
                    // hidden.
                    ErrorDialogHelper.showNetworkErrorDialog(SubscriptionActivity.this);

                    SubscriptionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
            };


            // The request runs asynchronously, so the setup below finishes before any reply
            // arrives.
            BookDescriptionAPI.getTotalNumberOfBooks(responseHandler);
        }

        // Registering here lets onPageSelected refresh the indicators after each page change.
        mViewPager.setOnPageChangeListener(this);
        // The adapter is attached now, so pages show before the server reply, or without one, with
        // the current count.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // The indicator buttons share onClick, which passes them on to onPageIndicatorClicked.
        for(int i = 0; i < mPageButtons.length; i++)
            mPageButtons[i].setOnClickListener(this);

        mTermsOfUseLabel.setOnClickListener(this);
        // OR-ing in the underline flag keeps the label's existing paint flags.
        mTermsOfUseLabel.setPaintFlags(mTermsOfUseLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        mRestoreLabel.setOnClickListener(this);
        mRestoreLabel.setPaintFlags(mRestoreLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.close_white, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int id = item.getItemId();

        // The close item finishes with the slide-down exit. The same finish-and-slide pair is used
        // for back, already-subscribed, payment result and confirmed purchase.
        if (id == R.id.action_close) {
            finish();

            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_down);

            result = true;
        }
        else result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * Logs a screen view named "tutorial_" plus the index even for out-of-range values, but only 0
     * to 2 move the pager. For example, selectPage(1) logs "tutorial_1" and shows the second page.
     */
    public void selectPage(int index) {
        Tracker tracker = ((Application)getApplication()).getTracker();
        tracker.setScreenName(String.format("tutorial_%d", index));
        tracker.send(new HitBuilders.AppViewBuilder().build());

        if(index >= 0 && index < 3)
            mViewPager.setCurrentItem(index);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // Back closes the screen with the slide-down exit instead of the default handling, and the
        // event is consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();

            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_down);

            result = true;
        }
        else result = super.onKeyDown(keyCode, event);

        return result;
    }

    /**
     * Marks only the current page's button with the current drawable and the rest with the normal
     * one; called from onPageSelected.
     */
    public void updatePageIndicators() {
        for(int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            if(i == mViewPager.getCurrentItem())
                mPageButtons[i].setBackgroundResource(R.drawable.tutorial_pointer_current_l);
            else
                mPageButtons[i].setBackgroundResource(R.drawable.tutorial_pointer_normal_l);
        }
    }

    /**
     * Ids other than the three page buttons are ignored.
     */
    public void onPageIndicatorClicked(View v) {
        if(v.getId() == R.id.page1Button)
            selectPage(0);
        else if(v.getId() == R.id.page2Button)
            selectPage(1);
        else if(v.getId() == R.id.page3Button)
            selectPage(2);
    }

    @Override
    public void onClick(View view) {
        // The subscribe button only shows a fixed notice dialog; no purchase flow starts from
        // here.
        if(view.getId() == R.id.subscribeByGooglePlayButton) {
            new AlertDialog.Builder(this).
                    setTitle("Androidアプリ提供終了のお知らせ").
                    setMessage("2018年12月20日をもって、PIBO Androidアプリの提供を終了させて頂きます。これまでPIBO Androidをご利用頂きました皆様、誠にありがとうございました。それに伴い新規購入手続きを停止しております。").
                    setPositiveButton("OK", null).
                    show();
        }
        else if(view.getId() == R.id.termsOfUseLabel) {
            showTermsOfUse();
        }
        else if(view.getId() == R.id.restoreLabel) {
            // The restore label triggers a lookup of owned purchases from Google Play.
            restoreGooglePlayPurchases();
        }
        else onPageIndicatorClicked(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The BillingProcessor looks at the result first. Only results it does not handle reach
        // the base class and the REQUEST_MAKE_PAYMENT check.
        if (mBillingProcessor.handleActivityResult(requestCode, resultCode, data) == false) {
            super.onActivityResult(requestCode, resultCode, data);

            switch (requestCode) {
                case REQUEST_MAKE_PAYMENT:
                    // Any other result code leaves the screen open.
                    if (resultCode == RESULT_OK) {
                        finish();

                        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_down);
                    }
                    break;
            }
        }
    }

    /**
     * Left empty; indicators update only when a page settles, through onPageSelected.
     */
    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageSelected(int i) {
        updatePageIndicators();
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Opens the terms page in WebActivity, sliding it up over this screen.
     */
    public void showTermsOfUse() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("htmlPath", "/html/admin/terms.html");
        intent.putExtra("pageTitle", getString(R.string.terms_of_use));
        intent.putExtra("pageName", "terms");
        intent.putExtra("pushedMode", false);

        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_up, R.anim.do_nothing);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The action bar is restyled on every resume with the screen title and the green and white
        // colors.
        ActionBarCustomizer.customizeFor(this, getString(R.string.about_subscription), 0, R.color.green, getResources().getColor(R.color.white));

        Tracker tracker = ((Application)getApplication()).getTracker();
        tracker.setScreenName("subscription");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        User defaultUser = User.getDefaultUser();

        // A user who already owns the subscription is sent straight back. Because this runs on
        // every resume, it also closes the screen when returning from another activity.
        if(defaultUser.isSubscriptionPurchased() == true) {
            SubscriptionActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();

                    overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_down);
                }
            });
        }
    }

    /**
     * A new purchase is parsed and forwarded to the server like a restored one.
     */
    @Override
    public void onProductPurchased(String skuId, TransactionDetails transactionDetails) {
        PurchaseInfo.ResponseData responseData = transactionDetails.purchaseInfo.parseResponseData();
        sendPurchaseTransaction(responseData);
    }

    /**
     * Returns null when no transaction is known for the SKU, and callers check for that.
     */
    public TransactionDetails getTransactionDetails() {
        return mBillingProcessor.getSubscriptionTransactionDetails(TESTING_IN_APP_BILLING ? REFUNDED_TEST_ITEM_SKU : SUBSCRIPTION_ITEM_SKU);
    }

    /**
     * Its result decides in onBillingInitialized whether the button gets a title.
     */
    public SkuDetails getSkuDetails() {
        return mBillingProcessor.getSubscriptionListingDetails(TESTING_IN_APP_BILLING ? TEST_ITEM_SKU : SUBSCRIPTION_ITEM_SKU);
    }

    /**
     * After a history restore, a subscription transaction, if found, is forwarded to the server.
     * If none is found, only the progress bar is hidden.
     */
    @Override
    public void onPurchaseHistoryRestored() {
        mProgressBar.setVisibility(View.GONE);

        TransactionDetails transactionDetail = getTransactionDetails();

        if(transactionDetail != null) {
            PurchaseInfo.ResponseData responseData = transactionDetail.purchaseInfo.parseResponseData();
            sendPurchaseTransaction(responseData);
        }
    }

    @Override
    public void onBillingError(int i, Throwable throwable) {
        // Any billing error hides progress and shows one of two messages: code 110 picks the
        // refunded text, and every other code picks the generic failure text.
        mProgressBar.setVisibility(View.GONE);

        if(throwable != null)
            throwable.printStackTrace();

        if(i == 110) {
            ErrorDialogHelper.showErrorDialogWithMessage(this, getString(R.string.failed_to_subscribe_because_refunded), getString(R.string.ok));
        }
        else ErrorDialogHelper.showErrorDialogWithMessage(this, getString(R.string.failed_to_subscribe), getString(R.string.ok));
    }

    @Override
    public void onBillingInitialized() {
        SkuDetails skuDetails = getSkuDetails();

        // Only when the listing is found does the button get its fixed label; otherwise the title
        // stays empty.
        if(skuDetails != null) {
            String buttonTitle = "新規購入停止しています";

            mSubscribeByGooglePlayButton.setTitle(buttonTitle);
        }
    }

    @Override
    protected void onDestroy() {
        // The null check skips release if onCreate never got as far as creating the processor.
        if(mBillingProcessor != null)
            mBillingProcessor.release();

        super.onDestroy();
    }

    public void restoreGooglePlayPurchases() {
        // A failed load and a load with no subscription transaction both end in the same
        // restore-failed dialog.
        if(mBillingProcessor.loadOwnedPurchasesFromGoogle() == true) {
            TransactionDetails transactionDetail = getTransactionDetails();

            if(transactionDetail != null) {
                PurchaseInfo.ResponseData responseData = transactionDetail.purchaseInfo.parseResponseData();
                sendPurchaseTransaction(responseData);
            }
            else ErrorDialogHelper.showErrorDialogWithMessage(this, getString(R.string.failed_restoring_purchases), getString(R.string.ok));
        }
        else ErrorDialogHelper.showErrorDialogWithMessage(this, getString(R.string.failed_restoring_purchases), getString(R.string.ok));
    }

    /**
     * Posts the purchase fields to PaymentAPI. On a confirmed success it logs an analytics event,
     * re-authenticates the default user, shows the server's message and closes with RESULT_OK.
     */
    public void sendPurchaseTransaction(PurchaseInfo.ResponseData responseData) {
        // When offline, only the network error dialog is shown and nothing is sent.
        if(Reachability.isReachable(this) == true) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.animate();

            Date purchaseTime = responseData.purchaseTime;

            // A missing purchase time falls back to now, so the millisecond value sent below never
            // comes from a null date.
            if(purchaseTime == null)
                purchaseTime = new Date();

            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);

                    String response;

                    try {
                        response = new String(responseBody, "UTF-8");

                        JSONObject resDic = new JSONObject(response);

                        // A reply without "success" only hides the progress bar. "msg" is read
                        // before the flag, so a reply with "success" but no "msg" throws
                        // JSONException and also just hides the bar.
                        if (resDic.has("success") == true) {
                            final String message = resDic.getString("msg");

                            if (resDic.getBoolean("success") == true) {
                                sendGooglePlayPaymentSuccessEvent();

                                User defaultUser = User.getDefaultUser();
                                // The progress bar stays visible until re-authentication reports
                                // back; both outcomes hide it on the UI thread.
                                defaultUser.tryReAuthentication(SubscriptionActivity.this, new ReAuthenticationHandler.Callback() {
                                    @Override
                                    public void onSuccessReAuthentication() {
                                        SubscriptionActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mProgressBar.setVisibility(View.GONE);

                                                AlertDialog.Builder builder = new AlertDialog.Builder(SubscriptionActivity.this);
                                                builder.setMessage(message);
                                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();

                                                        // RESULT_OK tells the caller the subscription went
                                                        // through. The screen closes only after the user
                                                        // taps OK on the server's message.
                                                        setResult(RESULT_OK);
                                                        finish();

                                                        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_down);
                                                    }
                                                });
                                                builder.show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailReAuthentication(String errorMessage) {
                                        SubscriptionActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mProgressBar.setVisibility(View.GONE);

                                                ErrorDialogHelper.showErrorDialogWithMessage(SubscriptionActivity.this, getString(R.string.failed_to_update_user_info), getString(R.string.ok));
                                            }
                                        });
                                    }
                                });
                            } else {
                                // If the server refuses, its own message is shown in a plain
                                // message dialog and the screen stays open.
                                mProgressBar.setVisibility(View.GONE);

                                SubscriptionActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ErrorDialogHelper.showMessageDialogWithMessage(SubscriptionActivity.this, message);
                                    }
                                });
                            }
                        }
                        else mProgressBar.setVisibility(View.GONE);
                    }
                    catch (org.json.JSONException e) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    catch(java.io.UnsupportedEncodingException e) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);

                    // On a network failure, progress is hidden and a network error dialog is
                    // shown.
                    SubscriptionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });

                    ErrorDialogHelper.showNetworkErrorDialog(SubscriptionActivity.this);
                }
            }
            ;
            // The purchase state is sent as its enum ordinal and the time as epoch milliseconds,
            // so reordering that enum would change what the server receives.
            PaymentAPI.notifyGooglePlaySubscription(responseData.orderId,
                                                    responseData.productId,
                                                    purchaseTime.getTime(),
                                                    responseData.purchaseState.ordinal(),
                                                    responseData.developerPayload,
                                                    responseData.purchaseToken,
                                                    responseHandler);
        }
        else ErrorDialogHelper.showNetworkErrorDialog(this);
    }

    /**
     * Sends a Subscription/Purchase event labelled "Googleplay_Success", only after the server
     * confirms the purchase.
     */
    protected void sendGooglePlayPaymentSuccessEvent() {
        Tracker tracker = ((Application)getApplication()).getTracker();
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder("Subscription", "Purchase");
        builder.setLabel("Googleplay_Success");
        tracker.send(builder.build());
    }

    /**
     * Builds three tutorial pages. Because it is a state adapter, pages can be rebuilt through
     * getItem, and each rebuild reads the current mNumberOfTotalBooks.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);

            // Runs while the adapter is built in onCreate, before it is attached. It needs
            // mViewPager to be set, since selectPage moves the pager.
            selectPage(0);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result;

            // Positions 3 and above return null; getCount keeps the pager from asking for them.
            if(position < 3) {
                TutorialPageFragment fragment = new TutorialPageFragment();
                fragment.setPageNumber(position);
                // The count is copied when the page is created, so pages built before the server
                // reply show 0 until the adapter is attached again.
                fragment.setNumberOfTotalBooks(mNumberOfTotalBooks);

                result = fragment;
            }
            else result = null;

            return result;
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        /**
         * No titles are given; pages are shown through the indicator buttons instead.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }
}
