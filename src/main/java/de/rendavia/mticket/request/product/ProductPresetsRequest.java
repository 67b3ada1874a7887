/*
 * Posts to the product-presets URL of the active backend without authentication and parses the
 * reply into a map from string keys to CartProduct. If the JSON is malformed, the error is logged
 * and an empty map is returned instead of an exception.
 */
package de.rendavia.mticket.request.product;

import android.content.Context;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ProductPresetsRequest extends TickeosPostRequest<Map<String, CartProduct>> {
    public ProductPresetsRequest(final Context context) {
        super(context, BackendManager.getActiveBackend().getProductPresetsUrl());
    }

    @Override
    protected Map<String, CartProduct> createResponseObject(BaseHttpResponse httpResponse) {
        Map<String, CartProduct> cartProductMap;

        // The anonymous TypeToken subclass keeps the full generic type Map<String, CartProduct>,
        // which erasure would otherwise lose. With a plain Map.class, Gson would not build
        // CartProduct values.
        Type type = new TypeToken<Map<String, CartProduct>>() {
        }.getType();
        try {
            // An empty body does not throw here: Gson returns null, so the map can still be null.
            cartProductMap = GsonUtils.getGson().fromJson(httpResponse.getBody(), type);
        } catch (JsonParseException e) {
            LogCat.e("TickeosPostRequest", "createResponseObject:" + e.getClass().getSimpleName() + e.getMessage());
            // Only a JsonParseException leads here, and it gives an empty, mutable map. Callers
            // see "no presets" rather than a failure.
            cartProductMap = new HashMap<>();
        }

        return cartProductMap;
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return false;
    }
}
