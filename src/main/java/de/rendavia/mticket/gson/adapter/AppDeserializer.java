/*
 * Picks the concrete payment app model from the "id" field of a JSON object and hands the same
 * element back to the Gson context to fill that class.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.payment.app.App;
import de.rendavia.mticket.model.payment.app.AppMobilePay;
import de.rendavia.mticket.model.payment.app.GooglePayApp;

import java.lang.reflect.Type;

public class AppDeserializer implements JsonDeserializer<App> {

    @Override
    public App deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {

        if (json.isJsonObject()) {
            final JsonObject jObject = json.getAsJsonObject();

            if (jObject.has("id") && jObject.get("id").isJsonPrimitive()) {
                final String id = jObject.get("id").getAsString();
                // Ids are compared exactly and case-sensitively, so "mobile_pay" and "google_pay"
                // select their subclasses and no other spelling does.
                if (id.equals("mobile_pay")) {
                    return context.deserialize(json, AppMobilePay.class);
                }
                if (id.equals("google_pay")) {
                    return context.deserialize(json, GooglePayApp.class);
                }
                // Any other id is passed on as the base App type.
                return context.deserialize(json, App.class);
            }
        }
        // Reached for non-objects, or when "id" is missing or not a primitive.
        return null;
    }
}
