/*
 * Removes one stored payment method through an authenticated POST whose body holds only that
 * payment's id. After Gson parses the reply, the payment that was passed in is attached to the
 * response. A response handler can therefore tell which method was removed without reading it from
 * the server body.
 */
package de.rendavia.mticket.request.payment;

import android.content.Context;

import com.google.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentMethodRemoveResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

public class PaymentMethodRemoveRequest extends TickeosPostRequest<PaymentMethodRemoveResponse> {

    /**
     * Kept only so createResponseObject can attach it to the parsed response.
     */
    private Payment mPayment;

    public PaymentMethodRemoveRequest(final Context context, final Payment payment) {
        super(context, BackendManager.getActiveBackend().getPaymentMethodRemoveUrl(), getPaymentAsJsonString(payment));
        mPayment = payment;
    }

    @Override
    protected PaymentMethodRemoveResponse createResponseObject(BaseHttpResponse httpResponse) {
        final PaymentMethodRemoveResponse response = GsonUtils.getGson().fromJson(httpResponse.getBody(), PaymentMethodRemoveResponse.class);

        // Gson yields null for an empty body. The guard avoids a NullPointerException and hands
        // the null response on unchanged.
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
     * Must be static because it runs inside the super(...) argument, before any instance field
     * such as mPayment is assigned. It builds a JSON object with the single key "id" and no other
     * payment fields.
     */
    private static String getPaymentAsJsonString(final Payment payment) {
        final JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("id", payment.getId());

        return jsonObject.toString();
    }
}
