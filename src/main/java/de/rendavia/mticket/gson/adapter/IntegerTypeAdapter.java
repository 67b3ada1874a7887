package de.rendavia.mticket.gson.adapter;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.gson.JsonSerializationContext;
import de.rendavia.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes an Integer as a JSON number.
 */
public class IntegerTypeAdapter implements JsonSerializer<Integer> {

    @Override
    public JsonElement serialize(Integer integer, Type type, JsonSerializationContext jsonSerializationContext) {

        // A null Integer is passed straight to the JsonPrimitive constructor.
        return new JsonPrimitive(integer);
    }
}
