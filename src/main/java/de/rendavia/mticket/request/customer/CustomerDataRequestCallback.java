/*
 * Callback pair for a customer data request: either the parsed customer data or the HTTP status
 * that describes the failure.
 */
package de.rendavia.mticket.request.customer;

import de.rendavia.mticket.model.customer.CustomerData;
import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Receives the result of TickeosLibrary.requestCustomerData: the customer data, or the status of
 * the failed request (401 when no user is logged in).
 */
public interface CustomerDataRequestCallback {

    void onSuccess(CustomerData customerData);

    void onError(HttpResponseStatus status);
}
