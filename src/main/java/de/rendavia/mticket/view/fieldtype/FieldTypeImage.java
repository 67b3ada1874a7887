/*
 * Renders its field as an image view in every case, ignoring the model passed in.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.ViewTypeImage;

public class FieldTypeImage extends FieldType {
    public FieldTypeImage(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public ViewType createViewType(BaseLayoutField model) {
        // Neither name nor content is checked, so any field given this type shows as an image.
        return new ViewTypeImage(getFieldView());
    }
}
