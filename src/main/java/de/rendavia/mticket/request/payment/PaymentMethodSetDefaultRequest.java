/*
 * Marks a stored payment method as the default through an authenticated POST whose body holds only
 * that payment's id. The reply is parsed with the shared Gson instance. The payment that was
 * passed in is then attached to the response, so a caller can tell which method became the
 * default.
 */
package de.rendavia.mticket.request.payment;

import android.content.Context;

import com.google.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentMethodSetDefaultResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

public class PaymentMethodSetDefaultRequest extends TickeosPostRequest<PaymentMethodSetDefaultResponse> {

    /**
     * Held only so the parsed response can be tagged with the payment this request was built for.
     */
    private Payment mPayment;

    public PaymentMethodSetDefaultRequest(final Context context, final Payment payment) {
        super(context, BackendManager.getActiveBackend().getPaymentMethodSetDefaultUrl(), getPaymentAsJsonString(payment));
        mPayment = payment;
    }

    @Override
    protected PaymentMethodSetDefaultResponse createResponseObject(BaseHttpResponse httpResponse) {
        final PaymentMethodSetDefaultResponse response = GsonUtils.getGson().fromJson(httpResponse.getBody(), PaymentMethodSetDefaultResponse.class);

        // A null result from Gson, as for an empty body, is returned unchanged instead of causing
        // a NullPointerException.
        if (response != null) {
            response.setPaymentMethod(mPayment);
        }
        return response;
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }

    /**
     * Static because it is evaluated as a super(...) argument, before the instance exists. The
     * body is a one-key object, so no other payment data is sent.
     */
    private static String getPaymentAsJsonString(final Payment payment) {
        final JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("id", payment.getId());

        return jsonObject.toString();
    }
}
