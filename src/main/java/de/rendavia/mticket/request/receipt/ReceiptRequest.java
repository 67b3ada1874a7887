package de.rendavia.mticket.request.receipt;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.model.receipt.ReceiptRequestBody;
import de.rendavia.mticket.model.receipt.ReceiptResponseBody;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

/**
 * Net request, which requests new receipt creation on the backend
 */
public class ReceiptRequest extends TickeosPostRequest<ReceiptResponseBody> {

    /**
     * Constructor of the ReceiptRequest
     *
     * @param context current This Context
     * @param receiptRequestBody the body to post to the BE
     */
    public ReceiptRequest(Context context, ReceiptRequestBody receiptRequestBody) {
        // The body is serialized once here, so changes to receiptRequestBody after construction
        // are not sent.
        super(context, BackendManager.getActiveBackend().getReceiptRequestUrl(), GsonUtils.getGson().toJson(receiptRequestBody));
    }

    @Override
    protected boolean isAuthenticationRequired() {
        // Authentication is requested, but addAuthenticationHeader below lets the request go out
        // anonymously when no login exists.
        return true;
    }

    @Override
    protected void addAuthenticationHeader() {
        // Only AuthRequiredException triggers the anonymous header; any other exception from the
        // parent propagates unchanged.
        try {
            super.addAuthenticationHeader();
        } catch (AuthRequiredException exception) {
            // fall back to an anonymous request when no login is available
            super.addAnonymousHeader();
        }
    }


    /**
     * Creates a new Object of Class <T> as result of the http request
     *
     * @param baseResponse Response of the http request containing http status code and body
     * @return A new Receipt Response Object of the http raw response body
     */
    @Override
    protected ReceiptResponseBody createResponseObject(BaseHttpResponse baseResponse) {
        // A null or empty body yields null from Gson rather than an exception, so callers must
        // handle a null result.
        return GsonUtils.getGson()
                .fromJson(baseResponse.getBody(), ReceiptResponseBody.class);
    }
}
