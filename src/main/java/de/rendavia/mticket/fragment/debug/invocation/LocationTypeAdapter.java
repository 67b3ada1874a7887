/*
 * Gson serializer that writes an Android Location as a flat object with its class name, latitude,
 * longitude and accuracy, leaving out every other field; InvocationGson registers it for Location.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import android.location.Location;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class LocationTypeAdapter implements JsonSerializer<Location> {

    @Override
    public JsonElement serialize(Location src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject locationJson = new JsonObject();

        locationJson.addProperty("class", src.getClass().getName());
        locationJson.addProperty("lat", src.getLatitude());
        locationJson.addProperty("lon", src.getLongitude());
        locationJson.addProperty("accuracy", src.getAccuracy());

        return locationJson;
    }
}
