/*
 * Loads the customer's data from the active backend with a GET request in place of the base
 * class's method, and parses the body into CustomerData. Authentication is always declared
 * required.
 */
package de.rendavia.mticket.request.customer;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.customer.CustomerData;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosRequest;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

/**
 * Introducing a request to get the customer data.
 *
 */
public class CustomerDataGetRequest extends TickeosRequest<CustomerData> {

    private static final String TAG = "CustomerDataRequest";

    public CustomerDataGetRequest(Context context) {
        super(context, BackendManager.getActiveBackend().getCustomerDataUrl());
    }

    @Override
    protected void setRequestMethod(HttpURLConnection connection) {
        try {
            // HttpURLConnection throws ProtocolException when the method cannot be reset or is not
            // valid for HTTP.
            connection.setRequestMethod(RequestMethod.GET.key);
        } catch (ProtocolException e) {
            // The exception is only logged, not rethrown, so the request goes on with whatever
            // method the connection already had.
            LogCat.e(TAG, e.getMessage());
        }
    }

    @Override
    protected CustomerData createResponseObject(BaseHttpResponse response) {
        return GsonUtils.getGson().fromJson(response.getBody(), CustomerData.class);
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }

}
