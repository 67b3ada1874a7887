/*
 * Field type whose view is ViewTypeNothing in every case, whatever the model holds.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.ViewTypeNothing;

public class FieldTypeNothing extends FieldType {

    public FieldTypeNothing(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public ViewType createViewType(BaseLayoutField model) {
        // The model is not read here, so even a null model yields the empty view from this method.
        return new ViewTypeNothing(getFieldView());
    }
}
