/*
 * Posts an empty JSON object to the active backend's external-entitlement-fields URL, with
 * authentication required, and uses Gson to map the reply body onto
 * ExternalEntitlementFieldsResponse.
 */
package de.rendavia.mticket.request.linkexternal;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.linkexternal.ExternalEntitlementFieldsResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

public class ExternalEntitlementFieldsRequest extends TickeosPostRequest<ExternalEntitlementFieldsResponse> {

    private boolean usedAuthentication;

    public ExternalEntitlementFieldsRequest(Context context) {
        // The body is the fixed literal "{}", so every instance sends the same payload and only
        // the Context comes from the caller.
        super(context, BackendManager.getActiveBackend().getExternalEntitlementFieldsUrl(), "{}");
    }

    @Override
    protected ExternalEntitlementFieldsResponse createResponseObject(BaseHttpResponse response) {
        // Gson maps matching JSON keys onto the response class's fields; a body that is not valid
        // JSON makes fromJson throw, and nothing here catches it.
        return GsonUtils.getGson().fromJson(response.getBody(), ExternalEntitlementFieldsResponse.class);
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }
}
