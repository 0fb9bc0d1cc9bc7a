/*
 * Shows six age buttons in a dashboard grid and opens book search results for the age that is
 * tapped. onCreate waits for the first global layout to learn the root width, and then layoutMenu
 * builds the buttons and sizes and places each one from that width. Each button reports taps
 * through the AgeSelectionButton.Delegate callback, which starts BookSearchResultsActivity. The
 * back key and the action bar home item both finish with the same slide-out animation.
 */
package jp.jalsanor.app.select_age;

import android.content.Intent;
import android.content.pm.ActivityInfo;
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

import java.util.Vector;

import jp.jalsanor.R;
import jp.jalsanor.api.BookDescriptionAPI.AgeType;
import jp.jalsanor.app.BaseActivity;
import jp.jalsanor.app.search_results_for_kids.BookSearchResultsActivity;
import jp.jalsanor.misc.ActionBarCustomizer;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.MenuLayouter;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.DashboardMenuEntry;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * 年齢選択画面
 *
 */
public class AgeSelectionActivity extends BaseActivity implements AgeSelectionButton.Delegate {
	
	/**
	 * Intent extra key for the DashboardMenuEntry whose name becomes the action bar title; it is
	 * reused when forwarding to search results.
	 */
	public static final String MENU_ENTRY = "menuEntry";
	
	/**
	 * Root layout width in pixels, captured on the first global layout; it stays zero until then,
	 * so layoutMenu must not run earlier.
	 */
	protected int mWidth;

	@InjectExtra(value = MENU_ENTRY, optional = true)
	protected DashboardMenuEntry mDashboardMenuEntry;
	
	@InjectView(R.id.rootLayout) protected RelativeLayout mRootLayout;
	@InjectView(R.id.menuLayout) protected FrameLayout mMenuLayout;
	
	@Inject protected Vector<AgeSelectionButton> mAgeSelectionButtons;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		// AgeSelectionButton.getDefaultSizeForWidth reads this context to detect tablets, so it
		// must be stored before any layout happens.
		ApplicationSingleton.getInstance().setApplicationContext(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_age_selection);
		
		//タブレットの場合、画面を横向きに固定する
		if ( TabletDetector.isTablet(this) ) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		ViewTreeObserver vto = mRootLayout.getViewTreeObserver();
		// The width is known only after the view has been laid out; the listener removes itself so
		// the menu is built once, not on every later layout pass.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				mWidth = mRootLayout.getWidth();
				mRootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				runOnUiThread(new Runnable() {
					public void run() {
						layoutMenu();
					}
				});
			}
			
		});
	}

	public void layoutMenu() {
		int maxbottom = 0;
		// Removing the old views and buttons first lets this run again without stacking
		// duplicates.
		mMenuLayout.removeAllViews();
		mAgeSelectionButtons.clear();
		
		for ( int i = 1 ; i <= 6 ; i++ ) {
			
			AgeSelectionButton asb = new AgeSelectionButton(this);
			// Index i-1 gives grid slot 0 to 5, while i itself, 1 to 6, is mapped to the AgeType
			// below.
			Rect  idealBounds = MenuLayouter.getRectForDashboardMenuIndex(i-1, mWidth, AgeSelectionButton.getDefaultSizeForWidth(mWidth));
			
			maxbottom = Math.max(maxbottom, idealBounds.bottom);
			
			mMenuLayout.addView(asb);
			// addView without params normally gives the child default FrameLayout params; the null
			// check covers the case where none were set.
			FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) asb.getLayoutParams();
			if ( lp == null ) {
				lp = new FrameLayout.LayoutParams(idealBounds.width(), idealBounds.height());
			}
			lp.width =  idealBounds.width();
			lp.height =  idealBounds.height();
			// FrameLayout places children at the top-left, so the margins carry the computed
			// position.
			lp.leftMargin = idealBounds.left;
			lp.topMargin = idealBounds.top;
			asb.setLayoutParams(lp);
			asb.setDelegate(this);
			asb.setAgeType(AgeType.ofValue(i));
			asb.setMinimumHeight(idealBounds.height());
			
			mAgeSelectionButtons.add(asb);
			
			asb.invalidate();
		}
		// Adds 100 pixels below the lowest button, so a bottom of 600 gives a minimum height of
		// 700.
		mMenuLayout.setMinimumHeight(maxbottom + 100);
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
	public void onClickAgeSelectionButton(AgeSelectionButton button) {
		AgeType aType = button.getAgeType();
		showSearchResultsForAgeType(aType);
	}

	public void showSearchResultsForAgeType(AgeType aType) {
		Intent intent = new Intent(this, BookSearchResultsActivity.class);   
		// The search screen receives both a menu entry built from the age type and the age type
		// itself.
		intent.putExtra(MENU_ENTRY,  DashboardMenuEntry.getDashboardMenuEntryWithAgeType(aType));
		intent.putExtra(BookSearchResultsActivity.AGE_TYPE, aType);
		startActivity(intent);
		overridePendingTransition( R.anim.slide_in_right,R.anim.do_nothing );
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
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The title comes from the menu entry passed in the launching intent.
		ActionBarCustomizer.customizeFor(this,
				mDashboardMenuEntry.getName(),
				R.drawable.icon_back_l,
				R.color.green,
				this.getResources().getColor(R.color.white));
		
		// Get the Google Analytics tracker. ScreenViewの設定
		Tracker t = ((Application)getApplication()).getTracker();
		t.setScreenName("age");
		t.send(new HitBuilders.AppViewBuilder().build());
		
	}

}
