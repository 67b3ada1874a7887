/*
 * A payment variant of the text field whose input dialog takes numbers only, with the same
 * keyboard set-up as the plain number field.
 */
package de.rendavia.mticket.view.viewtypes;

import android.text.InputType;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.DialogViewHolder;

public class ViewTypeNumberPayment extends ViewTypeText {

    public ViewTypeNumberPayment(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    protected void setInputType(DialogViewHolder dialogViewHolder, BaseLayoutField model) {
        // Passes this field in when setting up the keyboard's next button.
        dialogViewHolder.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialogViewHolder.setupKeyboardNextButton(this);
    }
}
