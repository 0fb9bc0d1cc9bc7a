/*
 * Hosts an injected BookshelfFragment for the dashboard menu entry passed in the MENU_ENTRY extra,
 * whose name becomes the action bar title. The back key and the action bar home item both finish
 * the activity with a slide-out-to-the-right transition. The activity acts as the fragment's
 * delegate, but only the authentication callback does anything; the other three are empty.
 */
package jp.jalsanor.app.bookshelf;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.google.inject.Inject;

import jp.jalsanor.R;
import jp.jalsanor.api.ReAuthenticationHandler;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.Book;
import jp.jalsanor.model.DashboardMenuEntry;

import roboguice.inject.InjectExtra;

public class BookshelfActivity extends BaseActivity implements BookshelfFragment.Delegate {

    public static final String MENU_ENTRY = "menuEntry";

    @InjectExtra(value = MENU_ENTRY, optional = true)
    protected DashboardMenuEntry mDashboardMenuEntry;

    @Inject
    protected BookshelfFragment mBookshelfFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookshelf);

        mBookshelfFragment.setDelegate(this);
        // replace keeps a single tagged bookshelf fragment in the placeholder.
        // commitAllowingStateLoss lets the commit go through even after state has been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentPlaceholder, mBookshelfFragment, "bookshelf")
                .commitAllowingStateLoss();

        // Tablets are fixed to landscape and phones to portrait.
        if (TabletDetector.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            popActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // もどるボタンが押された
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            popActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // アクティビティの終了
    public void popActivity() {
        finish();
        // Must follow finish. The activity underneath appears with no animation while this one
        // slides out to the right.
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The extra is declared optional, but getName is called on it with no null check, so every
        // launch must supply MENU_ENTRY.
        ActionBarCustomizer.customizeFor(this, mDashboardMenuEntry.getName(), R.drawable.icon_back_l, R.color.blue, getResources().getColor(R.color.white));
    }

    /**
     * A 401 during the shelf sync logged the user out: the forced logout takes the user to the
     * tutorial's login page. The book info, a sliding menu and showing a book are not offered here,
     * as in the other hosts of the book dialog.
     */
    public void bookshelfFragmentRequiresAuthentication(BookshelfFragment ref) {
        ReAuthenticationHandler.handleFailureWithMessage(this, getString(R.string.Please_login));
    }

    public void bookshelfFragmentRequiresShowBook(BookshelfFragment ref, Book book) {
    }

    public void bookshelfFragmentRequiresShowBookInfo(BookshelfFragment ref, Book book) {
    }

    public void bookshelfFragmentRequiresStopSlidingMenu(BookshelfFragment ref, boolean stop) {
    }
}
