/*
 * Shows its field as a product summary item in every case, without reading the model.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.ViewTypeSummaryItemProduct;

public class FieldTypeProduct extends FieldType {

    public FieldTypeProduct(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public ViewType createViewType(BaseLayoutField model) {
        // Any model, whatever its name or content, gets ViewTypeSummaryItemProduct.
        return new ViewTypeSummaryItemProduct(getFieldView());
    }


}
