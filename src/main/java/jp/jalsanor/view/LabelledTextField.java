/*
 * Composite input row: the constructors inflate labelled_text_field into this layout and read the
 * custom XML attributes into fields, and onFinishInflate then applies them to the label, the
 * required marker and the EditText. The XML constructors rely on the inflater calling
 * onFinishInflate afterwards. The code-only constructor has no attributes to read, so it injects
 * members and calls onFinishInflate itself.
 */
package jp.jalsanor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.jalsanor.R;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

public class LabelledTextField extends RelativeLayout {
	@InjectView(R.id.label)
	protected TextView mTitleLabel;
	@InjectView(R.id.textField)
	protected EditText mTextField;
	@InjectView(R.id.requiredImageView)
	protected ImageView mRequiredImageView;
	protected String mTitle;
	protected String mHint;
	protected boolean mIsPassword;
	/**
	 * Defaults to true, so the required marker shows unless the attribute sets it false.
	 */
	protected boolean mRequired = true;
	/**
	 * Zero keeps the layout's height; any other value turns the field into an eight-line
	 * multi-line box in onFinishInflate.
	 */
	protected int mTextFieldHeight;

	public LabelledTextField(Context context) {

		super(context);
		// Inflating first puts the children in place, so the lookups in onFinishInflate can find
		// them.
		inflate(getContext(), R.layout.labelled_text_field, this);
		init(null, 0);
		RoboGuice.injectMembers(context, this);
		onFinishInflate();
	}

	public LabelledTextField(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(getContext(), R.layout.labelled_text_field, this);
		init(attrs, 0);
	}

	public LabelledTextField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(getContext(), R.layout.labelled_text_field, this);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {

		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.LabelledTextField, defStyle, 0);

		int at;
		// Only attributes actually present are visited, so absent ones keep the field defaults.
		for (int i = 0, n = a.getIndexCount(); i < n; ++i) {
			at = a.getIndex(i);
			switch (at) {
			case R.styleable.LabelledTextField_required:
				mRequired = a.getBoolean(at, true);
				break;
			case R.styleable.LabelledTextField_labelText:
				mTitle = a.getString(at);
				break;
			case R.styleable.LabelledTextField_hintText:
				mHint = a.getString(at);
				break;
			case R.styleable.LabelledTextField_isPassword:
				mIsPassword = a.getBoolean(at, false);
				break;
			case R.styleable.LabelledTextField_textFieldHeight:
				mTextFieldHeight = (int) a.getDimension(at, 0);
				break;
			}
		}
		// The TypedArray must be recycled after reading; every value has already been copied into
		// a field.
		a.recycle();
	}

	public void reloadTextField() {
		// Re-reads the EditText from the view tree, replacing whatever reference injection or
		// onFinishInflate stored.
		mTextField = (EditText) findViewById(R.id.textField);
	}

	/**
	 * @see android.widget.RelativeLayout#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTitleLabel = (TextView) findViewById(R.id.label);
		if (mTitleLabel != null) {
			mTitleLabel.setText(mTitle);
		}
		mRequiredImageView = (ImageView) findViewById(R.id.requiredImageView);
		if (mRequiredImageView != null) {
			if (mRequired) {
				mRequiredImageView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the marker's space, so the layout does not
				// shift between required and optional fields.
				mRequiredImageView.setVisibility(View.INVISIBLE);
			}
		}
		mTextField = (EditText) findViewById(R.id.textField);
		if (mTextField != null) {
			mTextField.setHint(mHint);
			if (mIsPassword) {
				// If a text field height is also set, the multi-line input type below replaces
				// this password type.
				mTextField
						.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
								| InputType.TYPE_CLASS_TEXT);
			}
			if (mTextFieldHeight != 0) {
				// The cast requires the EditText's direct parent to be a RelativeLayout.
				RelativeLayout.LayoutParams relativeLayoutParams = (LayoutParams) mTextField
						.getLayoutParams();
				relativeLayoutParams.height = mTextFieldHeight;
				mTextField.setLayoutParams(relativeLayoutParams);
				mTextField.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				mTextField.setGravity(Gravity.LEFT | Gravity.TOP);
				mTextField.setLines(8);
			}

		}
	}

	public Editable getInputText() {
		// Returns the field's live Editable, so changes made to it show in the field.
		return mTextField.getText();
	}

	public void setInputText(String aString) {
		mTextField.setText(aString);
	}

	public EditText getTextField() {
		return mTextField;
	}

}
