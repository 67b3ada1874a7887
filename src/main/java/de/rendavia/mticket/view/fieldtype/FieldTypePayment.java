/*
 * Chooses views for payment form fields from the content's type key. It replaces
 * FieldTypeDefault's mapping entirely rather than extending it. It reuses the parent's type
 * constants, sends date and number to payment-specific views and adds iban. choice never gets the
 * university variant, and checkbox ignores url and HTML labels.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.ViewTypeCheckbox;
import de.rendavia.mticket.view.viewtypes.ViewTypeDatePayment;
import de.rendavia.mticket.view.viewtypes.ViewTypeDialogSingleChoice;
import de.rendavia.mticket.view.viewtypes.ViewTypeIban;
import de.rendavia.mticket.view.viewtypes.ViewTypeNothing;
import de.rendavia.mticket.view.viewtypes.ViewTypeNumberPayment;
import de.rendavia.mticket.view.viewtypes.ViewTypeSwitch;
import de.rendavia.mticket.view.viewtypes.ViewTypeText;

/**
 * A special handling of payment related fields from the {@link FieldTypeDefault}
 *
 */
public class FieldTypePayment extends FieldTypeDefault {
    public FieldTypePayment(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public ViewType createViewType(BaseLayoutField model) {
        // As in the parent, a JSON-null "type" falls back to the empty view.
        if (model.getContent().has(KEY_CONTENT_TYPE)
                && !model.getContent().get(KEY_CONTENT_TYPE).isJsonNull()) {
            // The has and isJsonNull checks above guarantee a non-null element here, so
            // getAsString can be called directly.
            String type = model.getContent().get(KEY_CONTENT_TYPE).getAsString();
            if (type.equals(TYPE_TEXT)) {
                return new ViewTypeText(getFieldView());
            } else if (type.equals(TYPE_DATE)) {
                // Dates and numbers use payment-specific views instead of the parent's general
                // date and number views.
                return new ViewTypeDatePayment(getFieldView());
            } else if (type.equals(TYPE_CHOICE)) {
                // Only choice is accepted here. multichoice, which the parent handles, falls
                // through to ViewTypeNothing.
                return new ViewTypeDialogSingleChoice(getFieldView());
            } else if (type.equals(TYPE_NUMBER)) {
                return new ViewTypeNumberPayment(getFieldView());
            } else if (type.equals(TYPE_CHECKBOX)) {
                // Checkboxes follow the backend's switch preference but, unlike in the parent,
                // never become the URL variant.
                if (BackendManager.getActiveBackend().hasFeatureDisplaySwitchesInsteadOfCheckboxes()) {
                    return new ViewTypeSwitch(getFieldView());
                } else {
                    return new ViewTypeCheckbox(getFieldView());
                }
            } else if (type.equals(TYPE_IBAN)) {
                // iban is mapped only here, not in the parent.
                return new ViewTypeIban(getFieldView());
            } else {
                // Types the parent would handle, such as password or photo, render as nothing for
                // payment fields.
                return new ViewTypeNothing(getFieldView());
            }
        } else {
            // Reached when the type key is absent or JSON null.
            return new ViewTypeNothing(getFieldView());
        }
    }
}
