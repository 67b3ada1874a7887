/*
 * Looks up a stored product preset by name and checks whether its product and nested sub-products
 * can currently be bought via the timetable. The constructor does all the work once:
 * matchProductPreset loads the preset and resolves its cart product identifier to a stored
 * product. matchProduct then walks the preset's sub-product JSON recursively against the product's
 * sub-product layout fields. The results stay in fields read through the getters, and
 * isExistingProduct reports the validity flag rather than only whether a product was found.
 */
package de.rendavia.mticket;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.ProductPreset;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.peer.product.ProductPresetPeer;

import java.util.List;
import java.util.Map;

public class TickeosLibraryProductPresetMatcher {

    private static final String TAG = "TickeosLibraryProductMatcher";

    private BaseProduct mProduct;
    private ProductPreset mProductPreset;

    private boolean mIsValid = false;

    private final ProductPeer mProductPeer;
    private final ProductPresetPeer mProductPresetPeer;

    public TickeosLibraryProductPresetMatcher(Context pContext, String pProductPresetName) {

        mProductPeer = new ProductPeer(DatabaseProvider.getInstance(pContext));
        mProductPresetPeer = new ProductPresetPeer(DatabaseProvider.getInstance(pContext));

        if (pProductPresetName != null) {
            matchProductPreset(pProductPresetName);
        }

    }

    /**
     * Returns the first sub-product layout field of the parent whose name equals the given name,
     * or null when the parent is null or no field matches.
     */
    private BaseLayoutField findSubProductField(BaseProduct pParentProduct, String pSubProductFieldName) {
        if (pParentProduct != null) {
            List<BaseLayoutField> subProductFields = pParentProduct.getSubProductFields();
            for (BaseLayoutField subProductField : subProductFields) {
                if (subProductField.getName().equals(pSubProductFieldName)) {
                    return subProductField;
                }
            }
        }
        return null;
    }

    /**
     * A product passes when it is saleable and marked purchasable via timetable; the sale window
     * is checked only when both bounds are set, with both ends inclusive. For example, with
     * from=1000, to=2000 and now=2000 the product passes; at now=2001 it fails.
     */
    private boolean isProductPurchasableViaTimetable(BaseProduct pProduct) {
        if (pProduct == null) {
            return false;
        }

        // general check
        boolean isValid = (!pProduct.isUnsaleable() && pProduct.isPurchasableViaTimetable());

        // if SaleDateFrom & To Values are set also check them
        if (pProduct.getSaleDateFrom() != null && pProduct.getSaleDateTo() != null) {
            long currentTimestamp = ServiceUtils.getCurrentTimestamp();
            isValid = isValid && (pProduct.getSaleDateFrom().getTime() <= currentTimestamp
                    && currentTimestamp <= pProduct.getSaleDateTo().getTime());
        }
        return isValid;
    }

    /**
     * Each JSON entry maps a layout field name to a serialized cart product. Every entry must name
     * a field of pProduct that lists the cart product's identifier, and that product must itself
     * pass the timetable check and, recursively, the check of its own sub-products. Any failing
     * entry makes the whole result false.
     */
    private boolean matchProduct(BaseProduct pProduct, JsonObject pSubProducts) {
        if (pProduct == null || !isProductPurchasableViaTimetable(pProduct)) {
            return false;
        }

        // A null sub-product object leaves nothing further to check, so the product alone decides
        // the result.
        if (pSubProducts != null) {
            for (Map.Entry<String, JsonElement> entry : pSubProducts.entrySet()) {
                BaseLayoutField subProductField = findSubProductField(pProduct, entry.getKey());
                CartProduct subCartProduct = GsonUtils.getGson().fromJson(entry.getValue(), CartProduct.class);
                if (subProductField != null && subProductField.getSubProductIdentifiers().contains(subCartProduct.getProductIdentifier())) {
                    BaseProduct subProduct = mProductPeer.getProductByIdentifier(subCartProduct.getProductIdentifier());
                    // A sub-product missing from the database comes back null here and fails
                    // through the null check in isProductPurchasableViaTimetable.
                    if (!isProductPurchasableViaTimetable(subProduct)) {
                        LogCat.w(TAG, "matchProduct SubProductId " + subCartProduct.getProductIdentifier() + " is not purchasable via timetable");
                        return false;
                    }
                    // The recursion goes one nesting level deeper per sub-product and stops when a
                    // cart product has no sub-products of its own.
                    if (subCartProduct.getSubProducts() != null) {
                        boolean isValid = matchProduct(subProduct, subCartProduct.getSubProducts());
                        if (!isValid) {
                            return false;
                        }
                    }

                } else {
                    // Reached when the key names no layout field of the product, or when that
                    // field does not offer this identifier.
                    LogCat.w(TAG, "matchProduct SubProductId " + subCartProduct.getProductIdentifier() + " not found in field " + entry.getKey());
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * When no preset has this name, mProduct stays null and mIsValid stays false.
     */
    private void matchProductPreset(String pProductPresetName) {

        if (pProductPresetName != null) {

            mProductPreset = mProductPresetPeer.getProductPreset(pProductPresetName);

            if (mProductPreset != null) {

                ProductIdentifier productIdentifier = mProductPreset.getCartProduct().getProductIdentifier();
                mProduct = mProductPeer.getProductByIdentifier(productIdentifier);
                JsonObject subProducts = mProductPreset.getCartProduct().getSubProducts();
                // matchProduct returns false for a null mProduct, so a preset pointing to an
                // unknown product leaves the matcher invalid while getProductPreset still returns
                // the preset.
                mIsValid = matchProduct(mProduct, subProducts);


            }
        }
    }

    public BaseProduct getProduct() {
        return mProduct;
    }

    public ProductPreset getProductPreset() {
        return mProductPreset;
    }

    /**
     * Determines whether if the product was found in the database or not.
     *
     * @return True, if the product was found in the database. Otherwise false.
     */
    public boolean isExistingProduct() {
        // Returns the full result from matchProduct, which requires timetable purchasability of
        // the product and of every listed sub-product, not only presence in the database.
        return mIsValid;
    }

}
