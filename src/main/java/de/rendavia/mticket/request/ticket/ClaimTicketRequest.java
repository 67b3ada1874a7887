/*
 * Builds an authenticated POST that claims a ticket: the request body is turned into JSON with the
 * shared Gson instance and sent to a claim URL. The JSON reply is parsed back into a
 * ClaimTicketResponse.
 */
package de.rendavia.mticket.request.ticket;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.ticket.ClaimTicketRequestBody;
import de.rendavia.mticket.model.ticket.ClaimTicketResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

import java.net.URL;

public class ClaimTicketRequest extends TickeosPostRequest<ClaimTicketResponse> {

    /**
     * @param jsonData Its JSON data which will be set as post parameters.
     */
    public ClaimTicketRequest(Context context, URL claimTicketUrl, ClaimTicketRequestBody jsonData) {
        super(context, claimTicketUrl, GsonUtils.getGson().toJson(jsonData));

    }

    @Override
    protected ClaimTicketResponse createResponseObject(BaseHttpResponse response) {
        return GsonUtils.getGson().fromJson(response.getBody(), ClaimTicketResponse.class);
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }

    public static ClaimTicketRequest create(Context context, ClaimTicketRequestBody jsonData) {
        // The claim URL is read from the backend that is active when create is called, so a later
        // backend switch does not change an already built request.
        URL url = BackendManager.getActiveBackend().getClaimUrl();
        return new ClaimTicketRequest(context, url, jsonData);
    }
}
