/*
 * Sends a ticket sync body as an authenticated JSON POST to the active backend's sync URL and
 * parses the reply into a SyncResponse. The typed body is kept beside its JSON string. When no
 * normal authentication header can be added, that body decides whether the request may still go
 * out anonymously.
 */
package de.rendavia.mticket.request.ticket;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.model.ticketlist.SyncRequestBody;
import de.rendavia.mticket.model.ticketlist.SyncResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

import java.net.URL;

public class SyncRequest extends TickeosPostRequest<SyncResponse> {

    /**
     * Read only for the anonymous-ticket check in addAuthenticationHeader; what is sent is the
     * JSON string handed to the superclass.
     */
    private SyncRequestBody mRequestBody;

    /**
     * @param jsonData Its JSON data which will be set as post parameters.
     */
    private SyncRequest(Context context, URL sSyncUrl, String jsonData, SyncRequestBody body) {
        super(context, sSyncUrl, jsonData);
        mRequestBody = body;
    }

    @Override
    protected void addAuthenticationHeader() throws AuthRequiredException {
        try {
            super.addAuthenticationHeader();
        } catch (AuthRequiredException e) {
            // Without a login, the request goes ahead with the anonymous marker header instead of
            // failing, but only if the body reports anonymous tickets; otherwise a new
            // AuthRequiredException carrying the same message is thrown.
            if (mRequestBody.hasAnonymousTickets()) {
                mConnection.addRequestProperty("X-TICKeos-Anonymous", "1");
            } else {
                throw new AuthRequiredException(e.getMessage());
            }
        }
    }

    @Override
    protected SyncResponse createResponseObject(BaseHttpResponse response) {
        return GsonUtils.getGson().fromJson(response.getBody(), SyncResponse.class);
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }

    public static SyncRequest create(Context context, SyncRequestBody jsonData) {
        String json = GsonUtils.getGson().toJson(jsonData);
        URL url = BackendManager.getActiveBackend().getSyncUrl();
        return new SyncRequest(context, url, json, jsonData);
    }
}
