/*
 * Builds a ProductEndpointResponse from either a JSON object holding "products" and "categories"
 * arrays or a bare array of categories. Products are read as a BaseProduct array, and a failure
 * there is logged and leaves the list empty. Categories are first read as one list through
 * GsonUtils.treeListType; if that yields null or an empty list, each element is read on its own as
 * a TreeNode. Both lists are then passed to the response constructor.
 */
package de.rendavia.mticket.gson.adapter;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.request.product.ProductEndpointResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Converts JSON into a {@link ProductEndpointResponse}.
 */
public class ProductEndpointResponseDeserializer implements JsonDeserializer<ProductEndpointResponse> {

	private static final String TAG = "ProductEndpointResponseDeserializer";

	private static final String CATEGORY_TREE_JSON_IDENTIFIER_CATEGORIES = "categories";
	private static final String CATEGORY_TREE_JSON_IDENTIFIER_PRODUCTS = "products";

	@Override
	public ProductEndpointResponse deserialize(final JsonElement json, final Type typeOfT,
	                                           final JsonDeserializationContext context) {

		// Deserialize products
		final List<BaseProduct> products = parseProducts(context, json);

		// For a root object without a "categories" key this is null, and that null is handed to
		// both category attempts below.
		final JsonArray categoriesAsJsonArray = getCategoriesJsonArray(json);

		List<TreeNode> categories = context.deserialize(categoriesAsJsonArray, GsonUtils.treeListType);

		// Fall back to deserializing each node on its own
		if (categories == null || categories.isEmpty()) {
			// Also runs when the array really is empty, which then just yields another empty list.
			categories = parseArray(context, categoriesAsJsonArray);
		}

		return new ProductEndpointResponse(products, categories);

	}

	/**
	 * Returns the categories within the {@link JsonElement} as a {@link JsonArray}-
	 *
	 * @param rootElement
	 * 		The root JSON object (or array container).
	 * @return The JSON array containing the categories.
	 */
	private JsonArray getCategoriesJsonArray(@NonNull final JsonElement rootElement) {
		// A bare array root carries no products; parseProducts returns an empty list for it.
		if (rootElement.isJsonArray()) {
			return rootElement.getAsJsonArray();
		} else {
			// getAsJsonObject throws for a primitive or null root, so only arrays and objects get
			// this far.
			return rootElement.getAsJsonObject().getAsJsonArray(CATEGORY_TREE_JSON_IDENTIFIER_CATEGORIES);
		}
	}

	/**
	 * Deserializes every element of the given array as a {@link TreeNode}.
	 */
	private List<TreeNode> parseArray(final JsonDeserializationContext context, final JsonArray categoriesAsJsonArray) {
		final List<TreeNode> categories = new ArrayList<>();

		// Null when the root object had no "categories" key, which gives an empty category list.
		if (categoriesAsJsonArray == null) {
			return categories;
		}
		for (final JsonElement node : categoriesAsJsonArray) {
			// A null result is still added, so the list can contain null entries.
			final TreeNode tree = context.deserialize(node, TreeNode.class);
			categories.add(tree);
		}

		return categories;
	}

	/**
	 * Parse the products from the JSON.
	 */
	private List<BaseProduct> parseProducts(final @NonNull JsonDeserializationContext context,
	                                        final @NonNull JsonElement rootElement) {
		List<BaseProduct> products = new ArrayList<>();

		// Only an object root can hold a "products" key; an array root keeps the empty list.
		if (rootElement.isJsonObject()) {
			try {
				// A missing "products" key passes null, for which the context returns null, so the
				// empty list is kept.
				final BaseProduct[] productArray = context
						.deserialize(rootElement.getAsJsonObject().getAsJsonArray(CATEGORY_TREE_JSON_IDENTIFIER_PRODUCTS), BaseProduct[].class);
				if (productArray != null) {
					// Arrays.asList gives a fixed-size list backed by the array, so products
					// cannot be added to or removed from it afterwards.
					products = Arrays.asList(productArray);
				}
			} catch (Exception e) {
				// Any exception, including one from a malformed product, is caught here, so the
				// response is still built with no products.
				LogCat.e(TAG, "Failed parsing products: " + e.getMessage());
			}
		}

		return products;

	}
}
