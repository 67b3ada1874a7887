/*
 * Wraps a single layout field of a product form. From the field model it works out whether input
 * is required and whether the value defaults to empty, then maps the model's type string to a
 * FieldType whose view type supplies the view added as this layout's child. Listeners, normally
 * the owning LayoutBlockView, are notified through onValueChanged. The field keeps a reference to
 * its block, which isSkipped uses to read the block's personalization switch.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.view.behavior.TConnectRevokeBehavior;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rendavia.mticket.view.fieldtype.FieldTypeCreditAmount;
import de.rendavia.mticket.view.fieldtype.FieldTypeCustomerCredit;
import de.rendavia.mticket.view.fieldtype.FieldTypeDefault;
import de.rendavia.mticket.view.fieldtype.FieldTypeDisplay;
import de.rendavia.mticket.view.fieldtype.FieldTypeFixed;
import de.rendavia.mticket.view.fieldtype.FieldTypeNothing;
import de.rendavia.mticket.view.fieldtype.FieldTypeOrigin;
import de.rendavia.mticket.view.fieldtype.FieldTypePayment;
import de.rendavia.mticket.view.fieldtype.FieldTypeProduct;
import de.rendavia.mticket.view.fieldtype.FieldTypeSubProduct;
import de.rendavia.mticket.view.fieldtype.FieldTypeVoucher;
import de.rendavia.mticket.view.viewtypes.IViewTypePersonalizationSwitch;
import de.rendavia.mticket.view.viewtypes.IViewTypeSubProduct;
import de.rendavia.mticket.view.viewtypes.IViewTypeWithBehavior;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.tickeos.mobile.android.R;

import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

public class LayoutFieldView extends LinearLayout
{

    /**
     * Keys read from the model's content JSON; a required value of no or false, in any case,
     * switches the requirement off.
     */
    private static final String KEY_EMPTY_VALUE = "empty_value";

    private static final String KEY_ERROR_CODE = "error_code";
    private static final String KEY_FALSE = "false";
    private static final String KEY_NO = "no";

    private static final String KEY_REQUIRED = "required";
    public static final String TAG = "LayoutFieldView";
    private final BaseFragment mFragment;
    /**
     * A set, so adding the same listener twice has no effect; its iterators work on a snapshot, so
     * a listener added while onValueChanged runs is not called in that pass.
     */
    private CopyOnWriteArraySet<OnFieldValueChangedListener> mOnFieldValueChangedListenerList = new CopyOnWriteArraySet<>();
    private FieldType mFieldType;
    private boolean mDefaultValueEmpty;
    private LayoutBlockView mLayoutBlock;
    private BaseLayoutField mModel;
    private boolean mRequired;
    private ViewType mViewType;
    /**
     * True only when the view type produced a view; stays false when there is no view type at all.
     */
    private boolean mHasView;

    public LayoutFieldView(@NonNull Context context, BaseFragment fragment, @NonNull BaseLayoutField model, @NonNull LayoutBlockView block)
    {
        super(context);
        Objects.requireNonNull(context, "context == null");
        Objects.requireNonNull(model, "model == null");
        Objects.requireNonNull(block, "block == null");

        mFragment = fragment;

        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);

        mModel = model;

        LogCat.v(TAG, "------------");
        // The message is built before the call, so getContent() must not be null here whatever the
        // log level.
        LogCat.v(TAG, "Name: " + getModel().getName() + "  Label: " + getModel().getLabel() + "  Type: " + getModel().getType() + "  Content: " + getModel().getContent().toString());

        // setupRequired and setupDefaultValue read mModel, so it is assigned first; the block is
        // assigned before setupType hands this to the field type.
        setupRequired();
        setupDefaultValue(mModel);
        mLayoutBlock = block;

        setupType(mModel.getType());


        if (getViewType() != null)
        {
            View viewTypeView = getViewType().getView();
            if (viewTypeView != null)
            {
                mHasView = true;
                addView(viewTypeView);
                // The view's own divider is switched on here; LayoutBlockView.updateDivider later
                // hides it for the last visible field.
                View fieldDivider = viewTypeView.findViewById(R.id.tickeos_layout_field_divider);
                if (fieldDivider != null)
                {
                    fieldDivider.setVisibility(VISIBLE);
                }
            } else
            {
                mHasView = false;
            }
        }

        LogCat.v(TAG, "LayoutFieldView: fieldType=" + mFieldType + " viewType=" + mViewType);
    }

    private void setupDefaultValue(BaseLayoutField fieldModel)
    {
        JsonElement valueElement = fieldModel.getContent().get(KEY_EMPTY_VALUE);
        if (valueElement != null)
        {
            // Boolean.valueOf is true only when the element's JSON text is true in any case, as a
            // JSON boolean true gives; a missing key gives false.
            mDefaultValueEmpty = Boolean.valueOf(valueElement.toString());
        } else
        {
            mDefaultValueEmpty = false;
        }
    }

    private void setupRequired()
    {
        // An explicit required entry wins: no or false, in any case, means not required, anything
        // else, such as 0, means required.
        if (mModel.getContent().has(KEY_REQUIRED))
        {
            String val = mModel.getContent().get(KEY_REQUIRED).getAsString().toLowerCase(Locale.ENGLISH);
            mRequired = !val.equals(KEY_FALSE) && !val.equals(KEY_NO);
        } else if (mModel.getType() != null && (mModel.getType().equals("fixed") && !mModel.getName().equals("product") || mModel.getType().equals("payment_property")))
        {
            // Reached for payment_property, or for fixed with a name other than product; && binds
            // tighter than ||, so a fixed field named product falls through to the error_code
            // check.
            mRequired = true;
        } else
        {
            // Otherwise the field is required only if its error_code is exactly required.
            mRequired = mModel.getContent().has(KEY_ERROR_CODE) && mModel.getContent().get(KEY_ERROR_CODE).getAsString().equals(KEY_REQUIRED);
        }
    }

    private void setupType(String type)
    {

        FieldType fieldType;
        // Several types share FieldTypeDefault, and a null or unknown type is logged and gets
        // FieldTypeNothing, so mFieldType is never null afterwards.
        if (type == null)
        {
            LogCat.w(TAG, "setupTypes: type is null");
            fieldType = new FieldTypeNothing(this);
        } else if (type.equals("fixed"))
        {
            fieldType = new FieldTypeFixed(this);
        } else if (type.equals("subproduct"))
        {
            fieldType = new FieldTypeSubProduct(this);
        } else if (type.equals("personalization_property") || type.equals("customer_consent") || type.equals("account_field") || type.equals("tickeos_connect_client") || type.equals("tickeos_connect_client_authorized"))
        {
            fieldType = new FieldTypeDefault(this);
        } else if (type.equals("payment_property"))
        {
            fieldType = new FieldTypePayment(this);
        } else if (type.equals("display"))
        {
            fieldType = new FieldTypeDisplay(this);
        } else if (type.equals("customer_credit"))
        {
            fieldType = new FieldTypeCustomerCredit(this);
        } else if (type.equals("origin"))
        {
            fieldType = new FieldTypeOrigin(this);
        } else if (type.equals("product"))
        {
            fieldType = new FieldTypeProduct(this);
        } else if (type.equals("voucher"))
        {
            fieldType = new FieldTypeVoucher(this);
        } else if (type.equals("credit_amount"))
        {
            fieldType = new FieldTypeCreditAmount(this);
        } else if (type.equals("customer"))
        {
            fieldType = new FieldTypeDefault(this);
        } else
        {
            LogCat.w(TAG, "setupTypes: no FieldType found for type: " + type);
            fieldType = new FieldTypeNothing(this);
        }

        mFieldType = fieldType;
        // The view type comes from the field type; only tickeos_connect_client_authorized fields
        // whose view type accepts a behavior get a revoke behavior.
        mViewType = fieldType.getViewType();
        if (mViewType instanceof IViewTypeWithBehavior)
        {
            if ("tickeos_connect_client_authorized".equals(type))
            {
                TConnectRevokeBehavior behavior = new TConnectRevokeBehavior();
                ((IViewTypeWithBehavior) mViewType).setBehavior(behavior);
            }
        }
    }

    public void addOnFieldValueChangedListener(OnFieldValueChangedListener onFieldValueChangedListener)
    {
        mOnFieldValueChangedListenerList.add(onFieldValueChangedListener);

        // Sub-product view types also hand the listener to their sub-field handler, so changes in
        // nested fields reach the same listener.
        if (getViewType() instanceof IViewTypeSubProduct)
        {
            FieldHandler subFieldHandler = ((IViewTypeSubProduct) getViewType()).getSubFieldHandler();
            if (subFieldHandler != null)
            {
                subFieldHandler.setOnFieldValueChangedListener(onFieldValueChangedListener);
            }
        }
    }

    public LayoutBlockView getBlock()
    {
        return mLayoutBlock;
    }

    public FieldType getFieldType()
    {
        return mFieldType;
    }

    public BaseFragment getFragment()
    {
        return mFragment;
    }

    public BaseLayoutField getModel()
    {
        return mModel;
    }

    public Collection<OnFieldValueChangedListener> getOnFieldValueChangedListener()
    {
        return mOnFieldValueChangedListenerList;
    }

    public ViewType getViewType()
    {
        return mViewType;
    }

    public boolean hasEmptyValue()
    {
        return mDefaultValueEmpty;
    }

    public boolean hasView()
    {
        return mHasView;
    }

    public boolean isRequired()
    {
        return mRequired;
    }

    public final boolean isSkipped()
    {
        // Only fields of the personalization request block can be skipped: they are skipped when
        // the block has a switch that is not personalized. Example: switch present and off gives
        // true; no switch gives false.
        if ("personalization".equals(getModel().getRequestBlock()))
        {
            IViewTypePersonalizationSwitch persoSwitch = getBlock().getPersoSwitch();
            if (persoSwitch == null)
            {
                return false;
            }

            return !persoSwitch.isPersonalized();
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwards the result unchanged to the view type.
        getViewType().onActivityResult(requestCode, resultCode, data);
    }

    public void onValueChanged()
    {
        if (mOnFieldValueChangedListenerList != null)
        {
            for (OnFieldValueChangedListener fieldValueChangedListener : mOnFieldValueChangedListenerList)
            {
                fieldValueChangedListener.onFieldValueChanged(this);
            }
        }
    }

    public void resetRequired()
    {
        // Recomputes from the model, undoing an earlier setRequired.
        setupRequired();
    }

    public void setRequired()
    {
        // Forces the field to required until resetRequired recomputes it.
        mRequired = true;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{" + "viewType=" + getViewType() + " fieldType=" + getFieldType() + "}";
    }

    @FunctionalInterface
    public interface OnFieldValueChangedListener
    {
        void onFieldValueChanged(LayoutFieldView field);
    }

    @FunctionalInterface
    public interface OnRefreshZoneFieldCountListener
    {
        void onRefreshZoneFieldCount(BaseProduct product);
    }

}
