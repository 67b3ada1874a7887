/*
 * Maps fixed, predefined layout fields to their views by the model's name instead of a content
 * type. createViewType checks the name against a set of known field names. Date names share one
 * fixed date view, location names share a location view, and quantity-like names share the
 * quantity dialog. The personalization switch also depends on the hosting fragment and the active
 * backend's features, and the email reminder depends on the backend's switch preference.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.fragment.seasonticketmanagement.StorableProductFragment;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.ViewTypeCheckBoxPersonalization;
import de.rendavia.mticket.view.viewtypes.ViewTypeCheckbox;
import de.rendavia.mticket.view.viewtypes.ViewTypeDateFixed;
import de.rendavia.mticket.view.viewtypes.ViewTypeDialogQuantity;
import de.rendavia.mticket.view.viewtypes.ViewTypeLocation;
import de.rendavia.mticket.view.viewtypes.ViewTypeNothing;
import de.rendavia.mticket.view.viewtypes.ViewTypePaymentChoice;
import de.rendavia.mticket.view.viewtypes.ViewTypeSwitch;
import de.rendavia.mticket.view.viewtypes.ViewTypeText;
import de.rendavia.mticket.view.viewtypes.ViewTypeTicketUser;
import de.rendavia.mticket.view.viewtypes.ViewTypeVoucher;
import de.rendavia.mticket.view.viewtypes.ViewTypeZone;

public class FieldTypeFixed extends FieldType {
    private static final String NAME_VOUCHER = "voucher";

    private static final String TAG = "FieldTypeFixed";

    private static final String NAME_SEASON_TICKET_NAME = "season_ticket_name";
    private static final String NAME_EMAIL_REMINDER = "email_reminder";
    private static final String NAME_DESTINATION = "destination";
    private static final String NAME_VIA = "via";
    private static final String NAME_PRODUCT = "product";
    private static final String NAME_DATE = "validation_date";
    private static final String NAME_DATE_RETURN = "product_return_date";
    private static final String NAME_DATE_END = "validation_end_date";
    private static final String NAME_QUANTITY = "quantity";
    private static final String NAME_DATE_VALID_FROM = "product_valid_from_date";
    private static final String NAME_DATE_VALID_REBUY = "re_buy_validity_begin";
    private static final String NAME_PERSON_NUMBER = "person_number";
    private static final String NAME_SWITCH = "personalization_switch";
    private static final String NAME_PAYMENT_CHOICE = "payment_choice";
    private static final String NAME_LOCATION = "location";
    private static final String NAME_ZONES = "zones";

    public FieldTypeFixed(LayoutFieldView fieldView) {
        super(fieldView);

    }

    @Override
    public ViewType createViewType(BaseLayoutField model) {
        // Names are compared constant-first, so a null name matches nothing and falls through to
        // ViewTypeNothing.
        String name = model.getName();
        if (NAME_PRODUCT.equals(name)) {
            // The product field is named explicitly yet gets the same empty view as an unknown
            // name.
            return new ViewTypeNothing(getFieldView());
        } else if (NAME_DATE_VALID_REBUY.equals(name)
                || NAME_DATE.equals(name)
                || NAME_DATE_END.equals(name)
                || NAME_DATE_RETURN.equals(name)
                || NAME_DATE_VALID_FROM.equals(name)) {
            // Five date names share the fixed date view: validation start, validation end, return,
            // valid-from and rebuy begin.
            return new ViewTypeDateFixed(getFieldView());
        } else if (NAME_SWITCH.equals(name)) {
            // Inside a StorableProductFragment the checkbox personalization view is used
            // regardless of backend features. Only outside it is the ticket user view considered.
            if(getFieldView().getFragment() instanceof StorableProductFragment) {
                return new ViewTypeCheckBoxPersonalization(getFieldView());
            } else {
                // Example: outside that fragment, a backend with the ticket user feature gets
                // ViewTypeTicketUser, and one without it gets ViewTypeCheckBoxPersonalization.
                if (BackendManager.getActiveBackend().hasFeatureTicketUser()) {
                    return new ViewTypeTicketUser(getFieldView());
                } else {
                    return new ViewTypeCheckBoxPersonalization(getFieldView());
                }
            }
        } else if (NAME_ZONES.equals(name)) {
            return new ViewTypeZone(getFieldView());
        } else if (NAME_LOCATION.equals(name)
                || NAME_VIA.equals(name)
                || NAME_DESTINATION.equals(name)) {
            // location, via and destination all use the same location view.
            return new ViewTypeLocation(getFieldView());
        } else if (NAME_QUANTITY.equals(name)
                || NAME_PERSON_NUMBER.equals(name)) {
            // quantity and person_number both open the quantity dialog.
            return new ViewTypeDialogQuantity(getFieldView());
        } else if (NAME_PAYMENT_CHOICE.equals(name)) {
            return new ViewTypePaymentChoice(getFieldView());
        } else if (NAME_VOUCHER.equals(name)) {
            return new ViewTypeVoucher(getFieldView());
        } else if (NAME_EMAIL_REMINDER.equals(name)) {
            // The email reminder is a boolean toggle whose look follows the backend's switch
            // preference.
            if (BackendManager.getActiveBackend().hasFeatureDisplaySwitchesInsteadOfCheckboxes()) {
                return new ViewTypeSwitch(getFieldView());
            } else {
                return new ViewTypeCheckbox(getFieldView());
            }
        } else if (NAME_SEASON_TICKET_NAME.equals(name)) {
            // The season ticket name is edited as free text.
            return new ViewTypeText(getFieldView());
        }
        else {
            // Any name not listed above, such as a misspelt date name, ends here.
            return new ViewTypeNothing(getFieldView());
        }
    }
}
