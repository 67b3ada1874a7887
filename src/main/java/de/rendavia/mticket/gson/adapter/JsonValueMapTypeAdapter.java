/*
 * Reads a JSON object into a JsonValueMap by delegating to EosJsonDeserialization.intoMap.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.gson.EosJsonDeserialization;
import de.rendavia.mticket.model.JsonValueMap;

import java.lang.reflect.Type;

public class JsonValueMapTypeAdapter implements JsonDeserializer<JsonValueMap> {

	@Override
	public JsonValueMap deserialize(final JsonElement jsonElement, final Type type,
	                                final JsonDeserializationContext jsonDeserializationContext) {

		// JSON null gives a null field instead of an empty map.
		if (jsonElement.isJsonNull()) {
			return null;
		}

		if (!jsonElement.isJsonObject()) {
			// Arrays and primitives fail the whole parse with a JsonParseException whose message
			// includes the offending element.
			throw new JsonParseException("Expected object, found " + jsonElement);
		}
		// A new JsonValueMap is passed on each call for intoMap to fill.
		return EosJsonDeserialization.intoMap(jsonElement.getAsJsonObject(), new JsonValueMap());
	}
}
