/*
 * Sends an authenticated POST that adds a payment method. The constructor serializes the request
 * body to JSON and targets the add URL of the active backend. The base request later passes the
 * HTTP response to createResponseObject, which maps its body onto PaymentMethodAddResponse with
 * the shared Gson instance.
 */
package de.rendavia.mticket.request.payment;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.payment.PaymentMethodAddRequestBody;
import de.rendavia.mticket.model.payment.PaymentMethodAddResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

public class PaymentMethodAddRequest extends TickeosPostRequest<PaymentMethodAddResponse> {

    public PaymentMethodAddRequest(Context context, PaymentMethodAddRequestBody body) {
        // The body is serialized here, at construction time, so later changes to the body object
        // do not reach this request.
        super(context, BackendManager.getActiveBackend().getPaymentMethodAddUrl(), body.toJson());
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    protected PaymentMethodAddResponse createResponseObject(BaseHttpResponse httpResponse) {
        // Gson returns null for a null or empty body, so the result can be null.
        return GsonUtils.getGson().fromJson(httpResponse.getBody(), PaymentMethodAddResponse.class);
    }
}
