/*
 * A list fragment that shows book search results as rows of thumbnail cells, two books per row on
 * phones and three on tablets. Its inner Adapter keeps the flat list of books and hands each row a
 * sub-list. The fragment records its own width on each layout so rows can be sized from it. reload
 * picks the search from whichever of API type, theme or age type is set, fetches it over HTTP,
 * parses the JSON reply and replaces the adapter's books on the UI thread. The fragment is each
 * cell's delegate and passes a tapped book to the host activity.
 */
package jp.jalsanor.app.search_results_for_kids;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;

import com.google.inject.Inject;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

import jp.jalsanor.R;
import jp.jalsanor.api.BookDescriptionAPI;
import jp.jalsanor.api.BookDescriptionAPI.AgeType;
import jp.jalsanor.api.ReAuthenticationHandler;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.ProgressDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.not_persistent.BookDescription;
import jp.jalsanor.model.not_persistent.BookTheme;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

import roboguice.fragment.RoboListFragment;

public class BookSearchResultsListFragment extends RoboListFragment implements BookSearchResultsListCell.Delegate {

	/**
	 * Created in onCreate; onViewCreated and reload use it, so neither may run before onCreate.
	 */
	protected Adapter mAdapter;
	/**
	 * Search criteria that reload checks in the order API type, theme, age type; the first one set
	 * decides the request.
	 */
	protected BookTheme mBookTheme;
	protected AgeType mAgeType;
	protected String mAPIType;
	protected int mPreviousVisibleItem;
	protected int mPreviousScrollOffset;
	/**
	 * Width of the fragment's root view, updated on each global layout; it stays zero until the
	 * first layout pass, which gives rows no minimum height.
	 */
	protected int mWidth;

	@Inject
	protected ProgressDialogHelper mProgressDialogHelper;
	/**
	 * Re-authentication callback stored by the last failed API-type request.
	 */
	protected ReAuthenticationHandler.Callback mCurrentCallback;

	/**
	 * Presents the flat book list as rows of two or three, matching the number of holders each
	 * cell has.
	 */
	class Adapter extends BaseAdapter {

		@Inject
		protected Vector< BookDescription > mBookDescriptions = new Vector< BookDescription >();

		@Override
		public int getCount() {
			// Rows needed to hold every book: 7 books on a tablet give ceil(7 / 3) = 3 rows, and
			// no books give 0.
			if ( TabletDetector.isTablet( getActivity() ) ) {
				return ( int )Math.ceil( (float)mBookDescriptions.size() / 3.0 );	
			} else {
				return ( int )Math.ceil( (float)mBookDescriptions.size() / 2.0 );
			}
		}

		@Override
		public Object getItem( int position ) {
			if ( TabletDetector.isTablet( getActivity() ) ) {
				// Returns one row's books as a sub-list view; on a tablet with 7 books, position 2
				// gives subList(6, min(9, 7)), which holds only the seventh book.
				return mBookDescriptions.subList(position * 3, Math.min( (position + 1) * 3, mBookDescriptions.size()) );
			} else {
				return mBookDescriptions.subList(position * 2, Math.min( (position + 1) * 2, mBookDescriptions.size()) );
			}
		}

		@Override
		public long getItemId( int position ) {
			return position;
		}

		@Override
		public int getItemViewType( int position ) {
			return 0;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			View res = null;
			final Object item = getItem( position );

			// If we previously created a cell for this position, reuse the
			// instance
			if ( convertView != null && convertView.getId() == R.id.bookSearchResultsCellBaseLayout ) {
				res = convertView;
			} else if ( getActivity() != null ) {
				// A new cell gets this fragment as its delegate; a reused cell already has it.
				BookSearchResultsListCell cell = ( BookSearchResultsListCell )getActivity().getLayoutInflater().inflate( R.layout.sample_book_search_results_list_cell, parent, false );
				cell.setDelegate( BookSearchResultsListFragment.this );
				res = cell;
			}

			// Gives the cell its row of books, replacing whatever a recycled cell showed.
			if ( res instanceof BookSearchResultsListCell ) {
				@SuppressWarnings("unchecked")
				final List<BookDescription> bookDescriptions = ( List<BookDescription> )item;
				((BookSearchResultsListCell) res).setBookDescriptions(bookDescriptions, getActivity());
			}
			
			// Tablet rows get a quarter of the fragment's width as minimum height, phone rows
			// half; the cell passes this on to its holders.
			if ( TabletDetector.isTablet( getActivity() ) ) {
				res.setMinimumHeight( mWidth / 4 );
			} else {
				res.setMinimumHeight( mWidth / 2 );
			}	

			return res;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		/**
		 * List rows are never selectable as items; taps are handled by the holders inside each
		 * cell.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled( int position ) {
			return false;
		}
	
		/**
		 * Does nothing while the network is unreachable or when no criterion is set. Each request
		 * shows a progress dialog that both outcomes hide. A successful reply is decoded as UTF-8
		 * JSON, replaces all books on the UI thread and refreshes the rows.
		 */
		public void reload() {
			if ( Reachability.isReachable( getActivity() ) ) {
				if ( mAPIType != null ) {
					mProgressDialogHelper.showProgressDialog( getActivity() );
					BookDescriptionAPI.getBookDescriptionsWithAPIType( mAPIType, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess( int statusCode, Header[] headers, byte[] responseBody ) {
							super.onSuccess( statusCode, headers, responseBody );
							// A success clears the re-authentication failure flag.
							ReAuthenticationHandler.setFailedOnce( false );
							mProgressDialogHelper.hideProgressDialog( getActivity() );
							try {
								String response = new String(responseBody, "UTF-8");
								final JSONArray jsonArray = new JSONArray( response );
								// The fragment may have been detached while the request ran, and
								// then the reply is dropped.
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mBookDescriptions.clear();
											mBookDescriptions.addAll( BookDescription.fromJSONArray( jsonArray ) );
											notifyDataSetChanged();
										}
									});
								}
							} catch ( UnsupportedEncodingException | JSONException e ) {
							}
						}

						@Override
						public void onFailure( int statusCode, Header[] headers, byte[] responseBody, Throwable error ) {
							super.onFailure( statusCode, headers, responseBody, error );
							mProgressDialogHelper.hideProgressDialog( getActivity() );
							super.onFailure( statusCode, headers, responseBody, error );
							// After a successful re-authentication the same request is retried
							// through reload. If re-authentication fails, the message is shown in
							// an error dialog while the fragment is still attached.
							setCurrentCallback(new ReAuthenticationHandler.Callback() {
								@Override
								public void onSuccessReAuthentication() {
									reload();
								}

								@Override
								public void onFailReAuthentication(String errorMessage) {
									if ( getActivity() != null ) {
										ErrorDialogHelper.showErrorDialogWithMessage( getActivity(), errorMessage, getActivity().getString( R.string.ok ) );
									}
								}
							});
							ReAuthenticationHandler.handleStatusCode( getActivity(), statusCode, getCurrentCallback() );
						}
					} );
				} else if ( mBookTheme != null ) {
					mProgressDialogHelper.showProgressDialog( getActivity() );
					BookDescriptionAPI.getBookDescriptionsWithTheme( mBookTheme.getTheme(), new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess( int statusCode, Header[] headers, byte[] responseBody ) {
							super.onSuccess( statusCode, headers, responseBody );
							mProgressDialogHelper.hideProgressDialog( getActivity() );
							try {
								String response = new String(responseBody, "UTF-8");
								final JSONArray jsonArray = new JSONArray( response );
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mBookDescriptions.clear();
											mBookDescriptions.addAll( BookDescription.fromJSONArray( jsonArray ) );
											notifyDataSetChanged();
										}
									});
								}
							} catch ( UnsupportedEncodingException | JSONException e ) {
							}
						}

						@Override
						public void onFailure( int statusCode, Header[] headers, byte[] responseBody, Throwable error ) {
							super.onFailure( statusCode, headers, responseBody, error );
							mProgressDialogHelper.hideProgressDialog( getActivity() );
						}
					} );
				} else if ( mAgeType != null && !(mAgeType.equals( AgeType.NONE )) ) {
					mProgressDialogHelper.showProgressDialog( getActivity() );
					BookDescriptionAPI.getBookDescriptionsWithAgeType( mAgeType, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess( int statusCode, Header[] headers, byte[] responseBody ) {
							super.onSuccess( statusCode, headers, responseBody );
							mProgressDialogHelper.hideProgressDialog( getActivity() );
							try {
								String response = new String(responseBody, "UTF-8");
								final JSONArray jsonArray = new JSONArray( response );
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mBookDescriptions.clear();
											mBookDescriptions.addAll( BookDescription.fromJSONArray( jsonArray ) );
											notifyDataSetChanged();
										}
									});
								}
							} catch ( UnsupportedEncodingException | JSONException e ) {
							}
						}

						@Override
						public void onFailure( int statusCode, Header[] headers, byte[] responseBody, Throwable error ) {
							super.onFailure( statusCode, headers, responseBody, error );
							mProgressDialogHelper.hideProgressDialog( getActivity() );
						}
					} );
				}
			}
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		final View res = inflater.inflate( R.layout.fragment_book_search_results_list, container, false );
		
		ViewTreeObserver viewTreeObserver = res.getViewTreeObserver();
		
		// Records the root view's width after each layout so getView can size rows from it.
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
        		mWidth = res.getWidth();
        }
		});
		
		return res;
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ) {
		super.onViewCreated( view, savedInstanceState );
		getListView().setAdapter( mAdapter );
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		mAdapter = new Adapter();
	}

	public String getAPIType() {
		return mAPIType;
	}

	public void setAPIType( String mAPIType ) {
		this.mAPIType = mAPIType;
	}

	public BookTheme getBookTheme() {
		return mBookTheme;
	}

	public void setBookTheme( BookTheme mBookTheme ) {
		this.mBookTheme = mBookTheme;
	}

	public AgeType getAgeType() {
		return mAgeType;
	}

	public void setAgeType( AgeType mAgeType ) {
		this.mAgeType = mAgeType;
	}
	
	public void reload() {
		mAdapter.reload();
	}

	/**
	 * The host activity must be a BookSearchResultsActivity, or this cast throws
	 * ClassCastException.
	 */
	@Override
	public void onClickDescription( BookSearchResultsListCell cell, BookDescription description ) {
		((BookSearchResultsActivity)getActivity()).showBookDialogForBook( description.getBook() );
	}

	public ReAuthenticationHandler.Callback getCurrentCallback() {
		return mCurrentCallback;
	}

	public void setCurrentCallback(ReAuthenticationHandler.Callback mCurrentCallback) {
		this.mCurrentCallback = mCurrentCallback;
	}
}
