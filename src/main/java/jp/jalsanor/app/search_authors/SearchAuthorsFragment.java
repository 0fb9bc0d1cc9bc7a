/*
 * Lists ten author initials for author search as rows of buttons and opens the results screen for
 * the one tapped. The inner Adapter keeps the initials in a fixed order and groups them into rows
 * of three on tablets or two on phones. Each row is a SearchAuthorsListViewCell that reports taps
 * back through onSelectCapitalItem. The adapter is attached only after the root layout's first
 * layout pass, because row heights are derived from the measured width stored in mWidth.
 */
package jp.jalsanor.app.search_authors;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Vector;

import jp.jalsanor.R;
import jp.jalsanor.api.AuthorAPI;
import jp.jalsanor.app.author_search_results.AuthorSearchResultsActivity;
import jp.jalsanor.misc.TabletDetector;

import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

public class SearchAuthorsFragment extends RoboListFragment implements SearchAuthorsListViewCell.Delegate {
    @InjectView(R.id.rootLayout)
    protected RelativeLayout mRootLayout;

    /**
     * Width of the root layout in pixels, set once after layout and used to size the rows.
     */
    protected int mWidth;

    class Adapter extends BaseAdapter {
        protected Vector<CapitalItem> mCapitalItems;

        public Adapter() {
            mCapitalItems = new Vector<CapitalItem>();
            this.initializeCapitalItems();
        }

        /**
         * Clears first, so a repeat call rebuilds the same ten items instead of appending
         * duplicates. It needs the fragment attached, since the titles come from the activity's
         * strings.
         */
        public void initializeCapitalItems() {
            mCapitalItems.clear();

            mCapitalItems.add(new CapitalItem(AuthorAPI.CapitalLetter.A, getActivity().getString(R.string.A)));
            mCapitalItems.add(new CapitalItem(AuthorAPI.CapitalLetter.K, getActivity().getString(R.string.Ka)));
            mCapitalItems.add(new CapitalItem(AuthorAPI.CapitalLetter.S, getActivity().getString(R.string.Sa)));
            mCapitalItems.add(new CapitalItem(AuthorAPI.CapitalLetter.T, getActivity().getString(R.string.Ta)));
            mCapitalItems.add(new CapitalItem(AuthorAPI.CapitalLetter.N, getActivity().getString(R.string.Na)));
            mCapitalItems.add(new CapitalItem(AuthorAPI.CapitalLetter.H, getActivity().getString(R.string.Ha)));
            mCapitalItems.add(new CapitalItem(AuthorAPI.CapitalLetter.M, getActivity().getString(R.string.Ma)));
            mCapitalItems.add(new CapitalItem(AuthorAPI.CapitalLetter.Y, getActivity().getString(R.string.Ya)));
            mCapitalItems.add(new CapitalItem(AuthorAPI.CapitalLetter.R, getActivity().getString(R.string.Ra)));
            mCapitalItems.add(new CapitalItem(AuthorAPI.CapitalLetter.W, getActivity().getString(R.string.Wa)));
        }

        /**
         * Number of rows, rounded up so a partial last row is kept: 10 items give ceil(10/3) = 4
         * rows on a tablet and 10/2 = 5 rows on a phone.
         */
        @Override
        public int getCount() {
            if (TabletDetector.isTablet(getActivity())) {
                return (int)Math.ceil((float)mCapitalItems.size() / 3.0);
            } else {
                return (int)Math.ceil((float)mCapitalItems.size() / 2.0);
            }
        }

        /**
         * Returns row i as a subList view of the vector. Math.min trims the last row; for example,
         * tablet row 3 is subList(9, 10), which holds one item.
         */
        @Override
        public Object getItem(int i) {
            if (TabletDetector.isTablet(getActivity())) {
                return mCapitalItems.subList(i * 3, Math.min((i + 1) * 3, mCapitalItems.size()));
            } else {
                return mCapitalItems.subList(i * 2, Math.min((i + 1) * 2, mCapitalItems.size()));
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return super.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View res;
            // A passed-in view is reused only if its id is the cell's root id; anything else is
            // replaced by a newly inflated cell.
            if (view == null || view.getId() != R.id.searchAuthorsCellRootLayout) {
                res = getActivity().getLayoutInflater().inflate(R.layout.sample_search_authors_list_view_cell, viewGroup, false);
            } else {
                res = view;
            }

            List<CapitalItem> capitalItemList = (List<CapitalItem>)getItem(i);

            // The cast requires the root of the cell layout to be a SearchAuthorsListViewCell.
            SearchAuthorsListViewCell cell = (SearchAuthorsListViewCell)res;
            // The delegate and items are set on every bind, since a reused cell may still hold
            // another row's items.
            cell.setDelegate(SearchAuthorsFragment.this);
            cell.setCapitals(capitalItemList);

            // Row height follows the width: a 1080 px wide phone gives at least 216 px, and a 1920
            // px tablet at least 240 px.
            if (TabletDetector.isTablet(getActivity())) {
                cell.setMinimumHeight(mWidth / 8);
            } else {
                cell.setMinimumHeight(mWidth / 5);
            }

            return res;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    /**
     * Created in onCreate and attached to the list only once the width is known.
     */
    protected Adapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new Adapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_authors, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewTreeObserver viewTreeObserver = mRootLayout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the width is read and the adapter set only once.
                mRootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mWidth = mRootLayout.getWidth();

                // Setting the adapter here ensures mWidth is measured before any row computes its
                // height.
                getListView().setAdapter(mAdapter);
            }
        });
    }

    @Override
    public void onSelectCapitalItem(CapitalItem capitalItem) {
        // The tap may arrive after the fragment has left its activity; nothing happens then.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), AuthorSearchResultsActivity.class);
            // The enum and the title are passed as extras under the results activity's keys.
            intent.putExtra(AuthorSearchResultsActivity.CAPITAL_LETTER, capitalItem.getCapitalLetter());
            intent.putExtra(AuthorSearchResultsActivity.CAPITAL_LETTER_TITLE, capitalItem.getTitle());

            getActivity().startActivity(intent);
            // The results screen slides in from the right while this screen stays in place.
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.do_nothing);
        }
    }

    /**
     * Pairs an API initial with its display title; the no-argument constructor leaves both null.
     */
    public static class CapitalItem {
        protected AuthorAPI.CapitalLetter mCapitalLetter;
        protected String mTitle;

        public CapitalItem() {

        }

        public CapitalItem(AuthorAPI.CapitalLetter capitalLetter, String title) {
            mCapitalLetter = capitalLetter;
            mTitle = title;
        }

        public AuthorAPI.CapitalLetter getCapitalLetter() {
            return mCapitalLetter;
        }

        public void setCapitalLetter(AuthorAPI.CapitalLetter capitalLetter) {
            this.mCapitalLetter = capitalLetter;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            this.mTitle = title;
        }
    }
}
