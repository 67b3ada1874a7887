/*
 * Maps a JSON object's "type" string to a ProductIdentifier implementation. "TICKeos" selects
 * JsonProductIdentifierTickeos and the value of JsonProductIdentifierExternal.TYPE_EXTERNAL
 * selects the external one, after which Gson fills the chosen class.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.product.JsonProductIdentifierExternal;
import de.rendavia.mticket.model.product.JsonProductIdentifierTickeos;
import de.rendavia.mticket.model.product.ProductIdentifier;

import java.lang.reflect.Type;

public class ProductIdentifierDeserializer implements JsonDeserializer<ProductIdentifier> {

	@Override
	public ProductIdentifier deserialize(final JsonElement json, final Type typeOfT,
	                                     final JsonDeserializationContext context) {

		if (json.isJsonObject()) {
			final JsonObject jObject = (JsonObject) json;

			if (jObject.has("type") && jObject.get("type").isJsonPrimitive()) {
				final String type = jObject.get("type").getAsString();
				// The comparison is exact and case-sensitive, so "tickeos" matches neither branch.
				if (type.equals("TICKeos")) {
					return context.deserialize(json, JsonProductIdentifierTickeos.class);
				} else if (type.equals(JsonProductIdentifierExternal.TYPE_EXTERNAL)) {
					return context.deserialize(json, JsonProductIdentifierExternal.class);
				}
			}
		}

		// Non-objects, a missing or non-primitive type and any other type value give null.
		return null;
	}

}
