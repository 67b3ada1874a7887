/*
 * Posts customer data that is already built as a Gson JsonObject to the active backend's save URL,
 * and parses the reply into CustomerDataSaveResponse. Authentication is requested only when the
 * session's current auth type counts as registered.
 */
package de.rendavia.mticket.request.customer;

import android.content.Context;

import com.google.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.customer.CustomerDataSaveResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;
import de.rendavia.mticket.session.MobileShopSession;

/**
 * Introducing a request to save the customer data.
 *
 */
public class CustomerDataSaveRequest extends TickeosPostRequest<CustomerDataSaveResponse> {

    public CustomerDataSaveRequest(Context context, JsonObject customerData) {
        // JsonObject.toString yields its JSON text, so the object is sent as given without another
        // Gson pass.
        super(context, BackendManager.getActiveBackend().getCustomerDataSaveUrl(), customerData.toString());
    }

    @Override
    protected boolean isAuthenticationRequired() {
        // The session is read when this is called, not at construction, so a login between
        // building and sending the request changes the outcome.
        return MobileShopSession.isCurrentAuthTypeRegistered(getContext());
    }

    @Override
    protected CustomerDataSaveResponse createResponseObject(BaseHttpResponse response) {
        return GsonUtils.getGson().fromJson(response.getBody(), CustomerDataSaveResponse.class);
    }

}
