package de.rendavia.mticket;

import android.content.Context;

import com.google.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.peer.product.ProductPeer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Resolves a library product to a stored product and its sub products at construction time. The
 * result is fixed afterwards.
 */
public class TickeosLibraryProductMatcher {

    private static final String TAG = "TickeosLibraryProductMatcher";

    private BaseProduct mProduct;
    private final List<SubProductMatchResult> mSubProducts = new ArrayList<SubProductMatchResult>();

    private final ProductPeer mProductPeer;

    public TickeosLibraryProductMatcher(Context pContext, TickeosLibraryProduct pProduct) {

        mProductPeer = new ProductPeer(DatabaseProvider.getInstance(pContext));

        // With no product identifier nothing is matched, and isExistingProduct returns false.
        if (pProduct != null && pProduct.getProductIdentifier() != null) {

            mProduct = matchProduct(pProduct.getProductIdentifier(), pProduct.getSubProducts(), pProduct.getProductOwnerIdentifier());

        }

    }

    /**
     * Returns the first candidate whose sub products all match. mSubProducts then holds that
     * candidate's matches.
     */
    private BaseProduct matchProduct(String pProductIdentifier, List<String> pSubProductIdentifiers, String pProductOwnerIdentifier) {

        List<BaseProduct> products = mProductPeer.getProductsByMatchingName(pProductIdentifier, pProductOwnerIdentifier);

        if (products == null || products.size() == 0) {
            return null;
        }

        for (BaseProduct product : products) {

            // Clear old matching SubProducts for each new Product test
            mSubProducts.clear();

            // With no sub products the first candidate wins, and mSubProducts stays empty after
            // the clear.
            if (pSubProductIdentifiers == null || pSubProductIdentifiers.size() == 0) {
                return product;
            }

            boolean subProductsValid = true;
            for (String subProductIdentifier : pSubProductIdentifiers) {

                SubProductMatchResult subProduct = matchSubProduct(product, subProductIdentifier, pProductOwnerIdentifier);

                if (subProduct != null) {
                    mSubProducts.add(subProduct);
                } else {
                    // With reverse logic enabled, the failed sub product identifier is retried as
                    // the main product, and the other identifiers become its sub products. Each
                    // retry removes one identifier, so the recursion depth is bounded by the list
                    // size.
                    if(BackendManager.getActiveBackend().hasFeatureReverseLogicForPurchaseViaJourneyPlanner()) {
                        // try another SubProduct set if the original was not successful
                        mSubProducts.clear();

                        // a real copy, so the original doesn't get manipulated
                        List<String> subProducts = new ArrayList<String>(pSubProductIdentifiers);
                        subProducts.remove(subProductIdentifier);

                        // The recursive call clears and refills mSubProducts, so a successful
                        // return leaves the nested matches in place.
                        BaseProduct newProduct = matchProduct(subProductIdentifier, subProducts, pProductOwnerIdentifier);
                        if (newProduct != null) {
                            return newProduct;
                        }
                    }
                    // One unmatched sub product rejects this candidate, and the loop moves on to
                    // the next one.
                    subProductsValid = false;
                    break;
                }

            }

            if (subProductsValid) {
                return product;
            }

        }

        return null;
    }

    private SubProductMatchResult matchSubProduct(BaseProduct pParentProduct, String pSubProductIdentifier, String pProductOwnerIdentifier) {


        List<BaseProduct> subProducts = mProductPeer.getProductsByMatchingName(pSubProductIdentifier, pProductOwnerIdentifier);

        if (subProducts == null || subProducts.size() == 0) {
            return null;
        }

        // The first sub product that fits any field of the parent wins; later fields and
        // candidates are ignored.
        List<BaseLayoutField> subProductFields = pParentProduct.getSubProductFields();

        for (BaseProduct subProduct : subProducts) {

            for (BaseLayoutField subProductField : subProductFields) {

                if (subProductField.getSubProductIdentifiers().contains(subProduct.getProductIdentifier())) {

                    return new SubProductMatchResult(subProductField, subProduct);

                }

            }
        }

        return null;


    }

    public BaseProduct getProduct() {
        return mProduct;
    }

    /**
     * Gets a {@link HashMap} with the matched sub products combined in their
     * layout fields.
     *
     * @return The hash map with layout field name as key and the sub product as value.
     */
    public HashMap<String, JsonObject> getSubProductHashMap() {
        HashMap<String, JsonObject> subProductMap = new HashMap<String, JsonObject>();
        for (SubProductMatchResult subProduct : mSubProducts) {
            JsonObject jsonObject = new JsonObject();
            ProductIdentifier subProductIdentifier = subProduct.getSubProduct().getProductIdentifier();
            jsonObject.add("identifier", GsonUtils.getGson().toJsonTree(subProductIdentifier));
            // Keys are field names; two matches in the same field leave only the last one.
            subProductMap.put(subProduct.getLayoutField().getName(), jsonObject);

        }
        return subProductMap;
    }

    /**
     * Get the list of the sub products of the matched product.
     *
     * @return List of sub products.
     */
    public List<BaseProduct> getSubProducts() {
        List<BaseProduct> subProducts = new ArrayList<BaseProduct>(mSubProducts.size());
        for (SubProductMatchResult subProduct : mSubProducts) {
            subProducts.add(subProduct.getSubProduct());
        }
        return subProducts;
    }

    /**
     * Determines whether if this product has sub products or not.
     *
     * @return True, if this product has sub products. Otherwise false.
     */
    public boolean hasSubProducts() {
        return mSubProducts.size() > 0;
    }

    /**
     * Determines whether if the product was found in the database or not.
     *
     * @return True, if the product was found in the database. Otherwise false.
     */
    public boolean isExistingProduct() {
        return mProduct != null;
    }

    private class SubProductMatchResult {
        private BaseLayoutField mLayoutField;
        private BaseProduct mSubProduct;

        public SubProductMatchResult(BaseLayoutField pLayoutField, BaseProduct pSubProduct) {
            mLayoutField = pLayoutField;
            mSubProduct = pSubProduct;
        }

        public BaseLayoutField getLayoutField() {
            return mLayoutField;
        }

        public BaseProduct getSubProduct() {
            return mSubProduct;
        }
    }

}
