/*
 * Wraps an autocomplete text field and a progress bar, inflated from a layout into this
 * RelativeLayout, and exposes the field's text through the text editor interface. Every
 * constructor calls setup, which hides the progress bar and makes this object the field's focus
 * listener. When the field gains focus and a dialog window has been handed in through
 * setDialogWindow, that window is told to keep the soft keyboard visible and resize for it.
 */
package de.rendavia.mticket.view.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rendavia.mticket.view.viewtypes.ViewTypeCustomAlertDialog;
import de.tickeos.mobile.android.R;

public class BaseEditText extends RelativeLayout implements View.OnFocusChangeListener,
        ViewTypeCustomAlertDialog.TextEditorInterface {

    protected static final String TAG = "BaseEditText";

    private EosAutoCompleteTextView mAutoCompleteView;
    private ProgressBar mProgressBar;
    private Window mWindow;

    public BaseEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public BaseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public BaseEditText(Context context) {
        super(context);
        setup();
    }


    /**
     * Inflating with attachToRoot true makes the layout's views children of this object, so
     * findViewById can find them; the casts need the layout to hold a ProgressBar and an
     * EosAutoCompleteTextView under these ids.
     */
    private void setup() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        inflater.inflate(R.layout.tickeos_autocomplete, this, true);

        mProgressBar = (ProgressBar) findViewById(R.id.tickeos_dialog_progress);
        mProgressBar.setVisibility(GONE);

        mAutoCompleteView = (EosAutoCompleteTextView) findViewById(R.id.tickeos_autocomplete_view);
        mAutoCompleteView.setOnFocusChangeListener(this);
    }

    protected void setProgressBarVisibile(boolean visible) {
        mProgressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public AutoCompleteTextView getEditTextView() {
        return mAutoCompleteView;
    }

    public void setDialogWindow(Window dialogWindow) {
        this.mWindow = dialogWindow;
    }

    /**
     * Only gaining focus is handled, and only when setDialogWindow was called first; losing focus
     * leaves the window's soft input mode as it was.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            if (mWindow != null)
                mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
    
    /**
     * Does nothing when the listener is null, so the field keeps its default IME action.
     */
    public void setupKeyboardNextButton(TextView.OnEditorActionListener listener) {
        if(mAutoCompleteView != null && listener != null) {
            mAutoCompleteView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            mAutoCompleteView.setOnEditorActionListener(listener);
        }
    }

    @Override
    public String getText() {
        return mAutoCompleteView.getText().toString();
    }
    
    /**
     * The cursor is moved to the end of the new text, so setting "Berlin" leaves the selection at
     * index 6.
     */
    @Override
    public void setText(String text) {
    	mAutoCompleteView.setText(text);
    	mAutoCompleteView.setSelection(mAutoCompleteView.getText().length());
    }

    public void setHint(String hint) {
        mAutoCompleteView.setHint(hint);
    }
    
    public void setInputType(int type) {
    	mAutoCompleteView.setInputType(type);
    }

    /**
     * Returns this wrapper rather than the inner field, so callers place the progress bar and
     * field together.
     */
    @Override
    public View getView() {
        return this;
    }

	@Override
	public void setCursorToEnd() {
		mAutoCompleteView.setSelection(mAutoCompleteView.getText().length());
	}
}
