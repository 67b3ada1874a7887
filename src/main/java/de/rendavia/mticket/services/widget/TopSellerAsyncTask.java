/*
 * Loads the top-seller products in the background from the cached category tree and hands them to
 * a callback. getTopSellerProducts asks getServerTopSellerProductIdentifier for the identifiers
 * under the topseller category level, then looks each one up in the local product database.
 * onPostExecute delivers the resulting list on the main thread.
 */
package de.rendavia.mticket.services.widget;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeHelper;
import de.rendavia.mticket.model.product.category_tree.app_models.CategoryIdentifier;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.request.product.ProductEndpointResponse;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TopSellerAsyncTask extends AsyncTask<Void, Void, List<BaseProduct>> {
    private static final String TOPSELLER_ID = "topseller";
    private static final String TOPSELLER_TYPE = "tickeos";

    /**
     * Held weakly so a pending task does not keep the context alive.
     */
    private WeakReference<Context> applicationContext;
    private TopSellerCallback topSellerCallback;

    TopSellerAsyncTask(final TopSellerCallback topSellerCallback, Context context) {
        this.topSellerCallback = topSellerCallback;
        applicationContext = new WeakReference<>(context);
    }

    private List<ProductIdentifier> getServerTopSellerProductIdentifier() {
        final String treePayload = SharedPrefs.readString(applicationContext.get(),
                MobileShopPrefKey.CATEGORIES_TREE, "");

        // Parses the category tree JSON cached in shared preferences. A null parse result yields
        // an empty identifier list instead of a tree walk.
        final ProductEndpointResponse tree =
                GsonUtils.getGson().fromJson(treePayload, ProductEndpointResponse.class);

        if (tree == null) {
            return new ArrayList<>();
        }

        // Finds the tree level with id topseller and type tickeos, and collects every product
        // identifier under it.
        return CategoryTreeHelper.getAllProductIdentifiersFromTree(
                CategoryTreeHelper.getTreeLevel(tree.getCategoryTree(),
                        new CategoryIdentifier(TOPSELLER_ID, TOPSELLER_TYPE)));
    }

    private List<BaseProduct> getTopSellerProducts() {
        final List<ProductIdentifier> topSellerItems = getServerTopSellerProductIdentifier();

        final List<BaseProduct> topSellerProducts = new ArrayList<>();
        final ProductPeer productPeer =
                new ProductPeer(DatabaseProvider.getInstance(applicationContext.get()));

        // Identifiers with no matching stored product are skipped. The result keeps tree order but
        // can be shorter than the identifier list.
        for (ProductIdentifier productId : topSellerItems) {
            final BaseProduct product = productPeer.getProductByIdentifier(productId);
            if (product != null) {
                topSellerProducts.add(product);
            }
        }

        return topSellerProducts;
    }

    @Override
    protected List<BaseProduct> doInBackground(Void... invoke) {
        return getTopSellerProducts();
    }

    @Override
    protected void onPostExecute(List<BaseProduct> products) {
        super.onPostExecute(products);
        // Runs on the main thread, so the callback receives the list there.
        topSellerCallback.onTopSellerLoaded(products);
    }
}
