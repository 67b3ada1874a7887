/*
 * Posts a single cart product, serialized by Gson, to the active backend's contingent URL. The
 * reply body is parsed as a ContingentRegistrationResponse, and the request declares that it needs
 * no authentication.
 */
package de.rendavia.mticket.request.contingent;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.contingent.ContingentRegistrationResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

/**
 * Introduces a request which should register the user for the given product and resolve the contingent
 *
 */
public class ContingentRegistrationRequest extends TickeosPostRequest<ContingentRegistrationResponse> {

    private static final String TAG = "ContingentRegistrationRequest";

    public ContingentRegistrationRequest(Context context, CartProduct product) {
        // The product itself is the whole body, so the fields of CartProduct decide the JSON that
        // is sent.
        super(context, BackendManager.getActiveBackend().getContingentUrl(), GsonUtils.getGson().toJson(product));
    }

    @Override
    protected ContingentRegistrationResponse createResponseObject(BaseHttpResponse response) {
        return GsonUtils.getGson().fromJson(response.getBody(), ContingentRegistrationResponse.class);
    }

    @Override
    protected boolean isAuthenticationRequired() {
        // Returning false marks the call as not needing credentials.
        return false;
    }

}
