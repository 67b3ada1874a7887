/*
 * Turns a voucher layout field into its view type: whatever model is passed, createViewType
 * returns a new voucher summary item bound to the field view given to the constructor.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.ViewTypeSummaryItemVoucher;

/**
 * Always renders the voucher summary item, whose model name holds the voucher code.
 */
public class FieldTypeVoucher extends FieldType {

    public FieldTypeVoucher(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public ViewType createViewType(BaseLayoutField model) {
        // The model argument is unused, as in FieldTypeProduct.
        return new ViewTypeSummaryItemVoucher(getFieldView());
    }
}
