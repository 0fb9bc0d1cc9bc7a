/*
 * A sticky section header that inflates its own layout and shows a single title label, set per
 * section by the list adapter.
 */
package jp.jalsanor.app.search_books;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.jalsanor.R;

import roboguice.inject.InjectView;

public class SearchBooksListViewHeader extends RelativeLayout {
    @InjectView(R.id.titleLabel)
    protected TextView mTitleLabel;

    //region Constructor
    public SearchBooksListViewHeader(Context context) {
        super(context);
        inflate(context, R.layout.header_search_books, this);
        init(null, 0);
        // A view built in code gets no onFinishInflate call from the inflater, so it is called
        // here to find the label.
        onFinishInflate();
    }

    public SearchBooksListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.header_search_books, this);
        init(attrs, 0);
    }

    public SearchBooksListViewHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.header_search_books, this);
        init(attrs, defStyle);
    }
    //endregion
    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.SearchBooksListViewHeader, defStyle, 0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up by id so setTitle works whichever constructor ran.
        mTitleLabel = (TextView)findViewById(R.id.titleLabel);
    }

    public void setTitle(String item) {
        mTitleLabel.setText(item);
    }
}
