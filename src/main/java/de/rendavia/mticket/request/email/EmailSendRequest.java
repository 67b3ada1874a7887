/*
 * Posts a customer confirmation email request to the active backend's confirmation-send URL, using
 * the body object's own string form as payload, with no authentication, and yields no response
 * object.
 */
package de.rendavia.mticket.request.email;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.email.EmailSendRequestBody;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

public class EmailSendRequest extends TickeosPostRequest<Void> {

    public EmailSendRequest(Context context, EmailSendRequestBody body) {
        // The URL is taken from whichever backend is active when the request is built, and the
        // body is turned into a string at that same moment.
        super(context, BackendManager.getActiveBackend().getCustomerConfirmationSendUrl(), body.getBodyAsString());
    }

    @Override
    protected Void createResponseObject(BaseHttpResponse response) {
        // Returns null for every reply, so callers can rely only on success or failure and receive
        // no payload.
        return null;
    }

    @Override
    protected boolean isAuthenticationRequired()
    {
        return false;
    }
}
