/*
 * Sends an authenticated POST to the payment-method evaluation URL of the active backend, with the
 * given body serialized to JSON. The JSON reply is parsed into PaymentMethodEvalResponse with the
 * shared Gson instance.
 */
package de.rendavia.mticket.request.payment;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.payment.PaymentMethodEvalRequestBody;
import de.rendavia.mticket.model.payment.PaymentMethodEvalResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

public class PaymentMethodEvalRequest extends TickeosPostRequest<PaymentMethodEvalResponse> {

    public PaymentMethodEvalRequest(final Context context, PaymentMethodEvalRequestBody body) {
        // The URL is resolved from whichever backend is active when the request is constructed,
        // not when it is sent.
        super(context, BackendManager.getActiveBackend().getPaymentMethodEvalUrl(), body.toJson());
    }

    @Override
    protected PaymentMethodEvalResponse createResponseObject(BaseHttpResponse httpResponse) {
        return GsonUtils.getGson().fromJson(httpResponse.getBody(), PaymentMethodEvalResponse.class);
    }

    @Override
    protected boolean isAuthenticationRequired() {
        // The flag is a constant true here, unlike the product requests, whose flag depends on the
        // backend and the session.
        return true;
    }
}
