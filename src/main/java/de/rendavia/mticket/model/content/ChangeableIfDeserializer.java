/*
 * Gson adapter that turns a field's changeableif JSON object into one of the two ChangeableIf
 * rules, and into null in every other case.
 */
package de.rendavia.mticket.model.content;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.common.LogCat;

import java.lang.reflect.Type;

/**
 * Handles deserialization of the "changeableif" definition of a field.
 *
 * @see ChangeableIf
 */
public class ChangeableIfDeserializer implements JsonDeserializer<ChangeableIf> {

    private static final String TAG = "ChangeableIfDeserializer";

    /**
     * Maps the "type" string to a rule. A missing or non-primitive "type", an unknown type, or a
     * non-object element all yield null, which the view type treats as changeable.
     */
    @Override
    public ChangeableIf deserialize(final JsonElement json, final Type typeOfT,
                                    final JsonDeserializationContext context) {
        if (json.isJsonObject()) {
            final JsonObject jObject = (JsonObject) json;
            // isJsonPrimitive also accepts numbers and booleans, which getAsString turns into
            // text, e.g. 1 gives "1" and then reaches the unknown branch.
            if (jObject.has(ChangeableIf.TYPE) && jObject.get(ChangeableIf.TYPE).isJsonPrimitive()) {
                final String type = jObject.get(ChangeableIf.TYPE).getAsString();
                // Comparison is exact and case-sensitive, e.g. "Always" is logged as unknown.
                if (ChangeableIf.TYPE_ALWAYS.equals(type)) {
                    return new ChangeableIfAlways();
                } else if (ChangeableIf.TYPE_NEVER.equals(type)) {
                    return new ChangeableIfNever();
                } else {
                    LogCat.e(TAG, "deserialize: unknown type=" + type);
                }
            }
        }
        // Shared exit for every unmatched case; only an unknown type string is logged.
        return null;
    }

}
