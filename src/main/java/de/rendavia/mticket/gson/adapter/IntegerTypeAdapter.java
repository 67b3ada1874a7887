/*
 * Serializes Integer values as plain JSON number primitives.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class IntegerTypeAdapter implements JsonSerializer<Integer> {

    @Override
    public JsonElement serialize(Integer integer, Type type, JsonSerializationContext jsonSerializationContext) {

        // The value is wrapped unchanged, so 5 is written as 5.
        return new JsonPrimitive(integer);
    }
}
