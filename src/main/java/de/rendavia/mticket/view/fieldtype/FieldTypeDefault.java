/*
 * Chooses the input view for a generic form field from the type string in the model's JSON
 * content, and is the base that FieldTypePayment overrides. createViewType walks an if-else chain
 * over the known type strings. A few branches also read further content keys, the model's HTML
 * label flag or a feature flag of the active backend to pick between related views. The protected
 * constants are shared with that subclass, and any type without a branch ends in ViewTypeNothing.
 */
package de.rendavia.mticket.view.fieldtype;

import com.google.gson.JsonElement;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.ViewTypeCheckbox;
import de.rendavia.mticket.view.viewtypes.ViewTypeCheckboxURL;
import de.rendavia.mticket.view.viewtypes.ViewTypeDateNumberField;
import de.rendavia.mticket.view.viewtypes.ViewTypeDialogSingleChoice;
import de.rendavia.mticket.view.viewtypes.ViewTypeDialogSingleChoiceUniversity;
import de.rendavia.mticket.view.viewtypes.ViewTypeDisplayIcon;
import de.rendavia.mticket.view.viewtypes.ViewTypeFillWithContactData;
import de.rendavia.mticket.view.viewtypes.ViewTypeNothing;
import de.rendavia.mticket.view.viewtypes.ViewTypeNumber;
import de.rendavia.mticket.view.viewtypes.ViewTypePassword;
import de.rendavia.mticket.view.viewtypes.ViewTypeProfileImage;
import de.rendavia.mticket.view.viewtypes.ViewTypeSwitch;
import de.rendavia.mticket.view.viewtypes.ViewTypeSwitchURL;
import de.rendavia.mticket.view.viewtypes.ViewTypeText;

public class FieldTypeDefault extends FieldType {
    // Private constants.
    private static final String TAG = "FieldTypeDefault";

    /**
     * Kept private but matched like the other types; it and photo both lead to the profile image
     * view.
     */
    private static final String TYPE_ANDROID_PROFILEIMAGE = "_android_profileimage";

    /* Supported types. */
    protected static final String KEY_CONTENT_TYPE = "type";

    protected static final String TYPE_TEXT = "text";
    protected static final String TYPE_NUMBER = "number";
    protected static final String TYPE_CHECKBOX = "checkbox";
    protected static final String TYPE_DATE = "date";
    protected static final String TYPE_CHOICE = "choice";
    protected static final String TYPE_MULTICHOICE = "multichoice";
    protected static final String TYPE_IBAN = "iban";
    protected static final String TYPE_PASSWORD = "password";
    protected static final String TYPE_CHECKBOX_URL = "checkbox_url";
    protected static final String TYPE_DATE_BIRTHDAY = "birthday";
    private static final String TYPE_DISPLAY_ICON = "display_icon";
    private static final String TYPE_FILL_WITH_CONTACT_DATA = "fill_with_contact_data";
    private static final String TYPE_PHOTO = "photo";

    public FieldTypeDefault(LayoutFieldView fieldView) {
        super(fieldView);

    }

    @Override
    public ViewType createViewType(BaseLayoutField model) {
        // JsonObject.get returns null when the key is absent, so the isNull check below must cover
        // a Java null as well as a JSON null.
        final JsonElement typeElement = model.getContent().get(KEY_CONTENT_TYPE);
        String type = GsonUtils.isNull(typeElement) ? null : typeElement.getAsString();
        // Without a type no view can be chosen, so the field renders as ViewTypeNothing.
        if (type == null) {
            return new ViewTypeNothing(getFieldView());
        }
        // Comparisons are exact and case-sensitive, so "Text" falls through every branch to
        // ViewTypeNothing.
        if (type.equals(TYPE_TEXT)) {
            return new ViewTypeText(getFieldView());
        } else if (type.equals(TYPE_DATE)) {
            return new ViewTypeDateNumberField(getFieldView());
        } else if (type.equals(TYPE_CHOICE)
                || type.equals(TYPE_MULTICHOICE)) {
            // choice and multichoice share the single choice dialog. Only the ticket_role content
            // key can switch them to the university variant.
            final JsonElement ticketRole = model.getContent().get("ticket_role");
            // Example: {"type":"choice","ticket_role":"customer_university"} gives
            // ViewTypeDialogSingleChoiceUniversity, while any other or missing role gives
            // ViewTypeDialogSingleChoice.
            if (!GsonUtils.isNull(ticketRole)
                    && "customer_university".equals(ticketRole.getAsString())) {
                return new ViewTypeDialogSingleChoiceUniversity(getFieldView());
            }
            return new ViewTypeDialogSingleChoice(getFieldView());
        } else if (type.equals(TYPE_NUMBER)) {
            return new ViewTypeNumber(getFieldView());
        } else if (type.equals(TYPE_CHECKBOX_URL)) {
            // The active backend's feature flag decides between switch and checkbox rendering,
            // here and in the checkbox branch, so the same field can look different on different
            // backends.
            if (BackendManager.getActiveBackend().hasFeatureDisplaySwitchesInsteadOfCheckboxes()) {
                return new ViewTypeSwitchURL(getFieldView());
            } else {
                return new ViewTypeCheckboxURL(getFieldView());
            }
        } else if (type.equals(TYPE_CHECKBOX)) {
            // A plain checkbox becomes the URL variant when the content has a url key or the model
            // reports an HTML label. Only has is checked, so a url key holding JSON null still
            // counts.
            if (model.getContent().has("url")
                    || model.hasLabelHtml())
            {
                if (BackendManager.getActiveBackend().hasFeatureDisplaySwitchesInsteadOfCheckboxes()) {
                    return new ViewTypeSwitchURL(getFieldView());
                } else {
                    return new ViewTypeCheckboxURL(getFieldView());
                }
            } else {
                // With no url and no HTML label the field is a plain toggle, still subject to the
                // backend's switch preference.
                if (BackendManager.getActiveBackend().hasFeatureDisplaySwitchesInsteadOfCheckboxes()) {
                    return new ViewTypeSwitch(getFieldView());
                } else {
                    return new ViewTypeCheckbox(getFieldView());
                }
            }
        } else if (type.equals(TYPE_PASSWORD)) {
            return new ViewTypePassword(getFieldView());
        } else if (type.equals(TYPE_ANDROID_PROFILEIMAGE)) {
            return new ViewTypeProfileImage(getFieldView());
        } else if (type.equals(TYPE_PHOTO)) {
            return new ViewTypeProfileImage(getFieldView());
        } else if (type.equals(TYPE_DISPLAY_ICON)) {
            return new ViewTypeDisplayIcon(getFieldView());
        } else if (type.equals(TYPE_FILL_WITH_CONTACT_DATA)) {
            return new ViewTypeFillWithContactData(getFieldView());
        } else {
            return new ViewTypeNothing(getFieldView());
        }
    }
}
