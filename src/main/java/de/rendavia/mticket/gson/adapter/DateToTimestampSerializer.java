/*
 * Writes each Date as a JSON number of milliseconds since the epoch.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * JSON-Serializer which converts java-dates into timestamps.
 */
public class DateToTimestampSerializer implements JsonSerializer<Date> {
    private static final String TAG = "DateToTimestampSerializer";

    @Override
    public JsonElement serialize(final Date src, final Type typeOfSrc, final JsonSerializationContext context) {
        // A null date becomes -1 rather than JSON null; DateDeserializer would read that number
        // back as a Date one millisecond before the epoch, not as null.
        final long timestamp = src != null ? src.getTime() : -1;
        return new JsonPrimitive(timestamp);
    }

}
