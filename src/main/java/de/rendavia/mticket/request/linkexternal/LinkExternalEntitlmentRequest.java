/*
 * Sends a caller-built JSON object to the active backend's external-entitlement URL, with
 * authentication required, and uses Gson to parse the reply body into an
 * ExternalEntitlementResponse.
 */
package de.rendavia.mticket.request.linkexternal;

import android.content.Context;

import com.google.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.linkexternal.ExternalEntitlementResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

public class LinkExternalEntitlmentRequest extends TickeosPostRequest<ExternalEntitlementResponse>
{
    public LinkExternalEntitlmentRequest(Context context, JsonObject request) {
        // The JsonObject is serialized with toString here, so changes the caller makes to it
        // afterwards do not reach the request body.
        super(context, BackendManager.getActiveBackend().getExternalEntitlementUrl(), request.toString());
    }

    @Override
    protected ExternalEntitlementResponse createResponseObject(BaseHttpResponse response) {
        // Malformed JSON in the reply makes fromJson throw, and this method does not catch it.
        return GsonUtils.getGson().fromJson(response.getBody(), ExternalEntitlementResponse.class);
    }

    @Override
    protected boolean isAuthenticationRequired()
    {
        return true;
    }
}
