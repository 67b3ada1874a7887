/*
 * Acts in a field list as a row with no field views. Each getter returns null, and the text,
 * colour, visibility and focus setters are overridden to do nothing, so callers can drive it like
 * any other holder. Setters it does not override still run the base code, which leaves the layout
 * untouched because every view getter returns null.
 */
package de.rendavia.mticket.view.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MultipleSubProductViewHolder extends ViewHolder {

    public MultipleSubProductViewHolder(ViewGroup inflatedView) {
        super(inflatedView);
    }

    @Override
    public TextView getAdditionalInfoView() {
        return null;
    }

    @Override
    public TextView getCorrectionView() {
        return null;
    }

    @Override
    public TextView getDescriptionView() {
        return null;
    }

    @Override
    public View getDividerView() {
        return null;
    }

    @Override
    public View getErrorDividerView() {
        return null;
    }

    @Override
    public TextView getErrorView() {
        return null;
    }

    @Override
    public TextView getLabelView() {
        return null;
    }

    @Override
    public TextView getValueView() {
        return null;
    }

    @Override
    public void setCorrectionText(CharSequence text) {

    }

    @Override
    public void setCorrectionVisibility(int visibility) {

    }

    @Override
    public void setDescriptionText(CharSequence text) {

    }

    @Override
    public void setDescriptionVisibility(int visibility) {

    }

    @Override
    public void setErrorText(CharSequence text) {

    }

    @Override
    public void setErrorTextColor(int color) {

    }

    @Override
    public void setErrorVisibility(int visibility) {

    }

    /**
     * Unlike the base version, this leaves the root row's focusability as the layout set it.
     */
    @Override
    public void setFocusable(boolean focusable) {

    }

    @Override
    public void setLabelText(CharSequence text) {

    }

    @Override
    public void setLabelTextColor(int color) {

    }

    @Override
    public void setLabelVisibility(int visibility) {

    }

    /**
     * Unlike the base version, this does not call setErrorVisibility, though with null views that
     * call would change nothing either.
     */
    @Override
    public void setValueText(CharSequence text) {

    }

    @Override
    public void setValueTextColor(int color) {

    }

    @Override
    public void setValueVisibility(int visibility) {

    }
}
