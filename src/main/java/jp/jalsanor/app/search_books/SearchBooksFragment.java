/*
 * Shows a sticky-header list of book search filters: one row of sort orders, several rows of age
 * ranges and rows of themes fetched from the server. Tablets group items three per row and phones
 * two per row. The adapter is attached and the themes are loaded only after the first layout,
 * because row and header heights are fractions of the root width. Each row is a
 * SearchBooksListViewCell that reads and writes the shared default search criteria, and the list
 * is redrawn when themes arrive or when a cell refreshes the adapter. Scrolling more than 100
 * pixels in one direction shows or hides the host activity's kids button.
 */
package jp.jalsanor.app.search_books;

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
import jp.jalsanor.api.BookDescriptionAPI;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.ProgressDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.not_persistent.BookTheme;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The fragment listens to the list's scroll events itself so it can measure scroll distance in
 * onScroll.
 */
public class SearchBooksFragment extends RoboFragment implements AbsListView.OnScrollListener {
    @InjectView(R.id.rootLayout)
    protected RelativeLayout mRootLayout;
    @InjectView(R.id.list)
    protected StickyListHeadersListView mListView;
    /**
     * Built in onCreate but attached to the list only after the first layout, so that mWidth is
     * known when rows are sized.
     */
    protected Adapter mAdapter;
    /**
     * Root layout width in pixels, set once on the first global layout. Rows use a fifth of it
     * (phone) or an eighth (tablet), and headers use a seventh.
     */
    protected int mWidth;
    @Inject
    protected ProgressDialogHelper mProgressDialogHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter constructor reads string resources through getActivity(), so it must be
        // built while the fragment is attached, as it is here.
        mAdapter = new Adapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_books, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewTreeObserver vto = mRootLayout.getViewTreeObserver();
        // Wait for the first layout so the cell sizes can be derived from the root width
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mWidth = mRootLayout.getWidth();
                // The listener is removed at once so the adapter is set and themes fetched only
                // once, not on every later layout pass.
                mRootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                getListView().setAdapter(mAdapter);
                reload();
            }
        });
        // Scroll events feed onScroll, which drives the kids button.
        getListView().setOnScrollListener(this);
    }

    public StickyListHeadersListView getListView() { return mListView; }

    /**
     * Does nothing until onCreate has built the adapter; otherwise it starts an asynchronous theme
     * fetch.
     */
    public void reload() {
        if (mAdapter != null) {
            mAdapter.reloadTheme();
        }
    }

    /**
     * Pairs a display label with the age value it writes into the search criteria. The cell
     * compares that value with the current criteria to pick which label to highlight.
     */
    public static class AgeItem {
        protected String mTitle;
        protected BookDescriptionAPI.AgeType mAgeType;

        public AgeItem() {}

        public AgeItem(String title, BookDescriptionAPI.AgeType ageType) {
            mTitle = title;
            mAgeType = ageType;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String mTitle) {
            this.mTitle = mTitle;
        }

        public BookDescriptionAPI.AgeType getAgeType() {
            return mAgeType;
        }

        public void setAgeType(BookDescriptionAPI.AgeType mAgeType) {
            this.mAgeType = mAgeType;
        }
    }

    /**
     * Pairs a label with the Order value written into the search criteria when its slot is tapped.
     */
    public static class OrderItem {
        protected String mTitle;
        protected BookDescriptionAPI.Order mOrder;

        public OrderItem() {}

        public OrderItem(String title, BookDescriptionAPI.Order order) {
            mTitle = title;
            mOrder = order;
        }

        public BookDescriptionAPI.Order getOrder() {
            return mOrder;
        }

        public void setOrder(BookDescriptionAPI.Order mOrder) {
            this.mOrder = mOrder;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String mTitle) {
            this.mTitle = mTitle;
        }
    }

    /**
     * Each list row is a List holding up to three (tablet) or two (phone) items from one section,
     * returned by getItem, and the last row is a blank spacer. On a phone, row 0 is the sort row,
     * rows 1 to 4 are ages and rows 5 onward are themes. On a tablet, row 0 is sort, rows 1 to 3
     * are ages and rows 4 onward are themes.
     */
    public class Adapter extends BaseAdapter implements StickyListHeadersAdapter {
        /**
         * Starts empty and is replaced on each successful reloadTheme, with the all-themes entry
         * first.
         */
        protected Vector<BookTheme> mBookThemes = new Vector<BookTheme>();
        protected Vector<OrderItem> mOrderItems = new Vector<OrderItem>();
        protected Vector<AgeItem> mAgeItems = new Vector<AgeItem>();
        /**
         * Indexed by the header id from getHeaderId (0 Sort, 1 Age, 2 Theme), so the add order in
         * initializeSectionTitles must match.
         */
        protected Vector<String> mSectionTitles = new Vector<String>();

        public Adapter() {
            initializeAgeItems();
            initializeOrderItems();
            initializeSectionTitles();
        }

        public void initializeSectionTitles() {
            mSectionTitles.clear();
            mSectionTitles.add(getActivity().getString(R.string.Sort));
            mSectionTitles.add(getActivity().getString(R.string.Age));
            mSectionTitles.add(getActivity().getString(R.string.Theme));
        }

        public void initializeOrderItems() {
            mOrderItems.clear();
            mOrderItems.add(new OrderItem(getActivity().getString(R.string.From_Latest), BookDescriptionAPI.Order.SORT_BY_DATE));
            mOrderItems.add(new OrderItem(getActivity().getString(R.string.Rank), BookDescriptionAPI.Order.SORT_BY_RANK));
        }

        /**
         * Appends seven age filters. The row arithmetic in getCount and getItem relies on this
         * count.
         */
        public void initializeAgeItems() {
            mAgeItems.add(new AgeItem(getActivity().getString(R.string.All_Ages), BookDescriptionAPI.AgeType.NONE));
            mAgeItems.add(new AgeItem(getActivity().getString(R.string.Age_0_007e1_), BookDescriptionAPI.AgeType._0_1));
            mAgeItems.add(new AgeItem(getActivity().getString(R.string.Age_2_), BookDescriptionAPI.AgeType._2));
            mAgeItems.add(new AgeItem(getActivity().getString(R.string.Age_3_), BookDescriptionAPI.AgeType._3));
            mAgeItems.add(new AgeItem(getActivity().getString(R.string.Age_4_), BookDescriptionAPI.AgeType._4));
            mAgeItems.add(new AgeItem(getActivity().getString(R.string.Age_5_), BookDescriptionAPI.AgeType._5));
            mAgeItems.add(new AgeItem(getActivity().getString(R.string.Age_6__), BookDescriptionAPI.AgeType._6));
        }

        @Override
        public int getCount() {
            if (TabletDetector.isTablet(getActivity())) {
                // Tablet: one sort row, three age rows (ceil(8.0/3) evaluates to 3, matching the
                // age rows getItem serves), ceil(themes/3) theme rows and one spacer. With 7
                // themes this gives 1 + 3 + 3 + 1 = 8 rows.
                return (int)(Math.ceil(2.0 / 3) + Math.ceil(8.0 / 3) + (int)Math.ceil((float)mBookThemes.size() / 3.0)) + 1;
            }
            else {
                // Phone: ceil(themes/2) theme rows, plus 5 for the sort row and four age rows,
                // plus one spacer. With 5 themes this gives 3 + 5 + 1 = 9 rows, with themes at
                // positions 5 to 7 and the spacer at 8. Before any themes load it gives 6 rows.
                return (int)Math.ceil((float)mBookThemes.size() / 2) + 5 + 1;
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows never act as clickable list items; taps are handled by the slot views inside
            // each cell.
            return false;
        }

        @Override
        public Object getItem(int position) {
            // Stays null only for the last position, which getView turns into the spacer.
            List list = null;
            if (TabletDetector.isTablet(getActivity())) {
                if (position == 0) {
                    list = mOrderItems;
                }
                else if (position > 0 && position < 4) {
                    // Age row p covers items [3(p-1), 3p), clamped to the list size: positions 1,
                    // 2 and 3 give 0-3, 3-6 and 6-7, so the last age row holds only the seventh
                    // item.
                    list = mAgeItems.subList((position - 1) * 3, Math.min(position * 3, mAgeItems.size()));
                }
                else if (position != getCount() - 1) {
                    // Theme row p covers items [3(p-4), 3(p-3)), clamped so a short last row holds
                    // only the remaining themes.
                    list = mBookThemes.subList((position - 4) * 3, Math.min(((position - 3) * 3), mBookThemes.size()));
                }
            }
            else {
                if (position == 0) {
                    list = mOrderItems;
                }
                else if (position > 0 && position < 5) {
                    // Positions 1 to 4 give age items 0-2, 2-4, 4-6 and 6-7.
                    list = mAgeItems.subList((position - 1) * 2, Math.min(position * 2, mAgeItems.size()));
                }
                else if (position != getCount() - 1) {
                    // Theme row p covers items [2(p-5), 2(p-4)). With 5 themes, position 7 asks
                    // for [4, 6), which the clamp turns into item 4 alone.
                    list = mBookThemes.subList((position - 5) * 2, Math.min(((position - 4) * 2), mBookThemes.size()));
                }
            }
            return list;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row's list is a subList view over the adapter's vectors; the cell copies it in
            // setItems.
            List items = (List)getItem(position);
            View res = null;
            if (items == null) {
                // Spacer for the last row, 80 dip tall. It is created fresh each time and has no
                // cell id, so it is never reused as a cell.
                View view = new View(getActivity());
                view.setMinimumHeight(ApplicationSingleton.getInstance().dipToPixels(80f));
                res = view;
            }
            else if (items.size() > 0) {
                // Only views whose id marks them as cells are recycled, since the spacer can also
                // come back as convertView. The inflated layout's root must be a
                // SearchBooksListViewCell for the cast below.
                if (convertView != null && convertView.getId() == R.id.searchBooksCellRootLayout) {
                    res = convertView;
                }
                else {
                    res = getActivity().getLayoutInflater().inflate(R.layout.sample_search_books_list_view_cell, parent, false);
                }
                SearchBooksListViewCell cell = (SearchBooksListViewCell)res;
                // The cell keeps the adapter so a tap can refresh every row.
                cell.setAdapter(this);
                cell.setItems(items);
            }
            if (items != null) {
                if (TabletDetector.isTablet(getActivity())) {
                    // Row height comes from the width measured in onViewCreated. On a 1080 px wide
                    // phone it is 1080 / 5 = 216 px.
                    res.setMinimumHeight(mWidth / 8);
                }
                else {
                    res.setMinimumHeight(mWidth / 5);
                }
            }
            return res;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View res;
            if (convertView != null && convertView.getId() == R.id.searchBooksHeaderRootLayout) {
                res = convertView;
            }
            else {
                res = getActivity().getLayoutInflater().inflate(R.layout.sample_search_books_list_view_header, parent, false);
            }
            SearchBooksListViewHeader header = (SearchBooksListViewHeader)res;
            // The title follows this row's section. Rows sharing a header id share one sticky
            // header.
            header.setTitle(mSectionTitles.get((int)getHeaderId(position)));
            header.setMinimumHeight(mWidth / 7);
            return res;
        }

        @Override
        public long getHeaderId(int position) {
            // Row 0 is the sort section (0), age rows are 1, and every later row, the spacer
            // included, is the theme section (2). On a phone, position 4 gives 1 and position 5
            // gives 2.
            long headerId = 0;
            if (TabletDetector.isTablet(getActivity())) {
                if (position != 0) {
                    if (position > 0 && position < 4) {
                        headerId = 1;
                    } else {
                        headerId = 2;
                    }
                }
            }
            else {
                if (position != 0) {
                    if (position > 0 && position < 5) {
                        headerId = 1;
                    } else {
                        headerId = 2;
                    }
                }
            }
            return headerId;
        }

        public void reloadTheme() {
            // Without a connection nothing is fetched and the current list stays as it is.
            if (Reachability.isReachable(getActivity())) {
                mProgressDialogHelper.showProgressDialog(getActivity());
                BookDescriptionAPI.getBookThemesForSearch(new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        // The dialog is hidden on both success and failure so it does not stay on
                        // screen.
                        mProgressDialogHelper.hideProgressDialog(getActivity());
                        try {
                            // The body is decoded as UTF-8 and parsed as a JSON array. A decode or
                            // parse error is printed and leaves the list unchanged.
                            String responseStr = new String(responseBody, "UTF-8");
                            final JSONArray jsonArray = new JSONArray(responseStr);
                            final List<BookTheme> bookThemes = BookTheme.fromJSONArray(jsonArray);
                            // The fragment may have been detached while the request ran; in that
                            // case the result is dropped.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The vector is changed and the adapter notified on the UI
                                        // thread, where the list reads them, so counts and rows
                                        // stay consistent.
                                        mBookThemes.clear();
                                        // The all-themes entry goes first, so it is always the
                                        // first theme slot.
                                        mBookThemes.add(BookTheme.getAllTheme());
                                        mBookThemes.addAll(bookThemes);
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                        catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        mProgressDialogHelper.hideProgressDialog(getActivity());
                    }
                });
            }
        }
    }

    protected int mPreviousVisibleItem;
    /**
     * Scroll offset at which the kids button was last shown or hidden; starts at 0.
     */
    protected int mPreviousScrollOffset;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Without a child row there is no offset to measure.
        if (view.getChildCount() != 0) {
            int top = view.getChildAt(0).getTop();
            int height = view.getChildAt(0).getHeight();
            // Estimates the scroll distance by assuming every row is as tall as the first visible
            // one. With row 3 first, 200 px tall and its top at -50, the offset is 50 + 600 = 650.
            int offsetPixel = -top + height * firstVisibleItem;
            // A positive diff means the list moved back toward the top. The baseline moves only
            // when the 100 pixel threshold is crossed, so small scrolls add up: from a baseline of
            // 900, reaching 650 gives a diff of 250 and shows the button.
            int diff = mPreviousScrollOffset - offsetPixel;
            if (diff > 100) {
                mPreviousScrollOffset = offsetPixel;
                ((SearchBooksActivity)getActivity()).showKidsButtonAnimated(true);
            }
            else if (diff < -100) {
                mPreviousScrollOffset = offsetPixel;
                ((SearchBooksActivity)getActivity()).hideKidsButtonAnimated(true);
            }
        }
    }
}
