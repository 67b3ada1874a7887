package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.model.product.BaseLayoutField;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * A deserializater to convert JSON into a {@link BaseLayoutField} object.
 *
 * We use reflection to determine the object's properties. So every JSON key
 * equals an actual field name.
 * The JsonParseException will already contain a {@link Exception}.
 *
 * Primitives are set as Strings, JSON objects are set as they are, other types are ignored.
 *
 * The deserializer is deprecated and therefore annotated.
 *
 * @see JsonDeserializer
 */
@Deprecated
public class EosFieldDeserializer implements JsonDeserializer<BaseLayoutField> {

	/**
	 * Each JSON key must name a declared field of BaseLayoutField. An unknown key throws
	 * NoSuchFieldException, which is wrapped in a JsonParseException.
	 */
	@Override
	public BaseLayoutField deserialize(final JsonElement json, final Type typeOfT,
	                                   final JsonDeserializationContext context) {

		final BaseLayoutField field = new BaseLayoutField();
		final JsonObject jObject = json.getAsJsonObject();

		try {
			for (Map.Entry<String, JsonElement> entry : jObject.entrySet()) {
				final Field classField = BaseLayoutField.class.getDeclaredField(entry.getKey());
				if (!classField.isAccessible()) {
					classField.setAccessible(true);
				}
				if (entry.getValue().isJsonPrimitive()) {
					// Every primitive is stored as a String, so each target field must be able to
					// hold a String or set() fails. Arrays and nulls are skipped.
					classField.set(field, entry.getValue().getAsString());
				} else if (entry.getValue().isJsonObject()) {
					classField.set(field, entry.getValue());
				}
			}
			return field;
		} catch (final Exception e) {
			throw new JsonParseException(e);
		}
	}

}
