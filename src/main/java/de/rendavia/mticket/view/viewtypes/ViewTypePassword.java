/*
 * A variant of the text field whose input dialog masks what is typed and offers a toggle to show
 * it.
 */
package de.rendavia.mticket.view.viewtypes;

import android.text.InputType;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.DialogViewHolder;

public class ViewTypePassword extends ViewTypeText {
    /**
     * The text class combined with the password variation makes the input field mask the
     * characters typed.
     */
    private static final int INPUT_TYPE_PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;


    public ViewTypePassword(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    protected void setInputType(DialogViewHolder dialogViewHolder, BaseLayoutField model) {
        dialogViewHolder.getTextInputLayout().setPasswordVisibilityToggleEnabled(true); // for material TextInputLayout

        dialogViewHolder.setInputType(INPUT_TYPE_PASSWORD);
        dialogViewHolder.setupKeyboardNextButton(this);
    }
}
