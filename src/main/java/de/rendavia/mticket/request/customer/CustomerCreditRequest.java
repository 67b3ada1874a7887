/*
 * Asks the active backend for the customer's credit information and parses the reply as
 * CustomerCreditResponse. The request always declares that authentication is required.
 */
package de.rendavia.mticket.request.customer;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.customer.CustomerCreditResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

/**
 * Get information about Customer Credit.
 *
 */
public class CustomerCreditRequest extends TickeosPostRequest<CustomerCreditResponse> {

    public CustomerCreditRequest(Context context) {
        // The endpoint takes no parameters, so the body is the literal empty JSON object.
        super(context, BackendManager.getActiveBackend().getCustomerCreditUrl(), "{}");
    }

    @Override
    protected CustomerCreditResponse createResponseObject(BaseHttpResponse response) {
        return GsonUtils.getGson().fromJson(response.getBody(), CustomerCreditResponse.class);
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }

}
