/*
 * Chooses the Correction subclass from the "type" field of a JSON object, with "date" mapping to
 * DateCorrection and "subproduct" to SubProductCorrection, and then lets the Gson context read the
 * element into that class.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.price.Correction;
import de.rendavia.mticket.model.price.DateCorrection;
import de.rendavia.mticket.model.price.SubProductCorrection;

import java.lang.reflect.Type;

public class CorrectionDeserializer implements JsonDeserializer<Correction> {
    /**
     * The discriminator key; its value is compared case-sensitively, so "Date" would not match.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_TYPE_DATE = "date";
    private static final String KEY_TYPE_SUBPRODUCT = "subproduct";

    @Override
    public Correction deserialize(final JsonElement json, final Type typeOfT,
                                  final JsonDeserializationContext context) {
        if (json.isJsonObject()) {
            final JsonObject jObject = (JsonObject) json;
            if (jObject.has(KEY_TYPE) && jObject.get(KEY_TYPE).isJsonPrimitive()) {
                final String type = jObject.get(KEY_TYPE).getAsString();
                if (KEY_TYPE_DATE.equals(type)) {
                    return context.deserialize(json, DateCorrection.class);
                } else if (KEY_TYPE_SUBPRODUCT.equals(type)) {
                    return context.deserialize(json, SubProductCorrection.class);
                }
            }
        }

        // Non-objects, a missing or non-primitive "type", and unknown type values all end here,
        // giving null rather than an exception.
        return null;
    }
}
