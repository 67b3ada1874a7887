package de.rendavia.mticket.request.product;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;
import de.rendavia.mticket.session.MobileShopSession;

/**
 * Always fires against the storable product endpoint of the active backend.
 */
public class ProductStorableRequest extends TickeosPostRequest<ProductEndpointResponse> {
    public ProductStorableRequest(Context context) {
        super(context, BackendManager.getActiveBackend().getProductStorableUrl());
    }

    @Override
    protected boolean isAuthenticationRequired() {
        //the requests only works for registered users and if dynamic registration content is required
        return BackendManager.getActiveBackend().hasFeatureMajorCustomer() && MobileShopSession.isCurrentAuthTypeRegistered(getContext()) && MobileShopSession.isAuthenticated(getContext()) && MobileShopSession.isDynamicContentRequired(getContext());
    }

    @Override
    protected ProductEndpointResponse createResponseObject(BaseHttpResponse httpResponse) {
        return GsonUtils.getGson().fromJson(httpResponse.getBody(), ProductEndpointResponse.class);
    }
}
