/*
 * Answers the same product queries from the local database on background threads instead of over
 * the network. The category tree comes from a separate database task, whose loaded callback
 * forwards the nodes. Each product query creates one TickeosProductRepositoryAsyncTask: its
 * constructor fixes a mode and stores the matching arguments, doInBackground builds a product peer
 * on the database and runs that mode's query, and onPostExecute either passes the list on or
 * unwraps its first element for the single-product callback. Results arrive after the calling
 * method has returned.
 */
package de.rendavia.mticket.peer.product;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.buyticket.productlist.ProductListDBTask;
import de.rendavia.mticket.buyticket.productlist.ProductListLoadedCallback;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.request.product.ProductEndpointResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TickeosProductRepository implements ProductRepository {
    private Context mContext;

    public TickeosProductRepository(Context context) {
        mContext = context;
    }

    @Override
    public void getCategoryTree(final ProductRepositoryCallback<List<TreeNode>> callback) {
        // The task is given the application context rather than the stored one, and its setLoading
        // event is ignored, so only the loaded nodes are forwarded.
        new ProductListDBTask(new ProductListLoadedCallback() {
            @Override
            public void onProductListLoaded(List<TreeNode> treeNodes) {
                callback.onProductLoaded(treeNodes);
            }

            @Override
            public void setLoading() {
            }
        }, mContext.getApplicationContext()).execute();
    }

    @Override
    public void getProduct(ProductIdentifier productIdentifier, ProductRepositoryCallback<BaseProduct> callback) {
        // Each call creates and starts a fresh task, since an AsyncTask instance can be executed
        // only once.
        new TickeosProductRepositoryAsyncTask(mContext, productIdentifier, callback).execute();
    }

    @Override
    public void getProducts(ProductRepositoryCallback<List<BaseProduct>> callback) {
        new TickeosProductRepositoryAsyncTask(mContext, callback).execute();
    }

    @Override
    public void getProductsByMatchingName(String matchingName, String vuRole, ProductRepositoryCallback<List<BaseProduct>> callback) {
        new TickeosProductRepositoryAsyncTask(mContext, matchingName, vuRole, callback).execute();
    }

    @Override
    public void getProducts(List<ProductIdentifier> products, ProductRepositoryCallback<List<BaseProduct>> callback) {
        new TickeosProductRepositoryAsyncTask(mContext, products, callback).execute();
    }

    @Override
    public void getProductEndpointResponse(ProductRepositoryCallback<ProductEndpointResponse> callback) {
    }

    /**
     * Runs one database query per instance; the mode set by the constructor decides which query
     * runs and which of the two callbacks receives the result.
     */
    private class TickeosProductRepositoryAsyncTask extends AsyncTask<Void, Integer, List<BaseProduct>> {

        /**
         * Mode codes that select the query in doInBackground and the callback in onPostExecute.
         */
        private static final int MODE_ALL = 0;
        private static final int MODE_SINGLE_PRODUCT = 1;
        private static final int MODE_LIST_PRODUCTS = 2;
        private static final int MODE_MATCHING_NAME = 3;

        /**
         * Only a weak reference to the context is held while the task is pending.
         */
        private WeakReference<Context> mWeakContext;

        /**
         * Depending on the constructor, only one of the two callbacks is set: single-product mode
         * uses mCallbackSingle and every other mode uses mCallbackList.
         */
        private ProductRepositoryCallback<List<BaseProduct>> mCallbackList;
        private ProductRepositoryCallback<BaseProduct> mCallbackSingle;
        private List<ProductIdentifier> mProducts;

        private int mMode;
        private ProductIdentifier mProduct;
        private String mMatchingName;
        private String mVuRole;

        //region constructors

        TickeosProductRepositoryAsyncTask(Context context, ProductRepositoryCallback<List<BaseProduct>> callback) {
            super();
            mWeakContext = new WeakReference<>(context);
            mMode = MODE_ALL;
            mCallbackList = callback;
        }

        TickeosProductRepositoryAsyncTask(Context context, ProductIdentifier product, ProductRepositoryCallback<BaseProduct> callback) {
            super();
            mWeakContext = new WeakReference<>(context);
            mMode = MODE_SINGLE_PRODUCT;
            mProduct = product;
            mCallbackSingle = callback;
        }

        TickeosProductRepositoryAsyncTask(Context context, List<ProductIdentifier> products, ProductRepositoryCallback<List<BaseProduct>> callback) {
            super();
            mWeakContext = new WeakReference<>(context);
            mMode = MODE_LIST_PRODUCTS;
            mProducts = products;
            mCallbackList = callback;
        }

        TickeosProductRepositoryAsyncTask(Context context, String matchingName, String vuRole, ProductRepositoryCallback<List<BaseProduct>> callback) {
            super();
            mWeakContext = new WeakReference<>(context);
            mMode = MODE_MATCHING_NAME;
            mMatchingName = matchingName;
            mVuRole = vuRole;
            mCallbackList = callback;
        }

        //endregion

        @Override
        protected List<BaseProduct> doInBackground(Void... voids) {
            // Runs off the main thread; the weak context is dereferenced right away to get the
            // application context for the database instance.
            ProductPeer productPeer = new ProductPeer(DatabaseProvider.getInstance(mWeakContext.get().getApplicationContext()));

            final BaseProduct product;
            switch (mMode) {
                case MODE_ALL:
                // default shares the MODE_ALL branch, so an unrecognised mode returns every
                // product.
                default:
                    return productPeer.queryAll();
                case MODE_SINGLE_PRODUCT:
                    product = productPeer.getProductByIdentifier(mProduct);
                    // The single result is wrapped in a one-element list to fit the task's list
                    // result type, and onPostExecute unwraps it again.
                    ArrayList<BaseProduct> list = new ArrayList<>(1);
                    list.add(product);
                    return list;
                case MODE_LIST_PRODUCTS:
                    return productPeer.getProductsFromProductIds(mProducts);
                case MODE_MATCHING_NAME:
                    return productPeer.getProductsByMatchingName(mMatchingName, mVuRole);
            }
        }

        @Override
        protected void onPostExecute(List<BaseProduct> l) {
            // Runs on the main thread after doInBackground finishes, so both callbacks are invoked
            // there.
            if (mMode == MODE_SINGLE_PRODUCT) {
                if (!l.isEmpty()) {
                    mCallbackSingle.onProductLoaded(l.get(0));
                } else {
                    mCallbackSingle.onProductLoaded(null);
                }
            } else {
                mCallbackList.onProductLoaded(l);
            }
            super.onPostExecute(l);
        }
    }
}
