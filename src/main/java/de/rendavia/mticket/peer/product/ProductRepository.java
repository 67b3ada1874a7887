/*
 * Defines the contract for loading products, the product endpoint response and the category tree.
 * Every result is handed to a ProductRepositoryCallback instead of being returned, so callers
 * receive either the loaded value or an HTTP status.
 */
package de.rendavia.mticket.peer.product;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.product.ProductEndpointResponse;

import java.util.List;

public interface ProductRepository {

    /**
     * Receives the outcome of one request: the loaded value on success, or the HTTP status on
     * failure.
     */
    interface ProductRepositoryCallback<T> {
        void onProductLoaded(T response);

        void onProductError(HttpResponseStatus status);
    }

    void getProducts(ProductRepositoryCallback<List<BaseProduct>> callback);

    void getProductsByMatchingName(@NonNull String ticketMatchingName, @Nullable String vuRole, ProductRepositoryCallback<List<BaseProduct>> callback);

    /**
     * Loads the products for the given identifiers.
     */
    void getProducts(List<ProductIdentifier> productIdentifiers, ProductRepositoryCallback<List<BaseProduct>> callback);

    void getProduct(ProductIdentifier productIdentifier, ProductRepositoryCallback<BaseProduct> callback);

    void getProductEndpointResponse(ProductRepositoryCallback<ProductEndpointResponse> callback);

    void getCategoryTree(ProductRepositoryCallback<List<TreeNode>> callback);
}
