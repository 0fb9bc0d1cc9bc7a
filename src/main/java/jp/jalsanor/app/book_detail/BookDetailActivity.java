package jp.jalsanor.app.book_detail;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import jp.jalsanor.R;
import jp.jalsanor.api.BookDescriptionAPI;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.adult_dashboard.AdultDashboardActivity;
import jp.jalsanor.app.child_dashboard.DashboardActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.not_persistent.BookDescription;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Detail of one book, opened from a title in the adult search results or the reading history. It
 * shows the description it was given at once and replaces it with the server's full detail.
 */
public class BookDetailActivity extends BaseActivity {
    public static final String BOOK_DESCRIPTION = "bookDescription";

    @InjectExtra(BOOK_DESCRIPTION)
    protected BookDescription mBookDescription;
    @InjectView(R.id.infoLayout)
    protected BookDetailInfoCell mInfoCell;
    @InjectView(R.id.summaryLabel)
    protected TextView mSummaryLabel;
    @InjectView(R.id.kidsButton)
    protected ImageButton mKidsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);

        if (TabletDetector.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mKidsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BookDetailActivity.this, DashboardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
            }
        });

        showBookDescription();
        reload();
    }

    protected void showBookDescription() {
        mInfoCell.setBookDescription(mBookDescription);
        // The detail carries the description; a list row only has the summary.
        String text = mBookDescription.getTopic() != null ? mBookDescription.getTopic() : mBookDescription.getSummary();
        mSummaryLabel.setText(text);
    }

    /**
     * Offline, the description passed in stays and the network error is shown. A failed request
     * keeps it silently.
     */
    public void reload() {
        if (!Reachability.isReachable(this)) {
            ErrorDialogHelper.showNetworkErrorDialog(this);
            return;
        }
        showProgress();
        BookDescriptionAPI.getBookDescriptionDetailWithBookID(mBookDescription.getBookID(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                hideProgress();
                try {
                    final BookDescription bookDescription = BookDescription.fromJSONObject(new JSONObject(new String(responseBody, "UTF-8")));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mBookDescription = bookDescription;
                            showBookDescription();
                        }
                    });
                } catch (UnsupportedEncodingException e) {
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                hideProgress();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.secret_menu_black, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
            return true;
        } else if (id == R.id.action_secret_menu) {
            Intent intent = new Intent(this, AdultDashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActionBarCustomizer.customizeFor(this, mBookDescription.getName(), R.drawable.icon_back_black_l, R.color.yellow);

        Tracker tracker = ((Application) getApplication()).getTracker();
        tracker.setScreenName(String.format("book_%s", mBookDescription.getBookID()));
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
