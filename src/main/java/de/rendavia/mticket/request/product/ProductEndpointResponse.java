/*
 * Holds the result of the product endpoints: a product list and a category tree, which Gson fills
 * by field name from the JSON reply. ProductRequest, ProductStorableRequest and
 * StaticProductRequest all parse into this type. getCategoriesJsonArray turns the tree back into
 * JSON text.
 */
package de.rendavia.mticket.request.product;

import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.category_tree.TreeNode;

import java.util.List;

public class ProductEndpointResponse {
    private List<BaseProduct> products;
    private List<TreeNode> categoryTree;

    /**
     * The no-argument constructor lets Gson create the object before it assigns fields from JSON.
     */
    public ProductEndpointResponse() {
    }


    /**
     * When categoryTree is null, Gson gives the text "null" rather than an empty array.
     */
    public String getCategoriesJsonArray() {
        return GsonUtils.getGson().toJson(categoryTree);
    }

    public List<TreeNode> getCategoryTree() {
        return categoryTree;
    }

    public List<BaseProduct> getProducts() {
        return products;
    }

    public void setCategoryTree(List<TreeNode> categoryTree) {
        this.categoryTree = categoryTree;
    }

    public void setProducts(List<BaseProduct> products) {
        this.products = products;
    }

    /**
     * Stores the given lists as they are, without copying them.
     */
    public ProductEndpointResponse(List<BaseProduct> products, List<TreeNode> categoryTree) {
        this.products = products;
        this.categoryTree = categoryTree;
    }
}
