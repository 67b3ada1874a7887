/*
 * Reads the saved category tree from shared preferences on a background thread, fills its product
 * nodes from the database and drops products outside their sale date. The result is handed to a
 * ProductListLoadedCallback on the UI thread. The callback is told to show loading before the work
 * starts, and it receives the tree afterwards only if the task was not cancelled.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeHelper;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.request.product.ProductEndpointResponse;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductListDBTask extends AsyncTask<Void, Void, List<TreeNode>> {
    private static final String TAG = "ProductListDBTask";
    private ProductListLoadedCallback productListLoadedCallback;
    /**
     * Held weakly so a running task does not keep the context alive; get() can return null once
     * the context has been collected.
     */
    private WeakReference<Context> applicationContext;

    public ProductListDBTask(ProductListLoadedCallback productListLoadedCallback, Context context) {
        this.productListLoadedCallback = productListLoadedCallback;
        this.applicationContext = new WeakReference<>(context);
    }

    @NonNull
    @Override
    protected List<TreeNode> doInBackground(Void... args) {
        // A task cancelled before its work begins returns an empty list without touching
        // preferences or the database.
        if (this.isCancelled()) {
            return new ArrayList<>();
        }

        return getCategories();
    }

    /**
     * Parses the stored tree and collects every product identifier in it. It loads those products
     * through ProductPeer, attaches them to the tree, then filters by the current timestamp.
     */
    @NonNull
    private List<TreeNode> getCategories() {
        String categoryTreeString = SharedPrefs.readString(
                this.applicationContext.get(), MobileShopPrefKey.CATEGORIES_TREE, "");

        // The empty default means nothing is stored under the key yet, so an empty list is
        // returned instead of parsing.
        if (categoryTreeString.equals("")) {
            return new ArrayList<>();
        }
        ProductEndpointResponse productsWithCategories = GsonUtils.getGson().fromJson(
                categoryTreeString, ProductEndpointResponse.class);
        List<TreeNode> categoryTree = productsWithCategories.getCategoryTree();
        List<ProductIdentifier> productIdentifiers = CategoryTreeHelper.getAllProductIdentifiersFromTree(categoryTree);
        ProductPeer productPeer = new ProductPeer(DatabaseProvider.getInstance(this.applicationContext.get()));

        return CategoryTreeHelper.filterProductsBySaleDate(
                CategoryTreeHelper.updateCategoryTree(categoryTree, productPeer.getProductsFromProductIds(
                        productIdentifiers)), ServiceUtils.getCurrentTimestamp());
    }

    @Override
    protected void onPreExecute() {
        this.productListLoadedCallback.setLoading();
    }

    @Override
    protected void onPostExecute(List<TreeNode> result) {
        if (isCancelled()) {
            return;
        }

        // A null result is replaced by an empty list, so the callback always receives a non-null
        // list.
        if (result == null) {
            this.productListLoadedCallback.onProductListLoaded(Collections.emptyList());
            return;
        }
        this.productListLoadedCallback.onProductListLoaded(result);
    }
}
