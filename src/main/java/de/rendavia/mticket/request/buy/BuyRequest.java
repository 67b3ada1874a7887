/*
 * Sends a purchase to the active backend's buy URL as a POST, with the request body turned into
 * JSON by Gson. Before the base execution runs, ticket syncing is stopped. The authentication step
 * refuses user-password and authorization sessions that have not confirmed the purchase. Any
 * tickets in the returned order are stored locally before the parsed response is returned.
 */
package de.rendavia.mticket.request.buy;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.buy.BuyResponse;
import de.rendavia.mticket.peer.ticket.TicketStorageHelper;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;

import java.io.IOException;

/**
 * Request for the book action.
 *
 */
public class BuyRequest extends TickeosPostRequest<BuyResponse> {

    private Context mContext;

    public BuyRequest(Context context, BuyRequestBody requestBody) {
        // The URL is looked up from whichever backend is active when the request is built, so
        // switching backends later does not redirect this request.
        super(context, BackendManager.getActiveBackend().getBuyUrl(), GsonUtils.getGson().toJson(requestBody));
        mContext = context;
    }

    @Override
    protected void addAuthenticationHeader() throws AuthRequiredException {
        // Only user-password and authorization sessions need the confirmation flag; every other
        // auth type goes straight to the base header logic.
        MobileShopAuthType type = MobileShopSession.getAuthType(getContext());
        if ((type == MobileShopAuthType.USER_PASSWORD || type == MobileShopAuthType.AUTHORIZATION)
                && !MobileShopSession.hasUserConfirmedPurchase(getContext())) {
            // Throwing here means super.addAuthenticationHeader is never reached, so no
            // credentials are attached to an unconfirmed purchase.
            throw new AuthRequiredException("User has not confirmed purchase");
        }
        super.addAuthenticationHeader();
    }

    @Override
    protected BuyResponse createResponseObject(BaseHttpResponse response) {
        BuyResponse buyResponse = GsonUtils.getGson().fromJson(response.getBody(), BuyResponse.class);
        // Tickets are persisted only when the response carries an order; a response without one is
        // returned as parsed, with nothing stored.
        if (buyResponse.getOrder() != null) {
            TicketStorageHelper.storeTickets(getContext(), buyResponse.getOrder().getTickets());
        }
        return buyResponse;
    }

    @Override
    public BuyResponse execute() throws AuthRequiredException, HttpResponseStatusException, InvalidSignatureException, IOException {
        // Syncing is stopped before the request is sent, using the context kept from the
        // constructor.
        TicketSyncService.stop(mContext);
        return super.execute();
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }

}
