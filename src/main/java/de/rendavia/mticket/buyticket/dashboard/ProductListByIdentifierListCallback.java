/*
 * Receives the products that a background task loaded for a list of identifiers.
 */
package de.rendavia.mticket.buyticket.dashboard;

import de.rendavia.mticket.model.product.BaseProduct;

import java.util.List;

public interface ProductListByIdentifierListCallback {
    void onProductsLoaded(List<BaseProduct> baseProductList);
}
