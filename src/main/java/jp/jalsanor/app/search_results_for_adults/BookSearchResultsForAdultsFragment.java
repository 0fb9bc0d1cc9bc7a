/*
 * Shows one page of book search results for a theme, age type and order, followed by a pager row.
 * Once the root layout reports its width, the adapter is attached and requests the current page;
 * each successful response replaces the rows, stores the page numbers and scrolls to the top. The
 * pager row asks for the next or previous page or closes the activity, and book rows open details
 * or a dialog. Theme, order and age type must be set before that first layout, since the request
 * reads all three.
 */
package jp.jalsanor.app.search_results_for_adults;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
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
import jp.jalsanor.app.book_detail.BookDetailActivity;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.ProgressDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.not_persistent.BookDescription;
import jp.jalsanor.model.not_persistent.BookTheme;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

public class BookSearchResultsForAdultsFragment extends RoboListFragment implements AbsListView.OnScrollListener, BookSearchResultsForAdultsListViewCell.Delegate, BookSearchResultsForAdultsPaginatorCell.Delegate {

    /*-------------------------------------------------+
     | ATTRIBUTES
    +-------------------------------------------------*/
    @Inject
    protected ProgressDialogHelper mProgressDialogHelper;

    /**
     * Its width, read once on the first layout, sizes the pager row.
     */
    @InjectView(R.id.rootLayout)
    protected RelativeLayout mRootLayout;

    /**
     * Created in onCreate but attached to the list only after the root layout has been measured.
     */
    protected Adapter mAdapter;

    /**
     * Search criteria passed to each request; theme is dereferenced by loadPage, and age type and
     * order by the analytics name in onSuccess, so all three must be set before the first request.
     */
    protected BookTheme mBookTheme;
    protected BookDescriptionAPI.Order mOrder;
    protected BookDescriptionAPI.AgeType mAgeType;

    /**
     * Page numbers as reported by the last successful response; both start at 0, so the first
     * request asks for page 0 until a response replaces them.
     */
    protected int mCurrentPage;
    protected int mTotalPage;

    /**
     * Root width in pixels, used to compute the pager row height.
     */
    protected int mWidth;
    protected int mPreviousVisibleItem;
    /**
     * Estimated scroll offset at the last show or hide of the button; it moves only when a change
     * passes 100 pixels, so small scrolls add up until one crosses that limit.
     */
    protected int mPreviousScrollOffset;

    /**
     * Last pager view bound by getView; setCurrentPage and setTotalPage push their values to it,
     * and it stays null until the pager row is first drawn.
     */
    protected BookSearchResultsForAdultsPaginatorCell mPaginatorCell;

    /*-------------------------------------------------+
    | LIFECYCLE
    +-------------------------------------------------*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create adapter
        mAdapter = new Adapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_search_results_for_adults, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Waits for the first global layout so the root width is known; the adapter is attached
        // only then, so the pager row is never sized from a width of 0, and the listener removes
        // itself so this runs once per created view.
        ViewTreeObserver viewTreeObserver = mRootLayout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Get width
                mWidth = mRootLayout.getWidth();

                // Unsubscribe to global layout listener
                mRootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Set adapter
                getListView().setAdapter(mAdapter);

                // Reload
                reload();
            }

        });

        // Scroll events drive onScroll, which shows or hides the host activity's button.
        getListView().setOnScrollListener(this);

    }

    /*-------------------------------------------------+
     | DATA SOURCE
    +-------------------------------------------------*/

    class Adapter extends BaseAdapter {
        /**
         * Rows of the current page only; each response clears this before adding the new page, so
         * pages are never appended.
         */
        protected Vector<BookDescription> mBookDescriptions = new Vector<BookDescription>();

        @Override
        public int getCount() {
            // One extra row for the pager, which therefore appears even when a page has no books;
            // e.g. 20 books give 21 rows.
            return mBookDescriptions.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The position equal to the book count yields a new PaginatorCellProxy marker instead
            // of a book.
            return position < mBookDescriptions.size() ?
                    mBookDescriptions.get(position) :
                    new PaginatorCellProxy();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the pager row and 1 a book row, matching the two types of
            // getViewTypeCount, so the list recycles views only within the same kind.
            return position == mBookDescriptions.size() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Create result
            View res = null;

            // Get item
            Object item = getItem(position);

            if (item instanceof BookDescription) {
                // Check if it can be reused
                if (convertView != null && convertView.getId() == R.id.bookSearchResultsForAdultsCellRootLayout) {
                    res = convertView;
                }
                else {
                    // Create a new cell
                    if (getActivity() != null) {
                        BookSearchResultsForAdultsListViewCell cell = (BookSearchResultsForAdultsListViewCell) getActivity().getLayoutInflater().inflate(R.layout.sample_book_search_results_for_adults_list_view_cell, parent, false);
                        cell.setDelegate(BookSearchResultsForAdultsFragment.this);
                        res = cell;
                    }
                }

                // Configure cell
                BookSearchResultsForAdultsListViewCell cell = (BookSearchResultsForAdultsListViewCell) res;
                cell.setBookDescription((BookDescription) item);
            }
            else {
                // Check if it can be reused
                if (convertView != null && convertView.getId() == R.id.bookSearchResultsForAdultsPaginatorCellRootLayout) {
                    res = convertView;
                }
                else {
                    // Create a new cell
                    if (getActivity() != null) {
                        BookSearchResultsForAdultsPaginatorCell cell = (BookSearchResultsForAdultsPaginatorCell) getActivity().getLayoutInflater().inflate(R.layout.sample_book_search_results_for_adults_paginator_cell, parent, false);
                        cell.setDelegate(BookSearchResultsForAdultsFragment.this);

                        // Set height
                        if (TabletDetector.isTablet(getActivity())) {
                            // Pager height follows the root width: a quarter on tablets, width
                            // divided by 2.5 on phones; e.g. width 1000 gives 250 on a tablet and
                            // 400 on a phone.
                            cell.setHeight((int) (((float) mWidth / 4)));
                        }
                        else {
                            cell.setHeight((int) (((float) mWidth / 2.5)));
                        }

                        res = cell;
                    }
                }

                // Configure cell
                mPaginatorCell = (BookSearchResultsForAdultsPaginatorCell) res;
                // Re-applies the stored page numbers so a newly bound or recycled pager shows the
                // current page and its last-page state.
                setCurrentPage(mCurrentPage);
                setTotalPage(mTotalPage);
            }


            // Return result
            return res;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is selectable; taps are handled by the cells' own click listeners through the
            // delegate callbacks.
            return false;
        }

        /**
         * Requests the page held in mCurrentPage again, or shows the network error dialog when
         * offline.
         */
        public void reload() {
            // Check if there is an available connexion
            if (Reachability.isReachable(getActivity())) {
                loadPage(mCurrentPage);
            }
            else {
                ErrorDialogHelper.showNetworkErrorDialog(getActivity());
            }
        }

        /**
         * Does nothing when offline, unlike reload, which shows an error dialog. The requested
         * page becomes current only once the response says so, so a failed request leaves the page
         * numbers unchanged.
         */
        public void loadPage(int page) {
            // Check if there is an available connexion
            if (Reachability.isReachable(getActivity())) {
                // Show progress dialog
                mProgressDialogHelper.showProgressDialog(getActivity());

                // Send request
                BookDescriptionAPI.searchBookDescriptionsWithTheme(mBookTheme.getTheme(), mAgeType, mOrder, page, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);

                        // Hide progress dialog
                        mProgressDialogHelper.hideProgressDialog(getActivity());

                        // Parse response
                        try {
                            // The body is decoded as UTF-8 and must be a JSON object with a "data"
                            // array of books and a "page" object holding "current" and "total";
                            // e.g. current 2 and total 5 mean page 2 of 5.
                            String response = new String(responseBody, "UTF-8");
                            JSONObject jsonObject = new JSONObject(response);

                            // Get data
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            List<BookDescription> bookDescriptionList = BookDescription.fromJSONArray(jsonArray);

                            // Get page
                            JSONObject pageInfo = jsonObject.getJSONObject("page");
                            mCurrentPage = pageInfo.getInt("current");
                            mTotalPage = pageInfo.getInt("total");

                            // Reset and load data source
                            mBookDescriptions.clear();
                            // The clear runs only after both parts have parsed, so a response that
                            // throws while parsing leaves the old rows in place.
                            mBookDescriptions.addAll(bookDescriptionList);

                            // Analytics and the UI refresh run only while the fragment is
                            // attached; the screen name joins theme, age type ordinal and order
                            // key, as books_<theme>_<ordinal>_<key>.
                            if (getActivity() != null) {
                                // Get the tracker
                                Tracker tracker = ((Application) getActivity().getApplication()).getTracker();

                                // Set screen name
                                tracker.setScreenName(String.format("books_%s_%d_%s", mBookTheme.getTheme(), mAgeType.ordinal(), mOrder.getKey()));

                                // Send a screen view.
                                tracker.send(new HitBuilders.AppViewBuilder().build());

                                // Reload table view
                                getActivity().runOnUiThread(new Runnable() {
                                    // Posted to the UI thread because list scrolling and adapter
                                    // notifications must run there.
                                    @Override
                                    public void run() {
                                        // Scroll to top
                                        getListView().smoothScrollToPosition(0);

                                        // Reload
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        } catch (UnsupportedEncodingException | JSONException e) {
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // On failure only the progress dialog is hidden; rows and page numbers
                        // keep their previous values.
                        super.onFailure(statusCode, headers, responseBody, error);

                        // Hide progress dialog
                        mProgressDialogHelper.hideProgressDialog(getActivity());
                    }

                });
            }
        }

    }

    /**
     * Marker item for the pager row carrying no data; getView treats any item that is not a
     * BookDescription as the pager.
     */
    static protected class PaginatorCellProxy {
    }

    /*-------------------------------------------------+
     | HANDLERS
    +-------------------------------------------------*/
    public void reload() {
        // The adapter owns the request logic; this only forwards to it.
        mAdapter.reload();
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;

        // Configure cell
        if (mPaginatorCell != null) {
            // Configure cell
            mPaginatorCell.setCurrentPage(currentPage);
            // The last-page flag is set once current reaches total; e.g. current 5 and total 5
            // give true, and both at 0 before the first response also give true.
            mPaginatorCell.setLastPage(currentPage >= mTotalPage);
        }
    }

    public int getTotalPage() {
        return mTotalPage;
    }

    public void setTotalPage(int totalPage) {
        // Recomputes only the last-page flag, against the stored current page.
        mTotalPage = totalPage;

        // Configure cell
        if (mPaginatorCell != null) {
            // Configure cell
            mPaginatorCell.setLastPage(mCurrentPage >= totalPage);
        }
    }

    /*-------------------------------------------------+
     | ACTIONS
    +-------------------------------------------------*/
    public BookTheme getBookTheme() {
        return mBookTheme;
    }

    public void setBookTheme(BookTheme bookTheme) {
        // Read by the next loadPage, so a change takes effect on the next request rather than
        // immediately.
        mBookTheme = bookTheme;
    }

    public BookDescriptionAPI.Order getOrder() {
        return mOrder;
    }

    public void setOrder(BookDescriptionAPI.Order order) {
        mOrder = order;
    }

    public BookDescriptionAPI.AgeType getAgeType() {
        return mAgeType;
    }

    public void setAgeType(BookDescriptionAPI.AgeType ageType) {
        mAgeType = ageType;
    }

    /*-------------------------------------------------|
     | BookSearchResultsForAdultsListViewCell.Delegate
    |-------------------------------------------------*/
    @Override
    public void onSelectBookSearchResultsForAdultsListViewCellBookTitle(BookSearchResultsForAdultsListViewCell cell) {
        // Opens the detail screen with the row's book description as an extra, sliding it in from
        // the right.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), BookDetailActivity.class);
            intent.putExtra(BookDetailActivity.BOOK_DESCRIPTION, cell.getBookDescription());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.do_nothing);
        }

    }

    @Override
    public void onSelectBookSearchResultsForAdultsListViewCellBookThumbnail(BookSearchResultsForAdultsListViewCell cell) {
        // The cast requires the host to be a BookSearchResultsForAdultsActivity; the dialog shows
        // the book taken from the row's description.
        if (getActivity() != null) {
            ((BookSearchResultsForAdultsActivity) getActivity()).showBookDialogForBook(cell.getBookDescription().getBook());
        }
    }

    /*-------------------------------------------------|
    | BookSearchResultsForAdultsPaginatorCell.Delegate
    |-------------------------------------------------*/
    @Override
    public void onNextPageRequested(BookSearchResultsForAdultsPaginatorCell cell) {
        // Guarded by the stored total: from page 5 of 5 nothing happens, from page 2 of 5 page 3
        // is requested.
        if (mCurrentPage < mTotalPage) {
            mAdapter.loadPage(mCurrentPage + 1);
        }
    }

    @Override
    public void onPreviousPageRequested(BookSearchResultsForAdultsPaginatorCell cell) {
        // Page 1 is the lowest page requested here; from page 1 nothing happens.
        if (mCurrentPage > 1) {
            mAdapter.loadPage(mCurrentPage - 1);
        }
    }

    @Override
    public void onChangeCriteriaRequested(BookSearchResultsForAdultsPaginatorCell cell) {
        // Close activity
        if (getActivity() != null) {
            // Changing criteria closes this screen, sliding it out to the right.
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
        }
    }

    /*-------------------------------------------------+
     | ABSLISTVIEW.ONSCROLLLISTENER
    +-------------------------------------------------*/
    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Skipped while the list has no children, since the offset estimate reads the first child.
        if (absListView.getChildCount() != 0) {
            // Estimates the scroll offset assuming every row has the first visible row's height.
            // For example, top -30, height 200 and first row 3 give 630.
            int currentScrollOffset = -absListView.getChildAt(0).getTop() + (absListView.getChildAt(0).getHeight() * firstVisibleItem) ;
            // A positive difference means the offset shrank, that is the user scrolled back toward
            // the top; e.g. reference 630 and current 500 give 130, which shows the button and
            // makes 500 the new reference.
            int diffScrollOffset = mPreviousScrollOffset - currentScrollOffset;

            if (diffScrollOffset > 100) {
                mPreviousScrollOffset = currentScrollOffset;

                // Show button
                ((BookSearchResultsForAdultsActivity) getActivity()).showKidsButtonAnimated(true);
            }
            // Scrolling down more than 100 pixels past the reference, e.g. from 500 to 650 giving
            // -150, hides the button and moves the reference to 650.
            if (diffScrollOffset < -100) {
                mPreviousScrollOffset = currentScrollOffset;

                // Hide button
                ((BookSearchResultsForAdultsActivity) getActivity()).hideKidsButtonAnimated(true);
            }

        }
    }

}
