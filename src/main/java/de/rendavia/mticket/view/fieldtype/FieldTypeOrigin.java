/*
 * Maps an origin field to the origin view when its model is named origin, and to ViewTypeNothing
 * otherwise.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.ViewTypeNothing;
import de.rendavia.mticket.view.viewtypes.ViewTypeOrigin;

/**
 * Handles the representation of the origin fields
 *
 */
public class FieldTypeOrigin extends FieldType {
    private static final String TAG = "FieldTypeOrigin";

    private static final String NAME_ORIGIN = "origin";

    public FieldTypeOrigin(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public ViewType createViewType(BaseLayoutField model) {
        // This guard handles a null model by logging it and returning the empty view instead of
        // throwing.
        if (model == null) {
            LogCat.e(TAG, "createViewType model = null");
            return new ViewTypeNothing(getFieldView());
        }

        String name = model.getName();
        // Matching is by name only; the content is not read.
        if (NAME_ORIGIN.equals(name)) {
            return new ViewTypeOrigin(getFieldView());
        } else {
            // The log message quotes the unexpected name, which may be null, and the inherited
            // TYPE_ORIGIN value.
            LogCat.e(TAG, "createViewType unkown name \"" + model.getName() + "\" for type \"" + TYPE_ORIGIN + "\"");
            return new ViewTypeNothing(getFieldView());
        }
    }
}
