/*
 * Loads products and the category tree with a GET from a static URL for the app language and
 * parses them into ProductEndpointResponse. Through getDynamicRequest it offers a ProductRequest
 * as its dynamic counterpart, which reads the same response type from the product endpoint of the
 * active backend.
 */
package de.rendavia.mticket.request.product;

import android.content.Context;

import androidx.annotation.NonNull;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.StaticGetRequest;

/**
 * Will load products from the static product URL for the app language.
 */
public class StaticProductRequest extends StaticGetRequest<ProductEndpointResponse> {

    public StaticProductRequest(Context context) {
        // The app language is resolved once, at construction, when the URL is chosen.
        super(context, BackendManager.getActiveBackend().getStaticProductUrl(BaseHttpRequest.getAppLanguage(context)));
    }


    @Override
    protected ProductEndpointResponse createResponseObject(BaseHttpResponse httpResponse) {
        // Parsing matches ProductRequest, so static and dynamic product data share one type.
        return GsonUtils.getGson().fromJson(httpResponse.getBody(), ProductEndpointResponse.class);
    }

    @Override
    protected boolean isAuthenticationRequired() {
        // Never requires authentication, while ProductRequest may, depending on the backend and
        // the session.
        return false;
    }

    @Override
    public ProductRequest getDynamicRequest() {
        // Each call builds a new ProductRequest with this request's context.
        return new ProductRequest(getContext());
    }

    @NonNull
    @Override
    protected String getLogRequestName() {
        // Fixed name used to identify this request in the logs.
        return "TICKeosStaticProductRequest";
    }
}
