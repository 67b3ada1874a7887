/*
 * Looks up a single product by its identifier on a background thread and passes the result, which
 * may be null, to the nested callback on the main thread. The identifier is fixed at construction,
 * and a cancelled task never reaches the callback.
 */
package de.rendavia.mticket.buyticket.dashboard;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.peer.product.ProductPeer;

import java.lang.ref.WeakReference;

public class GetProductByIdentifierDbTask extends AsyncTask<Void, Void, BaseProduct> {

    private GetPoductByIdentifierCallback callback;
    private WeakReference<Context> weakContext;
    private ProductIdentifier productIdentifier;

    public GetProductByIdentifierDbTask(GetPoductByIdentifierCallback callback,
                                        Context weakContext,
                                        ProductIdentifier productIdentifier) {
        this.callback = callback;
        this.weakContext = new WeakReference<>(weakContext);
        this.productIdentifier = productIdentifier;
    }

    private BaseProduct getProduct(ProductIdentifier productIdentifier) {
        return new ProductPeer(DatabaseProvider.getInstance(weakContext.get())).getProductByIdentifier(productIdentifier);
    }

    @Override
    protected BaseProduct doInBackground(Void... voids) {
        if (isCancelled()) {
            return null;
        }
        // Without an identifier no database access happens, and the callback later receives null.
        if (productIdentifier != null) {
            return getProduct(productIdentifier);
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(BaseProduct baseProduct) {
        if (isCancelled()) {
            return;
        }

        // The callback is invoked with null as well as with a product, so implementations must
        // accept null.
        if (baseProduct == null) {
            callback.onProductLoaded(null);
        } else {
            callback.onProductLoaded(baseProduct);
        }
    }

    /**
     * Implemented by the caller to receive the looked-up product on the main thread.
     */
    public interface GetPoductByIdentifierCallback {
        void onProductLoaded(BaseProduct product);
    }
}
