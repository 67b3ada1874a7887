/*
 * Fetches the customer data field definitions with an empty JSON body, and authenticates only when
 * the session is registered and authenticated. isAuthenticationRequired records whether
 * credentials were used, and createResponseObject copies that flag into the parsed response. That
 * method therefore has to run on the same instance before the response is built.
 */
package de.rendavia.mticket.request.customer;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.customer.CustomerDataFieldsResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;
import de.rendavia.mticket.session.MobileShopSession;

public class CustomerDataFieldsRequest extends TickeosPostRequest<CustomerDataFieldsResponse> {

    /**
     * Stays false until isAuthenticationRequired runs, so a response built without that call
     * reports an unauthenticated request.
     */
    private boolean usedAuthentication = false;

    public CustomerDataFieldsRequest(Context context) {
        super(context, BackendManager.getActiveBackend().getCustomerDataFieldsUrl(), "{}");
    }

    @Override
    protected boolean isAuthenticationRequired() {
        // This is recomputed on every call from the current session, so the flag reflects the
        // latest call.
        usedAuthentication = MobileShopSession.isRegisteredAndAuthenticated(getContext());
        return usedAuthentication;
    }

    @Override
    protected CustomerDataFieldsResponse createResponseObject(BaseHttpResponse response) {
        CustomerDataFieldsResponse customerDataFieldsResponse = GsonUtils.getGson().fromJson(response.getBody(), CustomerDataFieldsResponse.class);
        // Lets callers tell whether the returned fields belong to an authenticated or an anonymous
        // request.
        customerDataFieldsResponse.usedAuthentication(usedAuthentication);
        return customerDataFieldsResponse;
    }

}
