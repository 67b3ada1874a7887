package de.rendavia.mticket.view.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Reports every text change to a listener as valid or invalid, using the subclass check.
 */
public abstract class LimitedEntryEditText extends BaseEditText implements TextWatcher {

    /**
     * The {@link de.rendavia.mticket.view.edittext.LimitedEntryEditText.OnEntryInsertedListener} interface defines an interface to
     * be called when a valid or invalid entry was written to the EditText
     */
    public interface OnEntryInsertedListener {

        public void onValidEntryInserted(String text);
        public void onInvalidEntryInserted(String text);
    }

    protected OnEntryInsertedListener mEntryInsertedListener;

    /**
     * The watcher is added on attach and removed on detach, so no callbacks arrive while detached
     * and the view is not held by its own field.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getEditTextView().addTextChangedListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getEditTextView().removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // no op
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // With no listener set, nothing is validated.
        if (mEntryInsertedListener != null && s != null) {
            if (isEntryValid(s)) {
                mEntryInsertedListener.onValidEntryInserted(s.toString());
            } else {
                mEntryInsertedListener.onInvalidEntryInserted(s.toString());
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // no op
    }

    /**
     * Determine if the entry is valid or invalid
     * @param s the CharSequence that is currently being entered
     * @return true if s is valid, false if it is not
     */
    protected abstract boolean isEntryValid(CharSequence s);

    public void setOnEntryInsertedListener(OnEntryInsertedListener onEntryInsertedListener) {
        mEntryInsertedListener = onEntryInsertedListener;
    }

    public LimitedEntryEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LimitedEntryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitedEntryEditText(Context context) {
        super(context);
    }
}
