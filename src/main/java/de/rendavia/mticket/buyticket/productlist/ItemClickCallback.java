package de.rendavia.mticket.buyticket.productlist;

import de.rendavia.mticket.model.product.category_tree.TreeNode;

public interface ItemClickCallback {
    /**
     * Run when an item is clicked and returns the clicked item
     *
     * @param item the clicked item.
     */
    void onClick(TreeNode item);


}
