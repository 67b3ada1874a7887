/*
 * A variant of the text field whose input dialog uses a numeric keyboard and otherwise behaves
 * like the text field it extends.
 */
package de.rendavia.mticket.view.viewtypes;

import android.text.InputType;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.DialogViewHolder;

public class ViewTypeNumber extends ViewTypeText {

    public ViewTypeNumber(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    protected void setInputType(DialogViewHolder dialogViewHolder, BaseLayoutField model) {
        dialogViewHolder.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Passes this field in when setting up the keyboard's next button.
        dialogViewHolder.setupKeyboardNextButton(this);
    }
}
