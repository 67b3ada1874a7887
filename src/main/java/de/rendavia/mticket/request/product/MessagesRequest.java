/*
 * Posts to the messages URL of the active backend without authentication and parses the JSON reply
 * into Messages. StaticMessagesRequest returns this request as its dynamic counterpart.
 */
package de.rendavia.mticket.request.product;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.manifest.Messages;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

/**
 * Dynamic messages request which will always be fired against configured endpoint.
 */
public class MessagesRequest extends TickeosPostRequest<Messages> {

    public MessagesRequest(final Context context) {
        // No body is given, so the request is posted without content.
        super(context, BackendManager.getActiveBackend().getMessagesUrl());
    }

    @Override
    protected boolean isAuthenticationRequired() {
        // Never requires authentication, whatever the session state.
        return false;
    }

    @Override
    protected Messages createResponseObject(BaseHttpResponse httpResponse) {
        return GsonUtils.getGson().fromJson(httpResponse.getBody(), Messages.class);
    }
}
