/*
 * Gson serializer for a shop location that writes its class name, name, region, identifier and
 * type. The geo location is handed back to the context, so a Location value goes through
 * LocationTypeAdapter when the Gson from InvocationGson is used, and a null becomes JSON null.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import de.rendavia.mticket.TICKeosMobileShopLocation;

import java.lang.reflect.Type;

public class TICKeosMobileShopLocationTypeAdapter implements JsonSerializer<TICKeosMobileShopLocation> {

    @Override
    public JsonElement serialize(TICKeosMobileShopLocation src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject locationJson = new JsonObject();

        locationJson.addProperty("class", src.getClass().getName());
        locationJson.addProperty("name", src.getTMSName());
        locationJson.addProperty("region", src.getTMSRegion());
        locationJson.addProperty("identifier", src.getTMSIdentifier());
        locationJson.addProperty("type", src.getTMSType());
        locationJson.add("geoLocation", context.serialize(src.getTMSGeoLocation()));

        return locationJson;
    }
}
