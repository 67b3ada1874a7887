/*
 * Selects the InitParameters subtype from the "type" string of a JSON object, "MobilePay" or
 * "GooglePay", and lets the Gson context fill the chosen class.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.payment.app.InitParameters;
import de.rendavia.mticket.model.payment.app.InitParametersGooglePay;
import de.rendavia.mticket.model.payment.app.InitParametersMobilePay;

import java.lang.reflect.Type;

/**
 * JSON-Deserializer for {@link InitParameters}.
 */
public class PaymentInitParametersDeserializer implements JsonDeserializer<InitParameters> {
    private static final String TAG = "PaymentInitParametersDeserializer";

    @Override
    public InitParameters deserialize(final JsonElement json, final Type typeOfT,
                                      final JsonDeserializationContext context) {

        if (json.isJsonObject()) {
            final JsonObject jObject = (JsonObject) json;
            if (jObject.has("type") && jObject.get("type").isJsonPrimitive()) {
                final String type = jObject.get("type").getAsString();

                // Exact, case-sensitive matches on capitalized names, unlike the lowercase ids
                // such as "google_pay" that AppDeserializer compares.
                if (type.equals("MobilePay")) {
                    return context.deserialize(json, InitParametersMobilePay.class);
                } else if (type.equals("GooglePay")) {
                    return context.deserialize(json, InitParametersGooglePay.class);
                }
            }

        }

        // Every other case, including an unknown type name, yields null without anything being
        // logged.
        return null;
    }

}
