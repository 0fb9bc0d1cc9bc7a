/*
 * Lists the authors for one capital letter, two per row, and opens an author's detail screen when
 * one is tapped. After the root view's first layout, the fragment attaches its adapter and calls
 * reload. reload checks reachability, fetches the authors through AuthorAPI, parses the JSON reply
 * into BookAuthor objects and refreshes the list on the UI thread. Each row is an
 * AuthorSearchResultListViewCell that reports taps back here through its Delegate. Scrolling by
 * more than 100 px shows or hides the host activity's kids button.
 */
package jp.jalsanor.app.author_search_results;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

import jp.jalsanor.R;
import jp.jalsanor.api.AuthorAPI;
import jp.jalsanor.app.author_detail.AuthorDetailActivity;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.ProgressDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.model.not_persistent.BookAuthor;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

public class AuthorSearchResultsFragment extends RoboListFragment implements AbsListView.OnScrollListener, AuthorSearchResultListViewCell.Delegate
{

    @InjectView(R.id.rootLayout)
    protected RelativeLayout mRootLayout;

    protected int mWidth;

    protected Adapter mAdapter;

    /**
     * Set by the activity before the fragment is attached; reload sends it to AuthorAPI.
     */
    protected AuthorAPI.CapitalLetter mCapitalLetter;

    @Inject
    protected ProgressDialogHelper mProgressDialogHelper;
    protected int mPreviousVisibleItem;
    /**
     * Offset at the last show or hide. It only moves when the 100 px threshold is crossed, so
     * small scrolls add up until they reach it.
     */
    protected int mPreviousScrollOffset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new Adapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_author_search_results, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list is attached and loaded only after the root has its first layout. The listener
        // removes itself, so this happens once per view creation.
        ViewTreeObserver vto = mRootLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                mWidth = mRootLayout.getWidth();
                mRootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                getListView().setAdapter(mAdapter);
                mAdapter.reload();
            }
        });

        getListView().setOnScrollListener(this);
    }

    public void reload() {
        mAdapter.reload();
    }

    public AuthorAPI.CapitalLetter getCapitalLetter() {
        return mCapitalLetter;
    }

    public void setCapitalLetter(AuthorAPI.CapitalLetter capitalLetter) {
        mCapitalLetter = capitalLetter;
    }

    @Override
    public void onSelectAuthorSearchResultListViewCellAuthorSelected(BookAuthor bookAuthor) {
        // Skipped when the fragment has no activity; otherwise opens the detail screen with the
        // tapped author as the BOOK_AUTHOR extra.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), AuthorDetailActivity.class);
            intent.putExtra(AuthorDetailActivity.BOOK_AUTHOR, bookAuthor);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.do_nothing);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With no rows laid out, there is no first child to measure.
        if (absListView.getChildCount() == 0) {
            return;
        }
        // The offset assumes every row has the height of the first visible child. For example,
        // index 3, height 200 and top -50 give -50 - 600 = -650, so the offset is 650.
        int topRowVerticalPosition =
                absListView.getChildAt(0).getTop() - (absListView.getChildAt(0).getHeight() * firstVisibleItem);
        int scrollOffset = -topRowVerticalPosition;

        // A positive diff means the offset shrank, that is, the list moved back toward the top.
        // For example, going from 650 to 500 gives 150, which shows the button and stores 500. The
        // cast requires the host to be AuthorSearchResultsActivity.
        int diff = mPreviousScrollOffset - scrollOffset;
        if (diff > 100) {
            mPreviousScrollOffset = scrollOffset;
            ((AuthorSearchResultsActivity)getActivity()).showKidsButtonAnimated(true);
        } else if (diff < -100) {
            mPreviousScrollOffset = scrollOffset;
            ((AuthorSearchResultsActivity)getActivity()).hideKidsButtonAnimated(true);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Ignored.
    }

    /**
     * Rows pair consecutive authors from mBookAuthors, which reload replaces as a whole.
     */
    class Adapter extends BaseAdapter {

        protected Vector<BookAuthor> mBookAuthors = new Vector<>();

        // Each row shows two authors.
        @Override
        public int getCount() {
            // For example, 5 authors give ceil(2.5) = 3 rows, and 0 authors give 0 rows.
            return ((int) Math.ceil((float) mBookAuthors.size() / 2.0));
        }

        @Override
        public Object getItem(int i) {
            // Row i covers authors 2i and 2i+1, cut off at the end of the list; for example, row 2
            // of 5 authors is subList(4, 5), a single author. The sub-list is a view of
            // mBookAuthors, and the cell copies it.
            return mBookAuthors.subList(i * 2, Math.min((i + 1) * 2, mBookAuthors.size()));
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            List<BookAuthor> bookAuthors = (List<BookAuthor>)getItem(i);

            View res = view;
            // A recycled view is reused only when its id is the cell's root id; otherwise a new
            // cell is inflated. The cast needs that layout's root to be an
            // AuthorSearchResultListViewCell.
            if (view == null || view.getId() != R.id.authorSearchResultsCellRootLayout) {

                res = getActivity().getLayoutInflater().inflate(R.layout.sample_author_search_result_list_view_cell, viewGroup, false);
            }
            AuthorSearchResultListViewCell cell = (AuthorSearchResultListViewCell) res;
            cell.setBookAuthors(bookAuthors);
            cell.setDelegate(AuthorSearchResultsFragment.this);
            return res;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Rows are not selectable as list items; taps are handled by the holders inside each
            // cell.
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            return false;
        }

        public void reload() {
            // Without a connection, no request is made and only the network error dialog is shown.
            if (Reachability.isReachable(getActivity())) {
                mProgressDialogHelper.showProgressDialog(getActivity());
                AuthorAPI.getAuthorsWithCapitalLetter(mCapitalLetter, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                    {
                        super.onSuccess(statusCode, headers, responseBody);
                        // The progress dialog is hidden before parsing, so it closes even if
                        // parsing fails.
                        mProgressDialogHelper.hideProgressDialog(getActivity());
                        try {
                            // Any decoding or JSON error is swallowed, and the previous list stays
                            // shown.
                            String jsonStr = new String(responseBody, "UTF-8");

                            JSONArray jsonArray = new JSONArray(jsonStr);

                            List<BookAuthor> bookAuthors = BookAuthor.fromJSONArray(jsonArray);

                            // The whole list is replaced, not appended to, so repeated reloads do
                            // not pile up earlier results.
                            mBookAuthors.clear();
                            mBookAuthors.addAll(bookAuthors);

                            // notifyDataSetChanged runs on the UI thread. When the fragment has no
                            // activity the refresh is skipped, though the data has already
                            // changed.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {
                            // Ignored.
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                    {
                        super.onFailure(statusCode, headers, responseBody, error);
                        // A failed request only closes the progress dialog; the list keeps its
                        // earlier contents.
                        mProgressDialogHelper.hideProgressDialog(getActivity());
                    }
                });
            } else {
                ErrorDialogHelper.showNetworkErrorDialog(getActivity());
            }
        }
    }

}
