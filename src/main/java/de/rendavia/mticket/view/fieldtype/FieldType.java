/*
 * Base for the field types that turn a layout field model into a concrete ViewType. Each subclass
 * wraps a LayoutFieldView. The constructor passes that view's model once to the subclass's
 * createViewType and caches the result, and getViewType then returns it unchanged. The public
 * string constants hold category names; FieldTypeOrigin quotes TYPE_ORIGIN in its log output.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewType;

public abstract class FieldType {

    public static final String TYPE_SUB_PRODUCT = "subproduct";
    public static final String TYPE_CREDIT_AMOUNT = "credit_amount";
    public static final String TYPE_ACCOUNT_PARAMETER = "account_field";
    public static final String TYPE_EXTERNAL_ENTITLEMENT = "customer";
    public static final String TYPE_CUSTOMER_CONSENT = "customer_consent";
    public static final String TYPE_CUSTOMER_CREDIT = "customer_credit";
    public static final String TYPE_PAYMENT_PARAMETER = "payment_property";
    public static final String TYPE_DISPLAY = "display";
    public static final String TYPE_FIXED = "fixed";
    public static final String TYPE_VOUCHER = "voucher";
    public static final String TYPE_TCONNECT_CLIENT_AUTHORIZED = "tickeos_connect_client_authorized";
    public static final String TYPE_TCONNECT_CLIENT = "tickeos_connect_client";
    public static final String TYPE_PRODUCT = "product";
    public static final String TYPE_PERSONALIZATION = "personalization_property";
    public static final String TYPE_ORIGIN = "origin";

    /**
     * Built once in the constructor and final, so later changes to the model do not change the
     * chosen view type.
     */
    private final ViewType mViewType;
    private LayoutFieldView mFieldView;

    /**
     * Package-private, so subclasses must live in this package. mFieldView is assigned before
     * createViewType runs because every override calls getFieldView(). The override runs before
     * the subclass constructor body, so it may rely only on static constants and the field view,
     * not on subclass instance fields.
     */
    FieldType(LayoutFieldView fieldView) {
        mFieldView = fieldView;
        mViewType = createViewType(mFieldView.getModel());
    }

    public LayoutFieldView getFieldView() {
        return mFieldView;
    }

    /**
     * Called once, from the constructor, with the field view's model. Each subclass here returns a
     * view type and uses ViewTypeNothing for input it does not recognise.
     */
    public abstract ViewType createViewType(BaseLayoutField model);

    public final ViewType getViewType() {
        return mViewType;
    }

    @Override
    public String toString() {
        // Returns the simple class name, for example FieldTypeFixed, not the chosen view type.
        return getClass().getSimpleName();
    }
}
