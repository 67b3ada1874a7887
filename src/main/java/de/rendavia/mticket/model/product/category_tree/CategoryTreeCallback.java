/*
 * Receives the category tree once it has been read from shared preferences.
 */
package de.rendavia.mticket.model.product.category_tree;

import java.util.List;

public interface CategoryTreeCallback {

    void onCategoryLoadedFromSharedPrefs(List<TreeNode> categoryTree);
}
