/*
 * Shows an author's detail as a fixed three-row list of thumbnail, message and introduction, built
 * from a BookAuthor that the host activity sets before the view is created. Once the view exists,
 * the adapter fetches the author by ID, replaces mBookAuthor with the parsed result and redraws
 * the rows on the UI thread. While the list scrolls, the fragment compares scroll offsets against
 * a saved baseline and asks the hosting AuthorDetailActivity to slide its kids button in or out.
 * None of the rows can be selected.
 */
package jp.jalsanor.app.author_detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.inject.Inject;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import jp.jalsanor.R;
import jp.jalsanor.api.AuthorAPI;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.ProgressDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.model.not_persistent.BookAuthor;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.fragment.RoboListFragment;

/**
 * Must be hosted by AuthorDetailActivity, because onScroll casts the activity to it.
 */
public class AuthorDetailFragment extends RoboListFragment implements AbsListView.OnScrollListener {

    // ListView
    protected static class ThumbnailRow {
        /**
         * The three row classes carry no data; getView only checks which class an item is, and all
         * content comes from mBookAuthor.
         */
        ThumbnailRow() {
        }
    }

    protected static class MessageRow {
        MessageRow() {
        }
    }

    protected static class IntroductionRow {
        IntroductionRow() {
        }
    }

    // Member variables
    protected BookAuthor mBookAuthor;

    //Layout
    protected Adapter mAdapter;

    // ProgressDialogHelper
    @Inject
    protected ProgressDialogHelper mProgressDialogHelper;

    protected int mPreviousVisibleItem;
    /**
     * Offset at which the button was last shown or hidden; it starts at 0 and moves only when a
     * scroll passes 100 pixels either way from it.
     */
    protected int mPreviousScrollOffset;

    /// Initialization

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so it exists before onViewCreated sets it on the list and reloads.
        mAdapter = new Adapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_author_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setAdapter(mAdapter);
        getListView().setOnScrollListener(this);

        // Runs on every view creation, so a recreated view fetches the author again.
        reload();
    }

    /// Adapter

    // 外部からの更新呼び出し
    public void reload() {
        mAdapter.reload();
    }

    /// Getters and setters

    public BookAuthor getBookAuthor() {
        return mBookAuthor;
    }

    public void setBookAuthor(BookAuthor bookAuthor) {
        mBookAuthor = bookAuthor;
    }

    /// Scroll events

    @Override public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With no child rows there is nothing to measure. Otherwise the offset treats each row
        // above as tall as the first visible one. For example, if the first visible row is at
        // index 2, 400 pixels tall, with its top at -50, the offset is 50 + 800 = 850. Rows of
        // differing heights make this an estimate.
        if (absListView.getChildCount() != 0) {
            //Calculate scroll offset
            int scrollOffset = -absListView.getChildAt(0).getTop() + (absListView.getChildAt(0).getHeight() * firstVisibleItem);
            // Equals previous less current offset. Example: previous 300 and offset 150 give a
            // diff of 150, which shows the button.
            int diff = mPreviousScrollOffset - scrollOffset;

            //Update visibility of kids button
            if (diff > 100) {
                // The baseline moves only when a threshold is crossed, so small back-and-forth
                // scrolls build up against the last switch point. For example, from baseline 0,
                // scrolling to 150 gives a diff of -150, hides the button, and sets the baseline
                // to 150.
                mPreviousScrollOffset = scrollOffset;
                ((AuthorDetailActivity) getActivity()).showKidsButtonAnimated(true);
            }
            else if (diff < -100) {
                mPreviousScrollOffset = scrollOffset;
                ((AuthorDetailActivity) getActivity()).hideKidsButtonAnimated(true);
            }
        }
    }

    @Override public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    /**
     * Fixed-size adapter whose positions map one to one onto view types, so a recycled row is
     * offered back only to its own position.
     */
    class Adapter extends BaseAdapter {
        // 3項目
        @Override
        public int getCount() {
            // The count does not wait for the fetch; until the reply arrives, rows render from the
            // BookAuthor the activity passed in.
            return 3;
        }

        @Override
        public Object getItem(int i) {
            // A fresh marker object is made on each call; positions outside 0 to 2 give null, for
            // which getView returns null.
            final Object item;
            switch (i) {
                case 0:
                    item = new ThumbnailRow();
                    break;
                case 1:
                    item = new MessageRow();
                    break;
                case 2:
                    item = new IntroductionRow();
                    break;
                default:
                    item = null;
            }
            return item;
        }

        // 同IDを返す
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        // row番号
        @Override
        public int getItemViewType(int position) {
            // Position doubles as the view type, staying within the 0 to 2 range that
            // getViewTypeCount allows.
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list consult isEnabled, which disables every row, so there
            // is no selection highlight or click handling.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            //Initialize cell
            View res = null;
            // A recycled view is reused only when its root id matches the row's layout; otherwise
            // a new one is inflated.
            final Object item = getItem(position);

            //Prepare
            if (item instanceof ThumbnailRow) {
                //Initialize cell
                if (convertView != null && convertView.getId() == R.id.authorDetailThumbnailCellRootLayout) {
                    res = convertView;
                }
                else {
                    res = getActivity().getLayoutInflater().inflate(R.layout.sample_author_detail_list_view_thumbnail_cell, viewGroup, false);
                }

                //Set attributes
                AuthorDetailListViewThumbnailCell cell = (AuthorDetailListViewThumbnailCell) res;
                // The thumbnail layout's root has to be an AuthorDetailListViewThumbnailCell, or
                // this cast throws.
                cell.setImageURL(mBookAuthor.getThumbnailImageURL());
            }
            else if (item instanceof MessageRow) {
                //Initialize cell
                if (convertView != null && convertView.getId() == R.id.authorDetailMessageCellRootLayout) {
                    res = convertView;
                }
                else {
                    res = getActivity().getLayoutInflater().inflate(R.layout.cell_author_detail_message, viewGroup, false);
                }

                // message
                TextView tv = (TextView) res.findViewById(R.id.messageValueLabel);
                // If the layout lacks the label, the row is left unfilled rather than failing.
                if (tv != null) {
                    tv.setText(mBookAuthor.getMessage());
                }
            }
            else if (item instanceof IntroductionRow) {
                //Initialize cell
                if (convertView != null && convertView.getId() == R.id.authorDetailIntroductionCellRootLayout) {
                    res = convertView;
                }
                else {
                    res = getActivity().getLayoutInflater().inflate(R.layout.cell_author_detail_introduction, viewGroup, false);
                }

                // introduction
                TextView tv = (TextView) res.findViewById(R.id.introductionValueLabel);
                if (tv != null) {
                    tv.setText(mBookAuthor.getDetail());
                }
            }

            return res;
        }

        /// API requests

        // 取得
        public void reload() {
            if (Reachability.isReachable(getActivity())) {
                mProgressDialogHelper.showProgressDialog(getActivity());

                // Reads the ID from the BookAuthor set by the activity, so setBookAuthor must be
                // called before the view is created.
                AuthorAPI.getAuthorDetailWithAuthorID(mBookAuthor.getAuthorID(), new AsyncHttpResponseHandler() {
                    @Override public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        super.onSuccess(i, headers, bytes);

                        // dialog閉じる
                        mProgressDialogHelper.hideProgressDialog(getActivity());

                        try {
                            //Parse response
                            String response = new String(bytes, "UTF-8");
                            JSONObject jsonObject = new JSONObject(response);
                            // The parsed author replaces the one from the intent for every row; a
                            // body that fails to parse leaves the old author and the list as they
                            // were.
                            mBookAuthor = BookAuthor.fromJSONObject(jsonObject);

                            //Update layout
                            if (getActivity() != null) {
                                // Posts notifyDataSetChanged to the main thread, and skips it when
                                // the fragment is already detached.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                        catch (UnsupportedEncodingException e) {}
                        catch (JSONException e) {}
                    }

                    // Only the dialog is closed; the rows keep showing the author the activity
                    // passed in.
                    @Override public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        super.onFailure(i, headers, bytes, throwable);

                        // dialog閉じる
                        mProgressDialogHelper.hideProgressDialog(getActivity());
                    }
                });
            }
            else {
                ErrorDialogHelper.showNetworkErrorDialog(getActivity());
            }
        }
    }
}
