/*
 * Maps a customer credit field to its view by reading the type key from the model's JSON content.
 */
package de.rendavia.mticket.view.fieldtype;

import com.google.gson.JsonObject;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.ViewTypeCustomerCredit;
import de.rendavia.mticket.view.viewtypes.ViewTypeNothing;

public class FieldTypeCustomerCredit extends FieldType {
    private static final String TAG = "FieldTypeCustomerCredit";

    private static final String TYPE_CUSTOMER_CREDIT = "customer_credit";

    public FieldTypeCustomerCredit(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public ViewType createViewType(BaseLayoutField model) {
        // Starts empty so that a missing type still reaches the comparison below and ends in
        // ViewTypeNothing.
        String type = "";
        JsonObject content = model.getContent();

        // An absent key and a JSON null both count as missing. Either case is logged as an error
        // but does not throw.
        if (content.has("type") && !content.get("type").isJsonNull()) {
            type = content.get("type").getAsString();
        } else {
            LogCat.e(TAG, "Content does not contain required key \"type\"");
        }

        // Example: content {"type":"customer_credit"} gives ViewTypeCustomerCredit, while
        // {"type":"credit"} or no type gives ViewTypeNothing.
        if (TYPE_CUSTOMER_CREDIT.equals(type)) {
            return new ViewTypeCustomerCredit(getFieldView());
        } else {
            return new ViewTypeNothing(getFieldView());
        }
    }
}
