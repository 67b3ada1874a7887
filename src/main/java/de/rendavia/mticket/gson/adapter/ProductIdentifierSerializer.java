/*
 * Serializes a ProductIdentifier by handing it back to the context without a declared type, so
 * Gson picks the adapter from the object's runtime class and the fields of that subclass are
 * written.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import de.rendavia.mticket.model.product.ProductIdentifier;

import java.lang.reflect.Type;

public class ProductIdentifierSerializer implements JsonSerializer<ProductIdentifier> {

	@Override
	public JsonElement serialize(final ProductIdentifier src, final Type typeOfSrc,
	                             final JsonSerializationContext context) {
		// serialize using the actual object class
		return context.serialize(src);
	}

}
