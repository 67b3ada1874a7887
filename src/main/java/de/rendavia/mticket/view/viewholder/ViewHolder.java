/*
 * Wraps one inflated row and gives callers null-tolerant setters for its label, value,
 * description, correction, error and divider views, which subclasses supply through abstract
 * getters. Each setter checks its getter for null, so a row lacking a view skips that step. The
 * divider flag links the error display to the divider: showing the error hides the divider, and
 * hiding the error shows it again unless the flag was cleared.
 */
package de.rendavia.mticket.view.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public abstract class ViewHolder {

    private final ViewGroup mRootView;
    /**
     * True by default. While it is true, setErrorVisibility toggles the divider, so a divider
     * hidden with hideDivider reappears on the next setErrorVisibility call unless this is set to
     * false.
     */
    private boolean mHasNormalDivider = true;

    public ViewHolder(ViewGroup inflatedView) {
        mRootView = inflatedView;
    }

    public abstract TextView getAdditionalInfoView();

    public abstract TextView getCorrectionView();

    public abstract TextView getDescriptionView();

    public abstract View getDividerView();

    public abstract View getErrorDividerView();

    public abstract TextView getErrorView();

    public abstract TextView getLabelView();

    public ViewGroup getRootView() {
        return mRootView;
    }

    public abstract TextView getValueView();

    public boolean hasNormalDivider() {
        return mHasNormalDivider;
    }

    /**
     * INVISIBLE keeps the divider's space in the layout, unlike the GONE that setErrorVisibility
     * uses.
     */
    public void hideDivider() {
        if (getDividerView() != null) {
            getDividerView().setVisibility(View.INVISIBLE);
        }
    }

    public void setAdditionalInfoVisibility(int visibility) {
        if (getAdditionalInfoView() != null) {
            getAdditionalInfoView().setVisibility(visibility);
        }
    }

    /*
     * Common setters for all view holders
     */

    public void setCorrectionText(CharSequence text) {
        if (getCorrectionView() != null) {
            getCorrectionView().setText(text);
        }
    }

    public void setCorrectionVisibility(int visibility) {
        if (getCorrectionView() != null) {
            getCorrectionView().setVisibility(visibility);
        }
    }

    public void setDescriptionText(CharSequence text) {
        if (getDescriptionView() != null) {
            getDescriptionView().setText(text);
        }
    }

    public void setDescriptionVisibility(int visibility) {
        if (getDescriptionView() != null) {
            getDescriptionView().setVisibility(visibility);
        }
    }

    public void setErrorText(CharSequence text) {
        if (getErrorView() != null) {
            getErrorView().setText(text);
        }
    }

    /**
     * The error divider gets the same colour as its background, so the error text and its line
     * match.
     */
    public void setErrorTextColor(int color) {
        if (getErrorView() != null) {
            getErrorView().setTextColor(color);
        }
        if (getErrorDividerView() != null) {
            getErrorDividerView().setBackgroundColor(color);
        }
    }

    public void setErrorVisibility(int visibility) {
        if (getErrorView() != null) {
            getErrorView().setVisibility(visibility);
        }
        if (getErrorDividerView() != null) {
            getErrorDividerView().setVisibility(visibility);
        }

        // Any value other than VISIBLE, including INVISIBLE as well as GONE, makes the divider
        // visible. For example, setErrorVisibility(View.GONE) after hideDivider shows the divider
        // again.
        if (getDividerView() != null && mHasNormalDivider) {
            if (visibility == View.VISIBLE) {
                getDividerView().setVisibility(View.GONE);
            } else {
                getDividerView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both flags are set, so the row can take focus in touch mode as well as by keyboard.
     */
    public void setFocusable(boolean enable) {
        if (getRootView() != null) {
            getRootView().setFocusable(enable);
            getRootView().setFocusableInTouchMode(enable);
        }
    }

    public void setHasNormalDivider(boolean hasNormalDivider) {
        mHasNormalDivider = hasNormalDivider;
    }

    public void setInputType(int inputType) {
        if (getValueView() != null) {
            getValueView().setInputType(inputType);
        }
    }

    public void setLabelText(CharSequence text) {
        if (getLabelView() != null) {
            getLabelView().setText(text);
        }
    }

    public void setLabelTextColor(int color) {
        if (getLabelView() != null) {
            getLabelView().setTextColor(color);
        }
    }

    public void setLabelVisibility(int visibility) {
        if (getLabelView() != null) {
            getLabelView().setVisibility(visibility);
        }
    }

    public void setValueText(CharSequence text) {
        // Setting a value first clears any shown error, which by the divider rule above also
        // restores the normal divider.
        setErrorVisibility(View.GONE);

        if (getValueView() != null) {
            getValueView().setText(text);
        }
    }

    public void setValueTextColor(int color) {
        if (getValueView() != null) {
            getValueView().setTextColor(color);
        }
    }

    public void setValueVisibility(int visibility) {
        if (getValueView() != null) {
            getValueView().setVisibility(visibility);
        }
    }

    public void setupKeyboardNextButton(TextView.OnEditorActionListener actionListener) {
        // Does nothing without a listener, so the IME action and the listener are set together or
        // not at all.
        if (getValueView() != null && actionListener != null) {
            getValueView().setImeOptions(EditorInfo.IME_ACTION_NEXT);
            getValueView().setOnEditorActionListener(actionListener);
        }
    }

    public void showDivider() {
        if (getDividerView() != null) {
            getDividerView().setVisibility(View.VISIBLE);
        }
    }

}
