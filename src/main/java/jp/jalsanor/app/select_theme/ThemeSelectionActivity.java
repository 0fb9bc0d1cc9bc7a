/*
 * Loads book themes from the server, shows them as a grid of menu buttons, and opens book search
 * results for the chosen theme. onCreate waits for the first layout to get the root width and then
 * calls reload. reload checks connectivity, fetches the theme JSON, parses it into BookTheme
 * objects and passes them to loadMenuEntries on the UI thread. Two flags guard reload: one blocks
 * a second request while one is in progress, and the other stops any new fetch once themes are
 * shown. With no connection, an error dialog appears instead.
 */
package jp.jalsanor.app.select_theme;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

import jp.jalsanor.R;
import jp.jalsanor.api.BookDescriptionAPI;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.menu_entry_button.MenuEntryButton;
import jp.jalsanor.app.search_results_for_kids.BookSearchResultsActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.MenuLayouter;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.model.DashboardMenuEntry;
import jp.jalsanor.model.not_persistent.BookTheme;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * テーマ選択画面
 *
 */
public class ThemeSelectionActivity extends BaseActivity implements MenuEntryButton.Delegate {
	
	public static final String MENU_ENTRY = "menuEntry";
	
	/**
	 * Root layout width from the first layout pass; button sizes and positions are computed from
	 * it.
	 */
	protected int mWidth;
	/**
	 * Set when reload starts a load, and cleared together with setting mLoaded once the menu has
	 * been built.
	 */
	protected boolean mLoadingMenu;
	/**
	 * True after themes have been fetched and shown, so later reload calls skip the request.
	 */
	protected boolean mLoaded;

	@InjectExtra(value = MENU_ENTRY, optional = true)
	protected DashboardMenuEntry mDashboardMenuEntry;
	
	@InjectView(R.id.rootLayout) protected RelativeLayout mRootLayout;
	@InjectView(R.id.menuLayout) protected FrameLayout mMenuLayout;
	@Inject protected Vector<MenuEntryButton> mMenuEntryButtons;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_selection);
		
		ViewTreeObserver vto = mRootLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				mWidth = mRootLayout.getWidth();
				// Removing the listener means the fetch happens once, on the first layout, rather
				// than on every relayout.
				mRootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				runOnUiThread(new Runnable() {
					public void run() {
						reload();
					}
				});
			}
			
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ( item.getItemId() == android.R.id.home ) {
			this.finish();
			overridePendingTransition( R.anim.do_nothing,R.anim.slide_out_right );
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			this.finish();
			overridePendingTransition( R.anim.do_nothing, R.anim.slide_out_right );
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	public void reload() {
		// Checked first so that overlapping calls do not start a second request.
		if ( mLoadingMenu == false ) {
			mLoadingMenu = true;
			// A connected device that has already loaded skips both branches; only an unreachable
			// device gets the error dialog below.
			if ( Reachability.isReachable(this) && ( mLoaded == false ) ) {
				showProgress();
				BookDescriptionAPI.getBookThemes(new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						// The progress indicator is hidden before parsing, so a parse error still
						// clears it.
						hideProgress();
						try {
							// The body is decoded as UTF-8 and must be a JSON array; a decoding or
							// parse error is only printed, and no menu is built.
							String str = new String(responseBody, "UTF-8");
							JSONArray jsonArray = new JSONArray(str);
							
							final List<BookTheme> bookThemes = BookTheme.fromJSONArray(jsonArray);
							
							// The view changes and the flag updates both happen on the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {
									loadMenuEntries(bookThemes);
									mLoaded = true;
									mLoadingMenu = false;
								}
							});
							
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						// The progress indicator is hidden; no menu is built and the flags stay as
						// they are.
						hideProgress();
					}
				});
			} else if ( Reachability.isReachable(this) == false ) {
				ErrorDialogHelper.showNetworkErrorDialog(this);
			}
		}
	}
	

	public void loadMenuEntries(List<BookTheme> bookThemes) {
		int maxbottom = 0;
		mMenuLayout.removeAllViews();
		mMenuEntryButtons.clear();
		
		int i = 0;
		// Each BookTheme is used through its DashboardMenuEntry type, and the running index gives
		// its grid slot, starting at 0.
		for ( DashboardMenuEntry menuEntry : bookThemes ) {
			int index = i++;
			
			Rect  idealBounds = MenuLayouter.getRectForDashboardMenuIndex(index, mWidth, MenuEntryButton.getDefaultSizeForWidth(mWidth));
			
			final MenuEntryButton menuEntryButton = new MenuEntryButton(this);
			menuEntryButton.setDelegate(this);
			mMenuLayout.addView(menuEntryButton);
			// addView normally assigns default FrameLayout params, so the fallback applies only
			// when none exist.
			FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) menuEntryButton.getLayoutParams();
			if ( lp == null ) {
				lp = new FrameLayout.LayoutParams(this, null);
			}
			lp.width =  idealBounds.width();
			lp.height =  idealBounds.height();
			// The margins place each button at its computed slot inside the FrameLayout.
			lp.leftMargin = idealBounds.left;
			lp.topMargin = idealBounds.top;
			menuEntryButton.setLayoutParams(lp);
			
			
			menuEntryButton.setMenuEntry(menuEntry);
			maxbottom = Math.max(idealBounds.bottom, maxbottom);
		}

		// An empty list leaves no buttons and a minimum height of 100; otherwise the height is the
		// lowest button edge plus 100.
		mMenuLayout.setMinimumHeight(maxbottom + 100);
		mMenuLayout.postInvalidate();
	}
	
	
	@Override
	public void onClickMenuEntryButton(MenuEntryButton menuEntryButton) {
		DashboardMenuEntry entry = menuEntryButton.getMenuEntry();
		// Entries that are not a BookTheme are ignored.
		if ( entry instanceof BookTheme ) {
			showSearchResultsForBookTheme((BookTheme) entry);
		}
	}

	public void showSearchResultsForBookTheme(BookTheme bookTheme) {
		Intent intent = new Intent(this, BookSearchResultsActivity.class);   
		// Only the theme is passed; unlike the age screen, no menu entry extra is added.
		intent.putExtra(BookSearchResultsActivity.BOOK_THEME,  bookTheme);
		startActivity(intent);
		overridePendingTransition( R.anim.slide_in_right,R.anim.do_nothing );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ActionBarCustomizer.customizeFor(this,
				mDashboardMenuEntry.getName(),
				R.drawable.icon_back_l,
				R.color.green,
				this.getResources().getColor(R.color.white));
		
		// Get the Google Analytics tracker. ScreenViewの設定
        Tracker t = ((Application)getApplication()).getTracker();
        // Each resume sends one screen view, named "thema" here.
        t.setScreenName("thema");
        t.send(new HitBuilders.AppViewBuilder().build());
		
	}
}
