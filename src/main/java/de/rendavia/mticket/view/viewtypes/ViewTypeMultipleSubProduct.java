/*
 * Renders a layout field whose content names a sub product, and shows that product's fields nested
 * inside it, driven by their own ProductFieldHandler. onCreateView resolves the identifier, loads
 * the product, inflates a container, creates one child view per displayable field and then builds
 * the sub handler over those views. After that, corrections, errors, values, lifecycle calls,
 * summaries and JSON output are handed on to the sub handler. Events from the sub handler come
 * back through onFieldEvent, and only global ones are forwarded to the container handler. The
 * methods that use the sub handler without a null check need onCreateView to have run with a
 * non-null identifier.
 */
package de.rendavia.mticket.view.viewtypes;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.SummaryResult;
import de.rendavia.mticket.model.price.Correction;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.view.FieldEvent;
import de.rendavia.mticket.view.FieldEventListener;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.ProductFieldHandler;
import de.rendavia.mticket.view.UnhandledError;
import de.rendavia.mticket.view.viewholder.MultipleSubProductViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewTypeMultipleSubProduct extends ViewType implements IViewTypeSubProduct, FieldEventListener {
    /**
     * Key in the model content whose JSON element holds the sub product identifier.
     */
    private static final String KEY_PRODUCT_IDENTIFIER = "identifier";

    private ArrayList<LayoutFieldView> mFieldViews;
    private ProductFieldHandler mSubFieldHandler;
    private ProductIdentifier mProductIdentifier;
    /**
     * Raw JSON string last given to setValue, returned unchanged by getValue.
     */
    private String mRawValue;

    public ViewTypeMultipleSubProduct(LayoutFieldView fieldView) {
        super(fieldView);
    }

    /**
     * Parsed lazily from the model content and cached. If the key is absent, Gson yields null for
     * a null element, so nothing is cached and the lookup repeats on each call.
     */
    public ProductIdentifier getSubProductIdentifier() {
        if (mProductIdentifier == null) {
            JsonElement element = getModel().getContent().get(KEY_PRODUCT_IDENTIFIER);
            mProductIdentifier = GsonUtils.getGson().fromJson(element, ProductIdentifier.class);
        }
        return mProductIdentifier;
    }

    @Override
    public String getValue() {
        return mRawValue;
    }

    @Override
    public void handleCorrection(Correction correction) {
        // The sub handler takes a list, so the single correction is wrapped in a one-element list;
        // this needs onCreateView to have created the sub handler.
        ArrayList<Correction> corrections = new ArrayList<>();
        corrections.add(correction);

        mSubFieldHandler.handleCorrections(corrections);
    }

    @Override
    public boolean hasLocalErrors(boolean setError, List<UnhandledError> pendingErrors) {
        // The pending error list is not used; errors stay with the sub handler instead of being
        // reported upward. Without a sub handler there is nothing to check.
        return mSubFieldHandler != null && mSubFieldHandler.hasLocalErrors(setError);
    }

    @Override
    protected ViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField model) {
        // With no identifier, no container, child views or sub handler are created and null is
        // returned, so the later null checks on the sub handler and field views skip their work.
        if (getSubProductIdentifier() != null) {
            LinearLayout productFieldMultiple = (LinearLayout) inflater.inflate(R.layout.tickeos_layoutfield_subproduct_multiple, getFieldView(), false);
            // Reads the field directly because getSubProductIdentifier has just parsed and cached
            // it.
            BaseProduct product = ProductPeer.getProductByIdentifier(getContext(), mProductIdentifier);
            mFieldViews = new ArrayList<>();

            // add views
            for (BaseLayoutBlock block : product.getLayoutBlocks()) {
                for (BaseLayoutField subField : block.getFields()) {
                    LayoutFieldView v = new LayoutFieldView(getContext(), getFragment(), subField, getFieldView().getBlock());
                    // Fields without a view are skipped, so mFieldViews holds only displayed
                    // children, which are the ones setViewEnabled and updateView walk through.
                    if (v.hasView()) {
                        productFieldMultiple.addView(v);
                        mFieldViews.add(v);
                    }
                }
            }

            // setup handler
            mSubFieldHandler = new ProductFieldHandler(getContext(), mFieldViews, product, getFieldView().getOnFieldValueChangedListener());
            // Registering this object as a listener routes the sub handler's events into
            // onFieldEvent.
            mSubFieldHandler.setIsSubFieldHandler(true);
            mSubFieldHandler.addEventListener(this);
            return new MultipleSubProductViewHolder(productFieldMultiple);
        } else {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        // The sub handler is released before the base class tears down this field.
        if(mSubFieldHandler != null) {
            mSubFieldHandler.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onFieldEvent(final FieldEvent event) {
        // only events of global scope are passed on to the container handler
        if (event.getScope() == FieldEvent.SCOPE_GLOBAL) {
            if (getContainerFieldHandler() != null) {
                getContainerFieldHandler().notifyEvent(event);
            }
        }
    }

    @Override
    public void onPause() {
        // Pause runs on the children first and then on this field, while onResume does the
        // reverse, so the two mirror each other.
        if(mSubFieldHandler != null) {
            mSubFieldHandler.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mSubFieldHandler != null) {
            mSubFieldHandler.onResume();
        }
    }

    @Override
    protected void onViewClick(ViewHolder viewHolder) {
    }

    @Override
    public void putJsonValue(JsonObject requestBlock, boolean ignoreLocalErrors, boolean forFavourite) {
        // The sub handler writes into a fresh object, which is then added to the request block as
        // one nested element; without a sub handler nothing is written.
        if (mSubFieldHandler != null) {
            JsonObject subProduct = new JsonObject();
            mSubFieldHandler.putFieldValues(subProduct, ignoreLocalErrors, forFavourite);
            addJsonElementToRequestBlock(requestBlock, subProduct);
        }
    }

    @Override
    public void resetError() {

    }

    @Override
    public UnhandledError setError(ValidationError error) {
        // The error is stored in the sub handler, and returning null tells the caller it has been
        // handled here.
        mSubFieldHandler.addError(error);
        return null;
    }

    public void setOnFieldValueChangedListener(LayoutFieldView.OnFieldValueChangedListener fieldValueChangedListener) {
        // Needs the sub handler, so it must only be called after onCreateView.
        mSubFieldHandler.setOnFieldValueChangedListener(fieldValueChangedListener);
    }

    @Override
    public void setValue(String rawValue) {
        // The raw value is stored even when no sub handler exists, but then it never reaches the
        // child fields.
        mRawValue = rawValue;

        // The literal "{}" skips parsing. Any other string must parse to a JSON object, or
        // getAsJsonObject throws, and the value must be non-null.
        if (!rawValue.equals("{}")) {
            JsonObject productValues = new JsonParser().parse(rawValue).getAsJsonObject();
            if (mSubFieldHandler != null) {
                mSubFieldHandler.fillFields(productValues);
            }
        }
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        // Children are enabled or disabled before this field itself.
        if (mFieldViews != null) {
            for (LayoutFieldView fieldView : mFieldViews) {
                fieldView.getViewType().setViewEnabled(enabled);
            }
        }
        super.setViewEnabled(enabled);
    }

    @Override
    protected void updateView(ViewHolder viewHolder, String newValue, int tag) {
        if (mFieldViews != null) {
            for (LayoutFieldView fieldView : mFieldViews) {
                // The same holder, value and tag are passed on to every displayed child.
                fieldView.getViewType().updateView(viewHolder, newValue, tag);
            }
        }
    }

    @Override
    public FieldHandler getSubFieldHandler() {
        return mSubFieldHandler;
    }

    @Override
    public void fillSummary(Map<String, String> summary, boolean onlyFavourites) {
        // Without a sub handler nothing is added; a result without values adds nothing.
        if (mSubFieldHandler == null) {
            return;
        }
        SummaryResult result = mSubFieldHandler.buildSummaryResult(onlyFavourites);
        if (result.getValues() != null) {
            summary.putAll(result.getValues());
        }
    }

    @Override
    public ProductIdentifier getChosenProductIdentifier() {
        // Returns the cached field, which stays null until getSubProductIdentifier has parsed an
        // identifier.
        return mProductIdentifier;
    }
}
