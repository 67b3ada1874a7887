/*
 * Writes a list of TreeNodes back out as a JSON array. Each CategoryTreeNode becomes an object
 * with a "category" entry, serialized as the app-model Category, and an "items" array built by
 * recursing into its children. Each ProductTreeNode is serialized by the context as a
 * ProductTreeNode, and nodes of any other type are dropped.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeNode;
import de.rendavia.mticket.model.product.category_tree.ProductTreeNode;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;

import java.lang.reflect.Type;
import java.util.List;

public class CategoryTreeSerializer implements JsonSerializer<List<TreeNode>> {

    private JsonArray serializeTreeNodes(List<TreeNode> treeNodeList, JsonSerializationContext jsonSerializationContext) {
        JsonArray treeAsJsonArray = new JsonArray();

        for (TreeNode currentItem : treeNodeList) {
            if (currentItem instanceof CategoryTreeNode) {
                JsonObject category = new JsonObject();
                CategoryTreeNode categoryTreeNode = (CategoryTreeNode) currentItem;

                category.add("category",
                        jsonSerializationContext.serialize(categoryTreeNode.getCategory(), Category.class)
                );

                // Always written, so a category with an empty item list still gets "items" as an
                // empty array.
                category.add("items",
                        serializeTreeNodes(
                                categoryTreeNode.getItems(),
                                jsonSerializationContext
                        )
                );

                treeAsJsonArray.add(category);
            } else if (currentItem instanceof ProductTreeNode) {
                // Products are added to the array as they are, not wrapped under a key the way
                // categories are.
                JsonElement product = jsonSerializationContext.serialize(currentItem, ProductTreeNode.class);
                treeAsJsonArray.add(product);
            }
        }

        return treeAsJsonArray;
    }

    @Override
    public JsonElement serialize(List<TreeNode> src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeTreeNodes(src, context);
    }
}
