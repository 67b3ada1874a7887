/*
 * Gson serializer for product data that writes the class name, quantity, owner and product
 * identifiers, validity start, price, currency, and the tariff, comfort and customer type
 * identifiers. Start, via and destination locations are handed back to the serialization context,
 * so shop locations among them use their own registered adapter.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import de.rendavia.mticket.TICKeosMobileShopProductData;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public class TICKeosMobileShopProductDataTypeAdapter implements JsonSerializer<TICKeosMobileShopProductData> {

    @Override
    public JsonElement serialize(TICKeosMobileShopProductData src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject productDataJson = new JsonObject();

        productDataJson.addProperty("class", src.getClass().getName());
        productDataJson.addProperty("quantity", src.getTMSQuantity());
        productDataJson.addProperty("productOwnerIdentifier", src.getTMSProductOwnerIdentifier());
        productDataJson.addProperty("productIdentifier", src.getTMSProductIdentifier());

        Date validityBegin = src.getTMSValidityBegin();
        // Validity start is written as epoch milliseconds from Date.getTime, so a date one second
        // after the epoch gives 1000; a missing date becomes -1.
        productDataJson.addProperty("validityBegin", (validityBegin == null) ? -1L : validityBegin.getTime());
        productDataJson.addProperty("price", src.getTMSPrice());
        productDataJson.addProperty("currency", src.getTMSCurrency());
        productDataJson.addProperty("tariffLevelIdentifier", src.getTMSTariffLevelIdentifier());
        productDataJson.addProperty("comfortLevelIdentifier", src.getTMSComfortLevelIdentifier());
        productDataJson.addProperty("customerTypeIdentifier", src.getTMSCustomerTypeIdentifier());

        JsonArray tzIdsJson = new JsonArray();
        List<String> tzIds = src.getTMSTariffZoneIdentifiers();
        if (tzIds != null) {
            for (String id : tzIds) {
                tzIdsJson.add(new JsonPrimitive(id));
            }
        }

        productDataJson.add("startLocation", context.serialize(src.getTMSStartLocation()));
        // The via value is serialized as a whole; if it is a collection of shop locations, each
        // element still goes through the registered location adapter.
        productDataJson.add("viaLocation", context.serialize(src.getTMSViaLocations()));
        productDataJson.add("destLocation", context.serialize(src.getTMSDestinationLocation()));

        return productDataJson;
    }
}
