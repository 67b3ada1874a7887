/*
 * Asks the product-relation endpoint for products related to the given request body and parses the
 * reply into BaseRelationProduct. Authentication is attached only for registered, authenticated
 * sessions, so the request also works for guests. A null HTTP response gives a null result.
 */
package de.rendavia.mticket.request.product;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.product.BaseRelationProduct;
import de.rendavia.mticket.model.product.ProductRelationRequestBody;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;
import de.rendavia.mticket.session.MobileShopSession;

public class ProductRelationRequest extends TickeosPostRequest<BaseRelationProduct> {

    public ProductRelationRequest(Context context, ProductRelationRequestBody body) {
        // The body is serialized with the shared Gson instance, not through a toJson method on the
        // body as in the payment requests.
        super(context, BackendManager.getActiveBackend().getProductRelationUrl(), GsonUtils.getGson().toJson(body));
    }

    @Override
    protected boolean isAuthenticationRequired() {
        // Unlike ManifestRequest, this check does not consult the major-customer feature or the
        // dynamic-content flag.
        return MobileShopSession.isCurrentAuthTypeRegistered(getContext()) && MobileShopSession.isAuthenticated(getContext());
    }

    @Override
    protected BaseRelationProduct createResponseObject(BaseHttpResponse httpResponse) {
        // The check comes before getBody so that a missing response gives null instead of a
        // NullPointerException.
        if (httpResponse == null) {
            return null;
        }

        return GsonUtils.getGson().fromJson(httpResponse.getBody(), BaseRelationProduct.class);
    }
}
