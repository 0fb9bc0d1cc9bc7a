/*
 * Shows up to three capital items side by side in one list row, using the tablet or phone layout
 * depending on the device. onFinishInflate looks up the three text views and their holder layouts,
 * stores them in parallel slot arrays and wires one click listener to every holder present.
 * setCapitals copies the items, fills the first slots and hides the rest, and a click on a holder
 * is mapped back to the item at the same index and passed to the Delegate. onFinishInflate must
 * have run before setCapitals or any click.
 */
package jp.jalsanor.app.search_authors;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import javax.annotation.Nullable;

import jp.jalsanor.R;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.TabletDetector;

import roboguice.inject.InjectView;

public class SearchAuthorsListViewCell extends RelativeLayout {

    @InjectView(R.id.textView1)
    protected TextView mTextView1;

    @InjectView(R.id.textView2)
    protected TextView mTextView2;

    @Nullable
    @InjectView(R.id.textView3)
    protected TextView mTextView3;

    @InjectView(R.id.textViewHolderLayout1)
    protected RelativeLayout mTextViewHolderLayout1;

    @InjectView(R.id.textViewHolderLayout2)
    protected RelativeLayout mTextViewHolderLayout2;

    @Nullable @InjectView(R.id.textViewHolderLayout3)
    protected RelativeLayout mTextViewHolderLayout3;

    /**
     * Parallel per-slot arrays indexed 0 to 2; the third entries stay null when the inflated
     * layout has no third slot.
     */
    protected TextView[] mTextViews = new TextView[3];
    protected RelativeLayout[] mTextViewHolderLayouts = new RelativeLayout[3];

    @InjectView(R.id.innerLinearLayout)
    protected LinearLayout mInnerLinearLayout;

    /**
     * Holds the items currently shown, in slot order, so a click on slot i reads element i.
     */
    protected List<SearchAuthorsFragment.CapitalItem> mCapitals = new Vector<SearchAuthorsFragment.CapitalItem>();

    protected Delegate mDelegate;

    public interface Delegate {
        public void onSelectCapitalItem(SearchAuthorsFragment.CapitalItem capitalItem);
    }


    /**
     * Unlike the other constructors, this one calls onFinishInflate directly, so the view fields,
     * slot arrays and click listeners are ready when the cell is built in code.
     */
    public SearchAuthorsListViewCell(Context context) {
        super(context);
        Context applicationContext = ApplicationSingleton.getInstance().getApplicationContext();
        // Reads the context from ApplicationSingleton, which must already be set, as
        // SearchBooksActivity does at the start of onCreate.
        if (TabletDetector.isTablet(applicationContext)) {
            inflate(context, R.layout.cell_search_authors_tablet, this);
        } else {
            inflate(context, R.layout.cell_search_authors, this);
        }
        init(null, 0);
        onFinishInflate();
    }

    public SearchAuthorsListViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        Context applicationContext = ApplicationSingleton.getInstance().getApplicationContext();
        if (TabletDetector.isTablet(applicationContext)) {
            inflate(context, R.layout.cell_search_authors_tablet, this);
        } else {
            inflate(context, R.layout.cell_search_authors, this);
        }
        init(attrs, 0);
    }

    public SearchAuthorsListViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Context applicationContext = ApplicationSingleton.getInstance().getApplicationContext();
        if (TabletDetector.isTablet(applicationContext)) {
            inflate(context, R.layout.cell_search_authors_tablet, this);
        } else {
            inflate(context, R.layout.cell_search_authors, this);
        }
        init(attrs, defStyle);
    }

    /**
     * The TypedArray must be recycled once obtained; no attribute is read from it here.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.SearchAuthorsListViewCell, defStyle, 0);

        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views are looked up by id again, which sets these fields even when no injection has run.
        mTextView1 = (TextView) this.findViewById(R.id.textView1);
        mTextView2 = (TextView) this.findViewById(R.id.textView2);
        mTextView3 = (TextView) this.findViewById(R.id.textView3);
        mTextViewHolderLayout1 = (RelativeLayout) this.findViewById(R.id.textViewHolderLayout1);
        mTextViewHolderLayout2 = (RelativeLayout) this.findViewById(R.id.textViewHolderLayout2);
        mTextViewHolderLayout3 = (RelativeLayout) this.findViewById(R.id.textViewHolderLayout3);

        mTextViews[0] = mTextView1;
        mTextViews[1] = mTextView2;
        mTextViews[2] = mTextView3;
        mTextViewHolderLayouts[0] = mTextViewHolderLayout1;
        mTextViewHolderLayouts[1] = mTextViewHolderLayout2;
        mTextViewHolderLayouts[2] = mTextViewHolderLayout3;
        mInnerLinearLayout = (LinearLayout)this.findViewById(R.id.innerLinearLayout);

        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickItem(v);
            }
        };

        // Null holders are skipped, so a layout with only two slots still works.
        for(View layout : mTextViewHolderLayouts){
            if(layout != null) {
                layout.setOnClickListener(onClickListener);
            }
        }

    }

    /**
     * Matches the clicked holder's id to slot 0, 1 or 2 and hands the capital at that index to the
     * delegate; with no delegate set, the click is ignored.
     */
    public void onClickItem(View v) {
        if (v.getId() == R.id.textViewHolderLayout1) {
            if (getDelegate() != null) {
                getDelegate().onSelectCapitalItem(mCapitals.get(0));
            }
        } else if (v.getId() == R.id.textViewHolderLayout2) {
            if (getDelegate() != null) {
                getDelegate().onSelectCapitalItem(mCapitals.get(1));
            }
        } else if (v.getId() == R.id.textViewHolderLayout3) {
            if (getDelegate() != null) {
                getDelegate().onSelectCapitalItem(mCapitals.get(2));
            }
        }
    }

    /**
     * Needs at most three items, and a slot for each item given, because the first loop does not
     * check for null. For example, two capitals show slots 0 and 1 with their titles and set slot
     * 2 to GONE if it exists.
     */
    public void setCapitals(List<SearchAuthorsFragment.CapitalItem> capitals) {
        mCapitals.clear();
        mCapitals.addAll(capitals);
        for (int i = 0 ; i < capitals.size() ; i++) {
            mTextViewHolderLayouts[i].setVisibility(View.VISIBLE);
            mTextViews[i].setText(capitals.get(i).getTitle());
        }
        for (int i = capitals.size() ; i < mTextViewHolderLayouts.length ; i++) {
            if(mTextViewHolderLayouts[i] != null) {
                mTextViewHolderLayouts[i].setVisibility(View.GONE);
            }
        }
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Also applied to the inner linear layout so its content is at least as tall as the row.
     */
    @Override
    public void setMinimumHeight(int height) {
        super.setMinimumHeight(height);

        mInnerLinearLayout.setMinimumHeight(height);
    }
}
