/*
 * A list row that shows up to three book thumbnails side by side. It inflates a tablet layout with
 * three image holders or a phone layout with two. onFinishInflate then gathers the holders and
 * image views into parallel arrays and attaches one shared click listener to them.
 * setBookDescriptions copies a row's books under a lock and has loadBookDescriptions fill the
 * images on the UI thread. A tap is mapped back to its book by the holder's id and passed to the
 * Delegate, and setMinimumHeight pushes the row height down to the inner views.
 */
package jp.jalsanor.app.search_results_for_kids;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import jp.jalsanor.R;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.not_persistent.BookDescription;

import roboguice.inject.InjectView;

public class BookSearchResultsListCell extends RelativeLayout {

	/**
	 * Books currently shown, in holder order; also the lock shared by setBookDescriptions,
	 * loadBookDescriptions and onSelectBookDescription.
	 */
	protected ArrayList<BookDescription> mBookDescriptions = new ArrayList<BookDescription>();
	/**
	 * Last height passed to setMinimumHeight, kept so onFinishInflate can reapply it; zero means
	 * none was set.
	 */
	protected int mMinimumHeight;

	public interface Delegate {
		public void onClickDescription(BookSearchResultsListCell cell, BookDescription description);
	}

	@InjectView ( R.id.imageHolderLayout1 )
	protected RelativeLayout mImageHolderLayout1;
	@InjectView ( R.id.imageHolderLayout2 )
	protected RelativeLayout mImageHolderLayout2;
	@InjectView ( R.id.imageHolderLayout3 )
	protected RelativeLayout mImageHolderLayout3;
	@InjectView ( R.id.imageView1 )
	protected ImageView mImageView1;
	@InjectView ( R.id.imageView2 )
	protected ImageView mImageView2;
	@InjectView ( R.id.imageView3 )
	protected ImageView mImageView3;
	@InjectView ( R.id.innerLinearLayout )
	protected LinearLayout mInnerLinearLayout;
	/**
	 * Parallel arrays built in onFinishInflate; their length, 2 or 3, is how many books a row can
	 * show.
	 */
	protected RelativeLayout[] mImageHolderLayouts;
	protected ImageView[] mImageViews;

	protected Delegate mDelegate;

	public BookSearchResultsListCell( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		inflateBasedOnDeviceSize( context );
		init( attrs, defStyle );
	}

	public BookSearchResultsListCell( Context context, AttributeSet attrs ) {
		super( context, attrs );
		inflateBasedOnDeviceSize( context );
		init( attrs, 0 );
	}

	public BookSearchResultsListCell( Context context ) {
		super( context );
		inflateBasedOnDeviceSize( context );
		init( null, 0 );
		// A cell built in code is not inflated from XML, so the framework never calls
		// onFinishInflate for it; this call finds the child views and wires the click listener.
		onFinishInflate();
	}
	
	/**
	 * Inflates the children straight into this view, choosing the tablet layout when
	 * TabletDetector reports a tablet.
	 */
	public void inflateBasedOnDeviceSize(Context context) {
		if (TabletDetector.isTablet(context)) {
			inflate(context, R.layout.cell_book_search_results_tablet, this);
		} else {
			inflate(context, R.layout.cell_book_search_results, this);
		}
	}

	private void init( AttributeSet attrs, int defStyle ) {

		final TypedArray a = getContext().obtainStyledAttributes( attrs, R.styleable.BookSearchResultsListCell, defStyle, 0 );

		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Any view the @InjectView fields did not receive is looked up directly among the inflated
		// children.
		if ( mImageHolderLayout1 == null ) {
			mImageHolderLayout1 = ( RelativeLayout )findViewById( R.id.imageHolderLayout1 );
		}

		if ( mImageHolderLayout2 == null ) {
			mImageHolderLayout2 = ( RelativeLayout )findViewById( R.id.imageHolderLayout2 );
		}
		
		if ( mImageHolderLayout3 == null ) {
			mImageHolderLayout3 = ( RelativeLayout )findViewById( R.id.imageHolderLayout3 );
		}

		if ( mImageView1 == null ) {
			mImageView1 = ( ImageView )findViewById( R.id.imageView1 );
		}

		if ( mImageView2 == null ) {
			mImageView2 = ( ImageView )findViewById( R.id.imageView2 );
		}
		
		if ( mImageView3 == null ) {
			mImageView3 = ( ImageView )findViewById( R.id.imageView3 );
		}

		if ( mInnerLinearLayout == null ) {
			mInnerLinearLayout = ( LinearLayout ) findViewById( R.id.innerLinearLayout );
		}
		
		// The phone layout has no third image holder
		if ( mImageHolderLayout3 == null ) {
			mImageViews = new ImageView[2];
			mImageHolderLayouts = new RelativeLayout[2];
			
			mImageViews[0] = mImageView1;
			mImageViews[1] = mImageView2;
			
			mImageHolderLayouts[0] = mImageHolderLayout1;
			mImageHolderLayouts[1] = mImageHolderLayout2;
		} else {
			mImageViews = new ImageView[3];
			mImageHolderLayouts = new RelativeLayout[3];
			
			mImageViews[0] = mImageView1;
			mImageViews[1] = mImageView2;
			mImageViews[2] = mImageView3;
			
			mImageHolderLayouts[0] = mImageHolderLayout1;
			mImageHolderLayouts[1] = mImageHolderLayout2;
			mImageHolderLayouts[2] = mImageHolderLayout3;
		}
		
		// One listener serves every holder; onSelectBookDescription tells them apart by view id.
		View.OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick( View view ) {

				onSelectBookDescription( view );
			}
		};

		for ( RelativeLayout imageHolderLayout : mImageHolderLayouts ) {
			imageHolderLayout.setOnClickListener( onClickListener );
		}
		
		// Adjusting minimum height
		if ( mMinimumHeight != 0 ) {
			// Reapplies a height set before the child views were found, since setMinimumHeight
			// skips children that are still null.
			this.setMinimumHeight( mMinimumHeight );
		}
	}

	/**
	 * Copies the caller's list instead of keeping it, so later changes to that list do not reach
	 * this cell. The images are then loaded on the UI thread, and runOnUiThread runs the load at
	 * once if it is already on that thread.
	 */
	public synchronized void setBookDescriptions( List< BookDescription > bookDescriptionList, Activity activity ) {
		synchronized ( mBookDescriptions ) {
			mBookDescriptions.clear();
			mBookDescriptions.addAll( bookDescriptionList );
		}

		activity.runOnUiThread( new Runnable() {

			@Override
			public void run() {
				loadBookDescriptions();

			}
		} );
	}

	/**
	 * Changes views, so it must run on the UI thread. For each book that has a holder, it shows
	 * the holder and starts an Ion thumbnail load. Books beyond the holder count are ignored, and
	 * holders beyond the book count are hidden: one book on a tablet shows holder 0 and hides
	 * holders 1 and 2.
	 */
	public void loadBookDescriptions() {
		synchronized ( mBookDescriptions ) {
			for ( int i = 0; i < mBookDescriptions.size(); ++i ) {
				if ( i < mImageHolderLayouts.length ) {
					mImageHolderLayouts[ i ].setVisibility( VISIBLE );

					ImageView imageView = mImageViews[ i ];
					// Clears the image left from an earlier use of this cell so it does not show
					// while the new thumbnail loads.
					imageView.setImageDrawable( null );

					Ion.with( imageView )
							.load( mBookDescriptions.get( i ).getThumbnailURL() )
							.setCallback( new FutureCallback< ImageView >() {

								@Override
								public void onCompleted( Exception e, ImageView result ) {
									if ( result != null ) {
										result.postInvalidate();
									}
								}
							} );
				}
			}

			for ( int i = mBookDescriptions.size(); i < mImageHolderLayouts.length; ++i ) {
				mImageHolderLayouts[ i ].setVisibility( GONE );
				mImageHolderLayouts[ i ].postInvalidate();
			}
		}
	}

	/**
	 * Maps the tapped holder's id to book index 0, 1 or 2. The size check stops a tap on a holder
	 * without a book, and nothing is sent when no delegate is set.
	 */
	public void onSelectBookDescription( View v ) {
		synchronized ( mBookDescriptions ) {

			if ( v.getId() == R.id.imageHolderLayout1 ) {
				if ( getDelegate() != null && mBookDescriptions.size() >= 1 ) {
					getDelegate().onClickDescription( this, mBookDescriptions.get( 0 ) );
				}
			} else if ( v.getId() == R.id.imageHolderLayout2 ) {
				if ( getDelegate() != null && mBookDescriptions.size() >= 2 ) {
					getDelegate().onClickDescription( this, mBookDescriptions.get( 1 ) );
				}
			} else if ( v.getId() == R.id.imageHolderLayout3 ) {
				if ( getDelegate() != null && mBookDescriptions.size() >= 3 ) {
					getDelegate().onClickDescription( this, mBookDescriptions.get( 2 ) );
				}
			}
		}
	}

	public Delegate getDelegate() {
		return mDelegate;
	}

	public void setDelegate( Delegate delegate ) {
		mDelegate = delegate;
	}

	/**
	 * Also stores the height and copies it to the inner layout and each holder found so far; on
	 * the phone layout the third holder is null and skipped.
	 */
	@Override
	public void setMinimumHeight( int height) {
		super.setMinimumHeight( height );
		mMinimumHeight = height;

		if ( mInnerLinearLayout != null ) {
			mInnerLinearLayout.setMinimumHeight( height );
		}
		if ( mImageHolderLayout1 != null ) {
			mImageHolderLayout1.setMinimumHeight( height );
		}
		if ( mImageHolderLayout2 != null ) {
			mImageHolderLayout2.setMinimumHeight( height );
		}
		if ( mImageHolderLayout3 != null) {
			mImageHolderLayout3.setMinimumHeight( height );
		}
	}
}
