/*
 * Binds and fills a cell showing a book's details: a thumbnail loaded from a URL plus author,
 * registration date, theme and target-age rows. Each constructor inflates either the tablet or the
 * phone layout into this view, chosen by TabletDetector, and onFinishInflate then looks up the
 * child views and stores them in the fields. setBookDescription writes straight into those fields,
 * so it must run only after they are bound; setThumbnailSize resizes the image holder on its own.
 */
package jp.jalsanor.app.book_detail;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import jp.jalsanor.R;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.not_persistent.BookDescription;

import roboguice.inject.InjectView;

public class BookDetailInfoCell extends RelativeLayout
{
    /**
     * The view fields below are assigned by findViewById in onFinishInflate, so they stay null
     * until that method has run.
     */
    @InjectView(R.id.thumbnailLayout)
    protected FrameLayout mThumbnailLayout;

    @InjectView(R.id.imageHolderLayout)
    protected RelativeLayout mImageHolderLayout;

    @InjectView(R.id.imageView)
    protected ImageView mImageView;

    @InjectView(R.id.authorRowLayout)
    protected RelativeLayout mAuthorRowLayout;

    @InjectView(R.id.registrationDateRowLayout)
    protected RelativeLayout mRegistrationDateRowLayout;

    @InjectView(R.id.themeRowLayout)
    protected RelativeLayout mThemeRowLayout;

    @InjectView(R.id.ageRowLayout)
    protected RelativeLayout mAgeRowLayout;

    @InjectView(R.id.authorValueLabel)
    protected TextView mAuthorValueLabel;

    @InjectView(R.id.registrationDateValueLabel)
    protected TextView mRegistrationDateValueLabel;

    @InjectView(R.id.themeValueLabel)
    protected TextView mThemeValueLabel;

    @InjectView(R.id.targetAgeValueLabel)
    protected TextView mTargetAgeValueLabel;

    /**
     * Used when the cell is created in code. onFinishInflate is called explicitly here because the
     * framework calls it only for views inflated from XML; without it every view field would
     * remain null.
     */
    public BookDetailInfoCell(Context context)
    {
        super(context);

        if (TabletDetector.isTablet(context)) {
            inflate(context, R.layout.cell_book_detail_info_tablet, this);
        }
        else {
            inflate(context, R.layout.cell_book_detail_info, this);
        }

        init(null, 0);
        this.onFinishInflate();
    }

    /**
     * Used when the cell is inflated from XML; the framework then calls onFinishInflate after this
     * constructor, which binds the view fields.
     */
    public BookDetailInfoCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (TabletDetector.isTablet(context)) {
            inflate(context, R.layout.cell_book_detail_info_tablet, this);
        }
        else {
            inflate(context, R.layout.cell_book_detail_info, this);
        }

        init(attrs, 0);
    }

    public BookDetailInfoCell(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        if (TabletDetector.isTablet(context)) {
            inflate(context, R.layout.cell_book_detail_info_tablet, this);
        }
        else {
            inflate(context, R.layout.cell_book_detail_info, this);
        }

        init(attrs, defStyle);
    }

    /**
     * Resolves the BookDetailInfoCell styleable against attrs and defStyle, then recycles the
     * TypedArray at once, as the framework requires once a TypedArray is done with.
     */
    private void init(AttributeSet attrs, int defStyle)
    {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
            attrs, R.styleable.BookDetailInfoCell, defStyle, 0
        );

        a.recycle();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Lookups run against whichever layout the constructor inflated, so the tablet and phone
        // layouts must both define every id used here.
        mThumbnailLayout = (FrameLayout)findViewById(R.id.thumbnailLayout);
        mImageHolderLayout = (RelativeLayout)findViewById(R.id.imageHolderLayout);
        mImageView = (ImageView)findViewById(R.id.imageView);

        mAuthorRowLayout = (RelativeLayout)findViewById(R.id.authorRowLayout);
        mRegistrationDateRowLayout = (RelativeLayout)findViewById(R.id.registrationDateRowLayout);
        mThemeRowLayout = (RelativeLayout)findViewById(R.id.themeRowLayout);
        mAgeRowLayout = (RelativeLayout)findViewById(R.id.ageRowLayout);

        mAuthorValueLabel = (TextView)findViewById(R.id.authorValueLabel);
        mRegistrationDateValueLabel = (TextView)findViewById(R.id.registrationDateValueLabel);
        mThemeValueLabel = (TextView)findViewById(R.id.themeValueLabel);
        mTargetAgeValueLabel = (TextView)findViewById(R.id.targetAgeValueLabel);
    }

    /**
     * bookDescription must be non-null. The thumbnail loads asynchronously while the text labels
     * are updated immediately.
     */
    public void setBookDescription(BookDescription bookDescription)
    {
        // Update thumbnail image
        Ion.with(mImageView)
                .load(bookDescription.getThumbnailURL())
                .setCallback(new FutureCallback<ImageView>()
                {
                    @Override
                    public void onCompleted(Exception e, ImageView result)
                    {
                        // A redraw is requested only when Ion hands back the view.
                        if (result != null) {
                            result.postInvalidate();
                        }
                    }
                });

        // Update author labels
        SpannableStringBuilder builder = new SpannableStringBuilder();

        for (BookDescription.AuthorBriefInformation authorBriefInformation: bookDescription.getAuthorInformation())
        {
            // Each author becomes one line made of role, a space and name, so roles Writer and
            // Artist with names A and B give "Writer A\nArtist B\n", where only the role words are
            // bold and the last line also ends in a newline.
            int roleStart = builder.length();
            builder.append(authorBriefInformation.getRole());
            StyleSpan boldSpanForRole = new StyleSpan(Typeface.BOLD);
            // INCLUSIVE_EXCLUSIVE keeps the bold span from growing over text appended at its end,
            // so the space and name that follow stay regular weight.
            builder.setSpan(boldSpanForRole, roleStart, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.append(" ").append(authorBriefInformation.getName());

            builder.append("\n");
        }

        mAuthorValueLabel.setText(builder);

        // Update registration date label
        mRegistrationDateValueLabel.setText(bookDescription.getRegisteredAt());

        // Update theme labels
        StringBuilder stringBuilder = new StringBuilder();

        // Joins theme titles one per line, and the trailing newline is then removed, so ["Sea",
        // "Sky"] becomes "Sea\nSky". An empty list leaves the builder empty and the label blank.
        for (String themeTitle: bookDescription.getThemeTitles())
        {
            stringBuilder.append(themeTitle).append("\n");
        }

        if (stringBuilder.length() > 0) {
            stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
        }

        mThemeValueLabel.setText(stringBuilder);

        // Update target age label
        mTargetAgeValueLabel.setText(bookDescription.getTargetAge());
    }

    /**
     * Makes the thumbnail holder a size-by-size square in pixels. The cast requires the holder's
     * parent to be a FrameLayout, otherwise it throws ClassCastException; setLayoutParams then
     * requests the new layout.
     */
    public void setThumbnailSize(int size)
    {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mImageHolderLayout.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = size;
        mImageHolderLayout.setLayoutParams(layoutParams);
        mImageHolderLayout.postInvalidate();
    }
}
