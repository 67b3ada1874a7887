/*
 * Maps a credit amount layout field to its view, choosing by the model's name rather than by its
 * content.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.ViewTypeCreditAmount;
import de.rendavia.mticket.view.viewtypes.ViewTypeNothing;

public class FieldTypeCreditAmount extends FieldType {
    private static final String TAG = "FieldTypeCreditAmount";

    /**
     * Has the same value as the inherited constant and hides it inside this class.
     */
    private static final String TYPE_CREDIT_AMOUNT = "credit_amount";

    public FieldTypeCreditAmount(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public ViewType createViewType(BaseLayoutField model) {
        // Only a field named exactly credit_amount gets the credit amount view. Any other name,
        // including null, falls back to ViewTypeNothing, because equals is called on the constant.
        if (TYPE_CREDIT_AMOUNT.equals(model.getName())) {
            return new ViewTypeCreditAmount(getFieldView());
        } else {
            return new ViewTypeNothing(getFieldView());
        }
    }
}
