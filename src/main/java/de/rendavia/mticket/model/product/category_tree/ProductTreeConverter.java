/*
 * Converts category data from the tickeos_models types into the app_models types, building new
 * app-model Category, CategoryIdentifier and ResourceIdentifier objects field by field.
 * convertToAppModelCategory is the entry point and calls the private helpers for the nested
 * identifiers. Product identifiers need no conversion and are returned as they are.
 */
package de.rendavia.mticket.model.product.category_tree;

import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;
import de.rendavia.mticket.model.product.category_tree.app_models.CategoryIdentifier;
import de.rendavia.mticket.model.product.category_tree.app_models.ResourceIdentifier;
import de.rendavia.mticket.model.product.category_tree.tickeos_models.Product;

public class ProductTreeConverter {

    private ProductTreeConverter() { }

    public static Category convertToAppModelCategory(de.rendavia.mticket.model.product.category_tree.tickeos_models.Category tickeosCategory) {
        return new Category(
                ProductTreeConverter.convertToAppModelCategoryIdentifier(tickeosCategory.getCategoryIdentifier()),
                tickeosCategory.getCategoryName(),
                tickeosCategory.getCategoryDescription(),
                tickeosCategory.getResourceIdentifier() != null ? ProductTreeConverter.convertToAppModelResourceIdentifier(tickeosCategory.getResourceIdentifier()) : null
        );
    }

    private static CategoryIdentifier convertToAppModelCategoryIdentifier(de.rendavia.mticket.model.product.category_tree.tickeos_models.CategoryIdentifier tickeosCatIdentifier) {
        return new CategoryIdentifier(tickeosCatIdentifier.getId(), tickeosCatIdentifier.getType());
    }

    public static ProductIdentifier convertToAppModelProductIdentifier(Product tickeosProductNode) {
        return tickeosProductNode.getProductIdentifier();
    }

    private static ResourceIdentifier convertToAppModelResourceIdentifier(de.rendavia.mticket.model.product.category_tree.tickeos_models.ResourceIdentifier tickeosResIdentifier) {
        return new ResourceIdentifier(tickeosResIdentifier.getType(), tickeosResIdentifier.getPath());
    }
}
