/*
 * Turns a JSON array of category and product entries into a tree of TreeNode objects. deserialize
 * stores the Gson context in a field, then the recursive parser walks the array: each element is
 * first read as a TickeosNode, products become leaf ProductTreeNodes, and categories become
 * CategoryTreeNodes whose "items" array is parsed by the same method and attached as children. The
 * parsing methods read the stored context, so they only work after deserialize has set it.
 */
package de.rendavia.mticket.gson.adapter;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeNode;
import de.rendavia.mticket.model.product.category_tree.ProductTreeConverter;
import de.rendavia.mticket.model.product.category_tree.ProductTreeNode;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.model.product.category_tree.tickeos_models.Category;
import de.rendavia.mticket.model.product.category_tree.tickeos_models.Product;
import de.rendavia.mticket.model.product.category_tree.tickeos_models.TickeosNode;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CategoryTreeDeserializer implements JsonDeserializer<List<TreeNode>> {

    private static final String CATEGORY_TREE_JSON_IDENTIFIER_ITEMS = "items";

    /**
     * Set at the start of each deserialize call and read at every level of the recursion; it holds
     * the context of the most recent call.
     */
    private JsonDeserializationContext jsonDeserializationContext;

    private List<TreeNode> parseCategoriesFromJsonArray(@NonNull JsonElement completeTree) {
        // getAsJsonArray throws if the root is not a JSON array, so an object root is not accepted
        // here.
        return parseCategoriesFromJsonArrayRecursively(completeTree.getAsJsonArray());
    }

    private List<TreeNode> parseCategoriesFromJsonArrayRecursively(JsonArray categories) {
        List<TreeNode> result = new ArrayList<>();

        for (JsonElement categoryAsJsonElement : categories) {
            TickeosNode categoryAsTickeosNode = jsonDeserializationContext.deserialize(categoryAsJsonElement, TickeosNode.class);

            // Elements that come back as neither Product nor Category, including null, add nothing
            // to the result.
            if (categoryAsTickeosNode instanceof Product) {
                Product product = (Product) categoryAsTickeosNode;
                result.add(new ProductTreeNode(ProductTreeConverter.convertToAppModelProductIdentifier(product)));
            } else if (categoryAsTickeosNode instanceof Category) {
                Category category = (Category) categoryAsTickeosNode;
                CategoryTreeNode categoryTreeNode = new CategoryTreeNode(ProductTreeConverter.convertToAppModelCategory(category));

                // A category without an "items" key becomes a node with no children; an "items"
                // value that is not an array makes getAsJsonArray throw.
                if (categoryAsJsonElement.getAsJsonObject().has(CATEGORY_TREE_JSON_IDENTIFIER_ITEMS)) {
                    JsonArray subCategories = categoryAsJsonElement.getAsJsonObject().get(CATEGORY_TREE_JSON_IDENTIFIER_ITEMS).getAsJsonArray();
                    // Recursion depth follows the nesting of "items", e.g. a category holding a
                    // category holding a product yields three levels of nodes.
                    categoryTreeNode.addItems(parseCategoriesFromJsonArrayRecursively(subCategories));
                }

                result.add(categoryTreeNode);
            }
        }

        return result;
    }

    @Override
    public List<TreeNode> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        jsonDeserializationContext = context;
        return parseCategoriesFromJsonArray(json);
    }
}
