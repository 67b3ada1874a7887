/*
 * Fetches tickets with an authenticated JSON POST to the active backend's ticket URL, stores the
 * returned tickets and hands them back as a list. Like the sync request, it falls back to an
 * anonymous header when no login is available but the body holds anonymous tickets. The shop
 * session's auth type is captured at construction and compared again when the response is parsed.
 * A reply that belongs to an earlier login state is therefore dropped rather than stored.
 */
package de.rendavia.mticket.request.ticket;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.model.ticketlist.TicketRequestBody;
import de.rendavia.mticket.peer.ticket.TicketStorageHelper;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TicketRequest extends TickeosPostRequest<List<BaseTicket>> {
    private Context mContext;
    private TicketRequestBody mTicketRequestBody;
    /**
     * Snapshot of the session auth type taken in the constructor; createResponseObject compares it
     * with the current one before trusting the reply.
     */
    private MobileShopAuthType mMobileShopAuthType;

    /**
     * @param jsonData   Its JSON data which will be set as post parameters.
     */
    private TicketRequest(Context context, URL sTicketUrl, String jsonData, TicketRequestBody ticketRequestBody) {
        super(context, sTicketUrl, jsonData);

        mContext = context;
        mTicketRequestBody = ticketRequestBody;
        mMobileShopAuthType = MobileShopSession.getAuthType(context);

    }

    @Override
    protected void addAuthenticationHeader() throws AuthRequiredException {
        try {
            super.addAuthenticationHeader();
        } catch (AuthRequiredException e) {
            // Falls back to the anonymous header only when the body has anonymous tickets;
            // otherwise the authentication failure is rethrown with its message.
            if (mTicketRequestBody.hasAnonymousTickets()) {
                mConnection.addRequestProperty("X-TICKeos-Anonymous", "1");
            } else {
                throw new AuthRequiredException(e.getMessage());
            }
        }
    }

    @Override
    protected List<BaseTicket> createResponseObject(BaseHttpResponse response) {
        // Stays empty when the auth type has changed, when the body parses to null, or when it has
        // no "tickets" entry.
        List<BaseTicket> result = new ArrayList<>();

        // Ignore response messages if the auth type has changed
        if (mMobileShopAuthType.equals(MobileShopSession.getAuthType(mContext))) {
            // The body is expected to be an object whose "tickets" member maps keys to tickets;
            // the anonymous TypeToken subclass keeps the nested generic types so Gson can build
            // BaseTicket values.
            Type responseType = new TypeToken<HashMap<String, HashMap<String, BaseTicket>>>() {
            }.getType();
            HashMap<String, HashMap<String, BaseTicket>> tickets = GsonUtils.getGson()
                    .fromJson(response.getBody(), responseType);
            if (tickets != null) {
                Map<String, BaseTicket> map = tickets.get("tickets");
                if (map != null) {
                    // Tickets are passed to storage before they are added to the result, so the
                    // caller receives exactly the set that was handed to TicketStorageHelper.
                    TicketStorageHelper.storeTickets(getContext(), map);
                    result.addAll(map.values());
                }
            }
        }
        return result;
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }

    public static TicketRequest create(Context context, TicketRequestBody jsonData) {
        String json = GsonUtils.getGson().toJson(jsonData);
        URL url = BackendManager.getActiveBackend().getTicketUrl();
        return new TicketRequest(context, url, json, jsonData);
    }
}
