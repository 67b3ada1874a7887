/*
 * Turns a category-tree JSON object into a TickeosNode by reading its "type" string and handing
 * the whole object to the context as either Category or Product. Input that is not an object, has
 * no primitive "type", or carries any other value returns null instead of throwing.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.product.category_tree.tickeos_models.Category;
import de.rendavia.mticket.model.product.category_tree.tickeos_models.Product;
import de.rendavia.mticket.model.product.category_tree.tickeos_models.TickeosNode;

import java.lang.reflect.Type;

public class TickeosNodeDeserializer implements JsonDeserializer<TickeosNode>
{
	private static final String CATEGORY_TREE_JSON_IDENTIFIER_TYPE = "type";

	private static final String CATEGORY_TREE_JSON_IDENTIFIER_CATEGORY = "category";

	private static final String CATEGORY_TREE_JSON_IDENTIFIER_PRODUCT = "product";

	@Override
	public TickeosNode deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
	{
		if (json.isJsonObject())
		{
			final JsonObject jsonObj = json.getAsJsonObject();
			// The isJsonPrimitive check keeps getAsString from throwing when "type" is an object,
			// an array or JSON null.
			if (jsonObj.has(CATEGORY_TREE_JSON_IDENTIFIER_TYPE) && jsonObj.get(CATEGORY_TREE_JSON_IDENTIFIER_TYPE).isJsonPrimitive())
			{
				final String type = jsonObj.get(CATEGORY_TREE_JSON_IDENTIFIER_TYPE).getAsString();
				if (type.equals(CATEGORY_TREE_JSON_IDENTIFIER_CATEGORY))
				{
					return context.deserialize(json, Category.class);
				}
				if (type.equals(CATEGORY_TREE_JSON_IDENTIFIER_PRODUCT))
				{
					return context.deserialize(json, Product.class);
				}
			}
		}
		return null;
	}
}
