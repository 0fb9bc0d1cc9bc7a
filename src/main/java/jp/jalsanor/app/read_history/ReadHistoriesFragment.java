/*
 * Shows the signed-in user's book read history as a paged list, one server page at a time, with a
 * pager row after the books. Once the root layout first has a width, the adapter is attached and
 * the current page is loaded. Pages are fetched through BookDescriptionAPI, and each success
 * replaces the whole list and the page counters. Paging requests come back from the pager cell
 * through its delegate. Title and thumbnail taps arrive through the book cell's delegate.
 * Scrolling shows or hides the host activity's kids button.
 */
package jp.jalsanor.app.read_history;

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
import jp.jalsanor.api.ReAuthenticationHandler;
import jp.jalsanor.app.book_detail.BookDetailActivity;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.ProgressDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.not_persistent.BookDescription;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

public class ReadHistoriesFragment extends RoboListFragment
        implements AbsListView.OnScrollListener, ReadHistoryCell.Delegate, ReadHistoryPaginatorCell.Delegate  {

    /**
     * Set once from the root layout's width after the first layout pass, so it is 0 before then.
     * Cell and pager sizes are derived from it.
     */
    protected int mWidth;
    /**
     * Both page counters start at 0 and are overwritten from the "page" object of each successful
     * response. The first reload therefore requests page 0.
     */
    protected int mCurrentPage;
    protected int mTotalPage;
    protected Adapter mAdapter;
    /**
     * The pager view most recently bound in getView, or null before the pager row is first built.
     * The page setters push their state into it.
     */
    protected ReadHistoryPaginatorCell mReadHistoryPaginatorCell;
    /**
     * Holds the retry callback for the last failed load, which re-requests that page after
     * re-authentication. It is exposed through a getter and setter.
     */
    protected ReAuthenticationHandler.Callback mCurrentCallback;

    protected int mPreviousVisibleItem;
    /**
     * Offset at which the kids button was last shown or hidden. It moves only when a 100-pixel
     * threshold is crossed, not on every scroll event.
     */
    protected int mPreviousScrollOffset;

    @InjectView(R.id.rootLayout)
    protected RelativeLayout mRootLayout;

    @Inject
    protected ProgressDialogHelper mProgressDialogHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance. It is attached to the list only after the first
        // layout, so rows can be sized from a known width.
        mAdapter = new Adapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_read_histories, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ViewTreeObserver viewTreeObserver = mRootLayout.getViewTreeObserver();
        // Waits for the first global layout because getWidth() is 0 until the root layout has been
        // measured.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                mWidth = mRootLayout.getWidth();
                getListView().setAdapter(mAdapter);
                reload();
                // Removing the listener makes the attach-and-load happen once. Otherwise every
                // later layout pass would reset the adapter and reload.
                mRootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        this.getListView().setOnScrollListener(this);
    }

    public void reload () {
        mAdapter.reload();
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * The pager marks the last page when current >= total. For example, page 3 of 3 is last, while
     * 2 of 3 is not.
     */
    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        if (mReadHistoryPaginatorCell != null) {
            mReadHistoryPaginatorCell.setCurrentPage(currentPage);
            mReadHistoryPaginatorCell.setLastPage(currentPage >= mTotalPage);
        }
    }

    public int getTotalPage() {
        return mTotalPage;
    }

    /**
     * Re-evaluates the last-page flag against the stored current page, because either value can
     * change independently.
     */
    public void setTotalPage(int totalPage) {
        mTotalPage = totalPage;
        if (mReadHistoryPaginatorCell != null) {
            mReadHistoryPaginatorCell.setLastPage(mCurrentPage >= totalPage);
        }
    }

    @Override
    public void onSelectReadHistoryCellBookTitle(ReadHistoryCell readHistoryCell) {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), BookDetailActivity.class);
            // Passes the tapped row's book description to the detail screen as an extra, then
            // slides the new screen in from the right.
            intent.putExtra(BookDetailActivity.BOOK_DESCRIPTION, readHistoryCell.getBookDescription());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.do_nothing);
        }
    }

    @Override
    public void onSelectReadHistoryCellBookThumbnail(ReadHistoryCell readHistoryCell) {
        // This assumes the host activity is a ReadHistoriesActivity; the cast fails under any
        // other host.
        if (getActivity() != null) {
            ((ReadHistoriesActivity) getActivity()).showBookDialogForBook(readHistoryCell.getBookDescription().getBook());
        }
    }

    @Override
    public void onNextPageRequested(ReadHistoryPaginatorCell readHistoryPaginatorCell) {
        // Requests the next page only while pages remain. The counters themselves change when the
        // response arrives, not here.
        if (mCurrentPage < mTotalPage) {
            mAdapter.loadPage(mCurrentPage + 1);
        }
    }

    @Override
    public void onPreviousPageRequested(ReadHistoryPaginatorCell readHistoryPaginatorCell) {
        // Pages are treated as numbered from 1, so page 1 has no previous page.
        if (mCurrentPage > 1) {
            mAdapter.loadPage(mCurrentPage - 1);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With no child rows there is no first child to measure, so the scroll offset cannot be
        // computed.
        if(absListView.getChildCount() == 0)
            return;
        // Approximates the scrolled distance by assuming every row is as tall as the first visible
        // one. For example, rows 200 px tall, first visible item 3 and top -50 give 50 + 600 =
        // 650.
        int scrollOffset = -absListView.getChildAt(0).getTop() +
                absListView.getChildAt(0).getHeight() * firstVisibleItem;
        // A positive diff means scrolling back toward the top. For example, from a stored 650 to
        // 520 gives diff 130, so the button is shown and 520 is stored. From 500 to 650 gives
        // -150, so it is hidden.
        int diff = mPreviousScrollOffset - scrollOffset;
        if (diff > 100) {
            mPreviousScrollOffset = scrollOffset;
            ((ReadHistoriesActivity) getActivity()).showKidsButtonAnimated(true);
        } else if (diff < -100) {
            mPreviousScrollOffset = scrollOffset;
            ((ReadHistoriesActivity) getActivity()).hideKidsButtonAnimated(true);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {}

    public ReAuthenticationHandler.Callback getCurrentCallback() {
        return mCurrentCallback;
    }

    public void setCurrentCallback(ReAuthenticationHandler.Callback currentCallback) {
        mCurrentCallback = currentCallback;
    }

    /**
     * Backs the list with the books of the current page plus one trailing pager row.
     */
    class Adapter extends BaseAdapter {

        protected Vector<BookDescription> mBookDescriptions;

        public Adapter() {
            mBookDescriptions = new Vector<>();
        }

        @Override
        public int getCount() {
            // The extra row is the pager, so an empty page still has a count of 1, with the pager
            // at position 0.
            return mBookDescriptions.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            // Positions past the books return a new PaginatorCellProxy. It serves only as a type
            // marker that getView tests with instanceof.
            return i < mBookDescriptions.size() ? mBookDescriptions.get(i)
                    : new ReadHistoriesFragment.PaginatorCellProxy();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // The pager row is type 0 and book rows are type 1, so the list recycles each kind
            // separately.
            return position == mBookDescriptions.size() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View res = null;
            Object item = getItem(position);
            if (item instanceof BookDescription) {
                // A recycled view is reused only when its root id shows it is a book cell.
                // Otherwise a fresh cell is inflated, given this fragment as delegate, and sized
                // from mWidth.
                if (convertView != null && convertView.getId() == R.id.readHistoryCellRootLayout) {
                    res = convertView;
                } else {
                    if (getActivity() != null) {
                        ReadHistoryCell readHistoryCell =
                                (ReadHistoryCell) getActivity().getLayoutInflater().inflate(
                                        R.layout.sample_read_history_cell, parent, false);
                        readHistoryCell.setDelegate(ReadHistoriesFragment.this);
                        readHistoryCell.updateSizeWithDisplayWidth(mWidth);
                        res = readHistoryCell;
                    }
                }
                ReadHistoryCell readHistoryCell = (ReadHistoryCell) res;
                readHistoryCell.setBookDescription((BookDescription) item);
            } else {
                if (convertView != null && convertView.getId() == R.id.readHistoryPaginatorCellRootLayout) {
                    res = convertView;
                } else {
                    if (getActivity() != null) {
                        ReadHistoryPaginatorCell readHistoryPaginatorCell =
                                (ReadHistoryPaginatorCell) getActivity().getLayoutInflater().inflate(
                                        R.layout.sample_read_history_paginator_cell, parent, false);
                        readHistoryPaginatorCell.setDelegate(ReadHistoriesFragment.this);
                        // The pager height is a fraction of the width. At 1080 px a phone gives
                        // 216 and a tablet gives 135.
                        if (TabletDetector.isTablet(getActivity())) {
                            readHistoryPaginatorCell.setHeight(mWidth / 8);
                        } else {
                            readHistoryPaginatorCell.setHeight(mWidth / 5);
                        }
                        res = readHistoryPaginatorCell;
                    }
                }
                // Remembers the bound pager so later page-counter changes reach it without
                // rebuilding the row.
                mReadHistoryPaginatorCell = (ReadHistoryPaginatorCell) res;
                // Refresh
                setCurrentPage(mCurrentPage);
                setTotalPage(mTotalPage);
            }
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
            // Rows are not selectable as list items; taps are handled by the cells' own click
            // listeners.
            return false;
        }

        public void reload () {
            // Unlike loadPage, reload tells the user about a missing network instead of doing
            // nothing.
            if (Reachability.isReachable(getActivity())) {
                this.loadPage(mCurrentPage);
            } else {
                ErrorDialogHelper.showNetworkErrorDialog(getActivity());
            }
        }

        /**
         * Loads one server page and, on success, replaces the displayed books rather than
         * appending to them. With no network it returns silently.
         */
        public void loadPage(final int page) {
            if (Reachability.isReachable(getActivity())) {
                mProgressDialogHelper.showProgressDialog(getActivity());
                BookDescriptionAPI.getBookReadHistoryAtPage(page, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        mProgressDialogHelper.hideProgressDialog(getActivity());
                        // A successful response clears the re-authentication handler's failed-once
                        // flag.
                        ReAuthenticationHandler.setFailedOnce(false);

                        try {
                            String response = new String(responseBody, "UTF-8");
                            JSONObject jsonObject = new JSONObject(response);
                            // The body is expected to be a JSON object with a "data" array of book
                            // descriptions and a "page" object holding "current" and "total" ints.
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            List<BookDescription> bookDescriptionList = BookDescription.fromJSONArray(jsonArray);
                            JSONObject pageInfo = jsonObject.getJSONObject("page");
                            // The counters take the server's values, which are not necessarily the
                            // page that was requested.
                            mCurrentPage = pageInfo.getInt("current");
                            mTotalPage = pageInfo.getInt("total");
                            // The list is replaced before the notify posted below. If the activity
                            // is gone, the data changes but the list is not refreshed.
                            mBookDescriptions.clear();
                            mBookDescriptions.addAll(bookDescriptionList);

                            if (getActivity() != null) {
                                Tracker tracker = ((Application) getActivity().getApplication()).getTracker();
                                // The screen name uses the requested page number, for example
                                // "books_history_2".
                                tracker.setScreenName(String.format("books_history_%d", page));
                                tracker.send(new HitBuilders.AppViewBuilder().build());

                                // notifyDataSetChanged is posted to the UI thread, since the list
                                // may only be refreshed there.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Adapter.this.notifyDataSetChanged();
                                    }
                                });
                            }
                        } catch (UnsupportedEncodingException | JSONException exception) {
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        mProgressDialogHelper.hideProgressDialog(getActivity());
                        // The retry closes over the requested page, so a successful
                        // re-authentication repeats exactly this load.
                        mCurrentCallback = new ReAuthenticationHandler.Callback() {

                            @Override
                            public void onSuccessReAuthentication() {
                                loadPage(page);
                            }

                            @Override
                            public void onFailReAuthentication(String message) {
                                ErrorDialogHelper.showErrorDialogWithMessage(
                                        getActivity(), message,
                                        getActivity().getString(R.string.ok)
                                );
                            }
                        };
                        // The status code and the callback are handed to the re-authentication
                        // handler. Whether the retry or the error path runs is decided there.
                        ReAuthenticationHandler.handleStatusCode(getActivity(), statusCode, mCurrentCallback);
                    }
                });
            }
        }

    }

    /**
     * An empty marker type for the pager row, letting getView tell it apart from BookDescription
     * items.
     */
    protected static class PaginatorCellProxy {

    }

}
