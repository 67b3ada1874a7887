/*
 * Resolves a list of product identifiers into products on a background thread and delivers them to
 * a ProductListByIdentifierListCallback on the main thread. The identifier list is captured at
 * construction and handed to the product peer in one call, and the result is copied into an
 * ArrayList. A null result reaches the callback as an empty list, and a cancelled task notifies
 * nobody.
 */
package de.rendavia.mticket.buyticket.dashboard;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.peer.product.ProductPeer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProductListByIdentifierListDbTask extends AsyncTask<Void, Void, ArrayList<BaseProduct>> {

    private ProductListByIdentifierListCallback productListByIdentifierListCallback;
    private WeakReference<Context> applicationContext;
    /**
     * Stored by reference, so any change the caller makes to the list before the task runs is seen
     * by the query.
     */
    private List<ProductIdentifier> identifierList;

    public ProductListByIdentifierListDbTask(ProductListByIdentifierListCallback productListByIdentifierListCallback,
                                             Context applicationContext,
                                             List<ProductIdentifier> identifierList) {
        this.productListByIdentifierListCallback = productListByIdentifierListCallback;
        this.applicationContext = new WeakReference<>(applicationContext);
        this.identifierList = identifierList;
    }

    private ArrayList<BaseProduct> getProducts(List<ProductIdentifier> identifierList) {
        ProductPeer peer = new ProductPeer(DatabaseProvider.getInstance(applicationContext.get()));
        return new ArrayList<>(peer.getProductsFromProductIds(identifierList));
    }

    @Override
    protected ArrayList<BaseProduct> doInBackground(Void... voids) {
        if (isCancelled()) {
            // Cancellation before the lookup returns an empty list without touching the database.
            return new ArrayList<>();
        }

        return getProducts(identifierList);
    }

    @Override
    protected void onPostExecute(ArrayList<BaseProduct> baseProductList) {

        if (isCancelled()) {
            return;
        }

        if (baseProductList == null) {
            productListByIdentifierListCallback.onProductsLoaded(new ArrayList<>());
        } else {
            productListByIdentifierListCallback.onProductsLoaded(baseProductList);
        }
    }
}
