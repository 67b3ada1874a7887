/*
 * Adds a product to the generic field handling: it keeps the product's identifier and ticket
 * matching name and writes both into every JSON object that putFieldValues fills. The block-based
 * constructor links fields to each other before initLayoutFieldViews runs: it joins the subproduct
 * dialog to the zone field and registers every semester type listener with every provider. The
 * field-list constructor skips those links and only registers the given value listeners.
 * fillFields loads an object-shaped "subproducts" entry in its own pass before the other values,
 * and buildSummaryResult adds the product's ticket name looked up in the local database.
 */
package de.rendavia.mticket.view;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.SummaryResult;
import de.rendavia.mticket.model.manifest.SemesterInferfaces;
import de.rendavia.mticket.model.product.PresentableProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.ViewTypeDialogChoiceSubProduct;

import java.util.Collection;
import java.util.List;

/**
 * Extends {@link FieldHandler} with product specific handling of layout fields.
 */
public class ProductFieldHandler extends FieldHandler {

    private static final String NAME_SUB_PRODUCTS = "subproducts";
    private static final String KEY_PRODUCT_IDENTIFIER = "identifier";
    private static final String KEY_TICKET_MATCHING_NAME = "ticket_matching_name";
    private static final String TAG = ProductFieldHandler.class.getSimpleName();
    private static final String NAME_ZONES = "zones";

    private ProductIdentifier mProductIdentifier;
    private String mTicketMatchingName;

    /**
     * Only fillFields sets this, and only to false when "subproducts" is an object; nothing shown
     * sets it to true.
     */
    private boolean oldSubProductStructure = false;

    public ProductFieldHandler(final Context context,
                               final List<LayoutBlockView> layoutBlocks,
                               final PresentableProduct product,
                               final LayoutFieldView.OnFieldValueChangedListener onFieldValueChangedListener) {

        // The listener is not passed to the superclass here. It is registered below, after the
        // zone and semester links, and only when it is non-null.
        super(context, layoutBlocks, null);

        mProductIdentifier = product.getProductIdentifier();
        mTicketMatchingName = product.getTicketMatchingName();

        setZoneFieldCountRefreshListener();
        setSemesterTypeChangedListener();
        if (onFieldValueChangedListener != null) {
            setOnFieldValueChangedListener(onFieldValueChangedListener);
        }
        initLayoutFieldViews();
    }

    public ProductFieldHandler(final Context context,
                               final List<LayoutFieldView> fields,
                               final PresentableProduct product,
                               final Collection<LayoutFieldView.OnFieldValueChangedListener> onFieldValueChangedListeners) {

        super(context, null, fields);

        mProductIdentifier = product.getProductIdentifier();
        mTicketMatchingName = product.getTicketMatchingName();

        if (onFieldValueChangedListeners != null) {
            for (LayoutFieldView.OnFieldValueChangedListener listener : onFieldValueChangedListeners) {
                setOnFieldValueChangedListener(listener);
            }
        }
        initLayoutFieldViews();
    }

    /**
     * for each SemesterTypeListener, we insert this listener in the
     * ViewTypes of the specific fields, which indicate SemesterTypeChanged events.
     */
    private void setSemesterTypeChangedListener() {

        List<SemesterInferfaces.SemesterTypeChangedListener> listener = findLayoutFieldsWithSemesterTypeChangedListener();

        for (SemesterInferfaces.SemesterTypeChangedProvider p : findLayoutsFieldsWithSemesterTypeChangedProvider()) {
            for (SemesterInferfaces.SemesterTypeChangedListener l : listener) {
                p.addSemesterTypeChangedListener(l);
            }
        }
    }

    /**
     * <p>Only set the zone change listener if:
     * <br/>- the field for choosing the subproducts is a dialog with dialog options
     * <br/>- the field for choosing the zone selection is present in the activity layout
     */
    private void setZoneFieldCountRefreshListener() {

        for (String key : getSubproductFields().keySet()) {
            ViewType viewType = getSubproductFields().get(key).getViewType();
            if (viewType instanceof ViewTypeDialogChoiceSubProduct && getFixedFields().containsKey(NAME_ZONES)) {
                LayoutFieldView zoneFields = getFixedFields().get(NAME_ZONES);
                ((ViewTypeDialogChoiceSubProduct) viewType).setOnRefreshZoneFieldCountListener((LayoutFieldView.OnRefreshZoneFieldCountListener) zoneFields.getViewType());
                break;
            }
        }
    }

    @Override
    public SummaryResult buildSummaryResult(final boolean onlyFavourites) {

        // Any exception during the lookup below is only logged. The caller still gets the
        // superclass summary, just without a product name.
        SummaryResult summaryResult = super.buildSummaryResult(onlyFavourites);

        try {
            ProductPeer productPeer = new ProductPeer(DatabaseProvider.getInstance(mContext));
            summaryResult.setProductName(productPeer.getProductByIdentifier(mProductIdentifier).getTicketName());
        } catch (final Exception e) {
            LogCat.e(TAG, "buildSummaryResult: error resolving product name: " + e);
        }

        return summaryResult;
    }

    @Override
    public void fillFields(final JsonObject data) {

        // fill sub product fields
        final JsonElement subproducts = data.get(NAME_SUB_PRODUCTS);
        // Stays null unless the subproducts entry was taken out of data, so the finally block only
        // puts back what was actually removed.
        JsonElement subproductsFixed = null;
        JsonObject oldFormatJsonSubproducts = null;
        try {
            if (subproducts != null) {
                if (subproducts.isJsonObject()) {
                    oldSubProductStructure = false;
                    // The subproducts object is wrapped under its own key so the superclass fills
                    // the subproduct fields in a pass of their own. The entry is then removed from
                    // data so the second pass does not fill it again.
                    oldFormatJsonSubproducts = new JsonObject();
                    oldFormatJsonSubproducts.add(NAME_SUB_PRODUCTS, subproducts);
                    super.fillFields(oldFormatJsonSubproducts);
                    data.remove(NAME_SUB_PRODUCTS);
                    // Set after the removal. If the first fill throws, data still holds the key
                    // and nothing is added twice.
                    subproductsFixed = subproducts;
                } else {
                    // A non-object value is not removed, so the general fill below still receives
                    // it along with the other keys.
                    LogCat.e(TAG, "expected json object but have " + subproducts);
                }
            }

            // fill all others
            super.fillFields(data);
        } finally {
            // Restores the caller's object even when filling throws. The key comes back at the
            // end, so {"subproducts":{…},"date":"x"} ends as {"date":"x","subproducts":{…}}.
            if (subproductsFixed != null) {
                data.add(NAME_SUB_PRODUCTS, subproductsFixed);
            }
        }
    }

    @Override
    public ProductIdentifier getProductIdentifier() {

        return mProductIdentifier;
    }

    public boolean isOldSubProductStructure() {
        return oldSubProductStructure;
    }

    @Override
    public boolean hasProduct() {

        // A product is always present, since both constructors take one.
        return true;
    }

    @Override
    public void putFieldValues(final JsonObject json, final boolean ignoreLocalErrors, final boolean forFavourite) {

        // Runs first so that the two keys added below replace any entries of the same name written
        // by the field values.
        super.putFieldValues(json, ignoreLocalErrors, forFavourite);

        // include product identifier
        JsonElement productIdentifierJson = GsonUtils.getGson().toJsonTree(mProductIdentifier);
        json.add(KEY_PRODUCT_IDENTIFIER, productIdentifierJson);

        // A null matching name becomes a JSON null under "ticket_matching_name", so the key is
        // written either way.
        JsonElement ticketMatchingName = GsonUtils.getGson().toJsonTree(mTicketMatchingName);
        json.add(KEY_TICKET_MATCHING_NAME, ticketMatchingName);
    }

}
