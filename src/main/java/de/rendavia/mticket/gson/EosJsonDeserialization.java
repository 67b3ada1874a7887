/*
 * Converts Gson trees into plain Java values. intoMap walks a JSON object's entries and
 * parseJsonArray walks arrays. Both map strings, booleans and numbers to their Java forms, nested
 * arrays to lists by recursion, and nested objects to JsonValueMap through the shared Gson from
 * GsonUtils.
 */
package de.rendavia.mticket.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.JsonValueMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A helper class to parse Json data in a more consistent way using EOS model data types.
 */
public class EosJsonDeserialization {

    /**
     * Copies the entries of the given Json object into the given map. Primitives become strings, booleans or
     * numbers, objects become {@link JsonValueMap}s and arrays become lists.
     */
    public static <T extends Map<String, Object>> T intoMap(JsonObject source, T target) {
        // Entries whose value is JSON null match none of the branches and are left out of the
        // target; a key already in the target is overwritten by the new value.
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                JsonPrimitive primitive = entry.getValue().getAsJsonPrimitive();
                if (primitive.isString()) {
                    target.put(entry.getKey(), entry.getValue().getAsString());
                } else if (primitive.isBoolean()) {
                    target.put(entry.getKey(), entry.getValue().getAsBoolean());
                } else if (primitive.isNumber()) {
                    // Stores whatever Number Gson holds for the value, so callers get a Number
                    // rather than a particular boxed type such as Integer.
                    target.put(entry.getKey(), entry.getValue().getAsNumber());
                }
            } else if (entry.getValue().isJsonObject()) {
                // Nested objects are not walked here; the Gson instance builds the JsonValueMap,
                // so its contents follow how that instance deserializes the class.
                target.put(entry.getKey(), GsonUtils.getGson().fromJson(entry.getValue(), JsonValueMap.class));
            } else if (entry.getValue().isJsonArray()) {
                target.put(entry.getKey(), parseJsonArray(entry.getValue().getAsJsonArray()));
            }
        }
        // The same target instance is returned, which lets callers pass a fresh map and use the
        // result directly.
        return target;
    }

    private static List<Object> parseJsonArray(JsonArray source) {
        List<Object> target = new ArrayList<>();
        // JSON null elements are dropped rather than kept as null, so the list can be shorter than
        // the array, e.g. [1, null, "a"] gives a two-element list.
        for (JsonElement element : source) {
            if (element.isJsonPrimitive()) {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (primitive.isString()) {
                    target.add(element.getAsString());
                } else if (primitive.isBoolean()) {
                    target.add(element.getAsBoolean());
                } else if (primitive.isNumber()) {
                    target.add(element.getAsNumber());
                }
            } else if (element.isJsonObject()) {
                target.add(GsonUtils.getGson().fromJson(element, JsonValueMap.class));
            } else if (element.isJsonArray()) {
                // Nested arrays recurse, so [[1, 2], []] becomes a list holding a two-element list
                // and an empty list.
                target.add(parseJsonArray(element.getAsJsonArray()));
            }
        }
        return target;
    }

    /**
     * Same as {@link #intoMap(JsonObject, Map)}.
     */
    @Deprecated
    public static HashMap<String, Object> parseJsonObject(JsonObject source) {
        // Always hands intoMap a new HashMap, so the result shares no map with the caller.
        return intoMap(source, new HashMap<>());
    }

}
