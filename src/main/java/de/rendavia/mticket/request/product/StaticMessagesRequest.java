/*
 * Loads messages with a GET from a static URL for the app language, without authentication, and
 * parses them into Messages with the shared Gson instance. Through getDynamicRequest it offers a
 * MessagesRequest as its dynamic counterpart.
 */
package de.rendavia.mticket.request.product;

import android.content.Context;

import androidx.annotation.NonNull;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.manifest.Messages;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.StaticGetRequest;
import de.rendavia.mticket.request.TickeosPostRequest;

/**
 * Will load messages from the static messages URL for the app language.
 */
public class StaticMessagesRequest extends StaticGetRequest<Messages> {

    public StaticMessagesRequest(final Context context) {
        // The URL is fixed at construction. A later change of the app language needs a new request
        // instance.
        super(context, BackendManager.getActiveBackend().getStaticMessagesUrl(BaseHttpRequest.getAppLanguage(context)));
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    protected Messages createResponseObject(BaseHttpResponse httpResponse) {
        // Parsing matches MessagesRequest, so both sources give the same Messages structure.
        return GsonUtils.getGson().fromJson(httpResponse.getBody(), Messages.class);
    }

    @Override
    public TickeosPostRequest<Messages> getDynamicRequest() {
        // The return type is the broader TickeosPostRequest<Messages>, while the manifest and
        // product counterparts declare their concrete types.
        return new MessagesRequest(getContext());
    }

    @NonNull
    @Override
    protected String getLogRequestName() {
        // Fixed name used to identify this request in the logs.
        return "TICKeosStaticMessagesRequest";
    }
}
