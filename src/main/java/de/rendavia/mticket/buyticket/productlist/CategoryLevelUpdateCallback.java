/*
 * Reports a change of the shown category level, with a move-back flag.
 */
package de.rendavia.mticket.buyticket.productlist;

import de.rendavia.mticket.model.product.category_tree.app_models.Category;

public interface CategoryLevelUpdateCallback {

    void updateCategoryLevel(Category category, boolean moveBack);
}
