/*
 * Chooses a sub-product view from the selection_mode content key. single opens a choice dialog and
 * multiple a multi-select view; any other value is logged and shown as nothing.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.ViewTypeDialogChoiceSubProduct;
import de.rendavia.mticket.view.viewtypes.ViewTypeMultipleSubProduct;
import de.rendavia.mticket.view.viewtypes.ViewTypeNothing;

public class FieldTypeSubProduct extends FieldType {
    private static final String TAG = "FieldTypeSubProduct";
    private static final String KEY_SELECTION_MODE = "selection_mode";

    public FieldTypeSubProduct(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public ViewType createViewType(BaseLayoutField model) {
        // selection_mode must be present and non-null, because get's result is used without a
        // check. A missing key makes get return null, and this call then throws.
        String selectionMode = model.getContent().get(KEY_SELECTION_MODE).getAsString();
        // Matching is exact and case-sensitive, so "Single" is logged as invalid and rendered as
        // ViewTypeNothing.
        if ("single".equals(selectionMode)) {
            return new ViewTypeDialogChoiceSubProduct(getFieldView());
        } else if ("multiple".equals(selectionMode)) {
            return new ViewTypeMultipleSubProduct(getFieldView());
        } else {
            LogCat.e(TAG, "createViewType: invalid view type: " + selectionMode);
            return new ViewTypeNothing(getFieldView());
        }
    }
}
