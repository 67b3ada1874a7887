package de.rendavia.mticket.buyticket.productlist;

import de.rendavia.mticket.model.product.category_tree.ProductTreeNode;

public interface ProductClickCallback {
    /**
     * Run when an item is clicked and returns the clicked item
     *
     * @param item the clicked item.
     */
    void onProductClicked(ProductTreeNode item);


}
