/*
 * Builds a category tree from nested JSON, where an object with an "items" member is a category
 * and any other object is a product. Categories recurse: each child goes back through the context
 * as TreeNode, and the resulting list is attached to a CategoryTreeNode parsed from the same
 * object. Input must be a JSON object, because getAsJsonObject throws otherwise.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeNode;
import de.rendavia.mticket.model.product.category_tree.ProductTreeNode;
import de.rendavia.mticket.model.product.category_tree.TreeNode;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TreeNodeDeserializer implements JsonDeserializer<TreeNode>
{

    /**
     * Children are deserialized first so the recursion through TreeNode handles nested categories;
     * addItems then appends them to the node's items.
     */
    private TreeNode parseNode(final JsonDeserializationContext context, final JsonElement element)
    {
        final JsonObject obj = element.getAsJsonObject();
        // "items" must hold a JSON array, since JSON null or any other value makes getAsJsonArray
        // throw. An empty array gives a category with no children added.
        final JsonArray childArray = obj.get("items").getAsJsonArray();
        final List<TreeNode> childNodes = new ArrayList<>();
        for (final JsonElement child : childArray)
        {
            childNodes.add(context.deserialize(child, TreeNode.class));
        }

        final CategoryTreeNode node = context.deserialize(element, CategoryTreeNode.class);
        node.addItems(childNodes);

        return node;
    }

    @Override
    public TreeNode deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
    {
        final JsonObject obj = json.getAsJsonObject();
        final boolean isCategory = obj.has("items");

        if (isCategory)
        {
            return parseNode(context, json);
        }
        else
        {
            return context.deserialize(json, ProductTreeNode.class);
        }
    }
}
