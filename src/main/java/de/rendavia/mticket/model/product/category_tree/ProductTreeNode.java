/*
 * A leaf holding a product identifier and the BaseProduct that
 * CategoryTreeHelper.updateCategoryTree attaches, which stays null until then.
 */
package de.rendavia.mticket.model.product.category_tree;

import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;

public class ProductTreeNode implements TreeNode {

    private ProductIdentifier productIdentifier;
    private BaseProduct baseProduct;

    public ProductTreeNode(ProductIdentifier productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public BaseProduct getBaseProduct() {
        return baseProduct;
    }

    public ProductIdentifier getProductIdentifier() {
        return productIdentifier;
    }

    /**
     * Package-private, so only classes in this package can attach the product.
     */
    void setBaseProduct(BaseProduct baseProduct) {
        this.baseProduct = baseProduct;
    }

}
