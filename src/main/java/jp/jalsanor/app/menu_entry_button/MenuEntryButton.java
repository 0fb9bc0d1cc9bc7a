/*
 * A dashboard tile that inflates its own layout, shows a menu entry's name, icon and colors, and
 * reports clicks to a delegate. Touch releases inside its bounds and releases of the D-pad center
 * or Enter key call the stored click listener. onFinishInflate sets that listener to the button
 * itself, so onClick then forwards the click to the delegate. setMenuEntry writes to the child
 * views, so it must run after they are found. getDefaultSizeForWidth gives a tile size based on
 * screen width.
 */
package jp.jalsanor.app.menu_entry_button;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.jalsanor.R;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.DashboardMenuEntry;

import roboguice.inject.InjectView;

public class MenuEntryButton extends RelativeLayout implements View.OnClickListener {
    @InjectView(R.id.iconImageView)
    protected ImageView mIconImageView;

    @InjectView(R.id.titleLabel)
    protected TextView mTitleLabel;

    @InjectView(R.id.innerLinearLayout)
    protected LinearLayout mInnerLayout;

    /**
     * Listener called directly by the dispatch methods; setOnClickListener stores it here instead
     * of passing it to the superclass.
     */
    protected View.OnClickListener mOnClickListener;

    protected DashboardMenuEntry mMenuEntry;

    public MenuEntryButton(Context context) {
        super(context);
        inflate(context, R.layout.menu_entry_button, this);
        init(null, 0);
        // A button built in code gets no inflation callback from a layout file, so this
        // constructor runs onFinishInflate itself to bind the child views and the click listener.
        this.onFinishInflate();
    }

    public MenuEntryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.menu_entry_button, this);
        init(attrs, 0);
    }

    public MenuEntryButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.menu_entry_button, this);
        init(attrs, defStyle);
    }

    /**
     * Obtains the styleable attributes and recycles them at once; no values are read from them.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.MenuEntryButton, defStyle, 0);


        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Falls back to a lookup by id for any child view that was not already injected.
        if( this.mIconImageView == null )
            this.mIconImageView = (ImageView)this.findViewById(R.id.iconImageView);

        if( this.mTitleLabel == null )
            this.mTitleLabel = (TextView)this.findViewById(R.id.titleLabel);

        if( this.mInnerLayout == null )
            this.mInnerLayout = (LinearLayout)this.findViewById( R.id.innerLinearLayout );

        // Routes the stored listener to this button's onClick, which passes clicks on to the
        // delegate.
        this.setOnClickListener( this );
    }

    public DashboardMenuEntry getMenuEntry() {
        return this.mMenuEntry;
    }
    public void setMenuEntry(DashboardMenuEntry menuEntry) {
        this.mMenuEntry = menuEntry;

        if( menuEntry != null ) {
            int buttonColor = menuEntry.getButtonColor();

            Context context = ApplicationSingleton.getInstance().getApplicationContext();
            // mutate() gives this button its own drawable state, so recoloring does not change the
            // background of other buttons loaded from the same resource.
            LayerDrawable layerDrawable = (LayerDrawable)context.getResources().getDrawable( R.drawable.yellow_button_background ).mutate();
            // The topmost layer is the one recolored with the entry's button color.
            GradientDrawable gradientDrawable = (GradientDrawable)layerDrawable.getDrawable( layerDrawable.getNumberOfLayers() - 1 );

            gradientDrawable.setColor(buttonColor);

            this.mInnerLayout.setBackgroundDrawable( layerDrawable );
            this.mTitleLabel.setText( menuEntry.getName() );
            if( menuEntry.getImageName() != null ) {
                String imageName = menuEntry.getImageName();
                // The icon is looked up by resource name among the app's drawables.
                int identifier = context.getResources().getIdentifier( imageName, "drawable", context.getPackageName() );
                this.mIconImageView.setImageResource( identifier );
            }

            this.mTitleLabel.setTextColor( this.mMenuEntry.getLabelColor() );

            this.postInvalidate();
        }
    }
    /**
     * Tablets get 310/1024 of the width at a 310:170 ratio, e.g. a width of 1024 gives 310 by 170.
     * Phones get half the width at 16:9, e.g. 720 gives 360 by 202. Each value is truncated to
     * int.
     */
    public static Point getDefaultSizeForWidth(int width) {
        Point size = new Point();

        if( TabletDetector.isTablet(ApplicationSingleton.getInstance().getApplicationContext()) ) {
            size.x = (int)((float)width * 310.0 / 1024.0);
            size.y = (int)((float)size.x * (170.0 / 310.0));

        } else {
            size.x = (int)( (float)width * 0.5 );
            size.y = (int)( (float)size.x * (9.0 / 16.0));

        }

        return size;
    }

    protected Delegate mDelegate;
    public Delegate getDelegate() {
        return mDelegate;
    }
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public interface Delegate {
        public void onClickMenuEntryButton( MenuEntryButton me );
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A release inside the button calls the listener before normal dispatch.
        if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= 0 && event.getY() >= 0 && event.getX() < getWidth() && event.getY() < getHeight()) {
            if( this.mOnClickListener != null )
                this.mOnClickListener.onClick(this);
        }

        // The event still reaches the children and normal handling after the listener call.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if( event.getAction() == KeyEvent.ACTION_UP ) {
            // Releasing the D-pad center or Enter key acts as a click.
            if( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) {
                if( this.mOnClickListener != null )
                    this.mOnClickListener.onClick(this);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.mOnClickListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Does nothing when no delegate is set.
        if( this.getDelegate() != null )
            this.getDelegate().onClickMenuEntryButton(this);
    }
}
