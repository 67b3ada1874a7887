/*
 * Reads typed fields out of Gson objects without throwing: each getter returns null when the field
 * is missing, is not of the expected JSON kind or holds a different primitive type. clone copies
 * an object's top-level entries into a new JsonObject.
 */
package de.rendavia.mticket.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GsonHelper {
    /**
     * The copy is shallow: nested objects and arrays are the same instances in both, so changing a
     * nested value shows through both, while adding or removing top-level keys does not.
     */
    public static JsonObject clone(JsonObject source) {
        JsonObject target = new JsonObject();
        for(Map.Entry<String, JsonElement> entry : source.entrySet()) {
            target.add(entry.getKey(), entry.getValue());
        }
        return target;
    }
    public static Boolean getBoolean(JsonObject jsonObject, String fieldName) {
        Boolean result = null;
        // Only a real JSON boolean is accepted; a string such as "true" yields null, as does a
        // missing key.
        if (jsonObject.has(fieldName) && jsonObject.get(fieldName).isJsonPrimitive()) {
            JsonPrimitive element = jsonObject.getAsJsonPrimitive(fieldName);
            if (element.isBoolean()) {
                result = element.getAsBoolean();
            }
        }
        return result;
    }

    public static Integer getInt(JsonObject jsonObject, String fieldName) {
        Integer result = null;
        if (jsonObject.has(fieldName) && jsonObject.get(fieldName).isJsonPrimitive()) {
            JsonPrimitive element = jsonObject.getAsJsonPrimitive(fieldName);
            if (element.isNumber()) {
                // Any JSON number is accepted and converted by Gson, so a fractional value is cut
                // toward zero, e.g. 2.9 gives 2.
                result = element.getAsInt();
            }
        }
        return result;
    }

    public static String getString(JsonObject jsonObject, String fieldName) {
        String result = null;
        if (jsonObject.has(fieldName) && jsonObject.get(fieldName).isJsonPrimitive()) {
            JsonPrimitive element = jsonObject.getAsJsonPrimitive(fieldName);
            // Numbers and booleans are not turned into strings; only a JSON string value is
            // returned.
            if (element.isString()) {
                result = element.getAsString();
            }
        }
        return result;
    }

    public static List<String> getStringArray(JsonObject jsonObject, String fieldName) {
        List<String> result = null;
        if (jsonObject.has(fieldName) && jsonObject.get(fieldName).isJsonArray()) {
            JsonArray element = jsonObject.get(fieldName).getAsJsonArray();
            // Non-string elements are skipped, e.g. ["a", 1, "b"] gives [a, b]; the list is
            // created only when the first string is found.
            for (int i = 0; i < element.size(); i++) {
                if (element.get(i).isJsonPrimitive()) {
                    JsonPrimitive primitive = element.get(i).getAsJsonPrimitive();
                    if (primitive.isString()) {
                        if (result == null) {
                            result = new ArrayList<>();
                        }
                        result.add(primitive.getAsString());
                    }
                }
            }
        }
        // Returns null, not an empty list, when the array is empty or holds no strings, so callers
        // must check for null in those cases too.
        return result;
    }

}
