/*
 * Uploads a batch of log messages to the active backend's log URL without authentication. create
 * wraps the list under a "logs" key. The same list is kept, so the returned LogResponse carries
 * exactly the messages this request sent, together with the HTTP status. Signature checking and
 * status handling are overridden with empty bodies.
 */
package de.rendavia.mticket.request.log;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.log.LogResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.List;

public class LogRequest extends TickeosPostRequest<LogResponse> {

    /**
     * Used only to be copied into the LogResponse, so the caller can tell which messages this
     * request carried.
     */
    private List<LogMessage> mLogMessages;

    /**
     * Private, so create is the only way to build an instance.
     */
    private LogRequest(Context context, URL url, String body, List<LogMessage> logMessages) {
        super(context, url, body);
        mLogMessages = logMessages;
    }

    public static LogRequest create(Context context, List<LogMessage> logs) {
        // The TypeToken makes Gson serialize each element as a LogMessage.
        Type listType = new TypeToken<List<LogMessage>>() {
        }.getType();

        JsonObject root = new JsonObject();
        // Produces a body such as {"logs":[{...},{...}]}; an empty list gives {"logs":[]}.
        root.add("logs", GsonUtils.getGson().toJsonTree(logs, listType));
        URL url = BackendManager.getActiveBackend().getLogUrl();
        return new LogRequest(context, url, root.toString(), logs);
    }

    @Override
    protected void checkResponseSignature(BaseHttpResponse response) {
        // don't validate signature
    }

    @Override
    protected void handleResponseStatus(BaseHttpResponse response) {
        // do nothing here
    }

    @Override
    protected LogResponse createResponseObject(BaseHttpResponse response) {
        LogResponse logResponse = new LogResponse();
        logResponse.setLogMessages(mLogMessages);
        // With a null response, the LogResponse still carries the messages but gets no status.
        if (response != null) {
            logResponse.setStatus(response.getHttpResponseStatus());
        }
        return logResponse;
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return false;
    }
}
