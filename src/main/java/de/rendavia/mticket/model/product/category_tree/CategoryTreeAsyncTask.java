/*
 * Loads the cached category tree off the main thread and hands it to a CategoryTreeCallback on the
 * main thread. doInBackground reads the stored JSON and parses it into a list of TreeNode objects.
 * onPostExecute then delivers the result, substituting an empty list for null and calling nothing
 * once the task is cancelled.
 */
package de.rendavia.mticket.model.product.category_tree;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.request.product.ProductEndpointResponse;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryTreeAsyncTask extends AsyncTask<Void, Void, List<TreeNode>> {

    private static final String TAG = CategoryTreeAsyncTask.class.getSimpleName();

    private CategoryTreeCallback categoryTreeCallback;

    /**
     * Held weakly so that a pending task does not keep the context alive.
     */
    private WeakReference<Context> applicationContext;

    public CategoryTreeAsyncTask(CategoryTreeCallback callback, Context applicationContext) {
        this.categoryTreeCallback = callback;
        this.applicationContext = new WeakReference<>(applicationContext);
    }

    @Override
    protected void onPreExecute() {}

    /**
     * The empty default passed to readString means an absent key yields an empty list without any
     * parsing.
     */
    private List<TreeNode> getCategories() {
        String json = SharedPrefs.readString(applicationContext.get(), MobileShopPrefKey.CATEGORIES_TREE, "");

        return json.equals("")
                ? new ArrayList<TreeNode>()
                : GsonUtils.getGson().fromJson(json, ProductEndpointResponse.class).getCategoryTree();
    }

    @Override
    protected List<TreeNode> doInBackground(Void... voids) {
        if (isCancelled()) {
            return new ArrayList<>();
        }
        return getCategories();
    }

    @Override
    protected void onPostExecute(List<TreeNode> categoryTree) {
        if (isCancelled()) return;
        // A null result still reaches the callback, as an empty list, so the callback is called on
        // every path except cancellation.
        if (categoryTree == null)
            categoryTreeCallback.onCategoryLoadedFromSharedPrefs(Collections.<TreeNode>emptyList());
        else
            categoryTreeCallback.onCategoryLoadedFromSharedPrefs(categoryTree);
    }

}
