package jp.jalsanor.app.adult_dashboard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;

import jp.jalsanor.R;
import jp.jalsanor.api.API;
import jp.jalsanor.api.ContactAPI;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.about_app.AboutAppActivity;
import jp.jalsanor.app.account_information.AccountInformationActivity;
import jp.jalsanor.app.child_dashboard.DashboardActivity;
import jp.jalsanor.app.gift_code.GiftCodeActivity;
import jp.jalsanor.app.menu_entry_button.MenuEntryButton;
import jp.jalsanor.app.misc.WebActivity;
import jp.jalsanor.app.read_history.ReadHistoriesActivity;
import jp.jalsanor.app.search_authors.SearchAuthorsActivity;
import jp.jalsanor.app.search_books.SearchBooksActivity;
import jp.jalsanor.app.subscription.SubscriptionActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.EmailValidator;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.MenuLayouter;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.DashboardMenuEntry;

import org.apache.http.Header;

import roboguice.inject.InjectView;

/**
 * The parents' menu, reached through the parental gate. Its tiles are built locally and rebuilt on
 * every resume, because the subscription tile shows only while nothing is purchased.
 */
public class AdultDashboardActivity extends BaseActivity implements MenuEntryButton.Delegate {
    @InjectView(R.id.rootLayout)
    protected RelativeLayout mRootLayout;
    @InjectView(R.id.menuLayout)
    protected FrameLayout mMenuLayout;
    @InjectView(R.id.kidsButton)
    protected ImageButton mKidsButton;

    protected int mWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adult_dashboard);

        if (TabletDetector.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                mRootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mWidth = mRootLayout.getWidth();
                loadMenuEntries();
            }
        });

        mKidsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AdultDashboardActivity.this, DashboardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActionBarCustomizer.customizeFor(this, getString(R.string.parents_menu), R.drawable.icon_back_black_l, 0);
        Tracker t = ((Application) getApplication()).getTracker();
        t.setScreenName("main_menu");
        t.send(new HitBuilders.AppViewBuilder().build());

        if (mWidth > 0) {
            loadMenuEntries();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void close() {
        finish();
        overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
    }

    /**
     * Tiles fill the grid of MenuLayouter in order; a tile takes getColumns() cells of its row.
     */
    public void loadMenuEntries() {
        mMenuLayout.removeAllViews();
        Point size = MenuEntryButton.getDefaultSizeForWidth(mWidth);
        int cell = 0;
        int bottom = 0;
        for (DashboardMenuEntry menuEntry : DashboardMenuEntry.getSecretDashboardMenuEntries()) {
            Rect rect = MenuLayouter.getRectForDashboardMenuIndex(cell, mWidth, size);
            rect.right += (menuEntry.getColumns() - 1) * size.x;
            cell += menuEntry.getColumns();

            MenuEntryButton menuEntryButton = new MenuEntryButton(this);
            menuEntryButton.setDelegate(this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rect.width(), rect.height());
            layoutParams.leftMargin = rect.left;
            layoutParams.topMargin = rect.top;
            mMenuLayout.addView(menuEntryButton, layoutParams);
            menuEntryButton.setMenuEntry(menuEntry);
            bottom = Math.max(rect.bottom, bottom);
        }
        mMenuLayout.setMinimumHeight(bottom + 100);
        mMenuLayout.postInvalidate();
    }

    public void onClickMenuEntryButton(MenuEntryButton menuEntryButton) {
        String type = menuEntryButton.getMenuEntry().getType();

        if (type.equals("subscription")) {
            startActivity(new Intent(this, SubscriptionActivity.class));
            overridePendingTransition(R.anim.slide_in_up, R.anim.do_nothing);
        } else if (type.equals("account_info")) {
            open(new Intent(this, AccountInformationActivity.class));
        } else if (type.equals("search_books")) {
            open(new Intent(this, SearchBooksActivity.class));
        } else if (type.equals("history")) {
            open(new Intent(this, ReadHistoriesActivity.class));
        } else if (type.equals("search_authors")) {
            open(new Intent(this, SearchAuthorsActivity.class));
        } else if (type.equals("about_app")) {
            open(new Intent(this, AboutAppActivity.class));
        } else if (type.equals("faq")) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra(WebActivity.PUSHED_MODE, true);
            intent.putExtra(WebActivity.PAGE_TITLE, getString(R.string.FAQ));
            intent.putExtra(WebActivity.HTML_PATH, "/html/admin/faq.html");
            intent.putExtra(WebActivity.PAGE_NAME, "faq");
            intent.putExtra(WebActivity.ADULT_MODE, true);
            open(intent);
        } else if (type.equals("contact")) {
            showContactForm();
        } else if (type.equals("settings")) {
            open(new Intent(this, GiftCodeActivity.class));
        }
    }

    protected void open(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.do_nothing);
    }

// ----
// Contact

    protected void showContactForm() {
        final EditText emailField = new EditText(this);
        emailField.setHint(R.string.contact_email);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText messageField = new EditText(this);
        messageField.setHint(R.string.contact_message);
        messageField.setMinLines(4);

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(emailField);
        form.addView(messageField);

        new AlertDialog.Builder(this)
                .setTitle(R.string.Contact)
                .setView(form)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendContactMessage(emailField.getText().toString().trim(), messageField.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    protected void sendContactMessage(String email, String message) {
        if (!EmailValidator.getInstance().isValidEmail(email)) {
            ErrorDialogHelper.showErrorDialogWithMessage(this, getString(R.string.Not_a_valid_email_address_), getString(R.string.ok));
            return;
        }
        if (message.trim().length() == 0) {
            return;
        }
        if (!Reachability.isReachable(this)) {
            ErrorDialogHelper.showNetworkErrorDialog(this);
            return;
        }

        showProgress();
        ContactAPI.postMessage(message, getString(R.string.Contact), null, email, Build.MODEL, "Android " + Build.VERSION.RELEASE, API.getAppVersion(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                hideProgress();
                ErrorDialogHelper.showMessageDialogWithMessage(AdultDashboardActivity.this, getString(R.string.contact_sent));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                hideProgress();
                ErrorDialogHelper.showNetworkErrorDialog(AdultDashboardActivity.this);
            }
        });
    }
}
