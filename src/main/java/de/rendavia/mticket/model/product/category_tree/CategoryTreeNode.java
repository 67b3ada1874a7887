/*
 * A category node whose items list holds child category and product nodes; the list starts empty
 * and addItems appends to it.
 */
package de.rendavia.mticket.model.product.category_tree;

import de.rendavia.mticket.model.product.category_tree.app_models.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryTreeNode implements TreeNode {

    private Category category;
    private List<TreeNode> items;

    public CategoryTreeNode(Category category) {
        items = new ArrayList<>();
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

    public List<TreeNode> getItems() {
        return items;
    }

    /**
     * False only when the node was built with a null category.
     */
    public boolean isCategory() {
        return this.category != null;
    }

    public void addItems(List<TreeNode> items) {
        this.items.addAll(items);
    }

}
