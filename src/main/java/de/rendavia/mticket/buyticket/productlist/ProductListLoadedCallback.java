/*
 * Callback contract for delivering one level of category tree nodes, with a separate call to mark
 * a loading state.
 */
package de.rendavia.mticket.buyticket.productlist;

import de.rendavia.mticket.model.product.category_tree.TreeNode;

import java.util.List;

public interface ProductListLoadedCallback {

    void onProductListLoaded(List<TreeNode> categoryTreeLevel);

    void setLoading();
}
