/*
 * Display field for a customer credit taken from the model content's "value" entry. The default
 * value falls back to getDefaultValue as a JSON string, or JsonNull when that is null.
 * setDisplayText shows the entry's text and sets existsValue only when the entry is present and
 * not JSON null.
 */
package de.rendavia.mticket.view.viewtypes;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.ViewHolder;

public class ViewTypeCustomerCredit extends ViewTypeDisplayText {

    private static final String TAG = "ViewTypeCustomerCredit";

    public ViewTypeCustomerCredit(final LayoutFieldView view) {
        super(view);
    }

    @Override
    protected JsonElement getDefaultValueFromContent() {
        // The content entry wins even when it holds JSON null, which is returned as it is.
        if (getModel().getContent().has("value")) {
            return getModel().getContent().get("value");
        } else {
            String defaultValue = getDefaultValue();
            return (defaultValue == null) ? JsonNull.INSTANCE : new JsonPrimitive(defaultValue);
        }
    }


    @Override
    protected void setDisplayText(final ViewHolder holder, final BaseLayoutField model) {
        if (model.getContent().has("value")) {
            JsonElement valueElement = model.getContent().get("value");
            // get returns null only for a missing key; a JSON null entry comes back as JsonNull
            // and holds no string to show.
            if (valueElement != null && !valueElement.isJsonNull()) {
                LogCat.v(TAG, "Value: " + valueElement);
                // getAsString expects a primitive entry; for example the number 12.5 is shown as
                // "12.5".
                String text = valueElement.getAsString();
                holder.setValueText(text);
                // Set only on this path, so a missing or null entry leaves existsValue unchanged.
                existsValue = true;
            }
        }
    }
}
