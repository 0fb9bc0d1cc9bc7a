/*
 * A list row with up to three selectable slots; a layout may provide only two. It shows the labels
 * of one row's search items and highlights the one matching the shared default search criteria.
 * setItems copies the row's items, and applyItems fills in titles, picks the highlighted slot by
 * comparing each item with the criteria, and shows only the slots in use. A tap on a slot writes
 * that item's value into the criteria and posts a refresh of the owning adapter, so every row
 * recomputes its highlight.
 */
package jp.jalsanor.app.search_books;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import javax.annotation.Nullable;

import jp.jalsanor.R;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.not_persistent.BookSearchCriteria;
import jp.jalsanor.model.not_persistent.BookTheme;

import roboguice.inject.InjectView;

public class SearchBooksListViewCell extends RelativeLayout {
    /**
     * -1 means no slot is highlighted.
     */
    protected int mSelectedIndex = -1;
    @InjectView(R.id.textView1)
    protected TextView mTextView1;
    @InjectView(R.id.textView2)
    protected TextView mTextView2;
    /**
     * May be absent from the inflated layout, so the third slot is null-checked wherever it is
     * used.
     */
    @Nullable
    @InjectView(R.id.textView3)
    protected TextView mTextView3;
    @InjectView(R.id.textViewHolderLayout1)
    protected RelativeLayout mTextViewHolderLayout1;
    @InjectView(R.id.textViewHolderLayout2)
    protected RelativeLayout mTextViewHolderLayout2;
    @Nullable
    @InjectView(R.id.textViewHolderLayout3)
    protected RelativeLayout mTextViewHolderLayout3;
    @InjectView(R.id.innerLinearLayout)
    protected LinearLayout mInnerLinearLayout;
    /**
     * The cell's own copy of the row's items, index-aligned with the slots.
     */
    protected Vector<Object> mItems = new Vector<Object>();
    /**
     * Slot i uses mTextViews[i] and mTextViewHolderLayouts[i]; both arrays are filled in
     * onFinishInflate.
     */
    protected TextView mTextViews[] = new TextView[3];
    protected RelativeLayout mTextViewHolderLayouts[] = new RelativeLayout[3];
    protected BaseAdapter mAdapter;

    //region Constructor
    public SearchBooksListViewCell(Context context) {
        // The tablet and phone layouts are inflated as children of this view.
        super(context);
        if (TabletDetector.isTablet(context)) {
            inflate(context, R.layout.cell_search_books_tablet, this);
        }
        else {
            inflate(context, R.layout.cell_search_books, this);
        }
        init(null, 0);
        // A view built in code gets no onFinishInflate call from the inflater, so it is called
        // here to find the slots and attach click listeners. Cells inflated from XML get the call
        // from the framework.
        onFinishInflate();
    }

    public SearchBooksListViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TabletDetector.isTablet(context)) {
            inflate(context, R.layout.cell_search_books_tablet, this);
        }
        else {
            inflate(context, R.layout.cell_search_books, this);
        }
        init(attrs, 0);
    }

    public SearchBooksListViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (TabletDetector.isTablet(context)) {
            inflate(context, R.layout.cell_search_books_tablet, this);
        }
        else {
            inflate(context, R.layout.cell_search_books, this);
        }
        init(attrs, defStyle);
    }
    //endregion
    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.SearchBooksListViewCell, defStyle, 0);
        a.recycle();
    }

    /**
     * Slot mSelectedIndex gets the selected look (yellow fill, brown text) and every other slot
     * gets the plain look (white fill, blue text). Missing slots are skipped.
     */
    public void updateSelectedState() {
        for (int i = 0; i < 3; i++) {
            if (mTextViewHolderLayouts[i] != null) {
                if (i == mSelectedIndex) {
                    mTextViewHolderLayouts[i].setBackgroundResource(R.drawable.search_item_selected_background);
                    mTextViews[i].setBackgroundColor(getContext().getResources().getColor(R.color.yellow));
                    mTextViews[i].setTextColor(getContext().getResources().getColor(R.color.brown));
                } else {
                    mTextViewHolderLayouts[i].setBackgroundResource(R.drawable.white_button_background);
                    mTextViews[i].setBackgroundColor(getContext().getResources().getColor(R.color.white));
                    mTextViews[i].setTextColor(getContext().getResources().getColor(R.color.blue));
                }
            }
        }
    }

    public void setTitle(int index, String title) {
        // Out-of-range indexes and missing slots are ignored.
        if (index >= 0 && index < 3) {
            if (mTextViews[index] != null) {
                mTextViews[index].setText(title);
            }
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        mSelectedIndex = selectedIndex;
        updateSelectedState();
    }

    public void setTitles(String[] titles) {
        for (int i = 0; i < titles.length; i++) {
            setTitle(i, titles[i]);
        }
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Fields are looked up by id here despite their inject annotations, so they are set
        // whichever constructor ran.
        mTextViewHolderLayout1 = (RelativeLayout)findViewById(R.id.textViewHolderLayout1);
        mTextViewHolderLayout2 = (RelativeLayout)findViewById(R.id.textViewHolderLayout2);
        mTextViewHolderLayout3 = (RelativeLayout)findViewById(R.id.textViewHolderLayout3);
        mTextView1 = (TextView)findViewById(R.id.textView1);
        mTextView2 = (TextView)findViewById(R.id.textView2);
        mTextView3 = (TextView)findViewById(R.id.textView3);
        mInnerLinearLayout = (LinearLayout)findViewById(R.id.innerLinearLayout);
        mTextViews[0] = mTextView1;
        mTextViews[1] = mTextView2;
        mTextViews[2] = mTextView3;
        mTextViewHolderLayouts[0] = mTextViewHolderLayout1;
        mTextViewHolderLayouts[1] = mTextViewHolderLayout2;
        mTextViewHolderLayouts[2] = mTextViewHolderLayout3;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemSelected(v);
            }
        };
        // Listeners go on the holder layouts, not the text views. The null check skips a missing
        // third slot.
        for (View v : mTextViewHolderLayouts) {
            if (v != null) {
                v.setOnClickListener(onClickListener);
            }
        }
    }

    public void setItems(List items) {
        mItems.clear();
        mItems.addAll(items);
        applyItems();
    }

    public void applyItems() {
        // An empty list leaves the cell unchanged.
        if (mItems.size() > 0) {
            Object item = mItems.get(0);
            int count = mItems.size();
            int selectedIndex = -1;
            // The first item's type decides the section, so a row must hold only one kind of item.
            if (item instanceof SearchBooksFragment.AgeItem) {
                for (int i = 0; i < count; i++) {
                    SearchBooksFragment.AgeItem ageItem = (SearchBooksFragment.AgeItem)mItems.get(i);
                    setTitle(i, ageItem.getTitle());
                    // If the criteria value lives in another row, selectedIndex stays -1 and
                    // nothing is highlighted here. For a phone row holding the age 5 and age 6
                    // items with the criteria at age 6, it becomes 1.
                    if (BookSearchCriteria.getDefaultCriteria().getAgeType().equals(ageItem.getAgeType())) {
                        selectedIndex = i;
                    }
                }
            } else if (item instanceof SearchBooksFragment.OrderItem) {
                for (int i = 0; i < count; i++) {
                    SearchBooksFragment.OrderItem orderItem = (SearchBooksFragment.OrderItem) mItems.get(i);
                    setTitle(i, orderItem.getTitle());
                    if (BookSearchCriteria.getDefaultCriteria().getOrder().equals(orderItem.getOrder())) {
                        selectedIndex = i;
                    }
                }
            } else if (item instanceof BookTheme) {
                for (int i = 0; i < count; i++) {
                    BookTheme bookTheme = (BookTheme)mItems.get(i);
                    setTitle(i, bookTheme.getName());
                    // getTheme() is called on the criteria's theme, so a theme must already be set
                    // in the criteria.
                    if (BookSearchCriteria.getDefaultCriteria().getTheme().getTheme().equals(bookTheme.getTheme())) {
                        selectedIndex = i;
                    }
                }
            }
            setSelectedIndex(selectedIndex);
            for (int m = 0; m < count; m++) {
                // There is no null check here, so count must not exceed the slots in the layout;
                // the adapter's grouping by two or three keeps it within that.
                mTextViewHolderLayouts[m].setVisibility(VISIBLE);
            }
            for (int n = count; n < 3; n++) {
                if (mTextViewHolderLayouts[n] != null) {
                    // INVISIBLE rather than GONE keeps the empty slot's space, so a short row
                    // keeps the same slot positions as a full one.
                    mTextViewHolderLayouts[n].setVisibility(INVISIBLE);
                }
            }
        }
    }

    @Override
    public void setMinimumHeight(int minHeight) {
        // Passed on to the inner layout so the slots fill the height the adapter requests.
        super.setMinimumHeight(minHeight);
        mInnerLinearLayout.setMinimumHeight(minHeight);
    }

    public void onItemSelected(View view) {
        Object item = null;
        // Maps the tapped holder to its slot, highlights the slot at once and takes the matching
        // item.
        if (view.getId() == R.id.textViewHolderLayout1) {
            setSelectedIndex(0);
            item = mItems.get(0);
        }
        else if (view.getId() == R.id.textViewHolderLayout2) {
            setSelectedIndex(1);
            item = mItems.get(1);
        }
        else if (view.getId() == R.id.textViewHolderLayout3) {
            setSelectedIndex(2);
            item = mItems.get(2);
        }
        // Writes the chosen value into the shared default criteria, the same object that
        // applyItems reads.
        if (item instanceof SearchBooksFragment.AgeItem) {
            BookSearchCriteria.getDefaultCriteria().setAgeType(((SearchBooksFragment.AgeItem)item).getAgeType());
        }
        else if (item instanceof SearchBooksFragment.OrderItem) {
            BookSearchCriteria.getDefaultCriteria().setOrder(((SearchBooksFragment.OrderItem)item).getOrder());
        }
        else if (item instanceof BookTheme) {
            BookSearchCriteria.getDefaultCriteria().setTheme(((BookTheme)item));
        }
        // The refresh is posted so every row, including the one holding the previous choice,
        // reruns applyItems after this click is handled. setAdapter must have been called before
        // any tap.
        post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
    }
}
