/*
 * Fetches the payment methods stored for the user with an authenticated POST that carries no body,
 * and parses the JSON reply into PaymentMethodListResponse.
 */
package de.rendavia.mticket.request.payment;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.payment.PaymentMethodListResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

public class PaymentMethodListRequest extends TickeosPostRequest<PaymentMethodListResponse> {

    public PaymentMethodListRequest(Context context) {
        // The two-argument super constructor is used, so unlike the add and evaluation requests no
        // request body is passed.
        super(context, BackendManager.getActiveBackend().getPaymentMethodListUrl());
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    protected PaymentMethodListResponse createResponseObject(BaseHttpResponse httpResponse) {
        return GsonUtils.getGson().fromJson(httpResponse.getBody(), PaymentMethodListResponse.class);
    }
}
