package de.rendavia.mticket.request.tconnect;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.tconnect.TConnectListResponseBody;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

/**
 * Net request, which requests a list of all tconnect requests for a customer
 */
public class TConnectListRequest extends TickeosPostRequest<TConnectListResponseBody> {

    /**
     * Constructor of the TConnectListRequest
     *
     * @param context current This Context
     */
    public TConnectListRequest(Context context) {
        // An empty JSON object is posted because the list request takes no parameters.
        super(context, BackendManager.getActiveBackend().getTConnectListUrl(), "{}");
    }

    @Override
    protected boolean isAuthenticationRequired() {
        // The list belongs to the logged-in customer, so authentication is needed.
        return true;
    }

    /**
     * Creates a new Object of Class <T> as result of the http request
     *
     * @param baseResponse Response of the http request containing http status code and body
     * @return A new TConnectListResponseBody of the http raw response body
     */
    @Override
    protected TConnectListResponseBody createResponseObject(BaseHttpResponse baseResponse) {
        // A null or empty body yields null rather than an exception.
        return GsonUtils.getGson().fromJson(baseResponse.getBody(), TConnectListResponseBody.class);
    }
}
